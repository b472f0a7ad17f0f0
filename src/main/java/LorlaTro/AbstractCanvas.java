package LorlaTro;

import LorlaTro.events.GameManager;
import LorlaTro.events.KeyPressEventHandler;
import LorlaTro.events.TimerEventHandler;
import LorlaTro.events.TouchEventHandler;
import LorlaTro.menus.BasicScreen;
import LorlaTro.tools.Actions;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Log;
import LorlaTro.tools.SuperMath;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableString;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import platforms.Android.Canvas;
import platforms.Android.LorlaTro_2;
import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

/**
 * The Canvas class.
 * This class represents the game window. It runs the game loop,
 * updates all the updatables and paints the game and its screens.
 * This class is an abstract class and thus extended by the game.
 */
public abstract class AbstractCanvas implements Runnable {

    /** Key constants. */
    public static final int KEY_NUM0_PRESSED = 65536;
    public static final int KEY_NUM1_PRESSED = 131072;
    public static final int KEY_NUM2_PRESSED = 262144;
    public static final int KEY_NUM3_PRESSED = 524288;
    public static final int KEY_NUM4_PRESSED = 1048576;
    public static final int KEY_NUM5_PRESSED = 2097152;
    public static final int KEY_NUM6_PRESSED = 4194304;
    public static final int KEY_NUM7_PRESSED = 8388608;
    public static final int KEY_NUM8_PRESSED = 16777216;
    public static final int KEY_NUM9_PRESSED = 33554432;
    public static final int KEY_POUND_PRESSED = 134217728;
    public static final int KEY_STAR_PRESSED = 67108864;
    /** Softkey constants. */
    public static final int KEY_SOFTKEYL_PRESSED = 268435456;
    public static final int KEY_SOFTKEYR_PRESSED = 536870912;
    /** Game constants. */
    public static final int FIRE_PRESSED = 256;
    public static final int UP_PRESSED = 2;
    public static final int GAME_A_PRESSED = 512;
    public static final int GAME_B_PRESSED = 1024;
    public static final int GAME_C_PRESSED = 2048;
    public static final int GAME_D_PRESSED = 4096;

    public static final int RIGHT_PRESSED = 32;
    public static final int LEFT_PRESSED = 4;
    public static final int DOWN_PRESSED = 64;

    /** Orientation consts. */
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_270 = 2;
    /** Indices into a screen configuration. */
    public static final int INTERNAL_WIDTH = 0;
    public static final int INTERNAL_HEIGHT = 1;
    public static final int SCREEN_WIDTH = 2;
    public static final int SCREEN_HEIGHT = 3;

    /**
     * The Runnable for handling the start of game.
     * This Runnable is run once at most.
     */
    private static Runnable myGameStartedRunnable = null;

    /**
     * Set the runnable when the game is started.
     *
     * @param runnable the runnable to start
     */
    public static void setGameStartedRunnable(Runnable runnable) {
        // This replaces any runnable not yet run; run() fires it once after gameStarting().
        myGameStartedRunnable = runnable;
    }

    /**
     * The number of logical iterations performed at level start before the game is painted.
     */
    private static final int LEVEL_START_IDLE_ITERATIONS = 2;

    /**
     * The special signature of a link entry.
     */
    private static final short LINK_ENTRY_SIGNATURE = -1;

    /** Internal width of the selected screen configuration. */
    public static int InternalWidth = -1;
    /** Internal height of the selected screen configuration. */
    public static int InternalHeight = -1;
    /** Logical width of the game in fixed point. */
    public static final int LogicalWidth = 2304000;
    /** Logical height of the game in fixed point. */
    public static final int LogicalHeight = 1382400;

    /** Screen dimensions. */
    public static int ScreenWidth = -1, ScreenHeight = -1;
    /** Virtual screen dimensions. */
    public static int VirtualScreenWidth = -1, VirtualScreenHeight = -1;
    /** Dots per inch of the screen. */
    public static int DPI = -1;

    /** Available screen configurations. */
    private static int[][] ScreenConfigurations = null;
    /** Currently selected screen configuration. */
    public static int[] ScreenConfig = null;

    /** The gesture distance sensitivity. */
    private int CONST_GESTURE_DISTANCE;

    /** The time in MS of the last size change request from the system. */
    private long myLastPaintSystemRequest;

    /** The time in MS of the last update. */
    protected long myLastUpdateTime;

    /** Flag to indicate if to slow down the engine. */
    public static volatile boolean SlowDownEngine = false;
    /** Flag to indicate if we finished slowing down the engine. */
    private static boolean mySlowDownEngineFinished = false;

    /** The lock used for pausing and for the logical updates. */
    protected Object myPauseMonitor = new Object();
    /** The states of the pressed keys. */
    private  int myKeysStates = 0;
    /**
     * Keys pressed since they were last cleared.
     */
    private int myNewKeys = 0;
    /** The back buffer of the game. */
    protected GraphicsEx myBackBuffer = null;
    /** First time draw flag. */
    private boolean myFirstTimePaint = true;
    /** Flag to know if the canvas became ready for drawing. */
    private boolean myIsDisplayStable = false;
    /** Flag to know if we just got visibility. */
    protected boolean myIsGainVisibility = true;
    /** The thread for the game. */
    private Thread myGameThread = null;

    /** A counter of how many logical iterations were performed. */
    public int myPerformedLogicalIterations = 0;

    /** The total accumulated time. */
    public int myTotalTimeElapsed = 0;

    /** The max time elapsed. */
    private int myLongestUpdateInCycle = 0;
    /** The average time it takes to update the system. */
    private int myAverageUpdateTimeInCycle = Integer.MAX_VALUE / 1000;
    /** The total time elapsed. */
    private int myTotalTimeInCycle;
    /** The number of updates in the cycle. */
    private int myNumOfUpdatesInCycle;

    /** The number of logical iterations performed in the level. */
    protected int myLogicalIterationsInLevel = 0;
    /** The logical time left over from the last iteration. */
    protected int myLogicalTimeFromLastIteration = 0;
    /** Minimal logical iteration unit. */
    protected int myMinimalLogicalIterationUnit = 20;

    /**
     * The maximum time that can pass for each logical step.
     */
    public static final int MAXIMAL_LOGIC_TIME = 100;

    /** Flag to know if the orientation is supported. */
    private boolean myIsOrientationSupported = true;

    /* Fields to process gestures on touch screens */
    /** The time when the gesture is started. */
    private long myGestureStartTime = -1;
    /** Pointer x and y positions from last pointer event received by the game  */
    private int myPointerPressedX = -1;
    private int myPointerPressedY = -1;
    /** The X position of the gesture start. */
    private int myGestureStartX = -1;
    /** The Y position of the gesture start. */
    private int myGestureStartY = -1;
    /** The gesture */
    private int myGesture = -1;
    /** The touch operation that is currently done by the game. */
    private int myCurrentTouchOperation = -1;

    // Constants for touch events
    private final int CONST_TOUCH_PRESS = 1;
    private final int CONST_TOUCH_RELEASE = 2;
    private int CONST_GESTURE_SENSITIVITY = 2;
    private final int CONST_GESTURE_TIMEOUT = 500; // 500 ms

    /** Softkey constants. */
    private final int SOFTKEY_LEFT = 13;
    private final int SOFTKEY_RIGHT = 14;

    /** Controls if we should process pointer released event. */
    private boolean myPointerReleased = true;
    /** The canvas of the game. */
    protected Canvas myCanvas;

    /** List of all the updatables in the system. They have to be updated on each tick. */
    protected Vector myUpdatables;

    /**
     * A stack of BasicScreens.
     * The current screen is kept separately for fast lookups.
     */
    private Stack myBasicScreens;

    /** The current screen. */
    private BasicScreen myCurrentScreen;

    /** Is the game paused mode, if so, no logic is performed and nothing is painted. */
    protected boolean myIsPaused;

    /** Is game should stop. */
    private volatile boolean shouldStop;

    /**
     * Default Constructor.
     *
     * @param canvas The Canvas instance
     */
    protected AbstractCanvas(Canvas canvas) {
        myCanvas = canvas;
        myUpdatables = new Vector();
        myBasicScreens = new Stack();
        myCurrentScreen = null;
        myIsPaused = false;
        shouldStop = false;
    }

    /**
     * Gets called when the game gets back from pause.
     */
    public final void returnFromPause() {
        // Resets the reference time so the paused period is not fed to the logic as one long
        // interval.
        myLastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Set the canvas for the game.
     *
     * @param newCanvas the new canvas
     */

    public final void setCanvas(Canvas newCanvas) {
        myCanvas = newCanvas;
    }

    /**
     * Passes touch and key events to the current screen and runs its logic.
     *
     * @param timeElapsed The elapsed time
     * @return true if the game logic should be paused, false otherwise.
     */
    private final boolean handleScreensAndTextBubble(long timeElapsed) {
        // Check for screens
        boolean isPausing = false;
        if (null != myCurrentScreen) {
            // translate touch events state to basic screens
            if (-1 != myCurrentTouchOperation) {
                // The pending touch is delivered once and then cleared; the boolean is true for a
                // release.
                myCurrentScreen.handlePointerEvent(myPointerPressedX, myPointerPressedY, CONST_TOUCH_RELEASE == myCurrentTouchOperation);
                myCurrentTouchOperation = -1;
            }
            myCurrentScreen.handleKeyPress(getCustomKeyStates());
            myCurrentScreen.doLogic(timeElapsed);
            if (myCurrentScreen.isExclusiveKeyHandling()) {
                // An exclusive screen consumes new presses before the updatables run.
                clearNewKeys();
            }
            isPausing = myCurrentScreen.isBlocking();
        }

        if (myIsPaused) {
            // Paused always reports pausing, even when there is no screen.
            isPausing = true;
        }

        return isPausing;
    }

    /**
     * Updates all the updatables and paints the game.
     * @return true if a repaint is required.
     */
    protected boolean updateObjects() {
        long updateObjectsStartTime = System.currentTimeMillis();
        long logicalTimeElapsed = updateObjectsStartTime - myLastUpdateTime;

        // scale the time by the game speed (5 is normal speed)
        logicalTimeElapsed = (5 == Configuration.getSpeed()) ? logicalTimeElapsed : (logicalTimeElapsed * Configuration.getSpeed()) / 5;
        // Speed scales only this frame's wall time; the carried remainder is added after scaling.
        // At speed 10 a 40 ms frame becomes 80 ms, and at speed 1 it becomes 8 ms.
        logicalTimeElapsed += myLogicalTimeFromLastIteration;
        myLogicalTimeFromLastIteration = 0;
        boolean forceLogicalRun = false;

        // Not enough time passed for a logical iteration
        if (logicalTimeElapsed < myMinimalLogicalIterationUnit) {
            // Returning here leaves myLastUpdateTime untouched, so the wall-clock interval keeps
            // growing until a later call reaches the minimal unit.
            return false;
        }

        // A blocking screen or a paused game drops this interval. Time becomes 0, but
        // forceLogicalRun still gives the updatables one zero-length step.
        if (handleScreensAndTextBubble(logicalTimeElapsed)) {
            logicalTimeElapsed = 0;
            forceLogicalRun = true;
        }

        // Now calculate next interval
        if (0 != logicalTimeElapsed) {
            myNumOfUpdatesInCycle++;
        }
        // Cycle statistics use the unclamped interval. Zero-length intervals add nothing and are
        // not counted.
        myTotalTimeInCycle += logicalTimeElapsed;
        if (logicalTimeElapsed > myLongestUpdateInCycle) {
            myLongestUpdateInCycle = (int) logicalTimeElapsed;
        }
        // An interval over four times the recent average is replaced by the average. The starting
        // average of Integer.MAX_VALUE / 1000 = 2147483 keeps this inactive until a real average
        // exists, and 4 * 2147483 still fits in an int.
        if (logicalTimeElapsed > 4 * myAverageUpdateTimeInCycle) {
            logicalTimeElapsed = myAverageUpdateTimeInCycle;
        }
        // After 11 counted updates the average is recomputed without the longest one. For example,
        // a total of 440 with a longest of 60 gives (440 - 60) / 10 = 38.
        if (myNumOfUpdatesInCycle > 10) {
            myAverageUpdateTimeInCycle = (myTotalTimeInCycle - myLongestUpdateInCycle) / (myNumOfUpdatesInCycle - 1);
            myTotalTimeInCycle = 0;
            myNumOfUpdatesInCycle = 0;
            myLongestUpdateInCycle = 0;
        }

        // Split a long interval to smaller increments
        try {
            // Each logical step gets at most MAXIMAL_LOGIC_TIME, so a 250 ms interval runs as
            // steps of 100, 100 and 50.
            long gradualTimeElapsed = (logicalTimeElapsed < MAXIMAL_LOGIC_TIME) ? logicalTimeElapsed : MAXIMAL_LOGIC_TIME;

            // Make sure that the next interval ends when the next timer event is due
            long timeOfNextTask = TimerEventHandler.getInstance().getNextGuaranteedTime();
            // A step never passes the next timer event. It is cut to end exactly there and forced
            // to run, even if it is shorter than the minimal unit or zero.
            if (gradualTimeElapsed >= timeOfNextTask) {
                gradualTimeElapsed = timeOfNextTask;
                forceLogicalRun = true;
            }
            logicalTimeElapsed -= gradualTimeElapsed;

            // Start performing our logic
            long timeInLogic = System.currentTimeMillis();
            // This is set before the loop, so time spent inside the logic counts toward the next
            // call's interval.
            myLastUpdateTime = updateObjectsStartTime;
            // The loop runs while time remains, while the level is still in its first
            // LEVEL_START_IDLE_ITERATIONS iterations, or when a run was forced.
            while (gradualTimeElapsed > 0 || myLogicalIterationsInLevel < LEVEL_START_IDLE_ITERATIONS || forceLogicalRun) {
                if (myLogicalIterationsInLevel < LEVEL_START_IDLE_ITERATIONS) {
                    // During the idle start iterations, the step's time was already subtracted
                    // above and is discarded here, so updatables get 0.
                    gradualTimeElapsed = 0;
                } else if (gradualTimeElapsed < myMinimalLogicalIterationUnit && !forceLogicalRun) {
                    // A remainder below the minimal unit is carried into the next call instead of
                    // running a too-short step.
                    myLogicalTimeFromLastIteration = (int) gradualTimeElapsed;
                    break;
                }
                forceLogicalRun = false;

                myLogicalIterationsInLevel++;
                myPerformedLogicalIterations++;
                myTotalTimeElapsed += gradualTimeElapsed;
                // The size is read once, so updatables added during this pass are first updated in
                // the next iteration.
                int size = myUpdatables.size();
                for (int i = 0; i < size; i++) {
                    IUpdatable element = (IUpdatable) myUpdatables.elementAt(i);
                    element.update(gradualTimeElapsed);
                }
                if (GameManager.getInstance().DispatchPauseEvent) {
                    GameManager.getInstance().DispatchPauseEvent = false;
                    GameManager.getInstance();
                }

                afterLogicRun();

                // Screens receive the time not yet consumed; if one blocks, that remaining time is
                // dropped.
                if (handleScreensAndTextBubble(logicalTimeElapsed)) {
                    logicalTimeElapsed = 0;
                }

                // Now calculate next interval - make sure that the next interval ends when the
                // next timer event is due
                gradualTimeElapsed = (logicalTimeElapsed < MAXIMAL_LOGIC_TIME) ? logicalTimeElapsed : MAXIMAL_LOGIC_TIME;
                timeOfNextTask = TimerEventHandler.getInstance().getNextGuaranteedTime();
                if (gradualTimeElapsed >= timeOfNextTask) {
                    gradualTimeElapsed = timeOfNextTask;
                    forceLogicalRun = true;
                }
                logicalTimeElapsed -= gradualTimeElapsed;

                // clear key states
                clearNewKeys();
                // Input is per iteration: after each step, new presses and the pending touch
                // operation are discarded.
                myCurrentTouchOperation = -1;

                // Give other threads a chance to run when the logic takes long
                if (System.currentTimeMillis() - timeInLogic > 150) {
                    // After 150 ms of continuous logic the thread sleeps 1 ms so other threads can
                    // run, and the 150 ms window restarts.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Log.e("Exception", e);
                    }
                    timeInLogic = System.currentTimeMillis();
                }
            }
        } catch (Error e) {
            // Both branches rethrow with the Strings[45] prefix. An Error stays an Error, so run()
            // logs it and returns without shutdown. Other exceptions become RuntimeException,
            // after which run() shuts down.
            Log.e("Error", e);
            throw new Error(ResourceManager.Strings[45] + " - " + e.toString() + " type - " + e);
        } catch (Exception e) {
            Log.e("Exception", e);
            throw new RuntimeException(ResourceManager.Strings[45] + " - " + e.toString() + " type - " + e);
        }

        // Clear the screen if we just got visibility
        if (myIsGainVisibility) {
            // The flag is still set from the size change or start; performLogicalIteration resets
            // it after the first flush.
            myCanvas.clearScreen();
        }

        // Check if we should draw the on buffer
        if (myLogicalIterationsInLevel >= LEVEL_START_IDLE_ITERATIONS) {
            // The game is not drawn until the idle start iterations are done, but screens are
            // drawn on top either way.
            paintOnBuffer(myBackBuffer);
        }

        // draw the screens
        if (null != myCurrentScreen) {
            myCurrentScreen.paint(myBackBuffer);
        }

        // This is reached only when logic ran, so the caller always flushes in that case.
        return true;
    }

    /** This method clears all new keys. */
    private void clearNewKeys() {
        if (0 != myNewKeys) {
            myNewKeys = 0;
        }
    }

    /** Starts the game. */
    public final void start() {
        // Only one game thread exists at a time. run() clears the field when it ends through
        // shutdown, which allows a restart.
        if (myGameThread == null) {
            myGameThread = new Thread(this);
            myGameThread.start();
        }
    }

    /**
     * Draws a message that notifies the user of change of orientation not being supported.
     */
    private void drawOrientationUnsupportedMessage() {
        // This draws straight to the canvas because the loop is paused. Clip and color are saved
        // and restored since the back buffer is also used for game painting.
        GraphicsEx g = myBackBuffer;

        // Backup existing graphics data
        int height = g.getClipHeight();
        int width = g.getClipWidth();
        int x = g.getClipX();
        int y = g.getClipY();
        int oldColor = g.getColor();

        // Draw the message
        g.setClip(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
        MutableString msg = ResourceManager.getMutableString().append(ResourceManager.Strings[54]);

        GraphicFont.Fonts[0].draw(myBackBuffer, msg, 0, 0, myCanvas.getWidth(), myCanvas.getHeight(), GraphicFont.ALIGN_CENTER, true, true);
        // The pooled string goes back to its pool once drawn.
        ResourceManager.MutableStringPool.recycle(msg);
        myCanvas.flushGraphics();

        // Restore graphics data
        g.setClip(x, y, width, height);
        g.setColor(oldColor);
    }

    /**
     * Handles a size change of the canvas.
     *
     * @param w The screen width
     * @param h The screen height
     */
    public void sizeChanged(int w, int h) {
        myLastPaintSystemRequest = System.currentTimeMillis();

        // Until waitForCanvas finishes, size changes are only timestamped; run() applies the size
        // itself once the renderer is ready.
        if (myIsDisplayStable) {
            onCanvasSizeChange(w, h);
            myIsGainVisibility = true;
        }
    }

    /**
     * Selects the screen configuration for the new size and calculates the drawing scale and offsets.
     *
     * @param w The screen width
     * @param h The screen height
     */
    protected final void onCanvasSizeChange(int w, int h) {
        boolean wasOrientationSupported = myIsOrientationSupported;
        ScreenWidth = w;
        ScreenHeight = h;
        Log.d("Canvas size changed to: " + ScreenWidth + "x" + ScreenHeight);
        // Lazy initialization
        if (null == ScreenConfigurations) {
            // Each config row holds internal width and height at INTERNAL_WIDTH and
            // INTERNAL_HEIGHT, and screen width and height at SCREEN_WIDTH and SCREEN_HEIGHT. At
            // least one row is required; with none, the fallback index stays -1 and indexing
            // fails.
            ScreenConfigurations = Variables.__arraydataInt2D[11];
        }
        int configIndex = -1;
        int currentDelta = Integer.MAX_VALUE;

        int smallestConfigIndex = -1;
        int smallestDelta = Integer.MIN_VALUE;

        for (int i = 0; i < ScreenConfigurations.length; i++) {
            int[] currentConfig = ScreenConfigurations[i];
            Log.d("Found config: " + currentConfig[INTERNAL_WIDTH] + "x" + currentConfig[INTERNAL_HEIGHT]);

            // The delta is the smaller slack of the two axes, and a config fits when it is
            // non-negative. A screen of 800x480 against configs 800x480 and 480x320 gives deltas 0
            // and 160, so the tightest fit, 800x480, wins.
            int configDelta = (int) SuperMath.min(w - currentConfig[INTERNAL_WIDTH], h - currentConfig[INTERNAL_HEIGHT]);

            if (configDelta > smallestDelta) {
                smallestDelta = configDelta;
                smallestConfigIndex = i;
            }

            if (0 <= configDelta) {
                if (configDelta < currentDelta) {
                    configIndex = i;
                    currentDelta = configDelta;
                }
            } else {
                Log.d("Configuration screen too big...");
            }
        }

        if (-1 == configIndex) {
            // No configuration fits the screen, selecting smallest configuration
            Log.d("Selecting smallest screen resolution");
            ScreenConfig = ScreenConfigurations[smallestConfigIndex];
        } else {
            ScreenConfig = ScreenConfigurations[configIndex];
            // A config chosen here has non-negative slack on both axes, so this evaluates to true.
            myIsOrientationSupported = (w >= ScreenConfig[INTERNAL_WIDTH] && h >= ScreenConfig[INTERNAL_HEIGHT]);
        }
        Log.d("Configuration chosen: " + ScreenConfig[SCREEN_WIDTH] + "x" + ScreenConfig[SCREEN_HEIGHT] + " (internal: " + ScreenConfig[INTERNAL_WIDTH] + "x" + ScreenConfig[INTERNAL_HEIGHT] + ")");

        // Assign internal width&height from the chosen config
        InternalWidth = ScreenConfig[INTERNAL_WIDTH];
        InternalHeight = ScreenConfig[INTERNAL_HEIGHT];
        Defines.updateLogicalToInternalRatios();

        // Updating assets and menus
        ResourceManager.selectAssetSet();
        initMenusCommonComponents();
        if (!myIsOrientationSupported) {
            // Don't offset drawing if orientation isn't supported
            BasicCanvas.ScreenDrawingOffsetX = 0;
            BasicCanvas.ScreenDrawingOffsetY = 0;
        }

        // Losing orientation support pauses the game and regaining it resumes. Nothing is called
        // when support is unchanged.
        if (wasOrientationSupported != myIsOrientationSupported) {
            if (myIsOrientationSupported) {
                gameReturningFromPause();
            } else {
                gameEnteringPause();
            }
        }

        // Calculate identical scale ratios for both axes
        BasicCanvas.ScreenDrawingScaleRatioX = ScreenWidth * Defines.PRECISION / InternalWidth;
        BasicCanvas.ScreenDrawingScaleRatioY = ScreenHeight * Defines.PRECISION / InternalHeight;

        // Ratios use 2880 for equal screen and internal size. A 1280x720 screen on an 800x480
        // internal size gives X 4608 and Y 4320. The smaller ratio is used for both axes, so the
        // picture keeps its aspect and fits.
        if (SuperMath.abs(Defines.PRECISION - Defines.PRECISION * BasicCanvas.ScreenDrawingScaleRatioX / BasicCanvas.ScreenDrawingScaleRatioY) > 0) {
            if (BasicCanvas.ScreenDrawingScaleRatioX <= BasicCanvas.ScreenDrawingScaleRatioY) {
                BasicCanvas.ScreenDrawingScaleRatioY = BasicCanvas.ScreenDrawingScaleRatioX * Defines.PRECISION / Defines.PRECISION;
            } else {
                BasicCanvas.ScreenDrawingScaleRatioX = BasicCanvas.ScreenDrawingScaleRatioY * Defines.PRECISION / Defines.PRECISION;
            }
        }
        // Calculate the sizes of the final drawing
        BasicCanvas.ScreenDrawingWidth = Defines.unPrecise(InternalWidth * BasicCanvas.ScreenDrawingScaleRatioX);
        BasicCanvas.ScreenDrawingHeight = Defines.unPrecise(InternalHeight * BasicCanvas.ScreenDrawingScaleRatioY);
        // =============================================================
        // Calculate the virtual screen coordinates
        VirtualScreenWidth = ScreenWidth * Defines.PRECISION / BasicCanvas.ScreenDrawingScaleRatioX;
        // Virtual size is the screen measured in internal units: 1280 * 2880 / 4320 = 853 and 720
        // * 2880 / 4320 = 480 in the example above.
        VirtualScreenHeight = ScreenHeight * Defines.PRECISION / BasicCanvas.ScreenDrawingScaleRatioY;
        // =============================================================
        // Calculating the offsets where the screen will be drawn (we need to center it)
        BasicCanvas.ScreenDrawingOffsetX = (VirtualScreenWidth - InternalWidth) / 2;
        // The offsets center the internal area: (853 - 800) / 2 = 26 and (480 - 480 + 1) / 2 = 0.
        // The +1 rounds an odd vertical surplus up, so 5 gives 3.
        BasicCanvas.ScreenDrawingOffsetY = (VirtualScreenHeight - InternalHeight + 1) / 2;
        // =============================================================
        Configuration.setLastScreenWidth(VirtualScreenWidth);
        Configuration.setLastScreenHeight(VirtualScreenHeight);
        try {
            // A failed save is ignored, and the new layout still takes effect.
            Configuration.storeConfiguration();
        } catch (IOException e) {
            // Sorry, we can't do anything about it...
        }
        myCanvas.onSizeChanged();
        myCanvas.setViewPort(0, 0, InternalWidth, InternalHeight);

        // ------------------------------------------------------------------------
        Log.d("ScreenWidth: " + ScreenWidth);
        Log.d("ScreenHeight: " + ScreenHeight);
        Log.d("InternalWidth: " + InternalWidth);
        Log.d("InternalHeight: " + InternalHeight);
        Log.d("Viewport scale ratio X: " + BasicCanvas.ScreenDrawingScaleRatioX);
        Log.d("Viewport scale ratio Y: " + BasicCanvas.ScreenDrawingScaleRatioY);
        Log.d("Virtual screen width: " + VirtualScreenWidth);
        Log.d("Virtual screen height: " + VirtualScreenHeight);
        Log.d("BasicCanvas.ScreenDrawingWidth: " + BasicCanvas.ScreenDrawingWidth);
        Log.d("BasicCanvas.ScreenDrawingHeight: " + BasicCanvas.ScreenDrawingHeight);
        Log.d("BasicCanvas.ScreenDrawingOffsetX: " + BasicCanvas.ScreenDrawingOffsetX);
        Log.d("BasicCanvas.ScreenDrawingOffsetY: " + BasicCanvas.ScreenDrawingOffsetY);

        myCanvas.clearScreen();
    }

    /**
     * Run method. This is the main game loop.
     * Waits for the canvas, starts the game and then performs logical iterations
     * until the logic is stopped.
     */
    @Override
    public final void run() {
        try {
            // Reset so the loop can run again after an earlier stopLogic().
            shouldStop = false;

            // Reducing priority so others can run
            if (SlowDownEngine) {
                // Priority is lowered only if slow-down is requested when the thread starts. It is
                // raised back once, the first time the flag is seen clear.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }

            myLastUpdateTime = System.currentTimeMillis();
            long lastTime = System.currentTimeMillis();
            // This starts above MAXIMAL_LOGIC_TIME, so the first iteration yields.
            long timeElapsed = 1000;

            waitForCanvas();

            // The size is applied here because sizeChanged ignored calls while the display was not
            // stable.
            onCanvasSizeChange(myCanvas.getWidth(), myCanvas.getHeight());
            myCanvas.clearScreen();
            myCanvas.flushGraphics();

            gameStarting();
            Actions.setLevelAction(1);

            if (null != myGameStartedRunnable) {
                // The field is static and cleared after running, so it fires on the first game
                // start only unless set again.
                myGameStartedRunnable.run();
                myGameStartedRunnable = null;
            }

            // Main loop [RUN]
            while (!shouldStop) {
                if (SlowDownEngine) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }
                } else if (!mySlowDownEngineFinished) {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    // The flag is static, so the priority is restored once per process, not once
                    // per thread.
                    mySlowDownEngineFinished = true;
                }


                timeElapsed += System.currentTimeMillis() - lastTime;
                lastTime = System.currentTimeMillis();

                myCanvas.handleGraphicsEvents();

                if (myIsPaused) {
                    // While paused the loop only pumps graphics events, shows the orientation
                    // message if needed and waits up to 500 ms. Unpausing and shouldStop are
                    // therefore checked at least that often.
                    if (!myIsOrientationSupported && myCanvas.isRendererReady()) {
                        drawOrientationUnsupportedMessage();
                    }
                    synchronized (myPauseMonitor) {
                        try {
                            myPauseMonitor.wait(500);
                        } catch (InterruptedException e) {
                            // nothing to do here
                        }
                    }
                } else if (myCanvas.isRendererReady()) {
                    timeElapsed = performLogicalIteration(timeElapsed);
                }
            }

            // This is reached only after stopLogic(); persistent variables are saved before
            // shutdown.
            Variables.savePersistentVariables();
        } catch (Error e) {
            Log.e("Game-loop error", e);
            // An Error skips shutdown and leaves myGameThread set, so start() will not launch a
            // new thread.
            return;
        } catch (Exception e) {
            Log.e("Game-loop exception", e);
        }

        LorlaTro_2.Instance.shutdown();
        myGameThread = null;
    }

    /**
     * Updates the scene and flushes the graphics when a repaint is required.
     *
     * @param timeElapsed the elapsed time accumulated by the game loop
     * @return The elapsed time, reset to 0 after the thread yielded.
     */
    private long performLogicalIteration(long timeElapsed) {
        boolean result;
        // The pause monitor is held for the whole update, so code synchronizing on it waits for a
        // running update to finish.
        synchronized (myPauseMonitor) {
            result = updateObjects();
        }
        if (result) {
            // The first flush after gaining visibility clears the flag.
            if (myIsGainVisibility) {
                myCanvas.clearScreen();
                myCanvas.flushGraphics();
                myIsGainVisibility = false;
            } else {
                myCanvas.flushGraphics();
            }
        }

        // Let other threads run from time to time
        if (timeElapsed > MAXIMAL_LOGIC_TIME) {
            // timeElapsed accumulates wall time across iterations; once it exceeds
            // MAXIMAL_LOGIC_TIME, the thread yields and the count restarts.
            Thread.yield();
            timeElapsed = 0;
        }
        return timeElapsed;
    }

    /**
     * Method to wait (and handle pause events) for the canvas to be ready
     * to draw on for current platform.
     *
     */
    private void waitForCanvas() {
        while (!myCanvas.isRendererReady()) {
            if (myIsPaused) {
                synchronized (myPauseMonitor) {
                    try {
                        myPauseMonitor.wait(500);
                    } catch (InterruptedException e) {
                        // nothing to do here
                    }
                }
            } else {
                myCanvas.handleGraphicsEvents();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }
        }
        // From here on, sizeChanged applies new sizes immediately.
        myIsDisplayStable = true;
    }

    // Score management
    // =============================================================
    public static int myScore = 0;
    public static int myLives = 0;

    public static final void setScore(int score) {
        myScore = score;
        // The stored high score rises whenever the score exceeds it, and it is never lowered here.
        if (myScore > Configuration.getHighScore()) {
            Configuration.setHighScore(myScore);
        }
    }

    public final int getUnprecisedScore() {
        return Defines.unPrecise(myScore);
    }

    // =============================================================
    /**
     * Stops the game loop.
     */
    public final void stopLogic() {
        shouldStop = true;
    }

    public final BasicScreen getBasicScreen() {
        return myCurrentScreen;
    }

    public final void clearKeyPresses() {
        // Drops held keys, unread presses, the gesture and the pending touch, so input meant for a
        // previous screen is not seen by the next one.
        myKeysStates = 0;
        myNewKeys = 0;
        myGesture = -1;
        myCurrentTouchOperation = -1;
    }

    protected abstract void initMenusCommonComponents();

    public abstract void paintOnBuffer(GraphicsEx g);

    protected abstract void afterLogicRun();

    /**
     * handles the keyPressed event.
     * This method should not be called manually unless you wish to apply a key custom event.
     *
     * @param keyCode the key's code
     */
    public final void keyPressed(final int keyCode) {
        addKeyFlags(keyCode);
    }

    /**
     * handles the keyReleased event.
     * This method should not be called manually unless you wish to apply a key custom event.
     *
     * @param keyCode the key's code
     */
    public final void keyReleased(final int keyCode) {
        clearKeyFlags(keyCode);
    }

    /**
     * Adds new key flags to the key states and new keys.
     *
     * @param keyFlags pressed key's flags
     */
    public void addKeyFlags(final int keyFlags) {
        // Key flags are single bits (for example, FIRE_PRESSED is 1 << 8), so several keys combine
        // with OR.
        myKeysStates |= keyFlags;
        myNewKeys |= keyFlags;
    }

    /**
     * Clears the given key flags from the key states.
     *
     * @param keyFlags released key's flags
     */
    public void clearKeyFlags(final int keyFlags) {
        // Only the held state is cleared. A press recorded in myNewKeys stays visible until the
        // next clear, so a tap shorter than one iteration is not lost.
        myKeysStates &= ~keyFlags;
    }

    /**
     * Checks if the current screen catches the touch event.
     *
     * @param x x position of the touch event
     * @param y y position of the touch event
     * @param touchReleased true if the touch was released, false if it was pressed
     *
     * @return true if the screen handles touch events, false otherwise
     */
    private boolean isScreenHandlesTouchEvents(int x, int y, boolean touchReleased) {
        // Exclusive key handling claims every touch, regardless of position.
        return (null != myCurrentScreen &&
                (myCurrentScreen.isExclusiveKeyHandling() ||
                        myCurrentScreen.isHandlePointerEvent(x, y, touchReleased)));
    }

    /**
     * Handles pointer pressed events.
     *
     * @param x the x position
     * @param y the y position
     * @param fingerId the finger ID of the finger pressed
     */
    public final void pointerPressed(int x, int y, int fingerId) {
        // Store the last touch event
        myPointerPressedX = x;
        myPointerPressedY = y;
        myCurrentTouchOperation = CONST_TOUCH_PRESS;
        // Notify the touch event handler that finger is pressed
        TouchEventHandler.getInstance().pushTouchEvent(x, y, TouchEventHandler.TOUCH_EVENT_STARTED, fingerId);
    }

    /**
     * Handles pointer released events.
     * @param x the x position
     * @param y the y position
     * @param fingerId the finger ID of the finger released
     */
    public final void pointerReleased(int x, int y, int fingerId) {
        myPointerPressedX = x;
        myPointerPressedY = y;
        myCurrentTouchOperation = CONST_TOUCH_RELEASE;
        TouchEventHandler.getInstance().pushTouchEvent(x, y, TouchEventHandler.TOUCH_EVENT_ENDED, fingerId);
    }

    /**
     * Handles pointer dragged events.
     * @param x the x position
     * @param y the y position
     * @param fingerId the finger ID of the finger dragged
     */
    public final void pointerDragged(int x, int y, int fingerId) {
        myPointerPressedX = x;
        myPointerPressedY = y;
        myCurrentTouchOperation = CONST_TOUCH_PRESS;
        // A drag the current screen handles only restarts the gesture timer and is not forwarded.
        // Presses and releases are always forwarded to TouchEventHandler.
        if (isScreenHandlesTouchEvents(x, y, false)) {
            myGestureStartTime = System.currentTimeMillis();
        } else {
            // Notify the touch event handler that finger is dragged
            TouchEventHandler.getInstance().pushTouchEvent(x, y, TouchEventHandler.TOUCH_EVENT_MOVED, fingerId);
        }
    }

    /**
     * @return the current key states combined with the new keys
     */
    public final int getCustomKeyStates() {
        return myKeysStates | myNewKeys;
    }

    /**
     * Pushes a BasicScreen onto the stack and makes it the current screen.
     *
     * @param screen The screen to push
     */
    public final void pushScreen(final BasicScreen screen) {
        if (null != screen) {
            myBasicScreens.push(screen);
        }
        // A null screen is not pushed but still becomes current, hiding the top of the stack until
        // a pop.
        myCurrentScreen = screen;
        clearKeyPresses();
    }

    /**
     * Removes a basic screen from the stack, if it isn't empty.
     * The screen below it becomes the current screen.
     */
    public final void popScreen() {
        if (!myBasicScreens.empty()) {
            // Popping an empty stack does nothing. Key presses are not cleared here; only the
            // KeyPressEventHandler state is.
            myBasicScreens.pop();
            if (myBasicScreens.size() > 0) {
                myCurrentScreen = (BasicScreen) myBasicScreens.peek();
            } else {
                myCurrentScreen = null;
            }
            if (KeyPressEventHandler.getInstance() != null) {
                KeyPressEventHandler.getInstance().clearState();
            }
        }
    }

    /**
     * a convenience method to clear all screens from the stack.
     */
    public final void clearScreens() {
        myBasicScreens.removeAllElements();
        myCurrentScreen = null;

        clearKeyPresses();
    }

    /**
     * perform actions when the game is going to pause.
     */
    public abstract void gameEnteringPause();

    /**
     * perform actions when the game is returning from pause.
     */
    public abstract void gameReturningFromPause();

    /**
     * perform actions when the game is starting.
     */
    protected abstract void gameStarting();

    /**
     * Reads an array of bytes from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return An array of bytes read from the input stream
     * @throws IOException if reading fails
     */
    public static final byte[] getNextSByteArray(final DataInputStream dis, final byte[][] names) throws IOException {
        // The format is a short length followed by that many elements. A length of
        // LINK_ENTRY_SIGNATURE (-1) is instead followed by a short index into names, and that
        // array itself is returned. For example, 00 03 plus three bytes gives a 3-byte array, and
        // FF FF 00 02 gives names[2]. Lengths stop at 32767, and any other negative length throws
        // NegativeArraySizeException.
        short len = dis.readShort();
        byte[] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new byte[len];
            for (int i = 0; i < len; i++) {
                result[i] = dis.readByte();
            }
        }
        return result;
    }

    /**
     * Reads an array of shorts from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return An array of shorts read from the input stream
     * @throws IOException if reading fails
     */
    public static final short[] getNextShortArray(final DataInputStream dis, final short[][] names) throws IOException {
        // This uses the same format as getNextSByteArray, with two bytes per element.
        short len = dis.readShort();
        short[] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new short[len];
            for (int i = 0; i < len; i++) {
                result[i] = dis.readShort();
            }
        }
        return result;
    }

    /**
     * Reads a 2D array of shorts from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return A 2D array of shorts read from the input stream
     * @throws IOException if reading fails
     */
    public static final short[][] getNextShort2DArray(final DataInputStream dis, final short[][][] names) throws IOException {
        short len = dis.readShort();
        short[][] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new short[len][];
            for (int i = 0; i < len; i++) {
                // Rows are read with null names, so they must be stored inline; a link inside them
                // fails.
                result[i] = getNextShortArray(dis, null);
            }
        }
        return result;
    }

    /**
     * Reads a 3D array of shorts from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return A 3D array of shorts read from the input stream
     * @throws IOException if reading fails
     */
    public static final short[][][] getNextShort3DArray(final DataInputStream dis, final short[][][][] names) throws IOException {
        short len = dis.readShort();
        short[][][] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new short[len][][];
            for (int i = 0; i < len; i++) {
                // Nested levels are also read with null names, so only the outermost array may be
                // a link.
                result[i] = getNextShort2DArray(dis, null);
            }
        }
        return result;
    }

    /**
     * Reads an array of ints from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return An array of ints read from the input stream
     * @throws IOException if reading fails
     */
    public static final int[] getNextIntArray(final DataInputStream dis, final int[][] names) throws IOException {
        // This uses the same format, with four bytes per element.
        short len = dis.readShort();
        int[] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new int[len];
            for (int i = 0; i < len; i++) {
                result[i] = dis.readInt();
            }
        }
        return result;
    }

    /**
     * Reads a 2D array of ints from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return A 2D array of ints read from the input stream
     * @throws IOException if reading fails
     */
    public static final int[][] getNextInt2DArray(final DataInputStream dis, final int[][][] names) throws IOException {
        short len = dis.readShort();
        int[][] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new int[len][];
            for (int i = 0; i < len; i++) {
                // Rows are read with null names, so they must be stored inline.
                result[i] = getNextIntArray(dis, null);
            }
        }
        return result;
    }

    /**
     * Reads a 3D array of ints from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return A 3D array of ints read from the input stream
     * @throws IOException if reading fails
     */
    public static final int[][][] getNextInt3DArray(final DataInputStream dis, final int[][][][] names) throws IOException {
        short len = dis.readShort();
        int[][][] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new int[len][][];
            for (int i = 0; i < len; i++) {
                result[i] = getNextInt2DArray(dis, null);
            }
        }
        return result;
    }

    /**
     * Reads an array of floats from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return An array of floats read from the input stream
     * @throws IOException if reading fails
     */
    public static final float[] getNextFloatArray(final DataInputStream dis, final float[][] names) throws IOException {
        // This uses the same format; readFloat takes four bytes per element.
        short len = dis.readShort();
        float[] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new float[len];
            for (int i = 0; i < len; i++) {
                result[i] = dis.readFloat();
            }
        }
        return result;
    }

    /**
     * Reads a 2D array of floats from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return A 2D array of floats read from the input stream
     * @throws IOException if reading fails
     */
    public static final float[][] getNextFloat2DArray(final DataInputStream dis, final float[][][] names) throws IOException {
        short len = dis.readShort();
        float[][] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new float[len][];
            for (int i = 0; i < len; i++) {
                result[i] = getNextFloatArray(dis, null);
            }
        }
        return result;
    }

    /**
     * Reads a 3D array of floats from a stream.
     * A length equal to the link signature means the array is taken from the collection.
     *
     * @param dis The stream to read from.
     * @param names The arrays that links refer to
     * @return A 3D array of floats read from the input stream
     * @throws IOException if reading fails
     */
    public static final float[][][] getNextFloat3DArray(final DataInputStream dis, final float[][][][] names) throws IOException {
        short len = dis.readShort();
        float[][][] result;
        if (len == LINK_ENTRY_SIGNATURE) {
            result = names[dis.readShort()];
        } else {
            result = new float[len][][];
            for (int i = 0; i < len; i++) {
                result[i] = getNextFloat2DArray(dis, null);
            }
        }
        return result;
    }
}
