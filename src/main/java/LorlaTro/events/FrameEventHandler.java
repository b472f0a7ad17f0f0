/*
 * Handles frame start and end events; only the end event does work, stepping a counter on each
 * eligible group 8 sprite and rotating its text through four resource strings. Per-sprite state
 * lives in the shared Variables.property0, property1 and property2 tables: property2 gates the
 * cycle, property0 counts ticks and property1 records which string was last shown.
 * DalrodexInitEventHandler writes a non-zero property2, which stops this cycle for that sprite.
 */
package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import platforms.base.ResourceManager;

public class FrameEventHandler implements IUpdatable {

    private final GameManager myManager;
    private final BasicCanvas myCanvas;
    /**
     * Fixed at construction: true makes update handle frame start, false frame end.
     */
    private final boolean myStarted;

    public FrameEventHandler(BasicCanvas canvas, GameManager manager, boolean started) {
        myManager = manager;
        myCanvas = canvas;
        myStarted = started;
    }

    @Override
    public void update(long timeElapsed) {
        if (myStarted) {
            dispatchFrameStarted();
        } else {
            dispatchFrameEnded();
        }

    }

    /**
     * Frame start has no work to do.
     */
    private void dispatchFrameStarted() {
    }

    private void dispatchFrameEnded() {
        sync_text_7643636_frameEnded();
    }

    /*
     * Advances the timer of every active sprite in group 8 and, each time it
     * wraps, cycles the displayed text to the next string.
     */
private void sync_text_7643636_frameEnded() {
    IntVector spriteGroup = GameManager.groupsArray[8];    
    // Group 8's lock count is raised for the scan and lowered afterwards, clamped at zero.
    GameManager.groupsLocked[8] = GameManager.groupsLocked[8] + 1;
    for (int index = 0; index < spriteGroup.Size; index ++) {
        if (spriteGroup.Array[index] != -1) {
            if (! GameManager.myNewlyAddedInstance.containsKey(spriteGroup.Array[index])) {            
                if(! myManager.getSprite(spriteGroup.Array[index]).isFrozen()) {
                    Variables.firstSprite = spriteGroup.Array[index];  
                    // Every processed sprite must already have property0, property1 and property2
                    // entries, since each is read and cast without a null check. Only sprites
                    // whose property2 is exactly 0 advance.
                    if (((MutableInteger) Variables.property2.get(Variables.firstSprite)).Value == 0) {
                        // property0 grows by 2880 per ended frame; starting from 0 it reaches
                        // 28800 on the tenth frame, when it is reset to 0 and the text changes.
                        ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property0.put(Variables.firstSprite, 
                            ResourceManager.getMutableInteger().setValue((((MutableInteger) Variables.property0.get(Variables.firstSprite)).Value + 2880))
                        ));
                        if (((MutableInteger) Variables.property0.get(Variables.firstSprite)).Value == 28800) {
                            ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property0.put(Variables.firstSprite, 
                                ResourceManager.getMutableInteger().setValue(0)
                            ));
                            // property1 selects the next string and advances in steps of 2880: 0
                            // shows string 2, 2880 string 3, 5760 string 4, 8640 string 1 and
                            // wraps back to 0. Any other value changes neither the text nor
                            // property1.
                            if (((MutableInteger) Variables.property1.get(Variables.firstSprite)).Value == 0) {
                                myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[2]), false);
                                ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property1.put(Variables.firstSprite, 
                                    ResourceManager.getMutableInteger().setValue(2880)
                                ));
                            } else if (((MutableInteger) Variables.property1.get(Variables.firstSprite)).Value == 2880) {
                                myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[3]), false);
                                ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property1.put(Variables.firstSprite, 
                                    ResourceManager.getMutableInteger().setValue(5760)
                                ));
                            } else if (((MutableInteger) Variables.property1.get(Variables.firstSprite)).Value == 5760) {
                                myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[4]), false);
                                ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property1.put(Variables.firstSprite, 
                                    ResourceManager.getMutableInteger().setValue(8640)
                                ));
                            } else if (((MutableInteger) Variables.property1.get(Variables.firstSprite)).Value == 8640) {
                                myManager.getSpriteCanvas(Variables.firstSprite).setText(0, ResourceManager.getMutableString().append(ResourceManager.Strings[1]), false);
                                ResourceManager.MutableIntegerPool.recycle((MutableInteger) Variables.property1.put(Variables.firstSprite, 
                                    ResourceManager.getMutableInteger().setValue(0)
                                ));
                            }
                        } 
                    } 
                } 
            }
        }
    }
    GameManager.groupsLocked[8] = GameManager.groupsLocked[8] - 1;
    if(GameManager.groupsLocked[8] < 0) GameManager.groupsLocked[8] = 0;
}

    @Override
    public boolean isFrozen() {
        // Never frozen; setFrozen ignores its argument.
        return false;
    }

    @Override
    public void setFrozen(boolean isFrozen) {
    }

    /**
     * No statistics are kept; returns null.
     */
    public String getProfilingStatistics() {
        return null;
    }
}
