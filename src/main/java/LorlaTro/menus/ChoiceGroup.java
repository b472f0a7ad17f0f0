package LorlaTro.menus;

import LorlaTro.AbstractCanvas;

import java.util.Vector;

import platforms.base.GraphicFont;

/**
 * A menu item that cycles through a list of choices; it shows "label: choice". Activating it moves
 * to the next choice (the left key to the previous one) before the listener is told.
 */
public class ChoiceGroup extends MenuItem
{
	private final Vector<String> myChoices = new Vector<String>();

	private int myIndex = 0;

	public ChoiceGroup(String label, int layout, GraphicFont font, GraphicFont inverseFont)
	{
		super(label, layout, font, inverseFont);
	}

	public void append(String choice)
	{
		myChoices.addElement(choice);
	}

	public void setIndex(int index)
	{
		myIndex = index;
	}

	public int getIndex()
	{
		return myIndex;
	}

	protected String getDisplayedLabel()
	{
		if (myChoices.isEmpty())
			return getLabel();
		return getLabel() + ": " + myChoices.elementAt(myIndex);
	}

	public void handleClick(int keyState)
	{
		if ((keyState & AbstractCanvas.LEFT_PRESSED) != 0)
		{
			step(-1);
		}
		else if ((keyState & (AbstractCanvas.FIRE_PRESSED | AbstractCanvas.RIGHT_PRESSED)) != 0)
		{
			step(1);
		}
		super.handleClick(keyState);
	}

	public void handlePointerEvent()
	{
		step(1);
		super.handlePointerEvent();
	}

	private void step(int offset)
	{
		if (!myChoices.isEmpty())
		{
			myIndex = (myIndex + offset + myChoices.size()) % myChoices.size();
		}
	}
}
