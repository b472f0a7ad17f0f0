package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.LevelInitData;
import LorlaTro.tools.Actions;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntVector;

/**
 * The custom rules of groups 1 (the loading room's status bar) and 6 (the first screen's timer).
 * Group 2 holds the bar, a canvas whose shape 0 is the fill; the full fill is the sprite's width.
 */
public final class CustomEventHandler
{
    private static final int FULL_PROGRESS = 288000;

    private static GameManager myManager;

    public CustomEventHandler(BasicCanvas canvas, GameManager manager)
    {
        myManager = manager;
    }

    /**
     * Builds the bar in the middle of the screen. With a promotion on screen (argPromotion 2880) the
     * bar goes to the bottom, and timer 9 runs it so the promotion stays in view for a while.
     */
    public static final void _BuildStatusBar__1(int spriteIndex, int argPromotion)
    {
        final int bar = LevelInitData.createCanvasOnlySprite(2, 0, 0, Integer.MAX_VALUE, false, true);
        final int x = Indicators.getCanvasWidth(BasicCanvas.Canvas) / 2 - Indicators.getSpriteWidth(myManager, bar) / 2;
        final int y = (argPromotion == 0)
            ? Indicators.getCanvasHeight(BasicCanvas.Canvas) / 2 - Indicators.getSpriteHeight(myManager, bar) / 2
            : Indicators.getCanvasHeight(BasicCanvas.Canvas) - Indicators.getSpriteHeight(myManager, bar) * 2;
        Actions.setPosition(myManager.getSprite(bar), Indicators.getScreenPositionX(myManager) + x, Indicators.getScreenPositionY(myManager) + y);
        if (argPromotion != 0)
        {
            Actions.addTimedTask(9, spriteIndex, myManager.getSprite(spriteIndex), 300, false);
        }
    }

    /**
     * Sizes the bar to the progress (288000 is 100%). Once loading is done, timer 8 asks for the
     * pending level, which the loading room then enters. Real loading reports a non-zero
     * roomToLoad; while a promotion is shown only timer 9's progress (roomToLoad 0) counts.
     */
    public static final void _progressUpdate__1(int spriteIndex, int progress, long roomToLoad)
    {
        final int shown = Math.min(Math.max(progress, 0), FULL_PROGRESS);
        final IntVector bars = GameManager.groupsArray[2];
        GameManager.groupsLocked[2]++;
        for (int i = 0; i < bars.Size; i++)
        {
            if (bars.Array[i] != -1 && !myManager.getSprite(bars.Array[i]).isFrozen())
            {
                final long fullWidth = Indicators.getSpriteWidth(myManager, bars.Array[i]);
                myManager.getSpriteCanvas(bars.Array[i]).setParam(0, CanvasManager.WIDTH_INDEX, (int) (fullWidth * shown / FULL_PROGRESS), false);
            }
        }
        GameManager.groupsLocked[2]--;
        if (GameManager.groupsLocked[2] < 0) GameManager.groupsLocked[2] = 0;

        final boolean timedByPromotion = isPromotionShown();
        if (progress >= FULL_PROGRESS && (timedByPromotion ? roomToLoad == 0L : roomToLoad != 0L))
        {
            Actions.addTimedTask(8, spriteIndex, myManager.getSprite(spriteIndex), 500, false);
        }
    }

    /**
     * Timer 6 adds 10.0 of the 11.0 the first screen waits for before it moves on; timer 7 adds
     * the rest once the platform init has ended.
     */
    public static final void _init__6(int spriteIndex)
    {
        Actions.addTimedTask(6, spriteIndex, myManager.getSprite(spriteIndex), 3000, false);
    }

    private static boolean isPromotionShown()
    {
        final IntVector promotions = GameManager.groupsArray[59];
        for (int i = 0; i < promotions.Size; i++)
        {
            if (promotions.Array[i] != -1 && Indicators.getSpriteIsVisible(myManager, promotions.Array[i]))
            {
                return true;
            }
        }
        return false;
    }
}
