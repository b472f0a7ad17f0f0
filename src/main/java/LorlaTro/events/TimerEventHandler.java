/*
 * Runs per-sprite countdown timers for a game level. Pending TimerTaskDescription entries sit in
 * taskStack, ordered by remaining Time. Each update first drops entries named in the canvas's
 * cancellation list, then fires and pools every entry whose Time is at most the frame's dt, then
 * subtracts dt from the rest. Firing dispatches on TaskId to one of ten trigger methods, several
 * of which re-arm themselves through Actions.addTimedTask. pauseTimers and resumeTimers park the
 * tasks of frozen sprites in a side list and later reinsert them through addTask, which keeps the
 * ordering.
 */
package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.LevelInitData;
import LorlaTro.tasks.TimerTaskDescription;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.SuperMath;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import platforms.base.ResourceManager;

public final class TimerEventHandler
    implements IUpdatable

{

    /**
     * Single shared instance; the two-argument getInstance creates it, and this class never
     * replaces it afterwards.
     */
    private static TimerEventHandler myInstance = null;

    private GameManager myManager;

    private BasicCanvas myCanvas;

    /**
     * Creates the instance on the first call only. Later calls return it and ignore their
     * arguments, so the first GameManager and canvas passed in stay in use.
     */
    public static TimerEventHandler getInstance(GameManager gm,
            BasicCanvas bc)
    {
        if (myInstance == null)
        {
            myInstance = new TimerEventHandler(gm, bc);
        }

        return myInstance;
    }

    /**
     * Returns null until the two-argument overload has run once.
     */
    public static TimerEventHandler getInstance()
    {
        return myInstance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private TimerEventHandler(GameManager gm, BasicCanvas bc)
    {
        myManager = gm;
        myCanvas = bc;
    }

    /**
     * Runs one timer step of dt in three phases, and their order matters: cancellations first so a
     * cancelled task cannot fire, then every due task, then the countdown of the survivors.
     * Example: with remaining times 300 and 50 and dt 100, the 50 task fires and the other is left
     * at 200.
     */
    @Override
    public void update(long dt)
    {
        try
        {
            // Each entry in the canvas's myTimedTasksToAdd is treated as a cancellation request
            // and matched against pending tasks by the same Sprite reference and TaskId. The list
            // itself is not emptied here.
            int size = BasicCanvas.Canvas.myTimedTasksToAdd.size();
            TimerTaskDescription taskToCancel;
            // first remove all canceled tasks
            int i;
            for (i = 0; i < size; ++i)
            {
                taskToCancel = BasicCanvas.Canvas.myTimedTasksToAdd
                        .elementAt(i);

                int stackSize = taskStack.size();
                TimerTaskDescription toTrigger;
                for (int j = 0; j < stackSize; ++j)
                {
                    toTrigger = (TimerTaskDescription) taskStack
                            .elementAt(j);

                    // Only the first match is removed. addTask already discards any older task
                    // with the same Sprite and TaskId before inserting, so one match is expected
                    // per pair.
                    if (toTrigger.Sprite == taskToCancel.Sprite && toTrigger.TaskId == taskToCancel.TaskId)
                    {
                        taskStack.removeElementAt(j);
                        // Discarded descriptions go back to the ResourceManager pool under index
                        // 4, the index every removal in this class uses, so the removed object
                        // must not be used after this call.
                        ResourceManager
                                .putPooledInstance(
                                        toTrigger,
                                        4);
                        break;
                    }
                }
            }

            // dt serves twice: as the due threshold passed to nextTask, and as the amount each
            // remaining timer is decremented by.
            long realTimeElapsed = dt;
            // now trigger correct timed tasks
            TimerTaskDescription next = nextTask(dt);
            
            // Tasks are pulled one at a time, soonest first, until none has Time at most dt. All
            // timers due within this frame therefore fire in this one call, even when several are
            // due.
            while (next != null)
            {
                // A task whose Sprite is null is dropped without firing but is still pooled below.
                // Otherwise TaskId selects the trigger, and SpriteIndex is passed to it as the
                // owning sprite.
                if (next.Sprite != null)
                {
                    // if timer still valid
                    // if the based sprite has been removed, don't trigger the
                    // timer
                    switch (next.TaskId)
                    {
                    case 0:
                        triggerTimer0(next.SpriteIndex);
                        break;
                    case 1:
                        triggerTimer1(next.SpriteIndex);
                        break;
                    case 2:
                        triggerTimer2(next.SpriteIndex);
                        break;
                    case 3:
                        triggerTimer3(next.SpriteIndex);
                        break;
                    case 4:
                        triggerTimer4(next.SpriteIndex);
                        break;
                    case 5:
                        triggerTimer5(next.SpriteIndex);
                        break;
                    case 6:
                        triggerTimer6(next.SpriteIndex);
                        break;
                    case 7:
                        triggerTimer7(next.SpriteIndex);
                        break;
                    case 8:
                        triggerTimer8(next.SpriteIndex);
                        break;
                    case 9:
                        triggerTimer9(next.SpriteIndex);
                        break;
                    default:
                        // Only ids 0 to 9 have triggers. Any other id throws here, and the catch
                        // below logs and rewraps it.
                        throw new RuntimeException("Invalid timer exception - no such timer" + next.TaskId);

                    }
                }
 
                // Fired tasks are pooled after their trigger returns.
                ResourceManager.putPooledInstance(next,
                                                  4);

                next = nextTask(dt);
            }

            // update remaining timers
            final int taskStackSize = taskStack.size();
            // Only tasks still in taskStack count down, so tasks parked in myFrozenTasks keep
            // their remaining Time while paused.
            for (i = 0; i < taskStackSize; ++i)
            {

                TimerTaskDescription t = (TimerTaskDescription) taskStack
                                         .elementAt(i);
                // Every survivor had Time greater than dt, so it stays positive after this
                // subtraction.
                t.Time -= realTimeElapsed;
            }
        }
        catch (Error e)
        {
            // Errors are logged and rethrown as a new Error whose message starts with Timers; the
            // original is not attached as a cause.
            Log.e("Error", e);
            throw new Error("Timers - " + e.toString() + " type - " + e);
        }
        catch (Exception e)
        {
            // Any Exception, including the invalid-id one thrown above, is logged and rethrown
            // unchecked with the same prefix.
            Log.e("Exception", e);
            throw new RuntimeException("Timers - " + e.toString() + " type - " + e);
        }
    }

    /**
     * Always reports not frozen and ignores setFrozen, so this updatable cannot be frozen through
     * that interface.
     */
    @Override
    public boolean isFrozen()
    {
        return false;
    }

    @Override
    public void setFrozen(boolean isFrozen1)
    {
        // do nothing...
    }

    /**
     * Calls createAnimatableSprite with argument 34 at the screen position, making the owner the
     * new sprite's father while onNewSprite and the placement run. It puts the sprite at x 0 with
     * a random y in 0 to 288000 plus a rounded random slot and a velocity from SuperMath's vector
     * of 86400 and 0. It then re-arms itself on the owner with delay 8000, so it repeats until the
     * owner's tasks are removed.
     */
    private final void triggerTimer0(int index)
    {
        // The helpers read the current sprite from Variables. So firstSprite is saved and pointed
        // at the owner, and every trigger restores it at the end so that nested triggers do not
        // leak context.
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        int result1 = LevelInitData.createAnimatableSprite(34, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, false, 20, true);
        int backFirstSprite2 = Variables.firstSprite;
        int backFatherSprite = Variables.fatherSprite;
        Variables.fatherSprite = Variables.firstSprite;
        Variables.firstSprite = result1;
        LevelInitData.onNewSprite(result1);
        int Number1 = 0;
        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
        Actions.setPosition(Variables.tempBasicSprite, 0, (int) ((long) Indicators.genRandomPrecision( 0,0L,288000L) + Indicators.getRandomSlotRounded(Number1)));
        Actions.setVelocity(Variables.tempBasicSprite , (int) SuperMath.getVectorX(86400L, 0L), -(int) SuperMath.getVectorY(86400L, 0L));
        // Restores the owner context before re-arming, so the new task is attached to the owner
        // and not to the spawned sprite.
        Variables.firstSprite = backFirstSprite2;
        Variables.fatherSprite = backFatherSprite;
        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
        Actions.addTimedTask(0, Variables.firstSprite, Variables.tempBasicSprite, 8000, false);
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Always appends a new sprite. While global slot 2 is zero and slot 1 is below 23040, it also
     * steps slot 1 by 2880, places the sprite randomly, widens group 22 and re-arms after 1000.
     * Slot 1 goes 2880, 5760 and so on; the eighth step reaches 23040, and the firing after that
     * no longer re-arms. Stepping also stops once triggerTimer4 sets slot 2.
     */
    private final void triggerTimer1(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        int result1 = myManager.append(BasicSprite.CreateAnimatable ( Variables.__arraydataShort[8], 39, 23, 100, 92, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
        int backFirstSprite2 = Variables.firstSprite;
        int backFatherSprite = Variables.fatherSprite;
        int backGroupElementIndex = Variables.groupElementIndex;
        Variables.fatherSprite = Variables.firstSprite;
        Variables.firstSprite = result1;
        Variables.groupElementIndex = result1;
        if (Variables.global_intVolatile[2] == 0L && Variables.global_intVolatile[1] < 23040L)
        {
            Variables.global_intVolatile[1] += 2880L;
            Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
            Actions.setPosition(Variables.tempBasicSprite , (int) ((long) Indicators.genRandomPrecision(0 , 0L , 1728000L) + Indicators.getRandomSlotRounded(0)) , (int) ((long) Indicators.genRandomPrecision(0 , 576000L, 1152000L) + Indicators.getRandomSlotRounded(0)));
            IntVector group1 = GameManager.groupsArray[22];
            // The group's lock count is raised for the loop and lowered after, clamped at zero.
            // Entries equal to -1 and frozen sprites are skipped.
            GameManager.groupsLocked[22]++;
            for (int i = 0; i < group1.Size; i++)
            {
                if (group1.Array[i] != -1 && !myManager.getSprite(group1.Array[i]).isFrozen())
                {
                    Variables.groupElementIndex  = group1.Array[i];
                    // Width is slot 1 times 86400 over 2880, that is 30 times slot 1: after the
                    // first step 2880 * 30 = 86400, after the eighth 691200.
                    myManager.getSpriteCanvas(Variables.groupElementIndex).setParam(0, CanvasManager.WIDTH_INDEX, (int)((Variables.global_intVolatile[1] * 86400L) / 2880L), false);
                }
            }

            GameManager.groupsLocked[22]--;
            if (GameManager.groupsLocked[22] < 0) GameManager.groupsLocked[22] = 0;

            // Re-arms on fatherSprite, which holds the owner here, because firstSprite currently
            // names the sprite just appended.
            Variables.tempBasicSprite = myManager.getSprite(Variables.fatherSprite);
            Actions.addTimedTask(1, Variables.fatherSprite, Variables.tempBasicSprite, 1000, false);
            // Equality holds only on the fourth step (4 * 2880 = 11520), so the extra sprite and
            // timer 2 are created once while slot 1 climbs.
            if (Variables.global_intVolatile[1] == 11520L)
            {
                myManager.append(BasicSprite.CreateAnimatable ( Variables.__arraydataShort[9], 41, 24, 177, 300, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
                Variables.tempBasicSprite = myManager.getSprite(Variables.fatherSprite);
                Actions.addTimedTask(2, Variables.fatherSprite, Variables.tempBasicSprite, 2000, false);
            }

        }

        Variables.firstSprite = backFirstSprite2;
        Variables.fatherSprite = backFatherSprite;
        Variables.groupElementIndex = backGroupElementIndex;
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Requests the next level through the canvas, with Defines.unPrecise(5760) as the first
     * argument. It does not re-arm.
     */
    private final void triggerTimer2(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        BasicCanvas.Canvas.setNextLevel(Defines.unPrecise(5760L) , false , false);
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Appends one animatable sprite at the screen position and schedules nothing.
     */
    private final void triggerTimer3(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        myManager.append(BasicSprite.CreateAnimatable ( Variables.__arraydataShort[7], 38, 26, 172, 300, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * While slot 0 is above 2880, each firing lowers it by 2880 and writes it as the owner's
     * canvas width. The timer always re-arms after 100, so it runs for as long as the owner keeps
     * its tasks. Example: slot 0 at 8640 becomes 5760, then 2880, then stays.
     */
    private final void triggerTimer4(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        if (Variables.global_intVolatile[0] > 2880L)
        {
            if (Variables.global_intVolatile[0] > 0L) Variables.global_intVolatile[0] -= 2880L;
            myManager.getSpriteCanvas(Variables.firstSprite).setParam(0, CanvasManager.WIDTH_INDEX, Variables.global_intVolatile[0], false);
        }

        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
        Actions.addTimedTask(4, Variables.firstSprite, Variables.tempBasicSprite, 100, false);
        // While slot 0 is under 28800 and slot 1 under 11520, each firing sets slot 2 nonzero and
        // appends another sprite. A nonzero slot 2 blocks triggerTimer1's stepping.
        if (Variables.global_intVolatile[0] < 28800L && Variables.global_intVolatile[1] < 11520L)
        {
            Variables.global_intVolatile[2] = 2880;
            myManager.append(BasicSprite.CreateAnimatable ( Variables.__arraydataShort[6], 42, 26, 176, 300, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
        }

        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Hides every non-frozen member of groups 47, 43, 44, 45, 46, 26 and 25, each inside the same
     * lock bracket, and sets global slot 5 to 34560. It then appends one sprite and moves it to
     * 576000, 576000. It does not re-arm.
     */
    private final void triggerTimer5(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        IntVector group1 = GameManager.groupsArray[47];
        GameManager.groupsLocked[47]++;
        for (int i = 0; i < group1.Size; i++)
        {
            if (group1.Array[i] != -1 && !myManager.getSprite(group1.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group1.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[47]--;
        if (GameManager.groupsLocked[47] < 0) GameManager.groupsLocked[47] = 0;

        Variables.global_intVolatile[5] = 34560;
        IntVector group2 = GameManager.groupsArray[43];
        GameManager.groupsLocked[43]++;
        for (int i = 0; i < group2.Size; i++)
        {
            if (group2.Array[i] != -1 && !myManager.getSprite(group2.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group2.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[43]--;
        if (GameManager.groupsLocked[43] < 0) GameManager.groupsLocked[43] = 0;

        IntVector group3 = GameManager.groupsArray[44];
        GameManager.groupsLocked[44]++;
        for (int i = 0; i < group3.Size; i++)
        {
            if (group3.Array[i] != -1 && !myManager.getSprite(group3.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group3.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[44]--;
        if (GameManager.groupsLocked[44] < 0) GameManager.groupsLocked[44] = 0;

        IntVector group4 = GameManager.groupsArray[45];
        GameManager.groupsLocked[45]++;
        for (int i = 0; i < group4.Size; i++)
        {
            if (group4.Array[i] != -1 && !myManager.getSprite(group4.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group4.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[45]--;
        if (GameManager.groupsLocked[45] < 0) GameManager.groupsLocked[45] = 0;

        IntVector group5 = GameManager.groupsArray[46];
        GameManager.groupsLocked[46]++;
        for (int i = 0; i < group5.Size; i++)
        {
            if (group5.Array[i] != -1 && !myManager.getSprite(group5.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group5.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[46]--;
        if (GameManager.groupsLocked[46] < 0) GameManager.groupsLocked[46] = 0;

        IntVector group6 = GameManager.groupsArray[26];
        GameManager.groupsLocked[26]++;
        for (int i = 0; i < group6.Size; i++)
        {
            if (group6.Array[i] != -1 && !myManager.getSprite(group6.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group6.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[26]--;
        if (GameManager.groupsLocked[26] < 0) GameManager.groupsLocked[26] = 0;

        IntVector group7 = GameManager.groupsArray[25];
        GameManager.groupsLocked[25]++;
        for (int i = 0; i < group7.Size; i++)
        {
            if (group7.Array[i] != -1 && !myManager.getSprite(group7.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group7.Array[i];
                Variables.tempBasicSprite = myManager.getSprite(Variables.groupElementIndex);
                Actions.setVisibility(Variables.tempBasicSprite, false);
            }
        }

        GameManager.groupsLocked[25]--;
        if (GameManager.groupsLocked[25] < 0) GameManager.groupsLocked[25] = 0;

        int result1 = myManager.append(BasicSprite.CreateAnimatable ( Variables.__arraydataShort[5], 48, 27, 300, 172, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, null, false));
        int backFirstSprite2 = Variables.firstSprite;
        int backFatherSprite = Variables.fatherSprite;
        int backGroupElementIndex = Variables.groupElementIndex;
        // fatherSprite and groupElementIndex point at the new sprite only for setPosition and are
        // restored right after.
        Variables.fatherSprite = Variables.firstSprite;
        Variables.firstSprite = result1;
        Variables.groupElementIndex = result1;
        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
        Actions.setPosition(Variables.tempBasicSprite, 576000, 576000);
        Variables.firstSprite = backFirstSprite2;
        Variables.fatherSprite = backFatherSprite;
        Variables.groupElementIndex = backGroupElementIndex;
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Adds 28800 to the owner's property3 value. The map holds pooled MutableInteger objects, so a
     * fresh one carrying the new value is put in and the one it replaces is recycled. A change
     * event with id 1 goes to the canvas when the value differs. An entry for the owner must
     * already exist.
     */
    private final void triggerTimer6(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        int index1 = Variables.firstSprite; int oldVal = ((MutableInteger) Variables.property3.get(Variables.firstSprite)).Value; int newVal = ((MutableInteger) Variables.property3.get(Variables.firstSprite)).Value + 28800; ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property3.put(Variables.firstSprite, ResourceManager.getMutableInteger().setValue(newVal))); if (oldVal != newVal) { BasicCanvas.Canvas.variableChangedEvent(1 , index1); };
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Applies the same replace-and-recycle step, adding 2880, to property3 of each non-frozen
     * member of group 6. One change event is raised per updated sprite.
     */
    private final void triggerTimer7(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        IntVector group1 = GameManager.groupsArray[6];
        GameManager.groupsLocked[6]++;
        for (int i = 0; i < group1.Size; i++)
        {
            if (group1.Array[i] != -1 && !myManager.getSprite(group1.Array[i]).isFrozen())
            {
                Variables.groupElementIndex  = group1.Array[i];
                int index1 = Variables.groupElementIndex; int oldVal = ((MutableInteger) Variables.property3.get(Variables.groupElementIndex)).Value; int newVal = ((MutableInteger) Variables.property3.get(Variables.groupElementIndex)).Value + 2880; ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property3.put(Variables.groupElementIndex, ResourceManager.getMutableInteger().setValue(newVal))); if (oldVal != newVal) { BasicCanvas.Canvas.variableChangedEvent(1 , index1); };
            }
        }

        GameManager.groupsLocked[6]--;
        if (GameManager.groupsLocked[6] < 0) GameManager.groupsLocked[6] = 0;

        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Adds 14400 to the owner's property0, reports the new value to
     * CustomEventHandler._progressUpdate__1, and re-arms after 300 while the value is at most
     * 288000. Starting from 0 it fires 21 times: the 20th leaves exactly 288000 and still re-arms,
     * while the 21st reaches 302400 and stops.
     */
    private final void triggerTimer9(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        // Same replace-and-recycle step as triggerTimer6, but this one raises no change event.
        ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property0.put(Variables.firstSprite, ResourceManager.getMutableInteger().setValue(((( ( MutableInteger ) Variables.property0.get(Variables.firstSprite)).Value) + 14400))));
        CustomEventHandler._progressUpdate__1(Variables.firstSprite , (((MutableInteger) Variables.property0.get(Variables.firstSprite)).Value), 0L);
        if ((((MutableInteger) Variables.property0.get(Variables.firstSprite)).Value) <= 288000L)
        {
            Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
            Actions.addTimedTask(9, Variables.firstSprite, Variables.tempBasicSprite, 300, false);
        }

        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Same request as triggerTimer2.
     */
    private final void triggerTimer8(int index)
    {
        int backFirstSprite1 = Variables.firstSprite;
        Variables.firstSprite = index;
        BasicCanvas.Canvas.setNextLevel(Defines.unPrecise(5760L) , false , false);
        Variables.firstSprite = backFirstSprite1;
    }

    /**
     * Schedules a task, replacing any pending task that has the same TaskId and the same Sprite
     * reference, so re-arming a timer restarts its countdown instead of adding a second one.
     */
    public void 
    addTask(final TimerTaskDescription task)
    {
        int size = taskStack.size();
        for (int i = 0; i < size; ++i)
        {
            final TimerTaskDescription otherTask = (TimerTaskDescription) taskStack
                    .elementAt(i);
            if (otherTask.TaskId == task.TaskId
                    && otherTask.Sprite == task.Sprite)
            {
                taskStack.removeElementAt(i);
                ResourceManager
                        .putPooledInstance(
                                otherTask,
                                4);
                --size;
            }
        }

        // Inserts before the first task whose Time is not greater, which keeps the descending
        // order. Example: with times 500, 200, 100, a new 200 goes in at index 1, ahead of the old
        // 200, so on a tie the older task sits nearer the top and fires first.
        for (int i = 0; i < size; ++i)
        {
            if (task.Time >= ((TimerTaskDescription) taskStack.elementAt(i)).Time)
            {
                taskStack.insertElementAt(task, i);
                return;
            }
        }

        // Reached when the new Time is smaller than every pending one or the stack is empty, so
        // the task becomes the soonest.
        taskStack.push(task);
    }

    // remove all tasks based on the specified sprite
    // the tasks are not executed
    public void
    removeTasksWithSpriteId(final int spriteIndex)
    {
        // Matches on SpriteIndex, not on the Sprite reference that addTask and update compare. The
        // pending stack, the canvas's cancellation list and the paused list are all cleaned, with
        // i stepped back after each removal so the shifted next element is still checked.
        int i;
        for (i = 0; i < taskStack.size(); ++i)
        {
            final TimerTaskDescription task = (TimerTaskDescription) taskStack
                    .elementAt(i);
            if (task.SpriteIndex == spriteIndex)
            {
                taskStack.removeElementAt(i--);
                ResourceManager.putPooledInstance(
                        task,
                        4);
            }
        }
        final Stack s = BasicCanvas.Canvas.myTimedTasksToAdd;
        int size = s.size();
        for (i = 0; i < size; ++i)
        {
            final TimerTaskDescription task = (TimerTaskDescription) s
                    .elementAt(i);
            if (task.SpriteIndex == spriteIndex)
            {
                s.removeElementAt(i--);
                ResourceManager.putPooledInstance(
                        task,
                        4);
                --size;
            }
        }
        
        // frozen tasks
        final Vector v = myFrozenTasks;
        int sizeFroz = v.size();
        for (i = 0; i < sizeFroz; ++i)
        {
            final TimerTaskDescription task = (TimerTaskDescription) v
                    .elementAt(i);
            if (task.SpriteIndex == spriteIndex)
            {
                v.removeElementAt(i--);
                ResourceManager.putPooledInstance(
                        task,
                        4);
                --sizeFroz;
            }
        }
        
    }

    // store frozen sprites for resume
    private Vector myFrozenTasks = new Vector();

    /**
     * Moves the tasks of frozen sprites out of taskStack into myFrozenTasks without pooling them,
     * so update neither fires nor counts them down, and their remaining Time is kept for
     * resumeTimers. A second call moves nothing twice, because moved tasks are no longer in
     * taskStack.
     */
    public void 
    pauseTimers()
    {

        for (int i = 0; i < taskStack.size(); ++i)
        {

            final TimerTaskDescription task = (TimerTaskDescription) taskStack
                    .elementAt(i);

            if (task.Sprite.isFrozen())
            {
                myFrozenTasks.add(task);
                taskStack.removeElementAt(i--);
            }
        }
    }

    /**
     * Reinserts every paused task through addTask, which restores sorted order and drops any task
     * for the same TaskId and Sprite armed in the meantime. The paused list is then emptied.
     */
    public void 
    resumeTimers()
    {
        final Enumeration e = myFrozenTasks.elements();
        while (e.hasMoreElements())
        {
            addTask((TimerTaskDescription) e.nextElement());
        }

        myFrozenTasks.clear();
    }
    
    /**
     * Drops every pending task without returning it to the pool. Paused tasks and cancellation
     * requests are left untouched.
     */
    public void 
    clearTasksStack()
    {
    	taskStack.removeAllElements();
    }

    /**
     * Scans from the top, which holds the soonest task, and returns the remaining Time of the
     * first task with GuaranteePrecision set; by the ordering this is the soonest such task.
     * Long.MAX_VALUE means none is pending.
     */
    public long 
    getNextGuaranteedTime()
    {
        long ret = Long.MAX_VALUE;
        if (taskStack.size() != 0)
        {
            for (int i = taskStack.size() - 1; i >= 0; --i)
            {
                final TimerTaskDescription t = (TimerTaskDescription) taskStack
                        .elementAt(i);

                if (t.GuaranteePrecision)
                {
                    return t.Time;
                }
            }
        }
        return ret;
    }

    /**
     * Pending tasks are kept sorted by Time in descending order, so the largest is at index 0 and
     * the soonest is at the top (the end). nextTask and getNextGuaranteedTime scan from the end
     * and rely on this order. addTask is the only method here that inserts, and it keeps the
     * order.
     */
    private Stack taskStack = new Stack();

    /**
     * Removes and returns the soonest task whose Time is at most dt, or null. Because the top
     * holds the smallest Time, a due task is found there first; if the top is not due, no task is,
     * though the loop still checks them all.
     */
    private TimerTaskDescription 
    nextTask(long dt)
    {
        TimerTaskDescription t;
        for (int i = taskStack.size() - 1; i >= 0; --i)
        {
            t = (TimerTaskDescription) taskStack.elementAt(i);
            if (t.Time <= dt)
            {
                taskStack.remove(t);
                return t;
            }
        }
        return null;
    }
}
