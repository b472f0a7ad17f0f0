/*
 * Shows an array of strings as one block of wrapped text inside a clipped box. The text either
 * drifts upward over time or moves by key presses and touch drags. The constructor measures the
 * total wrapped text height and derives from it the box size, page count and scroll-bar height.
 * All scrolling goes through scrollText, which shifts the shared offset myImageY, clamps or wraps
 * it, and recomputes the current page. paint reads that offset to draw a triangle marker and a
 * scroll bar in manual mode, then stacks each string from the offset inside a temporary clip.
 */
package LorlaTro.menus;

import LorlaTro.AbstractCanvas;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;
import LorlaTro.tools.java.MutableString;

import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

public class TitlesScreen extends BasicScreen implements CommandListener
{
    /**
     * Pixels advanced per second of logical time when auto scrolling.
     */
    private static final int CONST_ADVANCEMENT_RATE = 20;
    private static final int CONST_FILL_COLOR = 0;

    /**
     * These instance initializers run after the superclass constructor returns, so myFont must
     * already be set by BasicScreen. For a 16-pixel font the gap is 4 and the border is 20.
     */
    final int CONST_LINES_GAP = myFont.getHeight() / 4;
    final int CONST_LINE_HEIGHT = myFont.getHeight();
    final int CONST_TITLES_BORDER = CONST_LINE_HEIGHT + CONST_LINES_GAP;

    /**
     * The constructor overwrites this with 0, so only the bottom spacing reserves a border.
     */
    public int myTopTextSpacing = CONST_TITLES_BORDER;
    public int myBottomTextSpacing = CONST_TITLES_BORDER;

    private Command myCmdBack = new Command(ResourceManager.Strings[15], 2);


    /**
     * Placeholder only: the constructor replaces it with a height proportional to how much of the
     * text fits in the box.
     */
    private int mScrollRectHeight = CONST_ADVANCEMENT_RATE;
    /**
     * Width of the scroll bar, taken off the text box so wrapped text never runs under the bar.
     */
    private final int mScrollRectWidth = 4;
    private boolean myShowScroller = false;
    /**
     * -1 means no touch is in progress; the first pointer event of a drag only records its y.
     */
    int myPrevTouchY = -1;

    /**
     * Array containing individual screen name strings.
     */
    private String[] myStrings;

    /**
     * Whether the credits should auto scroll or not?
     */
    private boolean myAutoScroll;

    private int myTextBoxWidth;
    private int myTextBoxHeight;
    private int myTextHeight;
    /**
     * Vertical offset of the text's top edge relative to the box. Lowering it moves the text up;
     * it is negative once scrolled past the start.
     */
    private int myImageY;

    int myTextAlignment;
    private int myCurrentIndex;

    /**
     * Sub-pixel advancement remainder carried over from the previous call to <code>doLogic()</code> method.
     */
    private long myAdvancementRemainder;

    /**
     * Three x,y pairs for the upward triangle drawn when the text is scrolled below its start; set
     * only in manual mode.
     */
    private int[] myCursorPoints;

    private final int myNumberOfPages;
    private int myCurrentPage;

    /**
     * Parametric constructor.
     *
     * @param x              Horizontal position of canvas.
     * @param y              Vertical position of canvas.
     * @param width          Width of canvas
     * @param height         Height of canvas
     * @param titleList      Screen name string list.
     * @param canvas         Canvas to bind screen to.
     * @param titlesFont     Titles/Names font to use
     * @param autoScroll     Whether titles are to auto scroll vertically or be scrolled manually.
     */
    public TitlesScreen(int x, int y, int width, int height, String[] titleList, AbstractCanvas canvas, GraphicFont titlesFont, boolean autoScroll)
    {
        super(x, y, width, height, 7, canvas, titlesFont);
        myStrings = titleList;
        myAutoScroll = autoScroll;
        // back Title
        setLeftCommand(myCmdBack);

        // The box width loses the scroll-bar width, and the height loses the top and bottom
        // spacing, so with top spacing 0 the height is the screen height minus one border.
        myTextBoxWidth = getWidth() ;
        myTopTextSpacing = 0;
        myTextBoxWidth -= mScrollRectWidth;
        myTextBoxHeight = getHeight() - (myTopTextSpacing + myBottomTextSpacing);
        // u have to add all strings total height
        for (int i = 0; i < myStrings.length; i++)
        {
            // Each string is measured wrapped to the box width, so the sum matches the stacked
            // layout paint draws.
            myTextHeight += myFont.stringHeight(new MutableString().append(myStrings[i]), 0, myTextBoxWidth);
        }
       // This runs after myTextHeight and myTextBoxHeight are known, because its scrollText(0)
       // clamps against them.
       initRuntime();
        setCommandListener(this);
         setFillColor(CONST_FILL_COLOR);
        setShouldFillScreen(true);
        myTextAlignment = autoScroll ? GraphicFont.ALIGN_CENTER : GraphicFont.ALIGN_LEFT;
        // when the screen is not auto scrolled, prepare the top cursor triangle
        if (!autoScroll)
        {
            // The triangle is two fifths of the border high and centred in it. With a border of 20
            // it is 8 high, its apex at y 6 and its base at y 14, centred on the screen width.
            int triHeight = (CONST_TITLES_BORDER * 2) / 5;
            int triWidth = triHeight;
            int triX = getWidth() / 2;
            int triY = (CONST_TITLES_BORDER - triHeight) / 2;
            myCursorPoints = new int[]{
                    triX, triY,
                    triX - triWidth / 2, triY + triHeight,
                    triX + triWidth / 2, triY + triHeight
            };
        }
        // Rounds up: with 250 pixels of text in a 100-pixel box, 250/100 = 2 plus 1 for the
        // remainder gives 3 pages.
        myNumberOfPages = myTextHeight / myTextBoxHeight + (myTextHeight % myTextBoxHeight != 0 ? 1 : 0);
        myCurrentPage = 1;
        // The bar's length is the visible fraction of the box (box 100, text 250 gives 100*100/250
        // = 40) but never under two font heights; empty text yields 0, so the two-line minimum
        // applies.
        mScrollRectHeight = Math.max(myFont.getHeight() * 2, myTextHeight > 0 ? myTextBoxHeight * myTextBoxHeight / myTextHeight : 0);

    }

    /**
     * This method checks if the gets to be rendered is empty i.e. contains
     * <code>null</code> or empty entries.
     *
     * @return <code>true</code> if empty, else <code>false</code>
     */
    public final boolean isEmpty()
    {
        return (myStrings == null || myStrings.length == 0 ||
                (myStrings.length == 1 && myStrings[0].length() == 0));
    }

    /**
     * Initializes runtime state before rendering.
     */
    public final void initRuntime()
    {
        // Auto-scrolled text starts a third of the way down so it enters from below the top;
        // manual text starts at the top spacing. scrollText(0) then applies the clamps and sets
        // the page.
        if (myAutoScroll)
        {
            myImageY = getHeight() / 3;
        }
        else
        {
            myImageY = myTopTextSpacing;
        }
        myCurrentIndex = 0;
        myAdvancementRemainder = 0;
        scrollText(0);
    }

    @Override
    public final void doLogic(long timeElapsed)
    {
        if (myAutoScroll)
        {
            // Elapsed time is capped at 100 ms, so a long stall moves the text at most 2 pixels.
            // The product is in thousandths of a pixel: 30 ms gives 600 (0 pixels, 600 kept), and
            // the next 30 ms gives 1200 (1 pixel, 200 kept).
            long advancement = CONST_ADVANCEMENT_RATE * (timeElapsed > 100 ? 100 : timeElapsed) + myAdvancementRemainder;
            myAdvancementRemainder = advancement % 1000;

            scrollText(advancement / 1000);
        }
    }

    @Override
    protected final void handleKeyState(int keyStates)
    {
        if (!myAutoScroll)
        {
            int reverseDirection = -1;
            // Fire or down passes minus one box height, which adds a page to myImageY; up
            // subtracts one. scrollText clamps both ends.
            if ((keyStates & (AbstractCanvas.FIRE_PRESSED | AbstractCanvas.DOWN_PRESSED)) != 0)
            {
                scrollText(myTextBoxHeight * reverseDirection);
            }
            else if ((keyStates & AbstractCanvas.UP_PRESSED) != 0)
            {
                scrollText(-myTextBoxHeight * reverseDirection);
            }
        }
    }

    @Override
    protected final void handlePointerState(int x, int y, boolean isRelease)
    {
        if (isRelease)
        {
            myShowScroller = false;
            myPrevTouchY = -1;
        }
        else
        {
            myShowScroller = true;
            if (myPrevTouchY == -1)
            {
                myPrevTouchY = y;
            }
            else
            {
                // Moving the finger up by d pixels passes +d, moving the text up with the finger.
                scrollText(myPrevTouchY - y);
                myPrevTouchY = y;
            }
        }
    }

    private final void scrollText(long advancement)
    {
        myImageY -= advancement;
        if (myAutoScroll)
        {
            // Once the top edge has risen past the full text height, the text reappears one border
            // above the bottom of the screen and loops.
            if (-myImageY + myTopTextSpacing >= myTextHeight)
            {
                myImageY = getHeight() - CONST_TITLES_BORDER;
            }
        }
        else
        {
            // Manual mode: the start can't be pulled below the top spacing.
            if (myImageY > myTopTextSpacing)
            {
                myImageY = myTopTextSpacing;
            }
            else if (myTextHeight - -myImageY < myTextBoxHeight)
            {
                if (myTextHeight > myTextBoxHeight)
                {
                    myImageY = -(myTextHeight - myTextBoxHeight);
                }
                else
                {
                    myImageY = 0;
                }
            }
        }
        // With a border of 20, box 100 and offset -150, the page is 170/100 + 1 = 2.
        myCurrentPage = (CONST_TITLES_BORDER - myImageY) / (myTextBoxHeight) + 1;
    }

    @Override
    public final void paint(GraphicsEx g)
    {
        if (isVisible())
        {
            super.paint(g);
            if (!myAutoScroll)
            {
                if (myImageY < myTopTextSpacing)
                {
                    g.setColor(0xFFFF0000);
                    g.fillTriangle(myCursorPoints[0], myCursorPoints[1], myCursorPoints[2], myCursorPoints[3], myCursorPoints[4], myCursorPoints[5]);
                }

                if (myShowScroller && myTextHeight > myTextBoxHeight)
                {
                    g.setColor(0xFFFF0000);
                    // The bar travels the free track in proportion to the scroll. With box 100,
                    // bar 40, text 250 and offset -75, it sits at 60*75/150 = 30. The guard above
                    // keeps the divisor positive.
                    int rectY = (myTextBoxHeight - mScrollRectHeight) * (-myImageY) / (myTextHeight - myTextBoxHeight);
                    g.fillRect(AbstractCanvas.InternalWidth - mScrollRectWidth, rectY, mScrollRectWidth, mScrollRectHeight);
                }
            }

            // The caller's clip is saved here and restored after the text, so only the text
            // drawing is confined to the box.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(getX(), getY() + myTopTextSpacing, myTextBoxWidth, myTextBoxHeight);
            g.setColor(CONST_FILL_COLOR);
            g.fillRect(0, 0, myTextBoxWidth, myTextBoxHeight);
            g.setColor(0xFFFFFF);
            int y = 0;
            for (int i = 0; i < myStrings.length; i++)
            {
                MutableString currentStr = new MutableString().append(myStrings[i]);
                // Each string is drawn at the offset plus the heights of the strings before it,
                // using the same measurement as the constructor.
                myFont.draw(g, currentStr, 0, myImageY + y, myTextBoxWidth, myTextBoxHeight, myTextAlignment, true, true);
                y += myFont.stringHeight(currentStr, 0, myTextBoxWidth);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    @Override
    public void commandAction(Command cmd, Object context)
    {

        if (cmd == myCmdBack)
        {
            getCanvas().popScreen();
        }
    }
}
