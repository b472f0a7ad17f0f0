/*
 * Turns raw per-finger touch input into start, move and end events and routes them to game sprites
 * and to scripted game state. The platform calls pushTouchEvent on the handler, which hands the
 * event to the manager for that finger index; each manager merges bursts of input into a small
 * ring buffer of reused event objects. On every update the handler polls all eight managers, and
 * each one pops at most one queued event, clamps it to logical coordinates, and dispatches it.
 * Dispatch goes first to the hit sprites (handleLocalEvents, driven by a per-group flag table) and
 * then to the group-wide handler (dispatchGlobalEvent). Both read and write shared statics in
 * Variables and GameManager. clearState has to run before any touch reaches a pixel-accurate
 * sprite, because only it creates the cursor sprite used for those tests.
 */
package LorlaTro.events;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.PhysicalSprite;
import LorlaTro.tools.SuperMath;
import LorlaTro.tools.Variables;

import java.util.Vector;

import platforms.Android.MovableSprite;
import platforms.base.ResourceManager;

/**
 * This class captures the touch events sent by the implementing framework, and dispatches the touches to sprites.
 */
public class TouchEventHandler implements IUpdatable
{
    
    /**
     * Event types are single bits so they can be combined into masks such as flagsToTest and the
     * low half of the sprite flag table. pushTouchEvent also compares them numerically, relying on
     * STARTED (1) < MOVED (2) < ENDED (4).
     */
    public static final int TOUCH_EVENT_STARTED = 1 << 0;
    public static final int TOUCH_EVENT_MOVED = 1 << 1;
    public static final int TOUCH_EVENT_ENDED = 1 << 2;
    public static final int TOUCH_EVENT_DRAGGED = 1 << 3;
    public static final int TOUCH_EVENT_DROPPED = 1 << 4;
    /**
     * Covers the low 16 bits, the same part that handleLocalEvents masks with 0xFFFF; the upper 16
     * bits of a sprite's flags hold its per-event accuracy bits instead.
     */
    public static final int ALL_TOUCH_EVENTS = 0x0000FFFF;

    /**
     * Bits kept in a manager's myCheckedFlags and myCheckedCollisionResults, so that the AABB test
     * against one sprite runs once and its result is reused by later tests on that sprite.
     */
    private static final int COLLISION_AABB = 1 << 0;
    private static final int COLLISION_CIRCLE = 1 << 1;
    private static final int COLLISION_PIXEL = 1 << 2;

    /**
     * Column indices into one row of mTouchTesterDescriptors; every row describes a candidate
     * cursor with the same seven columns.
     */
    private static final int TOUCH_TESTER_DPI = 0;
    private static final int TOUCH_TESTER_SPRITE_ID = 1;
    private static final int TOUCH_TESTER_ANIMATION_ID = 2;
    private static final int TOUCH_TESTER_LOGICAL_WIDTH = 3;
    private static final int TOUCH_TESTER_LOGICAL_HEIGHT = 4;
    private static final int TOUCH_TESTER_TARGET_SCREEN_WIDTH = 5;
    private static final int TOUCH_TESTER_TARGET_SCREEN_HEIGHT = 6;
    /**
     * 690 >> 1 is 345; initPointerChecker shifts it back left to 690 and compares that against
     * each row's computed physical width and height.
     */
    private static final int TOUCH_TESTER_RADIUS = 690>>1;

    /**
     * Candidate cursor rows indexed by the TOUCH_TESTER_ columns above; initPointerChecker selects
     * one of them each time clearState runs.
     */
    private static final int[][] mTouchTesterDescriptors = Variables.__arraydataInt2D[10];

    /**
     * Assigned in the constructor, so getInstance returns the most recently constructed handler,
     * or null before any exists.
     */
    private static TouchEventHandler myInstance;

    /**
     * Indexed by a sprite's first group minus 9. Each entry holds event bits in its low 16 bits
     * and accuracy bits in its high 16 bits; a nonzero accuracy bit for an event selects the pixel
     * test for it.
     */
    private static int[] SPRITE_TOUCH_FLAGS = Variables.__arraydataInt[13];

    private BasicCanvas myCanvas;
    private GameManager myManager;

    private final int MAX_TOUCH_EVENTS_PER_SEQUENCE = 2;
    /**
     * Capacity of each manager's queue; the ring buffer has one more slot (5), and pushTouchEvent
     * subtracts the pending count from this to get free slots.
     */
    private final int MAX_TOUCH_EVENTS = 4;
    
    /**
     * Built by initPointerChecker from the chosen descriptor row; checkCollision moves it to the
     * touch point for pixel-accurate tests, so it is null until clearState has run.
     */
    private PhysicalSprite myCursorSprite;
    private int myHalfTouchWidth, myHalfTouchHeight;

    PhysicalSprite myPhysicalSpriteToTest;
    BasicSprite mySpriteToDrop;
    int mySpriteToDropUid;

    /**
     * One manager per finger index 0 to 7; pushTouchEvent drops events for any index of 8 or more.
     */
    private TouchEventManager mTouchEventManagers[] = new TouchEventManager[8];

    /**
     * The constructor of the TouchEventHandler class.
     *
     * @param canvas the canvas this TouchEventHandler will dispatch touches for
     */
    public TouchEventHandler(BasicCanvas canvas, GameManager manager)
    {
        // The cursor sprite is not built here; the caller has to invoke clearState before touches
        // reach sprites that require pixel accuracy.
        myManager = manager;
        myCanvas = canvas;
        // Overwrites any earlier handler, so only the latest one is reachable through getInstance.
        myInstance = this;

        // Managers are created eagerly and never replaced; their index becomes the finger id used
        // in the handlers' first-finger checks.
        for (int i = 0; i < mTouchEventManagers.length; i++) {
            mTouchEventManagers[i] = new TouchEventManager(i);
        }
    }


    /**
     * Initialize the correct point-checker to use.
     */
    private void initPointerChecker()
    {
        // Chooses the descriptor row whose physical cursor size is closest to 690 in at least one
        // dimension, then builds the cursor sprite from that row. Row 0 is the default if no row
        // scores below Integer.MAX_VALUE.
        int bestId = 0;

        int[] touchDesc = mTouchTesterDescriptors[bestId];

        int bestScore = Integer.MAX_VALUE;

        // 1. Find the pointer checker to use.
        for(int i = 0; i < mTouchTesterDescriptors.length; ++i)
        {
            // Physical size is the unPrecise logical size times the internal-to-logical ratio,
            // divided by the canvas DPI. The (int) cast drops any fractional part of the ratio
            // before the multiplication, and the division truncates.
            final int spritePhysWidth = (Defines.unPrecise(mTouchTesterDescriptors[i][TOUCH_TESTER_LOGICAL_WIDTH]) * (int)(Defines.InternalToLogicalWidthRatio)) / AbstractCanvas.DPI;
            final int spritePhysHeight = (Defines.unPrecise(mTouchTesterDescriptors[i][TOUCH_TESTER_LOGICAL_HEIGHT]) * (int)(Defines.InternalToLogicalHeightRatio)) / AbstractCanvas.DPI;

            // Distance from the target size 690; for example a row whose physical width comes to
            // 600 gets scoreWidth |690 - 600| = 90.
            int scoreWidth = SuperMath.abs((TOUCH_TESTER_RADIUS<<1) - spritePhysWidth);
            int scoreHeight = SuperMath.abs((TOUCH_TESTER_RADIUS<<1) - spritePhysHeight);

            // Taking the smaller difference means a row that matches well in only one dimension
            // can still win; a width score of 10 beats a row with scores 40 and 40.
            int score = Math.min(scoreWidth, scoreHeight);

            Log.d("Found touch tester: " + mTouchTesterDescriptors[i][TOUCH_TESTER_TARGET_SCREEN_WIDTH] + "x" + mTouchTesterDescriptors[i][TOUCH_TESTER_TARGET_SCREEN_HEIGHT] + "@" + mTouchTesterDescriptors[i][TOUCH_TESTER_DPI] + "dpi, Score: " + score);

            // The strict comparison keeps the earlier row when two rows score the same.
            if (score < bestScore)
            {
                bestId = i;
                bestScore = score;
            }
        }

        Log.d("Selecting: " + mTouchTesterDescriptors[bestId][TOUCH_TESTER_TARGET_SCREEN_WIDTH] + "x" + mTouchTesterDescriptors[bestId][TOUCH_TESTER_TARGET_SCREEN_HEIGHT] + "@" + mTouchTesterDescriptors[bestId][TOUCH_TESTER_DPI] + "dpi");

        // 2. Create the cursor AABB.
        touchDesc = mTouchTesterDescriptors[bestId];
        // A movable sprite built from the chosen row's sprite and animation ids is wrapped in a
        // physical sprite of the row's logical size, with no callbacks. Each call to clearState
        // repeats this and takes new pooled instances.
        MovableSprite movableSprite = (MovableSprite) ResourceManager.getPooledInstance(1);
        movableSprite.initMovableSprite(touchDesc[TOUCH_TESTER_SPRITE_ID], touchDesc[TOUCH_TESTER_ANIMATION_ID], null); // No callbacks.
        myCursorSprite = (PhysicalSprite) ResourceManager.getPooledInstance(0);
        myCursorSprite.initPhysicalSprite(movableSprite, touchDesc[TOUCH_TESTER_LOGICAL_WIDTH], touchDesc[TOUCH_TESTER_LOGICAL_HEIGHT], null, false); // No callbacks.

        // Integer halves are used to centre the cursor box on the touch point; an odd width such
        // as 101 gives 50, so the box tested is 100 wide.
        myHalfTouchWidth = touchDesc[TOUCH_TESTER_LOGICAL_WIDTH] / 2;
        myHalfTouchHeight = touchDesc[TOUCH_TESTER_LOGICAL_HEIGHT] / 2;
    }


    static public TouchEventHandler getInstance()
    {
        return myInstance;
    }


    /**
     * Always returns null; the handler reports no profiling data.
     */
    public final String getProfilingStatistics()
    {
        return null;
    }


    /**
     * Rebuilds the cursor sprite before resetting each manager, so the pointer checker can follow
     * changes to the canvas DPI or logical ratios between calls.
     */
    synchronized public void clearState()
    {
        initPointerChecker();

        for (int i = 0; i < mTouchEventManagers.length; i++) {
            mTouchEventManagers[i].clearState();
        }
    }


    /**
     * Takes a per-manager snapshot of the last handled event, the last queued event and the start
     * flag. flushOnUnfreeze restores whatever the snapshot holds, which is null event references
     * if no snapshot was taken since the previous flush.
     */
    public final synchronized void prepareToFlushOnUnfreeze()
    {
        for (int i = 0; i < mTouchEventManagers.length; i++) {
            mTouchEventManagers[i].prepareToFlushOnUnfreeze();
        }
    }


    /**
     * Restores every manager's snapshot and marks it to inject an ENDED event on its next update.
     */
    public final synchronized void flushOnUnfreeze()
    {
        for (int i = 0; i < mTouchEventManagers.length; i++) {
            mTouchEventManagers[i].flushOnUnfreeze();
        }
    }


    /**
     * Both this method and pushTouchEvent lock the handler, so a push from the input side never
     * runs in the middle of a manager's update.
     */
    public final synchronized void update(long timeElapsed)
    {
        for (int i = 0; i < mTouchEventManagers.length; i++) {
            mTouchEventManagers[i].update(timeElapsed);
        }
    }


    /**
     * Always reports not frozen, and setFrozen ignores its argument; input suppression is handled
     * inside each manager's update through the screen's isSuppressKeys check instead.
     */
    public boolean isFrozen()
    {
        return false;
    }


    public void setFrozen(boolean aFrozen)
    {
        // Empty.
    }


    /**
     * This function returns the touch flags for the requested sprite.
     *
     * @param bs The sprite to get the flags for.
     * @return   The flags of the sprite.
     */
    private static final int getTouchFlags(BasicSprite bs)
    {
        // The first group decides the flags; for example group 9 maps to index 0. Groups below 9
        // or past the end of the table get 0, meaning the sprite takes no touch events. The sprite
        // must have at least one group.
        int index = bs.myGroups[0] - 9;
        return (index < SPRITE_TOUCH_FLAGS.length && index >= 0) ? SPRITE_TOUCH_FLAGS[index] : 0;
    }



    public synchronized void pushTouchEvent(int x, int y, int touchType, int fingerIndex)
    {
        // A negative fingerIndex is not filtered here and would throw
        // ArrayIndexOutOfBoundsException.
        if (fingerIndex < mTouchEventManagers.length) {
            mTouchEventManagers[fingerIndex].pushTouchEvent(x, y, touchType);
        }
    }

    
    /**
     * Compares the UID each manager stored when it took its drag target, not the sprite reference,
     * so a sprite held by one finger cannot be claimed by another during a STARTED.
     */
    private boolean isSpriteDragged(BasicSprite bs)
    {
        for (int i = 0; i < mTouchEventManagers.length; i++) {
            if (mTouchEventManagers[i].mySpriteToDropUid == bs.myUID) {
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * Mutable event record stored in the ring buffer and reused in place. Any field holding a
     * reference to a slot, such as mLastHandledEvent or mPreviousTouchEvent, sees later writes to
     * that same slot.
     */
    static class TouchEvent
    {
        public int Type;
        public int X;
        public int Y;
        
        /**
         * Overwrites all three fields in place; used when a new event takes over a buffer slot.
         */
        public void set(int x, int y, int type)
        {
            X = x;
            Y = y;
            Type = type;
        }
    }
    
    /**
     * Per-finger state: a queue filled by pushTouchEvent and drained by update, plus the drag
     * target and collision cache used during dispatch. Being an inner class, it reads the
     * handler's canvas, game manager and cursor sprite.
     */
    class TouchEventManager
    {
        
        /**
         * Index of this manager in the handler; the dispatch methods derive fingerId from it as
         * (mFingerId + 1) * 2880, so finger 1 gives 5760.
         */
        private final int mFingerId;
        /**
         * Set by flushOnUnfreeze and consumed by the next update, which pushes an ENDED for the
         * last handled event.
         */
        private boolean mStartFlushing = false;
        /**
         * Last event popped from the queue. update re-examines it on every frame until a newer
         * event is popped, which is why STARTED and ENDED are guarded by mProcessedStart.
         */
        private TouchEvent mLastHandledEvent;
        private TouchEvent mBackupLastHandledEvent = null;
        private TouchEvent mPreviousTouchEvent;
        private TouchEvent mBackupPreviousTouchEvent = null;
        /**
         * True once the STARTED of the current sequence has been dispatched; MOVED and ENDED are
         * dispatched only while it is true.
         */
        private boolean mProcessedStart = false;
        private boolean mBackupProcessedStart = false;
        private boolean mTextBubbleProcessedStart = false;
        /**
         * While true, pushTouchEvent discards all input; it is set while the screen suppresses
         * keys and cleared once the queue has drained afterwards.
         */
        private boolean mPauseFlushMode;
        
        /**
         * Both indices start at -1 so that the first pre-increment, taken modulo the buffer
         * length, lands on slot 0.
         */
        private int mCurrentTouchEventWriteIndex = -1;
        private int mCurrentTouchEventReadIndex = -1;
        /**
         * Count of pushed events not yet popped; merges do not change it, so several moves
         * collapsed into one slot count once.
         */
        private int mPendingTouchEvents = 0;
        /**
         * Number of STARTED events pushed minus ENDED events popped; pushTouchEvent uses it to
         * stop queueing further taps while two sequences are still waiting.
         */
        private int mPendingSequences = 0;
        private long mLastTouchTime;
        private TouchEvent[] mTouchEventBuffer;
        /**
         * Position of the latest queued STARTED, kept in its own object so that reusing buffer
         * slots does not alter it; merges into a STARTED update it too.
         */
        private TouchEvent mCurrentSequenceStartEvent;
        /**
         * Logical coordinates of the last popped event, clamped to the canvas; the world variants
         * below add the current world offset.
         */
        private int myTouchX;
        private int myTouchY;
        private int myWorldTouchX;
        private int myWorldTouchY;
        private int myLastTouchX;
        private int myLastTouchY;
        /**
         * Per-sprite collision cache: the first says which tests have run, the second which of
         * them hit. setSpriteForCollisionTest zeroes both for each new target.
         */
        private int myCheckedFlags;
        private int myCheckedCollisionResults;
        /**
         * One repeating slot: mEventTime accumulates time during moves, and mEventPosition holds
         * the x, y recorded at the last throttled update; the drag handlers compare the current
         * touch point against it.
         */
        private long[] mEventTime;
        private int[] mEventPosition;
        
        /**
         * Target of checkCollision, set per sprite inside handleLocalEvents and cleared after the
         * loop.
         */
        PhysicalSprite myPhysicalSpriteToTest;
        /**
         * Sprite grabbed by a STARTED on a drag-enabled sprite. The UID is stored alongside so a
         * sprite object later reused for another sprite is not dragged or dropped.
         */
        BasicSprite mySpriteToDrop;
        int mySpriteToDropUid;

        /**
         * All queue counters start empty and every buffer slot is allocated once here, so pushes
         * never allocate.
         */
        public TouchEventManager(int fingerId)
        {
            mEventTime = new long[1];
            mEventPosition = new int[2];
            mLastTouchTime = 0;
            myCheckedFlags = 0;
            myCheckedCollisionResults = 0;
            mProcessedStart = false;
            mTextBubbleProcessedStart = false;
            mCurrentTouchEventWriteIndex = -1;
            mCurrentTouchEventReadIndex = -1;
            mPendingTouchEvents = 0;
            mPendingSequences = 0;
            mLastTouchTime = 0;
            // Five slots for MAX_TOUCH_EVENTS of four.
            mTouchEventBuffer = new TouchEvent[MAX_TOUCH_EVENTS + 1];
            mCurrentSequenceStartEvent = new TouchEvent();
            mFingerId = fingerId;
            
            for (int i = 0; i < mTouchEventBuffer.length; i++) {
                mTouchEventBuffer[i] = new TouchEvent();
            }
        }
        
        
        /**
         * Empties the queue, forgets the handled and queued events and the start flag, and drops
         * the drag and collision targets. The flush-mode flags and the repeating-event timers are
         * left as they are.
         */
        public synchronized void clearState()
        {
            mProcessedStart = false;
            mLastHandledEvent = null;
            mPreviousTouchEvent = null;
            mCurrentTouchEventWriteIndex = -1;
            mCurrentTouchEventReadIndex = -1;
            mPendingSequences = 0;
            mPendingTouchEvents = 0;
            mPreviousTouchEvent = null;
            // Passing null clears only the reference; the stored UID keeps its previous value.
            setDraggedObject(null);
            setSpriteForCollisionTest(null);
        }


        /**
         * Stores references, not copies, so the snapshot points at buffer slots that later pushes
         * can overwrite.
         */
        public final void prepareToFlushOnUnfreeze()
        {
            mBackupLastHandledEvent = mLastHandledEvent;
            mBackupPreviousTouchEvent = mPreviousTouchEvent;
            mBackupProcessedStart = mProcessedStart;
        }


        /**
         * Restoring mLastHandledEvent makes the next update push an ENDED at that event's
         * position, which closes a touch that was in progress when the screen was frozen.
         */
        public final void flushOnUnfreeze()
        {
            // Checked first in update, so the injection happens even when the screen no longer
            // suppresses keys.
            mStartFlushing = true;
            mLastHandledEvent = mBackupLastHandledEvent;
            mPreviousTouchEvent = mBackupPreviousTouchEvent;
            mProcessedStart = mBackupProcessedStart;

            mBackupLastHandledEvent = null;
            mBackupPreviousTouchEvent = null;
        }


        /**
         * Runs once per frame. While the screen suppresses keys, or a flush is pending, it queues
         * at most one closing ENDED and then rejects input. Otherwise it pops one event, decides
         * which event to dispatch from the last handled event's type and mProcessedStart, and
         * sends it to the hit sprites and then to the global handler.
         */
        public final void update(long timeElapsed)
        {
            // When screen is frozen touch events are flushed.
            if ((myCanvas.getBasicScreen() != null && myCanvas.getBasicScreen().isSuppressKeys()) || mStartFlushing)
            {
                // If there is already a started action, then the action will be stopped by pushing an ENDED event.
                if ((!mPauseFlushMode || mStartFlushing) && mLastHandledEvent != null) {
                    // On the first suppressed frame mPauseFlushMode is still false, so this ENDED
                    // passes pushTouchEvent's guard; setting the flag just after makes every later
                    // push return early until it is cleared.
                    pushTouchEvent(mLastHandledEvent.X, mLastHandledEvent.Y, TOUCH_EVENT_ENDED);
                }
                
                mStartFlushing = false;
                // Stays set for as long as the screen suppresses keys; the else branch clears it
                // only once the queue is empty.
                mPauseFlushMode = true;
            }

            // Normal processing of TouchEvent.
            else
            {
                // Since pushes are rejected while paused, the queue can only shrink; pause mode
                // ends on the first unsuppressed frame with nothing left to pop, so a queued
                // closing ENDED is consumed before new input is accepted.
                if (mPauseFlushMode && mPendingTouchEvents == 0) {
                    mPauseFlushMode = false;
                }
                
                // Handle touches.
                updateTouchState();
                
                // Call touch handlers.
                if (mLastHandledEvent != null)
                {
                    // Chooses the event to dispatch this frame. Because the last handled event
                    // stays in place until a newer one is popped, a STARTED is dispatched once, a
                    // MOVED is dispatched again on every frame with no new input, and an ENDED is
                    // dispatched once.
                    int touchEventToProcess = 0;

                    // A STARTED is dispatched only if the sequence has not already started;
                    // resetting the repeating slot makes the first drag after it always count as
                    // movement.
                    if (mLastHandledEvent.Type == TOUCH_EVENT_STARTED)
                    {
                        if (!mProcessedStart) {
                            touchEventToProcess = TOUCH_EVENT_STARTED;
                            mProcessedStart = true;
                            resetRepeatingEvents();
                        }
                    }
                    else if (mLastHandledEvent.Type == TOUCH_EVENT_MOVED)
                    {
                        // The timer runs even when the start was not dispatched, for example for a
                        // MOVED queued after an ENDED.
                        updateRepeatingEvents(timeElapsed);

                        if (mProcessedStart) {
                            touchEventToProcess = TOUCH_EVENT_MOVED;
                        }
                    }

                    // When the user has Ended or removed the finger from the screen, reset to idle state.
                    if (mLastHandledEvent.Type == TOUCH_EVENT_ENDED)
                    {
                        // An ENDED without a dispatched start, such as a second ENDED in a row, is
                        // not dispatched.
                        if (mProcessedStart) {
                            touchEventToProcess = TOUCH_EVENT_ENDED;
                        }

                        // Cleared in every case so that re-examining the same ENDED on later
                        // frames does nothing.
                        mProcessedStart = false;
                    }

                    // Zero means nothing is dispatched this frame, and the last touch position and
                    // repeating slot stay unchanged.
                    if (touchEventToProcess != 0)
                    {
                        // Sprites are handled before the global handler, so an ENDED reaches the
                        // dropped and hit sprites before dispatchGlobalEvent resets the state that
                        // group 26 set on STARTED.
                        handleLocalEvents(touchEventToProcess);
                        dispatchGlobalEvent(touchEventToProcess);

                        // Throttles the reference position for drags: with 16 ms frames, the timer
                        // reaches 32 after two moves, drops to 12, and the current point is
                        // stored. The sprite handlers have already run by then, so they compared
                        // against the previous stored point.
                        if (touchEventToProcess == TOUCH_EVENT_MOVED && mEventTime[0] >= 20)
                        {
                            // Keep the remainder of the elapsed time.
                            mEventTime[0] %= 20;

                            // Update.
                            mEventPosition[0] = myTouchX;
                            mEventPosition[1] = myTouchY;
                        }

                        // Records the logical position of the event that was just dispatched.
                        myLastTouchX = myTouchX;
                        myLastTouchY = myTouchY;
                    }
                }
            }
        }
        
        
        /**
         * Each slot owns two ints in mEventPosition, hence the i * 2. Only x is set to -1; since
         * clamped touch x is never negative, the first drag after a start always passes the
         * position-changed test.
         */
        private void resetRepeatingEvents()
        {
            for (int i = 0; i < mEventTime.length; i++)
            {
                mEventTime[i] = 0;
                mEventPosition[i * 2] = -1;
            }
        }


        /**
         * Adds the frame time to every slot; update wraps it modulo 20 once it reaches 20.
         */
        private void updateRepeatingEvents(long aTimeElapsed)
        {
            for (int i = 0; i < mEventTime.length; i++) {
                mEventTime[i] += aTimeElapsed;
            }
        }


        /**
         * Pops at most one event per frame, so a burst of queued events is handled over
         * consecutive frames. The world coordinates are recomputed even when nothing was popped,
         * so a moving world offset shifts the world touch point under a resting finger.
         */
        private void updateTouchState()
        {
            TouchEvent event = popPendingEvent();

            if (event != null)
            {
                // Clamps into 0 to LogicalWidth inclusive; an input mapping to -5 becomes 0, and
                // one past the right edge becomes LogicalWidth.
                myTouchX = Math.min(AbstractCanvas.LogicalWidth, Math.max(Defines.internalToLogicalX(event.X), 0));
                myTouchY = Math.min(AbstractCanvas.LogicalHeight, Math.max(Defines.internalToLogicalY(event.Y), 0));
                mLastHandledEvent = event;
            }

            myWorldTouchX = myTouchX + GameManager.WorldPositionX;
            myWorldTouchY = myTouchY + GameManager.WorldPositionY;
        }


        /**
         * Acts only on ENDED for the manager with index 0, and only when global_intVolatile[3]
         * holds 2880, which group 26 sets on STARTED. It then resets the group 27 canvas width,
         * clears the armed state, and advances global_intVolatile[5] by one step.
         */
        private void dispatchGlobalEvent(int touchEvent)
        {
            final int tx = myTouchX;
            final int ty = myTouchY;
            final int wTx = myWorldTouchX;
            final int wTy = myWorldTouchY;
            // Equals 2880 only for the first finger.
            final int fingerId = (mFingerId + 1) * 2880;

            // Handle global touch events.
            if (touchEvent == TOUCH_EVENT_ENDED)
            {
                // The group's lock counter is raised for the whole iteration and lowered
                // afterwards, never below zero; entries of -1, frozen sprites and sprites listed
                // in myNewlyAddedInstance are skipped.
                IntVector group = GameManager.groupsArray[26];
                GameManager.groupsLocked[26]++;
                for(int i = 0; i < group.Size; ++i)
                {
                    if (group.Array[i] != -1 && !GameManager.myNewlyAddedInstance.containsKey(group.Array[i]))
                    {
                        if (myManager.getSprite(group.Array[i]).isFrozen()) continue;
                        Variables.firstSprite = group.Array[i];

                        // global_intVolatile[3] is reset to 0 inside this block, so only the first
                        // eligible group 26 sprite runs it during one ENDED.
                        if (fingerId == 2880 && Variables.global_intVolatile[3] == 2880)
                        {
                            IntVector group1 = GameManager.groupsArray[27];
                            GameManager.groupsLocked[27]++;
                            for(int i1 = 0; i1 < group1.Size; ++i1)
                            {
                                if (group1.Array[i1] != -1)
                                {
                                    if (myManager.getSprite(group1.Array[i1]).isFrozen()) continue;
                                    Variables.groupElementIndex = group1.Array[i1];
                                    // Puts every non-frozen group 27 canvas back to a width of
                                    // 57600, undoing the width set while dragging a group 26
                                    // sprite.
                                    myManager.getSpriteCanvas(Variables.groupElementIndex).setParam(0, CanvasManager.WIDTH_INDEX, 57600, false);
                                }
                            }
                            GameManager.groupsLocked[27]--;
                            if (GameManager.groupsLocked[27] < 0) GameManager.groupsLocked[27] = 0;
                            Variables.global_intVolatile[3] = 0;
                            Variables.global_intVolatile[4] = 0;
                            // The checks run from the highest value downwards, and each step adds
                            // 2880, so one call advances by at most one step; for example 5760
                            // becomes 8640, and the later checks for 0 no longer match.
                            if (Variables.global_intVolatile[5] == 28800)
                            {
                                Variables.global_intVolatile[5] = 31680;
                                Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                                // Only the step from 28800 also schedules timed task 5 on the
                                // group 26 sprite, with 3000 as its time argument.
                                Actions.addTimedTask(5, Variables.firstSprite, Variables.tempBasicSprite, 3000, false);
                            }
                            if (Variables.global_intVolatile[5] == 23040)
                            {
                                Variables.global_intVolatile[5] = 25920;
                            }
                            if (Variables.global_intVolatile[5] == 17280)
                            {
                                Variables.global_intVolatile[5] = 20160;
                            }
                            if (Variables.global_intVolatile[5] == 11520)
                            {
                                Variables.global_intVolatile[5] = 14400;
                            }
                            if (Variables.global_intVolatile[5] == 5760)
                            {
                                Variables.global_intVolatile[5] = 8640;
                            }
                            if (Variables.global_intVolatile[5] == 0)
                            {
                                Variables.global_intVolatile[5] = 2880;
                            }
                        }
                    }
                }
                GameManager.groupsLocked[26]--;
                if (GameManager.groupsLocked[26] < 0) GameManager.groupsLocked[26] = 0;
            }
        }


        /**
         * Runs the group handlers for one sprite and one event. Frozen sprites are skipped. Every
         * handler shown acts only for the manager with index 0, and handlers read the sprite
         * through Variables.firstSprite rather than through bs.
         */
        private void dispatchLocalEvent(BasicSprite bs, int touchEvent)
        {
            if (bs.isFrozen())
            {
                return;
            }

            final int tx = myTouchX;
            final int ty = myTouchY;
            final int wTx = myWorldTouchX;
            final int wTy = myWorldTouchY;
            // Equals 2880 only for the first finger.
            final int fingerId = (mFingerId + 1) * 2880;

            // Shared global read by the Indicators and Actions calls below; the sprite-creating
            // cases save and restore it so later groups in the loop still see the touched sprite.
            Variables.firstSprite = myManager.getSpriteIndex(bs);
            
            // Runs the handler of every group the sprite belongs to, from its last group to its
            // first, so a sprite in two handled groups triggers both.
            for(int j = bs.myGroups.length-1; j >= 0; --j)
            {
                // Group numbers select the behaviour. ENDED handlers change level or stop logic;
                // DRAGGED handlers move the grabbed sprite; STARTED handlers change shared state
                // in Variables.global_intVolatile.
                switch (bs.myGroups[j]) {
                    
                    case 9:
                    {
                        // Stops the canvas logic when the touch is released over a group 9 sprite.
                        if (touchEvent == TOUCH_EVENT_ENDED && fingerId == 2880)
                        {
                            // Touch position relative to the sprite.
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            BasicCanvas.Canvas.stopLogic();
                        }
                        break;
                    }

                    case 10:
                    {
                        // Releasing over a group 10 sprite requests a fixed level taken from
                        // unPrecise(17280).
                        if (touchEvent == TOUCH_EVENT_ENDED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            BasicCanvas.Canvas.setNextLevel(Defines.unPrecise(17280L), false, false);
                        }
                        break;
                    }

                    case 11:
                    case 38:
                    case 42:
                    {
                        // Releasing over a sprite of group 11, 38 or 42 requests the level after
                        // the current one.
                        if (touchEvent == TOUCH_EVENT_ENDED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Go to the next level.
                            BasicCanvas.Canvas.setNextLevel(BasicCanvas.Canvas.myCurrentLevel + 1, false, false);
                        }
                        break;
                    }
                    

                    case 14:
                    {
                        // DRAGGED reaches only the grabbed sprite, and this handler acts only when
                        // the point differs from the last throttled position; right after a start
                        // the stored x is -1, so the first drag always moves it.
                        if (touchEvent == TOUCH_EVENT_DRAGGED && (mEventPosition[0] != tx || mEventPosition[1] != ty) && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Move the dragged sprite.
                            Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                            // Places the sprite at the touch point minus a fixed offset per group,
                            // then sets a fixed Z; groups 15 and 16 differ only in their offsets.
                            Actions.setPosition(Variables.tempBasicSprite, (int)(tx - 288000L), (int)(ty - 57600L));
                            Actions.setPositionZ(myManager, Variables.tempBasicSprite, 285120, false);
                        }
                        break;
                    }
                    
                    case 15:
                    {
                        if (touchEvent == TOUCH_EVENT_DRAGGED && (mEventPosition[0] != tx || mEventPosition[1] != ty) && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Move the dragged sprite.
                            Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                            Actions.setPosition(Variables.tempBasicSprite, (int)(tx - 77760L), (int)(ty - 43200L));
                            Actions.setPositionZ(myManager, Variables.tempBasicSprite, 285120, false);
                        }
                        break;
                    }

                    case 16:
                    {
                        if (touchEvent == TOUCH_EVENT_DRAGGED && (mEventPosition[0] != tx || mEventPosition[1] != ty) && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                            Actions.setPosition(Variables.tempBasicSprite, (int)(tx - 144000L), (int)(ty - 126720L));
                            Actions.setPositionZ(myManager, Variables.tempBasicSprite, 285120, false);
                        }
                        break;
                    }

                    case 26:
                    {
                        // STARTED on a group 26 sprite arms the gesture: 2880 in
                        // global_intVolatile[3], and the start x in global_intVolatile[4].
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            Variables.global_intVolatile[3] = 2880;
                            Variables.global_intVolatile[4] = tx;
                        }
                        // While armed, dragging sets every group 27 canvas width in proportion to
                        // the horizontal distance from the start; the global ENDED handler
                        // restores the width.
                        if (touchEvent == TOUCH_EVENT_DRAGGED && (mEventPosition[0] != tx || mEventPosition[1] != ty) && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            if (Variables.global_intVolatile[3] == 2880)
                            {
                                IntVector group1 = GameManager.groupsArray[27];
                                GameManager.groupsLocked[27]++;
                                for(int i1 = 0; i1 < group1.Size; ++i1)
                                {
                                    if (group1.Array[i1] != -1)
                                    {
                                        if (myManager.getSprite(group1.Array[i1]).isFrozen()) continue;
                                        Variables.groupElementIndex = group1.Array[i1];
                                        // Width = 2880 * (tx - startX) / 11520, in long
                                        // arithmetic; for example moving 23040 to the right gives
                                        // 5760, and moving left gives a negative width.
                                        myManager.getSpriteCanvas(Variables.groupElementIndex).setParam(0, CanvasManager.WIDTH_INDEX, (int)(2880L * (((long) tx) - Variables.global_intVolatile[4]) / 11520L), false);
                                    }
                                }
                                GameManager.groupsLocked[27]--;
                                if (GameManager.groupsLocked[27] < 0) GameManager.groupsLocked[27] = 0;
                            }
                        }
                        break;
                    }

                    case 28:
                    {
                        // Each of groups 28 to 32 responds to STARTED only when
                        // global_intVolatile[5] holds its own value. Together with the global
                        // ENDED step they form a chain: 2880, group 28, 5760, 8640, group 31,
                        // 11520, 14400, group 32, 17280, 20160, group 30, 23040, 25920, group 29,
                        // 28800, 31680.
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // When the value matches, the group's own sprites are hidden, a new
                            // animatable sprite is appended and positioned, group 43 is moved to Z
                            // 0, and the value advances.
                            if (Variables.global_intVolatile[5] == 2880)
                            {
                                IntVector group2 = GameManager.groupsArray[28];
                                GameManager.groupsLocked[28]++;
                                for(int i1 = 0; i1 < group2.Size; ++i1)
                                {
                                    if (group2.Array[i1] != -1)
                                    {
                                        if (myManager.getSprite(group2.Array[i1]).isFrozen()) continue;
                                        Variables.groupElementIndex = group2.Array[i1];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setVisibility(Variables.tempBasicSprite, false);
                                    }
                                }
                                GameManager.groupsLocked[28]--;
                                if (GameManager.groupsLocked[28] < 0) GameManager.groupsLocked[28] = 0;
                                // The new sprite starts at the current screen position and is
                                // moved just below; the id returned by append becomes firstSprite
                                // while it is set up.
                                int id = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[55], 43, 28, 191, 250, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
                                // Saves the shared Variables indices so the outer group loop
                                // resumes with the touched sprite once setup is done.
                                final int oldFirstSprite = Variables.firstSprite, oldFatherSprite = Variables.fatherSprite, oldGroupElementIndex = Variables.groupElementIndex;
                                Variables.fatherSprite = Variables.firstSprite;
                                Variables.firstSprite = id;
                                Variables.groupElementIndex = id;
                                Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                                // Moves the new sprite to a fixed position for this step of the
                                // chain.
                                Actions.setPosition(Variables.tempBasicSprite, 685440, 616320);
                                IntVector group3 = GameManager.groupsArray[43];
                                GameManager.groupsLocked[43]++;
                                for(int i2 = 0; i2 < group3.Size; ++i2)
                                {
                                    if (group3.Array[i2] != -1)
                                    {
                                        if (myManager.getSprite(group3.Array[i2]).isFrozen()) continue;
                                        Variables.groupElementIndex = group3.Array[i2];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setPositionZ(myManager, Variables.tempBasicSprite, 0, false);
                                    }
                                }
                                GameManager.groupsLocked[43]--;
                                if (GameManager.groupsLocked[43] < 0) GameManager.groupsLocked[43] = 0;
                                // Advances the chain; the global ENDED handler moves 5760 on to
                                // 8640, which enables group 31.
                                Variables.global_intVolatile[5] = 5760;
                                Variables.firstSprite = oldFirstSprite;
                                Variables.fatherSprite = oldFatherSprite;
                                Variables.groupElementIndex = oldGroupElementIndex;
                            }
                        }
                        break;
                    }

                    case 29:
                    {
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // The last link of the chain; afterwards the global ENDED handler
                            // moves 28800 to 31680 and schedules a timed task.
                            if (Variables.global_intVolatile[5] == 25920)
                            {
                                IntVector group2 = GameManager.groupsArray[29];
                                GameManager.groupsLocked[29]++;
                                for(int i1 = 0; i1 < group2.Size; ++i1)
                                {
                                    if (group2.Array[i1] != -1)
                                    {
                                        if (myManager.getSprite(group2.Array[i1]).isFrozen()) continue;
                                        Variables.groupElementIndex = group2.Array[i1];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setVisibility(Variables.tempBasicSprite, false);
                                    }
                                }
                                GameManager.groupsLocked[29]--;
                                if (GameManager.groupsLocked[29] < 0) GameManager.groupsLocked[29] = 0;
                                // Same setup as the other chain cases, with a different animation
                                // table, group and position.
                                int id = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[59], 47, 32, 55, 100, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
                                final int oldFirstSprite = Variables.firstSprite, oldFatherSprite = Variables.fatherSprite, oldGroupElementIndex = Variables.groupElementIndex;
                                Variables.fatherSprite = Variables.firstSprite;
                                Variables.firstSprite = id;
                                Variables.groupElementIndex = id;
                                Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                                Actions.setPosition(Variables.tempBasicSprite, 1733760, 1103040);
                                Variables.global_intVolatile[5] = 28800;
                                IntVector group3 = GameManager.groupsArray[43];
                                GameManager.groupsLocked[43]++;
                                for(int i2 = 0; i2 < group3.Size; ++i2)
                                {
                                    if (group3.Array[i2] != -1)
                                    {
                                        if (myManager.getSprite(group3.Array[i2]).isFrozen()) continue;
                                        Variables.groupElementIndex = group3.Array[i2];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setPositionZ(myManager, Variables.tempBasicSprite, 0, false);
                                    }
                                }
                                GameManager.groupsLocked[43]--;
                                if (GameManager.groupsLocked[43] < 0) GameManager.groupsLocked[43] = 0;
                                Variables.firstSprite = oldFirstSprite;
                                Variables.fatherSprite = oldFatherSprite;
                                Variables.groupElementIndex = oldGroupElementIndex;
                            }
                        }
                        break;
                    }

                    case 30:
                    {
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Enabled once the global ENDED handler has moved the value from 17280
                            // to 20160.
                            if (Variables.global_intVolatile[5] == 20160)
                            {
                                IntVector group2 = GameManager.groupsArray[30];
                                GameManager.groupsLocked[30]++;
                                for(int i1 = 0; i1 < group2.Size; ++i1)
                                {
                                    if (group2.Array[i1] != -1)
                                    {
                                        if (myManager.getSprite(group2.Array[i1]).isFrozen()) continue;
                                        Variables.groupElementIndex = group2.Array[i1];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setVisibility(Variables.tempBasicSprite, false);
                                    }
                                }
                                GameManager.groupsLocked[30]--;
                                if (GameManager.groupsLocked[30] < 0) GameManager.groupsLocked[30] = 0;
                                int id = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[58], 46, 31, 133, 140, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
                                final int oldFirstSprite = Variables.firstSprite, oldFatherSprite = Variables.fatherSprite, oldGroupElementIndex = Variables.groupElementIndex;
                                Variables.fatherSprite = Variables.firstSprite;
                                Variables.firstSprite = id;
                                Variables.groupElementIndex = id;
                                Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                                Actions.setPosition(Variables.tempBasicSprite, 1506240, 959040);
                                Variables.global_intVolatile[5] = 23040;
                                IntVector group3 = GameManager.groupsArray[43];
                                GameManager.groupsLocked[43]++;
                                for(int i2 = 0; i2 < group3.Size; ++i2)
                                {
                                    if (group3.Array[i2] != -1)
                                    {
                                        if (myManager.getSprite(group3.Array[i2]).isFrozen()) continue;
                                        Variables.groupElementIndex = group3.Array[i2];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setPositionZ(myManager, Variables.tempBasicSprite, 0, false);
                                    }
                                }
                                GameManager.groupsLocked[43]--;
                                if (GameManager.groupsLocked[43] < 0) GameManager.groupsLocked[43] = 0;
                                Variables.firstSprite = oldFirstSprite;
                                Variables.fatherSprite = oldFatherSprite;
                                Variables.groupElementIndex = oldGroupElementIndex;
                            }
                        }
                        break;
                    }

                    case 31:
                    {
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // First step after group 28; enabled once the global ENDED handler has
                            // moved 5760 to 8640.
                            if (Variables.global_intVolatile[5] == 8640)
                            {
                                IntVector group2 = GameManager.groupsArray[31];
                                GameManager.groupsLocked[31]++;
                                for(int i1 = 0; i1 < group2.Size; ++i1)
                                {
                                    if (group2.Array[i1] != -1)
                                    {
                                        if (myManager.getSprite(group2.Array[i1]).isFrozen()) continue;
                                        Variables.groupElementIndex = group2.Array[i1];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setVisibility(Variables.tempBasicSprite, false);
                                    }
                                }
                                GameManager.groupsLocked[31]--;
                                if (GameManager.groupsLocked[31] < 0) GameManager.groupsLocked[31] = 0;
                                int id = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[56], 44, 29, 125, 200, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
                                final int oldFirstSprite = Variables.firstSprite, oldFatherSprite = Variables.fatherSprite, oldGroupElementIndex = Variables.groupElementIndex;
                                Variables.fatherSprite = Variables.firstSprite;
                                Variables.firstSprite = id;
                                Variables.groupElementIndex = id;
                                Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                                Actions.setPosition(Variables.tempBasicSprite, 1175040, 760320);
                                Variables.global_intVolatile[5] = 11520;
                                IntVector group3 = GameManager.groupsArray[43];
                                GameManager.groupsLocked[43]++;
                                for(int i2 = 0; i2 < group3.Size; ++i2)
                                {
                                    if (group3.Array[i2] != -1)
                                    {
                                        if (myManager.getSprite(group3.Array[i2]).isFrozen()) continue;
                                        Variables.groupElementIndex = group3.Array[i2];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setPositionZ(myManager, Variables.tempBasicSprite, 0, false);
                                    }
                                }
                                GameManager.groupsLocked[43]--;
                                if (GameManager.groupsLocked[43] < 0) GameManager.groupsLocked[43] = 0;
                                Variables.firstSprite = oldFirstSprite;
                                Variables.fatherSprite = oldFatherSprite;
                                Variables.groupElementIndex = oldGroupElementIndex;
                            }
                        }
                        break;
                    }

                    case 32:
                    {
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Enabled once the global ENDED handler has moved 11520 to 14400.
                            if (Variables.global_intVolatile[5] == 14400)
                            {
                                IntVector group2 = GameManager.groupsArray[32];
                                GameManager.groupsLocked[32]++;
                                for(int i1 = 0; i1 < group2.Size; ++i1)
                                {
                                    if (group2.Array[i1] != -1)
                                    {
                                        if (myManager.getSprite(group2.Array[i1]).isFrozen()) continue;
                                        Variables.groupElementIndex = group2.Array[i1];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setVisibility(Variables.tempBasicSprite, false);
                                    }
                                }
                                GameManager.groupsLocked[32]--;
                                if (GameManager.groupsLocked[32] < 0) GameManager.groupsLocked[32] = 0;
                                int id = myManager.append(BasicSprite.CreateAnimatable(Variables.__arraydataShort[57], 45, 30, 82, 150, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
                                final int oldFirstSprite = Variables.firstSprite, oldFatherSprite = Variables.fatherSprite, oldGroupElementIndex = Variables.groupElementIndex;
                                Variables.fatherSprite = Variables.firstSprite;
                                Variables.firstSprite = id;
                                Variables.groupElementIndex = id;
                                Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                                Actions.setPosition(Variables.tempBasicSprite, 1385280, 950400);
                                Variables.global_intVolatile[5] = 17280;
                                IntVector group3 = GameManager.groupsArray[43];
                                GameManager.groupsLocked[43]++;
                                for(int i2 = 0; i2 < group3.Size; ++i2)
                                {
                                    if (group3.Array[i2] != -1)
                                    {
                                        if (myManager.getSprite(group3.Array[i2]).isFrozen()) continue;
                                        Variables.groupElementIndex = group3.Array[i2];
                                        Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                                        Actions.setPositionZ(myManager, Variables.tempBasicSprite, 0, false);
                                    }
                                }
                                GameManager.groupsLocked[43]--;
                                if (GameManager.groupsLocked[43] < 0) GameManager.groupsLocked[43] = 0;
                                Variables.firstSprite = oldFirstSprite;
                                Variables.fatherSprite = oldFatherSprite;
                                Variables.groupElementIndex = oldGroupElementIndex;
                            }
                        }
                        break;
                    }

                    case 33:
                    case 41:
                    case 48:
                    {
                        // Releasing over a sprite of group 33, 41 or 48 requests a fixed level
                        // taken from unPrecise(5760).
                        if (touchEvent == TOUCH_EVENT_ENDED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            BasicCanvas.Canvas.setNextLevel(Defines.unPrecise(5760L), false, false);
                        }
                        break;
                    }

                    case 39:
                    {
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Each STARTED on a group 39 sprite takes 2880 from
                            // global_intVolatile[1] and rescales the group 22 canvases to match,
                            // then destroys the touched sprite's drawing.
                            Variables.global_intVolatile[1] = (int)(Variables.global_intVolatile[1] - 2880L);
                            IntVector group1 = GameManager.groupsArray[22];
                            GameManager.groupsLocked[22]++;
                            for(int i1 = 0; i1 < group1.Size; ++i1)
                            {
                                if (group1.Array[i1] != -1)
                                {
                                    if (myManager.getSprite(group1.Array[i1]).isFrozen()) continue;
                                    Variables.groupElementIndex = group1.Array[i1];
                                    // Width = value * 86400 / 2880, i.e. 30 times the value; for
                                    // example 8640 gives 259200.
                                    myManager.getSpriteCanvas(Variables.groupElementIndex).setParam(0, CanvasManager.WIDTH_INDEX, (int)(Variables.global_intVolatile[1] * 86400L / 2880L), false);
                                }
                            }
                            GameManager.groupsLocked[22]--;
                            if (GameManager.groupsLocked[22] < 0) GameManager.groupsLocked[22] = 0;
                            Actions.destroySpriteDrawing(myManager, Variables.firstSprite, true);
                        }
                        break;
                    }

                    case 50:
                    {
                        // Builds the destination in a mutable string from the sprite's promotion
                        // URL, the game id and the promotion id, then records a page view; cases
                        // 50 and 59 differ only in the content tag and the page path.
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Open the promoted game from the splash screen.
                            Actions.openUrlAction(ResourceManager.getMutableString().append(Indicators.getPromotionUrl(Variables.firstSprite)).append("&referrer=utm_source%3D").append(Indicators.getGameId()).append("%26utm_medium%3DGameCrossPromotion%26utm_content%3DSplashScreen%26utm_campaign%3D").append(Indicators.getPromotionId(Variables.firstSprite)));
                            Actions.reportAnalyticsPageView(ResourceManager.getMutableString().append("/custom/").append("SplashScreenPromotion/Selected/").append(Indicators.getPromotionId(Variables.firstSprite)));
                        }
                        break;
                    }

                    case 59:
                    {
                        // Same as group 50, tagged for the loading screen instead.
                        if (touchEvent == TOUCH_EVENT_STARTED && fingerId == 2880)
                        {
                            int groupX = wTx - Indicators.getSpritePositionX(myManager, Variables.firstSprite);
                            int groupY = wTy - Indicators.getSpritePositionY(myManager, Variables.firstSprite);
                            // Open the promoted game from the loading screen.
                            Actions.openUrlAction(ResourceManager.getMutableString().append(Indicators.getPromotionUrl(Variables.firstSprite)).append("&referrer=utm_source%3D").append(Indicators.getGameId()).append("%26utm_medium%3DGameCrossPromotion%26utm_content%3DLoadingScreen%26utm_campaign%3D").append(Indicators.getPromotionId(Variables.firstSprite)));
                            Actions.reportAnalyticsPageView(ResourceManager.getMutableString().append("/custom/").append("LoadingScreenPromotion/Selected/").append(Indicators.getPromotionId(Variables.firstSprite)));
                        }
                        break;
                    }

                    default:
                        break;
                    

                } // end switch
            } // end for
        }
        
        
        /**
         * Maps the frame's event onto sprites. STARTED tests for a hit and for a drag grab, MOVED
         * only sends DRAGGED to the grabbed sprite, and ENDED first sends DROPPED and then tests
         * for a hit. Sprites are scanned from the highest index down, and each event bit goes to
         * the first sprite that takes it.
         */
        private void handleLocalEvents(int globalTouchEvent)
        {
            // Handle local touch events.
            final Vector sprites = myManager.mySprites;
            // The size is read once, so sprites appended by a handler during this scan are not
            // visited in it.
            final int numSprites = sprites.size();

            int touchEvent = 0;
            int flagsToTest = 0;

            // Only STARTED and ENDED set flagsToTest; for MOVED it stays 0 and the hit-test loop
            // does not run.
            if (globalTouchEvent == TOUCH_EVENT_STARTED)
            {
                touchEvent = TOUCH_EVENT_STARTED;
                flagsToTest |= TOUCH_EVENT_STARTED | TOUCH_EVENT_DRAGGED;
            }
            else if (globalTouchEvent == TOUCH_EVENT_MOVED)
            {
                touchEvent = TOUCH_EVENT_MOVED;

                // The drag target gets DRAGGED on every dispatched MOVED, including repeats on
                // frames with no new input.
                if (mySpriteToDrop != null)
                {
                    // A target whose UID changed, or which is dying, is released; the stored UID
                    // is left as it is.
                    if (mySpriteToDropUid != mySpriteToDrop.myUID || mySpriteToDrop.IsDying) {
                        mySpriteToDrop = null;
                    }
                    else {
                        dispatchLocalEvent(mySpriteToDrop, TOUCH_EVENT_DRAGGED);
                    }
                }
            }
            else if (globalTouchEvent == TOUCH_EVENT_ENDED)
            {
                // DROPPED goes to the drag target before the hit test, so it arrives before the
                // ENDED of the sprite under the finger.
                touchEvent = TOUCH_EVENT_ENDED;

                dispatchDroppedEvent();

                flagsToTest |= TOUCH_EVENT_ENDED;
            }

            // Stops as soon as every requested event bit has been taken by some sprite.
            for(int i = numSprites - 1; i >= 0 && flagsToTest != 0; --i)
            {
                final BasicSprite bs = (BasicSprite) sprites.elementAt(i);
                final PhysicalSprite ps = bs.myPhysicalSprite;
                
                // Sprites without a physical body, or that are dying, can never be hit.
                if (ps == null || bs.IsDying)
                {
                    continue;
                }
                
                // For example flags 0x00010005 ask for STARTED and ENDED; the accuracy half 0x0001
                // makes the STARTED test pixel-accurate (1 & STARTED) and leaves ENDED on the AABB
                // test (1 & ENDED is 0).
                final int spriteTouchFlags = getTouchFlags(bs);
                final int accuracyFlags = spriteTouchFlags >> 16;
                
                // Keeps only the bits this sprite wants that no higher sprite has taken yet.
                final int spriteFlagToTest = spriteTouchFlags & 0xFFFF & flagsToTest;
                
                // Sprite not interested in any touch events.
                if (spriteFlagToTest == 0) {
                    continue;
                }
                
                // Resets the collision cache for this sprite, so the STARTED and DRAGGED tests on
                // it share one AABB result.
                setSpriteForCollisionTest(ps);
                
                if (touchEvent == TOUCH_EVENT_STARTED)
                {
                    if ((spriteFlagToTest & TOUCH_EVENT_STARTED) != 0 && checkCollision(accuracyFlags & TOUCH_EVENT_STARTED))
                    {
                        dispatchLocalEvent(bs, TOUCH_EVENT_STARTED);
                        
                        // Removing the bit means lower sprites never receive this STARTED.
                        flagsToTest &= ~TOUCH_EVENT_STARTED;
                    }
                    
                    // A sprite already held by another finger is passed over, and the grab bit
                    // stays open for a lower sprite; the grabbed sprite may differ from the one
                    // that got STARTED.
                    if ((spriteFlagToTest & TOUCH_EVENT_DRAGGED) != 0 && checkCollision(accuracyFlags & TOUCH_EVENT_DRAGGED) && !isSpriteDragged(bs))
                    {
                        flagsToTest &= ~TOUCH_EVENT_DRAGGED;
                        
                        setDraggedObject(bs);
                    }
                }
                else if (touchEvent == TOUCH_EVENT_MOVED)
                {
                }
                else if (touchEvent == TOUCH_EVENT_ENDED)
                {
                    // Only the first hit sprite that asked for ENDED receives it.
                    if ((spriteFlagToTest & TOUCH_EVENT_ENDED) != 0 && checkCollision(accuracyFlags & TOUCH_EVENT_ENDED))
                    {
                        dispatchLocalEvent(bs, TOUCH_EVENT_ENDED);
                        
                        flagsToTest &= ~TOUCH_EVENT_ENDED;
                    }
                }
            }
            
            // Cleared so no later checkCollision call can read a stale target.
            setSpriteForCollisionTest(null);
        }
        
        
        /**
         * Tests the current target against the touch. A zero accuracy uses an axis-aligned box of
         * the cursor size centred on the world touch point; a nonzero one positions the cursor
         * sprite and asks the target for a collision. It requires a non-null target and, for pixel
         * tests, the cursor sprite from clearState.
         */
        private boolean checkCollision(int accuracy)
        {
            // Only zero or nonzero matters, since callers pass the accuracy bits masked by a
            // single event bit.
            final boolean pixelLevel = accuracy != 0;

            boolean result;
            
            // Check the collision based on an acurate cursor.
            if (!pixelLevel)
            {
                // A second AABB test against the same target returns the cached result.
                if (((myCheckedFlags & COLLISION_AABB) != 0))
                {
                    result = ((myCheckedCollisionResults & COLLISION_AABB) != 0);
                }
                else
                {
                    // quick collision test between AABBs
                    final int x1 = myPhysicalSpriteToTest.getLogicalX();
                    // Right and bottom edges are position plus size, in the same world space as
                    // the touch point.
                    final int x2 = x1 + myPhysicalSpriteToTest.getLogicalWidth();

                    final int y1 = myPhysicalSpriteToTest.getLogicalY();
                    final int y2 = y1 + myPhysicalSpriteToTest.getLogicalHeight();

                    // The touch point is turned into world space by adding the world offset, then
                    // shifted by the half sizes to get the cursor box's top-left.
                    final int xa1 = myTouchX + GameManager.WorldPositionX - myHalfTouchWidth;
                    final int ya1 = myTouchY + GameManager.WorldPositionY - myHalfTouchHeight;

                    final int xa2 = xa1 + (myHalfTouchWidth<<1);
                    final int ya2 = ya1 + (myHalfTouchHeight<<1);

                    // Inclusive overlap: for a sprite spanning x 100 to 150 and half width 10, a
                    // touch at world x 95 gives a box of 85 to 105, and 105 >= 100 with 85 <= 150
                    // counts as overlapping in x.
                    if (xa2 >= x1 && xa1 <= x2 && ya1 <= y2 && ya2 >= y1)
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }

                    // The test is marked as done whether or not it hit, so a miss is cached too.
                    myCheckedFlags |= COLLISION_AABB;

                    if (result)
                    {
                        myCheckedCollisionResults |= COLLISION_AABB;
                    }
                }
            }
            else
            {
                if (((myCheckedFlags & COLLISION_PIXEL) != 0))
                {
                    result = ((myCheckedCollisionResults & COLLISION_PIXEL) != 0);
                }
                else
                {
                    myCheckedCollisionResults |= COLLISION_PIXEL;
                    
                    // Moves the cursor so that its top-left corner sits half a cursor size above
                    // and left of the world touch point, matching the box used by the AABB test.
                    myCursorSprite.setPositionPrecise(myWorldTouchX - myHalfTouchWidth, myWorldTouchY - myHalfTouchHeight);
                    result = myPhysicalSpriteToTest.collidesWith(myCursorSprite, true);

                    if (result)
                    {
                        myCheckedCollisionResults |= COLLISION_PIXEL;
                    }
                }
            }
            
            return result;
        }

        
        /**
         * Sends DROPPED to the drag target only if it is still the same live sprite, then forgets
         * it and sets the stored UID to -1.
         */
        private void dispatchDroppedEvent()
        {
            if (mySpriteToDrop == null || mySpriteToDrop.myUID != mySpriteToDropUid || mySpriteToDrop.IsDying)
            {
                return;
            }
            
            dispatchLocalEvent(mySpriteToDrop, TOUCH_EVENT_DROPPED);
            mySpriteToDrop = null;
            mySpriteToDropUid = -1;
        }
        
        
        /**
         * Same lookup as the handler's static version; inside the manager this one is what
         * handleLocalEvents calls.
         */
        private int getTouchFlags(BasicSprite bs)
        {
            int index = bs.myGroups[0] - 9;
            return (index < TouchEventHandler.SPRITE_TOUCH_FLAGS.length && index >= 0) ? TouchEventHandler.SPRITE_TOUCH_FLAGS[index] : 0;
        }


        /**
         * Records the target and its UID together, so later checks can spot a sprite object reused
         * for another sprite.
         */
        private void setDraggedObject(BasicSprite bs)
        {
            mySpriteToDrop = bs;

            if (bs != null) {
                mySpriteToDropUid = bs.myUID;
            }
        }
        
        
        /**
         * Every new target starts with an empty collision cache.
         */
        private void setSpriteForCollisionTest(PhysicalSprite ps)
        {
            myPhysicalSpriteToTest = ps;
            myCheckedCollisionResults = 0;
            myCheckedFlags = 0;
        }
        
        
        /**
         * Queues one raw event, merging it into the last queued event where possible. Input is
         * dropped while pause mode is on, while two or more taps are waiting after an ENDED, or
         * when no event came before a MOVED or ENDED. Types other than STARTED, MOVED and ENDED
         * are ignored.
         */
        public void pushTouchEvent(int x, int y, int touchType)
        {
            long currTime = System.currentTimeMillis();
            long l = currTime - mLastTouchTime;
            
            mLastTouchTime = currTime;
            
            // For example two complete taps queued but not yet popped leave mPendingSequences at 2
            // with an ENDED last, so a third tap is dropped until update has popped one.
            if (mPendingSequences > 1 && mPreviousTouchEvent != null && mPreviousTouchEvent.Type == TOUCH_EVENT_ENDED)
            {
                return;
            }
            
            // PauseFlushMode
            if (mPauseFlushMode) {
                return;
            }
            
            // A STARTED opens a sequence only when nothing came before or the last event ended; a
            // repeated STARTED updates the queued start's position, and a STARTED after a MOVED is
            // ignored.
            if (touchType == TOUCH_EVENT_STARTED)
            {
                if (mPreviousTouchEvent == null)
                {
                    internalPushNewEvent(x, y, touchType);
                }
                else if (mPreviousTouchEvent.Type == TOUCH_EVENT_ENDED)
                {
                    internalPushNewEvent(x, y, touchType);
                }
                else if (mPreviousTouchEvent.Type == TOUCH_EVENT_STARTED)
                {
                    // The type is not overridden, so the queued event stays a STARTED and only its
                    // position changes, along with the sequence start point.
                    internalPushMergeableEvent(x, y, TOUCH_EVENT_MOVED, false);
                }
            }
            else if (mPreviousTouchEvent != null)
            {
                if (touchType == TOUCH_EVENT_MOVED)
                {
                    // Applies when the last queued event was a STARTED or a MOVED.
                    if (mPreviousTouchEvent.Type <= TOUCH_EVENT_MOVED)
                    {
                        // Free slots out of the four the queue holds.
                        final int freeEventSlots = MAX_TOUCH_EVENTS - mPendingTouchEvents;
                        
                        // Only when the handler holds exactly one manager, two slots are free, and
                        // the move is more than 240 dip (squared distance above 57600), the move
                        // is split into an ENDED at the old point and a new STARTED at the new
                        // one.
                        if (TouchEventHandler.this.mTouchEventManagers.length == 1 && freeEventSlots >= 2 && getSquaredDistanceFromEventInDip(x, y, mPreviousTouchEvent) > 57600)
                        {
                            // Add a fake TOUCH_EVENT_ENDED event to teleport the touch.
                            
                            // Re-use the last touch event and transform it into an end-event.
                            internalPushMergeableEvent(mPreviousTouchEvent.X, mPreviousTouchEvent.Y, TOUCH_EVENT_ENDED, true);
                            
                            // Create a new start-touch-event.
                            internalPushNewEvent(x, y, TOUCH_EVENT_STARTED);
                        }
                        else if (mPreviousTouchEvent.Type == TOUCH_EVENT_MOVED)
                        {
                            // Consecutive moves collapse into one queued MOVED holding the latest
                            // point; three moves between frames take one slot.
                            internalPushMergeableEvent(x, y, touchType, false);
                        }
                        else
                        {
                            // The first move after a STARTED gets its own slot so the start is not
                            // overwritten.
                            internalPushNewEvent(x, y, TOUCH_EVENT_MOVED);
                        }
                    }
                    else if (mPreviousTouchEvent.Type == TOUCH_EVENT_ENDED)
                    {
                        // If the previous event was an END, a new MOVED event is queued.
                        if (mPreviousTouchEvent.Type == TOUCH_EVENT_MOVED)
                        {
                            internalPushMergeableEvent(x, y, touchType, false);
                        }
                        else
                        {
                            // A MOVED after an ENDED is queued as a new MOVED; update does not
                            // dispatch it, because the sequence's start flag has already been
                            // cleared.
                            internalPushNewEvent(x, y, TOUCH_EVENT_MOVED);
                        }
                    }
                }
                else if (touchType == TOUCH_EVENT_ENDED)
                {
                    // Every ENDED after a STARTED, MOVED or ENDED is queued as its own event.
                    if (mPreviousTouchEvent.Type <= TOUCH_EVENT_ENDED)
                    {
                        internalPushNewEvent(x, y, TOUCH_EVENT_ENDED);
                    }
                }
            }
        }
        
        
        /**
         * Converts each absolute axis difference in internal units to dip with Defines.toDip
         * before squaring, so the result is compared against squared dip values such as 57600.
         */
        private int getSquaredDistanceFromEventInDip(int x, int y, TouchEvent event)
        {
            // Returns the squared distance in dips.
            final int dx = Defines.toDip(SuperMath.abs(event.X - x));
            final int dy = Defines.toDip(SuperMath.abs(event.Y - y));
            
            return (dx * dx) + (dy * dy);
        }
        
        
        /**
         * Advances the write index and reuses the next slot, counting one more pending event and,
         * for STARTED, one more pending sequence. Nothing checks for a full queue.
         */
        private void internalPushNewEvent(int x, int y, int touchType)
        {
            myLastTouchX = x;
            myLastTouchY = y;
            
            // Wraps over the five slots: -1 goes to 0, and 4 goes back to 0.
            mCurrentTouchEventWriteIndex = (mCurrentTouchEventWriteIndex + 1) % mTouchEventBuffer.length;
            
            mPreviousTouchEvent = mTouchEventBuffer[mCurrentTouchEventWriteIndex];
            mPreviousTouchEvent.set(x, y, touchType);
            
            // Every new STARTED also becomes the sequence start point.
            if (touchType == TOUCH_EVENT_STARTED)
            {
                mCurrentSequenceStartEvent.X = x;
                mCurrentSequenceStartEvent.Y = y;
            }
            
            mPendingTouchEvents++;
            
            if (touchType == TOUCH_EVENT_STARTED)
            {
                mPendingSequences++;
            }
        }
        
        
        /**
         * Overwrites the last queued event instead of queueing a new one. If the queue is empty,
         * the last event may already be the one update is handling, so a new event is pushed
         * instead.
         */
        private void internalPushMergeableEvent(int x, int y, int touchType, boolean forceTypeOverride)
        {
            if (mPendingTouchEvents > 0)
            {
                mPreviousTouchEvent.X = x;
                mPreviousTouchEvent.Y = y;
                
                // Only the teleport path forces the type, turning the queued move or start into an
                // ENDED.
                if (forceTypeOverride)
                {
                    mPreviousTouchEvent.Type = touchType;
                }
                
                // If the merged event is still a STARTED, the sequence start point follows its new
                // position.
                if (mPreviousTouchEvent.Type == TOUCH_EVENT_STARTED)
                {
                    // If we override a start-event, we also need to modify the sequence start event.
                    mCurrentSequenceStartEvent.X = mPreviousTouchEvent.X;
                    mCurrentSequenceStartEvent.Y = mPreviousTouchEvent.Y;
                }
            }
            else
            {
                internalPushNewEvent(x, y, touchType);
            }
        }
        
        
        /**
         * Locks the manager, not the handler, and returns the slot itself, which stays valid only
         * until a later push wraps round onto it.
         */
        private synchronized TouchEvent popPendingEvent()
        {
            // An empty queue yields null, and updateTouchState then keeps the previous touch
            // point.
            if (mPendingTouchEvents == 0) {
                return null;
            }

            mCurrentTouchEventReadIndex = (mCurrentTouchEventReadIndex + 1) % mTouchEventBuffer.length;
            
            final TouchEvent event = mTouchEventBuffer[mCurrentTouchEventReadIndex];
            mPendingTouchEvents--;
            
            // Popping an ENDED closes one sequence; for example STARTED, MOVED, ENDED leave counts
            // of 3 and 1, which return to 0 and 0 after three pops.
            if (event.Type == TOUCH_EVENT_ENDED)
            {
                mPendingSequences--;
            }
            
            // Returns the same slot that was read into event.
            return mTouchEventBuffer[mCurrentTouchEventReadIndex];
        }
        
    }
    
}
