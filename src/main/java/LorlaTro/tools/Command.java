package LorlaTro.tools;

/**
 * A soft-key command in the MIDP style (types: 2 = BACK, 7 = EXIT, 8 = ITEM). Commands are told
 * apart by identity.
 */
public class Command
{
	private final String myLabel;

	private final int myCommandType;

	private final int myPriority;

	public Command(String label, int commandType, int priority)
	{
		myLabel = label;
		myCommandType = commandType;
		myPriority = priority;
	}

	public Command(String label, int commandType)
	{
		this(label, commandType, 0);
	}

	public String getLabel()
	{
		return myLabel;
	}

	public int getCommandType()
	{
		return myCommandType;
	}

	public int getPriority()
	{
		return myPriority;
	}
}
