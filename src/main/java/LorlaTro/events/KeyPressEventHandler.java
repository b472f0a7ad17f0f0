/*
 * Tracks key state once per update: it reads the canvas's custom key bits, keeps the previous
 * update's bits for edge detection, and builds a time mask that lets a held key register again
 * only every 100 ms. While the current screen suppresses keys, the held bits are backed up and
 * later restored as the last state, so keys held across the pause don't count as new presses. Only
 * one instance may be constructed, and the static Instance points to it.
 */
package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Log;

public final class KeyPressEventHandler implements IUpdatable {

    public static KeyPressEventHandler Instance;
    private static final int KEYPRESS_INTERVAL_CONST = 100;
    private int myKeyStateBackup;
    private int myCurrentKeyState;
    private int myLastKeyState;
    private int myTimeKeyMask;
    private boolean myIsAlreadyPaused = false;
    private boolean myKeyPressedDuringTextMessage = false;
    /**
     * One timestamp per key bit, in accumulated update time; -1 means the key was not held on the
     * last update.
     */
    private long[] myTimeElapsed;
    private long myTotalTimeElapsed = 0;
    private boolean myIsSuppressed = true;
    private GameManager myManager;
    private BasicCanvas myCanvas;

    public KeyPressEventHandler(BasicCanvas canvas, GameManager manager) {
        myManager = manager;
        myCanvas = canvas;
        myTimeElapsed = new long[32];
        for (int i = 0; i < 32; i++) {
            myTimeElapsed[i] = -1;
        }
        // A second construction throws, leaving the first object as Instance.
        if (Instance != null) {
            throw new RuntimeException("Only one instance is allowed");
        }
        Instance = this;
    }

    public static KeyPressEventHandler getInstance() {
        return Instance;
    }

    @Override
    public void update(long timeElapsed) {
        int step = 0;
        try {
            myTotalTimeElapsed += timeElapsed;
            // The mask staged in UpcomingKeyMask takes effect at the start of each update, before
            // held keys are filtered by it.
            Defines.KeyMask = Defines.UpcomingKeyMask;

            updateKeyState();
            // step records progress for the rethrown error message: 0 while reading keys, 1 after,
            // 3 in the unsuppressed branch.
            step = 1;

            setTimeKeyMask(applyUserMask(myCurrentKeyState));

            if (myCanvas. getBasicScreen() != null
                    && myCanvas.getBasicScreen().isSuppressKeys()) {
                myIsSuppressed = true;
                if (!myIsAlreadyPaused) {
                    myIsAlreadyPaused = true;
                    backupKeys();
                }
                //keys are not processed
            } else {
                step = 3;
                // Restoring the backup as the last state means a key held through the suppression
                // reads as held, not newly pressed, in getPressedKeys.
                if (myIsAlreadyPaused) {
                    myIsAlreadyPaused = false;
                    revertKeys();
                }
                if (!Defines.KeysEnabled) {
                    myIsSuppressed = true;
                } else {
                    myIsSuppressed = false;
                   
                }
            }
        } catch (Error e) {
            Log.e("Error", e);
            throw new Error("Keypress - " + e.toString() + " step " + step + " type - " + e);
        } catch (Exception e) {
            Log.e("Exception", e);
            throw new RuntimeException("Keypress - " + e.toString() + " step " + step + " type - " + e);
        }
    }

    @Override
    public boolean isFrozen() {
        return false;
    }

    @Override
    public void setFrozen(boolean isFrozen) {
    }

    private static final boolean compareKeys(int keyState, int keyToCheck) {
        return ((keyState & keyToCheck) == keyToCheck);
    }

    private int applyTimeMask(int states) {
        return (~myTimeKeyMask) & states;
    }

    private static final int applyUserMask(int states) {
        return (~Defines.KeyMask) & states;
    }

    private int getPressedKeys() {
        return myCurrentKeyState & (~myLastKeyState);
    }

    private int getReleasedKeys() {
        return myLastKeyState & (~myCurrentKeyState);
    }

    private long getTimeElapsedForKey(int key) {
        for (int i = 0; i < 32; i++) {
            // Finds the highest set bit, so a key of 6 reads myTimeElapsed[2]; a key of 0 or a
            // negative key throws.
            if ((key >> i) == 1) {
                return myTimeElapsed[i];
            }
        }
        throw new RuntimeException("key is in the wrong format (key is " + key + ")");
    }

    private void updateKeyState() {
        myLastKeyState = myCurrentKeyState;
        myCurrentKeyState = myCanvas.getCustomKeyStates();
    }

    private void suppressKeys() {
        myLastKeyState = 0;
        myCurrentKeyState = 0;
        // All bits are masked until held keys have waited out the interval again.
        myTimeKeyMask = -1;
    }

    private void backupKeys() {
        myKeyStateBackup = myCurrentKeyState | myLastKeyState;
    }

    private void revertKeys() {
        myLastKeyState = myKeyStateBackup;
    }

    private void setTimeKeyMask(int states) {
        for (int i = 0; i < 32; i++) {
            // Example with a key first seen at t=0: at t=50 its bit is masked; at t=120 it is
            // unmasked and the stamp moves to 100; at t=150 it is masked again; at t=200 it is
            // unmasked with stamp 200. A released key's stamp resets to -1 but its mask bit is
            // left as it was. For bit 31 of a negative value the shift gives -1 and -1 % 2 is -1,
            // so that bit is treated as not held.
            if ((states >> i) % 2 == 1) {
                if (myTimeElapsed[i] != -1) {
                    if (myTotalTimeElapsed - myTimeElapsed[i] >= KEYPRESS_INTERVAL_CONST) {
                        //clears time mask (key state will register as pressed on next update)
                        myTimeKeyMask &= (~(1 << i));
                        myTimeElapsed[i] += KEYPRESS_INTERVAL_CONST;
                    } else {
                        //sets time mask
                        myTimeKeyMask |= (1 << i);
                    }
                } else {
                    myTimeElapsed[i] = myTotalTimeElapsed;
                }
            } else {
                myTimeElapsed[i] = -1;
            }
        }
    }

    public final void clearState() {
        BasicCanvas.Canvas.clearKeyPresses();
        suppressKeys();
    }
}
