package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;
import LorlaTro.tools.java.MutableString;

import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;

/**
 * A rectangle drawn over the game, held on the canvas's screen stack. The top screen gets the
 * touches and keys each logic step. Its left and right commands are shown as labels in a soft-key
 * bar along its bottom edge; tapping the left or right half of that bar fires the command (the
 * soft keys do the same). Everything else goes to the subclass through handleKeyState and
 * handlePointerState.
 */
public abstract class BasicScreen
{
	/** While this screen is on top, the game's logic time stands still. */
	public static final int FLAG_BLOCKING = 1;

	/** The screen takes every key press and every drag. */
	public static final int FLAG_EXCLUSIVE = 2;

	/** The screen's rectangle is filled with the fill color before it is drawn. */
	public static final int FLAG_OPAQUE = 4;

	protected GraphicFont myFont;

	private int myX;

	private int myY;

	private int myWidth;

	private int myHeight;

	private final int myFlags;

	private final AbstractCanvas myCanvas;

	private Command myLeftCommand;

	private Command myRightCommand;

	private CommandListener myCommandListener;

	private int myFillColor = 0;

	private boolean myShouldFillScreen = false;

	private boolean myIsVisible = true;

	/** While true, the game's own touch and key handlers ignore input. */
	private boolean myIsSuppressKeys = true;

	private int myLastKeyStates = 0;

	public BasicScreen(int x, int y, int width, int height, int flags, AbstractCanvas canvas,
			GraphicFont font)
	{
		myX = x;
		myY = y;
		myWidth = width;
		myHeight = height;
		myFlags = flags;
		myCanvas = canvas;
		myFont = font;
	}

	/**
	 * One pending touch (a press, a drag or a release) in internal coordinates.
	 */
	public void handlePointerEvent(int x, int y, boolean isRelease)
	{
		if (isInSoftKeyBar(x, y))
		{
			if (isRelease)
			{
				handlePointerState(x, y, true);
				fireCommand(x < getX() + getWidth() / 2 ? myLeftCommand : myRightCommand);
			}
		}
		else
		{
			handlePointerState(x, y, isRelease);
		}
	}

	/**
	 * The canvas's key states; only keys newly down since the last call act.
	 */
	public void handleKeyPress(int keyStates)
	{
		int pressed = keyStates & ~myLastKeyStates;
		myLastKeyStates = keyStates;
		if ((pressed & AbstractCanvas.KEY_SOFTKEYL_PRESSED) != 0)
		{
			fireCommand(myLeftCommand);
		}
		else if ((pressed & AbstractCanvas.KEY_SOFTKEYR_PRESSED) != 0)
		{
			fireCommand(myRightCommand);
		}
		else if (pressed != 0)
		{
			handleKeyState(pressed);
		}
	}

	public void doLogic(long timeElapsed)
	{
		// A screen without animation has nothing to advance.
	}

	protected abstract void handleKeyState(int keyStates);

	protected abstract void handlePointerState(int x, int y, boolean isRelease);

	public boolean isExclusiveKeyHandling()
	{
		return (myFlags & FLAG_EXCLUSIVE) != 0;
	}

	public boolean isBlocking()
	{
		return (myFlags & FLAG_BLOCKING) != 0;
	}

	/**
	 * Whether a touch at this point belongs to this screen rather than to the game.
	 */
	public boolean isHandlePointerEvent(int x, int y, boolean isRelease)
	{
		return myIsVisible && x >= getX() && x < getX() + getWidth() && y >= getY()
				&& y < getY() + getHeight();
	}

	/**
	 * Draws the fill and the soft-key labels; subclasses draw their content on top.
	 */
	public void paint(GraphicsEx g)
	{
		if (!myIsVisible)
			return;
		int colorBackup = g.getColor();
		if (myShouldFillScreen)
		{
			g.setColor(myFillColor);
			g.fillRect(0, 0, AbstractCanvas.InternalWidth, AbstractCanvas.InternalHeight);
		}
		else if ((myFlags & FLAG_OPAQUE) != 0)
		{
			g.setColor(myFillColor);
			g.fillRect(getX(), getY(), getWidth(), getHeight());
		}
		if (getSoftKeyBarHeight() > 0)
		{
			int pad = myFont.getHeight() / 8;
			int y = getY() + getHeight() - getSoftKeyBarHeight() + pad;
			if (myLeftCommand != null)
			{
				myFont.draw(g, new MutableString().append(myLeftCommand.getLabel()), getX() + pad, y,
						GraphicFont.LEFT | GraphicFont.TOP, false);
			}
			if (myRightCommand != null)
			{
				myFont.draw(g, new MutableString().append(myRightCommand.getLabel()),
						getX() + getWidth() - pad, y, GraphicFont.RIGHT | GraphicFont.TOP, false);
			}
		}
		g.setColor(colorBackup);
	}

	/**
	 * Height of the soft-key bar: one font line with an eighth of a line above and below, or 0
	 * when the screen has no command.
	 */
	protected int getSoftKeyBarHeight()
	{
		if (myLeftCommand == null && myRightCommand == null)
			return 0;
		return myFont.getHeight() + (myFont.getHeight() / 8) * 2;
	}

	private boolean isInSoftKeyBar(int x, int y)
	{
		return myIsVisible && getSoftKeyBarHeight() > 0 && x >= getX() && x < getX() + getWidth()
				&& y >= getY() + getHeight() - getSoftKeyBarHeight() && y < getY() + getHeight();
	}

	private void fireCommand(Command cmd)
	{
		if (cmd != null && myCommandListener != null)
		{
			myCommandListener.commandAction(cmd, this);
		}
	}

	public int getX()
	{
		return myX;
	}

	public int getY()
	{
		return myY;
	}

	public int getWidth()
	{
		return myWidth;
	}

	public int getHeight()
	{
		return myHeight;
	}

	public void setX(int x)
	{
		myX = x;
	}

	public void setY(int y)
	{
		myY = y;
	}

	/** Top of the content area. */
	public int getYForChild()
	{
		return getY();
	}

	/** Height of the content area, above the soft-key bar. */
	public int getHeightForChild()
	{
		return getHeight() - getSoftKeyBarHeight();
	}

	public void setLeftCommand(Command cmd)
	{
		myLeftCommand = cmd;
	}

	public void setRightCommand(Command cmd)
	{
		myRightCommand = cmd;
	}

	public void setCommandListener(CommandListener listener)
	{
		myCommandListener = listener;
	}

	public void setFillColor(int color)
	{
		myFillColor = color;
	}

	/** Fill the whole screen, not only this screen's rectangle. */
	public void setShouldFillScreen(boolean shouldFillScreen)
	{
		myShouldFillScreen = shouldFillScreen;
	}

	public boolean isVisible()
	{
		return myIsVisible;
	}

	public void setVisible(boolean visible)
	{
		myIsVisible = visible;
	}

	public boolean isSuppressKeys()
	{
		return myIsSuppressKeys;
	}

	public void setSuppressKeys(boolean suppressKeys)
	{
		myIsSuppressKeys = suppressKeys;
	}

	public AbstractCanvas getCanvas()
	{
		return myCanvas;
	}
}
