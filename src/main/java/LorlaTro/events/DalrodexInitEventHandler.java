/*
 * Polls the platform's init status on each update and, once it reports success, failure or
 * timeout, shows a matching text for every eligible sprite in group 8. For each such sprite a new
 * canvas sprite is created, centred horizontally at the group sprite's height, and given one of
 * three resource strings. The group sprite then gets timed task 7 and its property2 set to 2880.
 * The shared static Variables slots are borrowed while the new sprite is set up and restored
 * before the group sprite is used again, and group 8's lock counter is raised around each loop.
 */
package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.LevelInitData;
import LorlaTro.tools.Actions;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import platforms.Android.LorlaTro_2;
import platforms.base.ResourceManager;

public class DalrodexInitEventHandler implements IUpdatable {

    /**
     * Status codes returned by getDalrodexInitStatus; update treats 0 and 1 as waiting and any
     * value outside 0 to 4 as an error.
     */
    public static final int INIT_PROGRESS_NO_INIT = 0;
    public static final int INIT_PROGRESS_ONGOING = 1;
    public static final int INIT_PROGRESS_SUCCESS = 2;
    public static final int INIT_PROGRESS_FAILED = 3;
    public static final int INIT_PROGRESS_TIMEOUT = 4;

    private final GameManager myManager;
    private final BasicCanvas myCanvas;

    public DalrodexInitEventHandler(BasicCanvas canvas, GameManager manager) {
        myManager = manager;
        myCanvas = canvas;
    }

    @Override
    public void update(long timeElapsed) {
        // Read afresh on every update and nothing here remembers an earlier dispatch, so each
        // update that still reads 2, 3 or 4 runs the matching handler again and creates another
        // set of text sprites.
        int status = LorlaTro_2.Instance.getDalrodexInitStatus();

        switch (status) {
            case INIT_PROGRESS_NO_INIT:
                break;
            case INIT_PROGRESS_ONGOING:
                break;
            case INIT_PROGRESS_SUCCESS:
                dispatchSuccessEvent();
                break;
            case INIT_PROGRESS_FAILED:
                dispatchFailedEvent();
                break;
            case INIT_PROGRESS_TIMEOUT:
                dispatchTimeoutEvent();
                break;
            // A status outside the five codes stops the update with an exception rather than being
            // ignored.
            default:
                throw new RuntimeException("Unknown dalrodex init status: " + status);
        }
    }

    @Override
    public boolean isFrozen() {
        return false;
    }

    @Override
    public void setFrozen(boolean isFrozen) {
    }

    /**
     * Each dispatcher forwards to one text routine; the three routines differ only in the string
     * index they show: 5 for success, 7 for failure, 6 for timeout.
     */
    private final void dispatchSuccessEvent() {
        sync_text_7643636_initSuccess();
    }

    private final void dispatchFailedEvent() {
        sync_text_7643636_initFailure();
    }

    private final void dispatchTimeoutEvent() {
        sync_text_7643636_initTimeout();
    }

    /*
     * For every active sprite in group 8, spawns a centred text sprite showing
     * the timeout message and schedules a timed task on the group sprite.
     */
    private void sync_text_7643636_initTimeout() {
        IntVector spriteGroup = GameManager.groupsArray[8];
        // The lock count for group 8 is raised before the scan and lowered after it; the clamp at
        // the end keeps it from going below zero if it was already unbalanced.
        GameManager.groupsLocked[8] = GameManager.groupsLocked[8] + 1;
        for (int index = 0; index < spriteGroup.Size; index++) {
            // Slots holding -1 are skipped, as are sprites still listed in myNewlyAddedInstance
            // and frozen sprites, so only settled, active members get a message.
            if (spriteGroup.Array[index] != -1) {
                if (!GameManager.myNewlyAddedInstance.containsKey(spriteGroup.Array[index])) {
                    if (!myManager.getSprite(spriteGroup.Array[index]).isFrozen()) {
                        Variables.firstSprite = spriteGroup.Array[index];
                        // The new sprite starts at the getScreenPositionX/Y values and is moved
                        // below; firstSprite is set to the group sprite first so that is what
                        // previousFirstSprite saves.
                        int newSprite = LevelInitData.Instance.createCanvasOnlySprite(52, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, false, true);
                        int previousFirstSprite = Variables.firstSprite;
                        int previousFatherSprite = Variables.fatherSprite;
                        // The group sprite becomes fatherSprite and the new sprite firstSprite
                        // while onNewSprite and the setup below run, so the position step can read
                        // the parent's Y.
                        Variables.fatherSprite = Variables.firstSprite;
                        Variables.firstSprite = newSprite;
                        LevelInitData.onNewSprite(newSprite);
                        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                        // X is half the canvas width minus half the new sprite's width, with the
                        // products taken in long so 2880 times a width cannot overflow int; e.g.
                        // canvas 800 and sprite 200 give 2880*800/5760 = 400 minus 100 = 300,
                        // which centres it. Y copies the group sprite.
                        Actions.setPosition(Variables.tempBasicSprite, (int) (2880l * Indicators.getCanvasWidth(BasicCanvas.Canvas) / 5760l - 2880l * Indicators.getSpriteWidth(myManager, Variables.firstSprite) / 5760l), Indicators.getSpritePositionY(myManager, Variables.fatherSprite));
                        myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[6]), false);
                        // Restoring the saved slots makes firstSprite the group sprite again, so
                        // the timed task and property write below target it, not the text sprite.
                        Variables.firstSprite = previousFirstSprite;
                        Variables.fatherSprite = previousFatherSprite;
                        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                        Actions.addTimedTask(7, Variables.firstSprite, Variables.tempBasicSprite, 500, false);
                        // A non-zero property2 halts FrameEventHandler's text cycling for this
                        // sprite, since that loop only advances while property2 is 0; the replaced
                        // pooled integer goes back to the pool.
                        ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property2.put(Variables.firstSprite,
                                ResourceManager.getMutableInteger().setValue(2880)));
                    }
                }
            }
        }
        GameManager.groupsLocked[8] = GameManager.groupsLocked[8] - 1;
        if (GameManager.groupsLocked[8] < 0) {
            GameManager.groupsLocked[8] = 0;
        }
    }

    /*
     * For every active sprite in group 8, spawns a centred text sprite showing
     * the failure message and schedules a timed task on the group sprite.
     */
    private void sync_text_7643636_initFailure() {
        // Same steps as the timeout routine, with string 7 as the text.
        IntVector spriteGroup = GameManager.groupsArray[8];
        GameManager.groupsLocked[8] = GameManager.groupsLocked[8] + 1;
        for (int index = 0; index < spriteGroup.Size; index++) {
            if (spriteGroup.Array[index] != -1) {
                if (!GameManager.myNewlyAddedInstance.containsKey(spriteGroup.Array[index])) {
                    if (!myManager.getSprite(spriteGroup.Array[index]).isFrozen()) {
                        Variables.firstSprite = spriteGroup.Array[index];
                        int newSprite = LevelInitData.Instance.createCanvasOnlySprite(52, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, false, true);
                        int previousFirstSprite = Variables.firstSprite;
                        int previousFatherSprite = Variables.fatherSprite;
                        Variables.fatherSprite = Variables.firstSprite;
                        Variables.firstSprite = newSprite;
                        LevelInitData.onNewSprite(newSprite);
                        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                        Actions.setPosition(Variables.tempBasicSprite, (int) (2880l * Indicators.getCanvasWidth(BasicCanvas.Canvas) / 5760l - 2880l * Indicators.getSpriteWidth(myManager, Variables.firstSprite) / 5760l), Indicators.getSpritePositionY(myManager, Variables.fatherSprite));
                        myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[7]), false);
                        Variables.firstSprite = previousFirstSprite;
                        Variables.fatherSprite = previousFatherSprite;
                        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                        Actions.addTimedTask(7, Variables.firstSprite, Variables.tempBasicSprite, 500, false);
                        ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property2.put(Variables.firstSprite,
                                ResourceManager.getMutableInteger().setValue(2880)));
                    }
                }
            }
        }
        GameManager.groupsLocked[8] = GameManager.groupsLocked[8] - 1;
        if (GameManager.groupsLocked[8] < 0) {
            GameManager.groupsLocked[8] = 0;
        }
    }

    /*
     * For every active sprite in group 8, spawns a centred text sprite showing
     * the success message and schedules a timed task on the group sprite.
     */
    private void sync_text_7643636_initSuccess() {
        // Same steps again, with string 5 as the text.
        IntVector spriteGroup = GameManager.groupsArray[8];
        GameManager.groupsLocked[8] = GameManager.groupsLocked[8] + 1;
        for (int index = 0; index < spriteGroup.Size; index++) {
            if (spriteGroup.Array[index] != -1) {
                if (!GameManager.myNewlyAddedInstance.containsKey(spriteGroup.Array[index])) {
                    if (!myManager.getSprite(spriteGroup.Array[index]).isFrozen()) {
                        Variables.firstSprite = spriteGroup.Array[index];
                        int newSprite = LevelInitData.Instance.createCanvasOnlySprite(52, Indicators.getScreenPositionX(myManager), Indicators.getScreenPositionY(myManager), Integer.MAX_VALUE, false, true);
                        int previousFirstSprite = Variables.firstSprite;
                        int previousFatherSprite = Variables.fatherSprite;
                        Variables.fatherSprite = Variables.firstSprite;
                        Variables.firstSprite = newSprite;
                        LevelInitData.onNewSprite(newSprite);
                        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                        Actions.setPosition(Variables.tempBasicSprite, (int) (2880l * Indicators.getCanvasWidth(BasicCanvas.Canvas) / 5760l - 2880l * Indicators.getSpriteWidth(myManager, Variables.firstSprite) / 5760l), Indicators.getSpritePositionY(myManager, Variables.fatherSprite));
                        myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[5]), false);
                        Variables.firstSprite = previousFirstSprite;
                        Variables.fatherSprite = previousFatherSprite;
                        Variables.tempBasicSprite = myManager.getSprite(Variables.firstSprite);
                        Actions.addTimedTask(7, Variables.firstSprite, Variables.tempBasicSprite, 500, false);
                        ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property2.put(Variables.firstSprite,
                                ResourceManager.getMutableInteger().setValue(2880)));
                    }
                }
            }
        }
        GameManager.groupsLocked[8] = GameManager.groupsLocked[8] - 1;
        if (GameManager.groupsLocked[8] < 0) {
            GameManager.groupsLocked[8] = 0;
        }
    }

    /**
     * No statistics are kept; always returns null.
     */
    public String getProfilingStatistics() {
        return null;
    }
}
