package LorlaTro.tools;

/**
 * Receives the soft-key commands of a screen; context is the screen that fired the command.
 */
public interface CommandListener
{
	public void commandAction(Command cmd, Object context);
}
