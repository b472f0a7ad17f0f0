/*
 * Keeps a three-entry high-score table of name, zero-padded score and a cheat flag, and shows it
 * as a screen that either slowly scrolls the list or lets the player edit the three-letter name of
 * a new entry. The constructor loads the table and the last used name from persistent storage.
 * addNewScore inserts a beating score, pads all scores to one width and writes the table back
 * through updateHighscores. doLogic, paint and key handling all switch on isEditing(), which is
 * true while myEditedLineIndex is not -1. The Clear command pushes a lazily built confirmation
 * menu whose commands come back to commandAction.
 */
package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;
import LorlaTro.tools.Log;
import LorlaTro.tools.java.MutableString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import platforms.Android.PersistenceStorage;
import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

public class Highscores extends BasicScreen implements CommandListener
{

	/**
	 * While editing, the flicker flag stays clear for the visible time and set for this shorter
	 * time, in milliseconds.
	 */
	private static final int CONST_FLICKERING_INVISIBLE_TIME = 200;

	private static final int CONST_FLICKERING_VISIBLE_TIME = 1000;

	private static final String CONST_HIGHSCORE_LAST_NAME = "LastNameRecord";

	private static final String CONST_HIGHSCORE_RECORDSTORE_NAME = "HighscoresRecord";

	private static final String CONST_MARKER_CHAR = "_";

	private static final int CONST_NUM_CHARACTERS_IN_NAME = 3;

	private static final int CONST_NUM_SCORES = 3;

	private static final String CONST_HIGHSCORE_TITLE = ResourceManager.Strings[17];

	private char myCurrentChar;

	private String myNewScoreString;

	private long myTotalTime;

	/**
	 * The scroller waits this many milliseconds at the top and at the bottom before turning
	 * around.
	 */
	private final int CONST_DELAY_AT_EDGES = 1500;

	/**
	 * Milliseconds per pixel of scroll, so 350 ms of elapsed time moves the list 3 pixels and
	 * carries 50 ms over.
	 */
	private final int CONST_RATE_OF_SCROLL = 100;

	private final int CONST_MOVEMENT_AT_TOP = 0;

	private final int CONST_MOVEMENT_GOING_DOWN = 1;

	private final int CONST_MOVEMENT_GOING_UP = 2;

	private final int CONST_MOVEMENT_AT_BOTTOM = 3;

	/**
	 * Time left over from earlier frames that has not yet been turned into scroll steps or edge
	 * delay.
	 */
	private int scrollingTimeElapsed = 0;

	private int myHighScoreY = 0;

	/**
	 * How far the list must scroll to show its last row, set by updatePositions; it stays 0 when
	 * all rows fit.
	 */
	private int myScrollingAmount = 0;

	private int myCurrentScroll = 0;

	private int myMovementType = 0;

	private String myDefaultName = "AAA";

	/**
	 * These are read from myFont and the screen size once, after the superclass constructor has
	 * run.
	 */
	private final int CONST_LINE_HEIGHT = myFont.getHeight();

	/**
	 * The width of "99." is reserved as the rank column, so names line up after any rank label.
	 */
	private final int CONST_NAME_POSITION = myFont.stringWidth(new MutableString().append("99."));

	private final int CONST_BORDER_WIDTH = getWidth() / 10;

	private final int CONST_BORDER_HEIGHT = getHeight() / 30;

	/**
	 * These three arrays are parallel, indexed by rank, with index 0 the highest score.
	 */
	String[] myNames = new String[CONST_NUM_SCORES];

	String[] myScores = new String[CONST_NUM_SCORES];

	boolean[] myIsCheat = new boolean[CONST_NUM_SCORES];

	/**
	 * The row and character being edited; -1 means not editing, and isEditing() tests only the row
	 * index.
	 */
	private int myEditedLineIndex = -1;

	private int myEditedCharacterIndex = -1;

	private boolean myIsInvisible = false;

	private Command myCmdBack = new Command(ResourceManager.Strings[15], 2, 1);

	private Command myCmdClear = new Command(ResourceManager.Strings[16], 8, 2);

	private Command myCmdYesClear = new Command(ResourceManager.Strings[32], 7, 1);

	private Command myCmdNoClear = new Command(ResourceManager.Strings[33], 2, 1);

	private BasicMenu myClearWarningMessageBox = null;

	private boolean myNewRecordMode = false;

	/**
	 * Builds the clear-confirmation menu on first use: a centred, non-selectable question with No
	 * on the left and Yes on the right, both reported to this screen's commandAction.
	 */
	private void initClearScreen()
	{
		myClearWarningMessageBox = new BasicMenu(0, 0, AbstractCanvas.InternalWidth,
				AbstractCanvas.InternalHeight, 2, 1, 6, BasicCanvas.Canvas,
				GraphicFont.Fonts[0]);

		MenuItem questionLabel = new MenuItem(ResourceManager.Strings[22],
				MenuItem.LAYOUT_CENTER, false, GraphicFont.Fonts[0]);
		myClearWarningMessageBox.appendItem(questionLabel);

		myClearWarningMessageBox.setLeftCommand(myCmdNoClear);

		myClearWarningMessageBox.setRightCommand(myCmdYesClear);

		myClearWarningMessageBox.setCommandListener(this);
	}

	/**
	 * Fills the arrays from storage, or the default table when nothing is stored, before
	 * updatePositions uses the row count.
	 */
	public Highscores(int x, int y, int width, int height, AbstractCanvas canvas, GraphicFont font)
	{
		super(x, y, width, height, 6, canvas, font);

		getHighscores(myNames, myScores, myIsCheat);

		myDefaultName = getLastUsedName();

		setLeftCommand(myCmdBack);
		setRightCommand(myCmdClear);
		setCommandListener(this);

		updatePositions();
	}

	/**
	 * While editing, this toggles the flicker flag; otherwise it runs a four-state scroller that
	 * waits at the top, scrolls down, waits at the bottom and scrolls up. When a move passes its
	 * end, the extra pixels are turned back into time and doLogic(0) is called again so that time
	 * counts toward the next state. With myScrollingAmount 10, myCurrentScroll 8 and 350 ms going
	 * down, the scroll becomes 11 with 50 ms left, so it is clamped to 10, 150 ms carry over and
	 * the bottom delay starts.
	 */
	@Override
	public void doLogic(long timeElapsed)
	{
		boolean toggle = true;
		if (isEditing())
		{
			myTotalTime += timeElapsed;
			if ((!myIsInvisible && myTotalTime > CONST_FLICKERING_VISIBLE_TIME)
					|| (myIsInvisible && myTotalTime > CONST_FLICKERING_INVISIBLE_TIME))
			{
				myIsInvisible = myIsInvisible ? false : toggle;
				myTotalTime = 0;
			}
		}
		else
		{
			scrollingTimeElapsed += timeElapsed;
			switch (myMovementType)
			{
			case CONST_MOVEMENT_AT_TOP:
			{
				if (scrollingTimeElapsed >= CONST_DELAY_AT_EDGES)
				{
					myMovementType = CONST_MOVEMENT_GOING_DOWN;
					scrollingTimeElapsed -= CONST_DELAY_AT_EDGES;
					doLogic(0);
				}
				break;
			}
			case CONST_MOVEMENT_GOING_DOWN:
			{
				myCurrentScroll += scrollingTimeElapsed / CONST_RATE_OF_SCROLL;
				scrollingTimeElapsed %= CONST_RATE_OF_SCROLL;
				if (myCurrentScroll >= myScrollingAmount)
				{
					myMovementType = CONST_MOVEMENT_AT_BOTTOM;
					scrollingTimeElapsed += (myCurrentScroll - myScrollingAmount)
							* CONST_RATE_OF_SCROLL;
					myCurrentScroll = myScrollingAmount;
					doLogic(0);
				}
				break;
			}
			case CONST_MOVEMENT_GOING_UP:
			{
				myCurrentScroll -= scrollingTimeElapsed / CONST_RATE_OF_SCROLL;
				scrollingTimeElapsed %= CONST_RATE_OF_SCROLL;
				if (myCurrentScroll <= 0)
				{
					myMovementType = CONST_MOVEMENT_AT_TOP;
					scrollingTimeElapsed += -myCurrentScroll * CONST_RATE_OF_SCROLL;
					myCurrentScroll = 0;
					doLogic(0);
				}
				break;
			}
			case CONST_MOVEMENT_AT_BOTTOM:
			{
				if (scrollingTimeElapsed >= CONST_DELAY_AT_EDGES)
				{
					myMovementType = CONST_MOVEMENT_GOING_UP;
					scrollingTimeElapsed -= CONST_DELAY_AT_EDGES;
					doLogic(0);
				}
				break;
			}
			}
		}
	}

	/**
	 * With a line height of 20, the three rows need 60 pixels; in a 50-pixel area the list starts
	 * at the top and scrolls 10 pixels, and in an 80-pixel area it is centred 10 pixels down and
	 * does not scroll.
	 */
	private void updatePositions()
	{
		if (getHeightForHighscore() < CONST_LINE_HEIGHT * CONST_NUM_SCORES)
		{
			myScrollingAmount = CONST_LINE_HEIGHT * CONST_NUM_SCORES - getHeightForHighscore();
			myHighScoreY = getYForHighscore();
		}
		else
		{
			myHighScoreY = getYForHighscore()
					+ (getHeightForHighscore() - CONST_LINE_HEIGHT * CONST_NUM_SCORES) / 2;
		}
	}

	/******** PAINTING FUNCTIONS *********************/
	@Override
	public void paint(GraphicsEx g)
	{
		// The table view draws the background, then the title, which is the new-score caption in
		// new-record mode. The rows are then drawn inside a clip set to the list area, shifted up
		// by the current scroll. The editing view shows only the caption and the edited name,
		// centred.
		if (!isVisible())
			return;

		if (!isEditing())
		{
			// Draw background
			super.paint(g);

			// Draw Highscore title
			myFont.draw(
					g,
					new MutableString().append(myNewRecordMode ? myNewScoreString
							: CONST_HIGHSCORE_TITLE), getX() + getWidth() / 2, getYForChild()
							+ CONST_BORDER_HEIGHT, GraphicFont.HCENTER | GraphicFont.TOP, false);

			// Set a clip
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// clipRect narrows the current clip, so the caller's clip is saved above and restored
			// after the rows.
			g.clipRect(getX(), getYForHighscore(), getWidth(), getHeightForHighscore());

			int y = myHighScoreY - myCurrentScroll;
			for (int lineIndex = 0; lineIndex < CONST_NUM_SCORES; lineIndex++)
			{
				drawScore(g, lineIndex, y, myNames[lineIndex], myScores[lineIndex],
						myIsCheat[lineIndex]);
				y += CONST_LINE_HEIGHT;

				// Rows that start below the list area would be clipped away anyway, so drawing
				// stops there.
				if (y > getYForHighscore() + getHeightForHighscore())
				{

					break;
				}
			}

			// Restore clip
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else
		{
			// The marker is the name's prefix up to the edited character followed by "_". Drawn at
			// the same x as the name, the prefix has the same width as those characters, so the
			// underscore lands under the edited one. This needs myEditedCharacterIndex to be no
			// greater than the name's length.
			String name = myNames[myEditedLineIndex];

			// Draw the header and the name

			int totalHeight = myFont.getHeight() * 2 + CONST_BORDER_HEIGHT;
			int y = getY() + (getHeight() - totalHeight) / 2;

			myFont.draw(g, new MutableString().append(myNewScoreString), getX(), y, getWidth(),
					myFont.getHeight() * 2, GraphicFont.ALIGN_CENTER, true, true);

			// Draw the marker
			String marker = CONST_MARKER_CHAR;
			if (myEditedCharacterIndex > 0)
			{
				String subs = name.substring(0, myEditedCharacterIndex);
				marker = subs + marker;
			}
			MutableString mutableName = new MutableString().append(name);
			int nameX = getX() + (getWidth() - myFont.stringWidth(mutableName)) / 2;
			y += CONST_BORDER_HEIGHT + myFont.getHeight() * 2;
			myFont.draw(g, new MutableString().append(marker), null, nameX, y, false);
			myFont.draw(g, mutableName, null, nameX, y, false);
		}
	}

	/**
	 * The list starts below the title: one border height plus one text line under the child area's
	 * top.
	 */
	public int getYForHighscore()
	{
		return super.getYForChild() + CONST_BORDER_HEIGHT + myFont.getHeight();
	}

	/**
	 * The rest of the child area's height below that start.
	 */
	public int getHeightForHighscore()
	{
		return getHeightForChild() - (getYForHighscore() - getYForChild());
	}

	/**
	 * Draws the 1-based rank at the left border, the name after the rank column and the score
	 * centred on the screen's middle.
	 */
	private void drawScore(GraphicsEx g, int index, int y, String name, String score,
			boolean isCheat)
	{
		myFont.draw(g, new MutableString().append(index + 1).append("."), null, getX()
				+ CONST_BORDER_WIDTH, y, false);

		int nameX = getX() + CONST_BORDER_WIDTH + CONST_NAME_POSITION;

		MutableString mutableName = new MutableString().append(name);
		MutableString mutableScore = new MutableString().append(score);

		myFont.draw(g, mutableName, null, nameX, y, false);
		myFont.draw(g, mutableScore, getX() + getWidth() / 2, y, GraphicFont.HCENTER, false);

	}

	/**
	 * Finds the first rank the score strictly beats; ties do not enter the table. With scores
	 * 0500, 0300 and 0100, a score of 400 gets index 1: the old row 1 moves to row 2 and 0100
	 * drops out. Every score is then padded to the longer of the top score and the new score, and
	 * the cheat flag comes from the canvas restart state.
	 */
	public void addNewScore(int score)
	{
		int index = -1;
		String scoreString = Integer.toString(score);
		for (int i = 0; i < CONST_NUM_SCORES; i++)
		{
			// Stored scores are numeric strings such as "0000", so parseInt reads them despite the
			// leading zeros.
			int currentScore = Integer.parseInt(myScores[i]);

			if (score > currentScore)
			{
				index = i;
				break;
			}
		}

		if (index != -1)
		{
			myNewRecordMode = true;
			for (int i = CONST_NUM_SCORES - 1; i > index; i--)
			{
				if (i > 0)
				{
					myNames[i] = myNames[i - 1];
					myScores[i] = myScores[i - 1];
					myIsCheat[i] = myIsCheat[i - 1];
				}
			}

			// Make sure that they all have the same length
			int maxScoreLength = Math.max(myScores[0].length(), scoreString.length());
			myScores[index] = padString(scoreString, maxScoreLength, '0');
			myIsCheat[index] = BasicCanvas.Canvas.myHasRestarted;
			for (int i = 0; i < CONST_NUM_SCORES; i++)
			{
				myScores[i] = padString(myScores[i], maxScoreLength, '0');
			}

			// startEditing puts the default name and the caption on the new row, and stopEditing
			// then writes the table to storage and clears the edit indices.
			startEditing(index);

			stopEditing();
		}
		updatePositions();
	}

	/**
	 * Adds padChar on the left until minimumLength is reached, so "42" with length 4 and '0'
	 * becomes "0042". Longer strings are returned unchanged.
	 */
	private static final String padString(String str, int minimumLength, char padChar)
	{
		if (str.length() < minimumLength)
		{
			int padCount = minimumLength - str.length();
			for (int i = 0; i < padCount; i++)
			{
				str = padChar + str;
			}
		}
		return str;
	}

	/******** Keyhandling functions **************************/
	@Override
	protected void handleKeyState(int keyStates)
	{
		if (isEditing())
		{
			if ((keyStates & AbstractCanvas.UP_PRESSED) != 0)
			{
				advanceCharacter(-1);
			}
			else if ((keyStates & AbstractCanvas.DOWN_PRESSED) != 0)
			{
				advanceCharacter(1);
			}
			else if ((keyStates & AbstractCanvas.LEFT_PRESSED) != 0)
			{
				moveCharacter(-1);
			}
			else if ((keyStates & AbstractCanvas.RIGHT_PRESSED) != 0)
			{
				moveCharacter(1);
			}

			if ((keyStates & AbstractCanvas.FIRE_PRESSED) != 0)
			{
				editNextCharacterInName();
			}
		}
	}

	@Override
	protected void handlePointerState(int x, int y, boolean isRelease)
	{
		if (!isEditing())
		{
		}
	}

	/******** Helperfunctions **************************/
	private void moveCharacter(int offset)
	{
		myEditedCharacterIndex += offset;
		if (myEditedCharacterIndex < 0)
		{
			myEditedCharacterIndex = CONST_NUM_CHARACTERS_IN_NAME - 1;
		}
		else if (myEditedCharacterIndex > CONST_NUM_CHARACTERS_IN_NAME - 1)
		{
			myEditedCharacterIndex = 0;
		}

		myCurrentChar = myNames[myEditedLineIndex].charAt(myEditedCharacterIndex);
	}

	/**
	 * goes to the next character in the name. If it reaches the end, it stops
	 * the editing mode.
	 */
	private void editNextCharacterInName()
	{
		// On the last character, fire saves the table and leaves editing mode.
		if (myEditedCharacterIndex < CONST_NUM_CHARACTERS_IN_NAME - 1)
		{
			moveCharacter(1);
		}
		else
		{
			stopEditing();
		}
	}

	/**
	 * Stops editing the name and updates the highscores.
	 */
	private void stopEditing()
	{
		updateHighscores(myNames, myScores, myIsCheat);
		myEditedCharacterIndex = -1;
		myEditedLineIndex = -1;
	}

	/**
	 * Starts editing
	 */
	private void startEditing(int index)
	{
		// The caption joins a resource string with the padded score of the new row.
		myNewScoreString = ResourceManager.Strings[18] + " - " + myScores[index];
		myNames[index] = myDefaultName;
		myEditedLineIndex = index;
		myEditedCharacterIndex = 0;
		myTotalTime = 0;
		myIsInvisible = false;
		myCurrentChar = myDefaultName.charAt(0);
		// The list returns to the top, but myMovementType and the elapsed scroll time are left as
		// they were.
		myCurrentScroll = 0;
	}

	/**
	 * Returns true if there is a name being edited
	 */
	private boolean isEditing()
	{
		return myEditedLineIndex != -1;
	}

	/**
	 * Advances the character with the given offset. This function will also
	 * handle wrapping.
	 */
	private void advanceCharacter(int i)
	{
		// Remember if 'space' was selected before we start advancing
		// the character
		boolean isCurrentSpace = false;
		if (myCurrentChar == ' ')
		{
			isCurrentSpace = true;
		}

		// Advance the character
		myCurrentChar += i;

		// Take care of the 'space' symbol
		if (isCurrentSpace)
		{
			if (myCurrentChar < ' ')
			{
				myCurrentChar = 'Z';
			}
			else
			{
				myCurrentChar = 'A';
			}
		}

		// Take care of wrapping
		if (myCurrentChar < 'A')
		{
			myCurrentChar = ' ';
		}
		else if (myCurrentChar > 'Z')
		{
			myCurrentChar = ' ';
		}

		// Update the edited score
		myNames[myEditedLineIndex] = insertAtPos(myNames[myEditedLineIndex], myEditedCharacterIndex,
				myCurrentChar);
	}

	/**
	 * All commands are ignored while a name is being edited. Back leaves the screen and ends
	 * new-record mode. Clear shows the confirmation, and Yes resets to the default table, saves it
	 * and closes the confirmation.
	 */
	@Override
	public void commandAction(Command cmd, Object context)
	{
		if (isEditing())
			return;
		if (cmd == myCmdBack)
		{
			getCanvas().popScreen();
			myNewRecordMode = false;
		}
		else if (cmd == myCmdClear)
		{
			// Ask the user to confirm clearing the highscores
			if (myClearWarningMessageBox == null)
				initClearScreen();
			getCanvas().pushScreen(myClearWarningMessageBox);

		}
		else if (cmd == myCmdYesClear)
		{
			getDefaultScoreTable(myNames, myScores, myIsCheat);
			updateHighscores(myNames, myScores, myIsCheat);
			getCanvas().popScreen();
		}
		else if (cmd == myCmdNoClear)
		{
			getCanvas().popScreen();
		}
	}

	/**
	 * Replaces one character at pos and returns a new string; pos must be inside the string.
	 */
	private static String insertAtPos(String str, int pos, char toInsert)
	{
		char[] nameInChars = str.toCharArray();
		nameInChars[pos] = toInsert;
		return new String(nameInChars);
	}

	/***********************************************************************
	 * Static root functions
	 ***********************************************************************/
	private static void updateHighscores(String[] names, String[] scores, boolean[] isCheat)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		for (int i = 0; i < CONST_NUM_SCORES; i++)
		{
			byte[] nameBytes = names[i].getBytes();
			output.write(nameBytes.length);
			output.write(nameBytes, 0, nameBytes.length);

			byte[] scoreBytes = scores[i].getBytes();
			output.write(scoreBytes.length);
			output.write(scoreBytes, 0, scoreBytes.length);

			byte[] isCheatBytes = new byte[1];
			isCheatBytes[0] = isCheat[i] ? (byte) 1 : (byte) 0;
			output.write(isCheatBytes, 0, isCheatBytes.length);
		}

		byte[] bytes = output.toByteArray();

		try
		{
			// Updates storage
			PersistenceStorage.set(CONST_HIGHSCORE_RECORDSTORE_NAME, bytes);
		}
		catch (Exception e)
		{
			Log.d(ResourceManager.Strings[19]);
		}
	}

	/**
	 * Reads the stored highscores into the given arrays.
	 */
	private static void getHighscores(String[] names, String[] scores, boolean[] isCheat)
	{
		byte[] bytes = PersistenceStorage.get(CONST_HIGHSCORE_RECORDSTORE_NAME);
		if (bytes != null)
		{
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			for (int i = 0; i < CONST_NUM_SCORES; i++)
			{
				try
				{
					int nameLength = input.read();
					byte[] nameBytes = new byte[nameLength];
					if (readStream(input, nameBytes, 0, nameLength) != nameLength)
					{

						throw new RuntimeException(ResourceManager.Strings[53]);
					}
					names[i] = new String(nameBytes);

					int scoreLength = input.read();
					byte[] scoreBytes = new byte[scoreLength];
					if (readStream(input, scoreBytes, 0, scoreLength) != scoreLength)
					{

						throw new RuntimeException(ResourceManager.Strings[53]);
					}
					scores[i] = new String(scoreBytes);

					byte[] isCheatBytes = new byte[1];
					if (readStream(input, isCheatBytes, 0, 1) != 1)
					{

						throw new RuntimeException(ResourceManager.Strings[53]);
					}
					// Only the byte value 1 counts as a cheat entry; any other value reads as
					// false.
					isCheat[i] = isCheatBytes[0] == 1 ? true : false;
				}
				catch (IOException ioe)
				{
					getDefaultScoreTable(names, scores, isCheat);
					return;
				}
			}
		}
		else
		{
			// Nothing stored yet, so use the default table.
			getDefaultScoreTable(names, scores, isCheat);
		}
	}

	/**
	 * Returns the last name that the user used in the highscore table.
	 */
	private static final String getLastUsedName()
	{
		byte[] buffer = PersistenceStorage.get(CONST_HIGHSCORE_LAST_NAME);
		// The stored bytes are decoded as the full name; "AAA" is used until one has been stored.
		return (buffer == null) ? "AAA" : new String(buffer);
	}

	private static final void setLastUsedName(String name)
	{
		try
		{
			PersistenceStorage.set(CONST_HIGHSCORE_LAST_NAME, name.getBytes());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads a number of bytes from an input stream. The data is placed in data,
	 * starting from dataOffset. The function returns the number of bytes that
	 * were read, which is smaller than numBytesRead if the stream ended early.
	 */
	private static int readStream(InputStream inputStream, byte[] data, int dataOffset,
			int numBytesRead) throws IOException
	{
		int offset = 0;
		while (true)
		{
			int bytes = inputStream.read(data, dataOffset + offset, numBytesRead - offset);
			if (bytes == -1 || offset >= numBytesRead)
			{
				break;
			}
			offset += bytes;
		}

		return offset;
	}

	/**
	 * The default table has empty names, zero scores and no cheat flags. Four-digit scores fix the
	 * initial padding width that addNewScore compares against.
	 */
	private static void getDefaultScoreTable(String[] names, String[] scores, boolean[] isCheat)
	{
		names[0] = "";
		names[1] = "";
		names[2] = "";
		scores[2] = "0000"; // SMALLEST
		scores[1] = "0000"; // MEDIUM
		scores[0] = "0000"; // LARGEST
		for (int i = 0; i < Highscores.CONST_NUM_SCORES; i++)
		{
			isCheat[i] = false;
		}
	}

}
