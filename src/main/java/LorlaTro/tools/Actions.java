/*
 * Static rule actions that game rules call to change game state. Most forward straight to
 * GameManager, the shared BasicCanvas.Canvas, ResourceManager, or a sprite's PhysicalSprite.
 * Platform features such as missions, sharing, URLs and user stats go through LorlaTro_2.Instance,
 * which most of these guard against null. Methods that take a MutableString read it and then hand
 * it back to ResourceManager.MutableStringPool, so the caller must not use it afterward; shareText
 * does so only when the platform instance exists. Cloud values travel through execServiceRequest,
 * which leaves its result in static fields for the caller to read.
 */
package LorlaTro.tools;

import LorlaTro.BasicCanvas;
import LorlaTro.events.GameManager;
import LorlaTro.tasks.TimerTaskDescription;
import LorlaTro.tools.java.MutableString;

import platforms.Android.LorlaTro_2;
import platforms.base.ResourceManager;
import platforms.base.ServiceManager;

/**
 * This class is a container for all rule actions.
 *
 */
public final class Actions
{
    private static final int SERVICE_TIMEOUT = 200;

    /**
     * Only static members; no instances are made.
     */
    private Actions()
    {
    }

    public static void setCrossPromotionSkin(int spriteIndex)
    {
    }

    /**
     * Moves FreezeState to FREEZE_FREEZING or FREEZE_THAWING; the checks skip the write when that
     * state is already set.
     */
    public static final void freezeAll(boolean toFreeze)
    {
        if (toFreeze)
        {
            if (GameManager.getInstance().FreezeState != GameManager.FREEZE_FREEZING)
            {
                GameManager.getInstance().FreezeState = GameManager.FREEZE_FREEZING;
            }
        }
        else if (GameManager.getInstance().FreezeState != GameManager.FREEZE_THAWING)
        {
            GameManager.getInstance().FreezeState = GameManager.FREEZE_THAWING;
        }
    }

    public static final void openGameMissions()
    {
        if (LorlaTro_2.Instance != null)
        {
            LorlaTro_2.Instance.openGameMissions();
        }
    }

    public static final void openMoreGames()
    {
        if (LorlaTro_2.Instance != null)
        {
            LorlaTro_2.Instance.openMoreGames();
        }
    }

    /**
     * Without a platform instance this returns -Defines.PRECISION, a negative value in the
     * fixed-point scale, as dalrodexUserXp does.
     */
    public static final int dalrodexUserLevel()
    {
        if (LorlaTro_2.Instance != null)
        {
            return LorlaTro_2.Instance.dalrodexUserLevel();
        }
        return -Defines.PRECISION;
    }


    public static final int dalrodexUserXp()
    {
        if (LorlaTro_2.Instance != null)
        {
            return LorlaTro_2.Instance.dalrodexUserXp();
        }
        return -Defines.PRECISION;
    }


    public static final void shareText(String subject, MutableString text)
    {
        if (LorlaTro_2.Instance != null)
        {
            // toString copies the text out before the MutableString goes back to the pool.
            LorlaTro_2.Instance.shareText(subject, text.toString());
            ResourceManager.MutableStringPool.recycle(text);
        }
    }

    public static final void reportAnalyticsPageView(MutableString page)
    {
        LorlaTro_2.reportAnalyticsPageView(page.toString());
        ResourceManager.MutableStringPool.recycle(page);
    }

    public static final void retrieveCloudValue(int intCloudValueIndex, int reportId)
    {
        // The request parameter is the cloud variable's name, '@', then the report id, placed in
        // slot 0 of the shared parameter array.
        mServiceParams[0] = Variables.CloudVarNames[intCloudValueIndex] + '@' + reportId;
        execServiceRequest(0, 8, true);
        // Status 1 is the only case that stores a value: the Float result is scaled by
        // Defines.PRECISION into the fixed-point int array. Any other status leaves the old value
        // in place.
        if (mServiceReturnStatusCode == 1)
        {
            Variables.global_intCloud[intCloudValueIndex] = (int) (((Float) mServiceReturnResult) * Defines.PRECISION);
            Log.d("retrieved value " + Variables.global_intCloud[intCloudValueIndex] / 2880.0F + " for cloud variable: " +
                            Variables.CloudVarNames[intCloudValueIndex]
            );
        }
    }

    private static final Object mServiceMonitor = new Object();
    /**
     * Written by the service callback and read by the caller once requestService returns. These
     * are static, so one request's result replaces the last.
     */
    private static Object mServiceReturnResult;
    private static int mServiceReturnStatusCode;
    private static final Object[] mServiceParams = new Object[2];

    private static void execServiceRequest(int serviceId, int requestId, boolean isBlocking)
    {
        // The status is preset to 2 and the result to 0, so a callback that never runs can't leave
        // an earlier request's success behind.
        mServiceReturnStatusCode = 2;
        mServiceReturnResult = 0;
        @SuppressWarnings("UnusedDeclaration") Object monitor = new Object();
        ServiceManager.Callback callback = new ServiceManager.Callback()
        {
            @Override
            public void resultReceived(int service, int request, Object result, int status)
            {
                mServiceReturnResult = result;
                mServiceReturnStatusCode = status;
            }
        };
        ServiceManager.requestService(serviceId, requestId, mServiceParams, callback, isBlocking);
    }

    public static void setRoomSizeAction(int roomWidth, int roomHeight)
    {
        // Room size is stored in fixed point, multiplied by Defines.PRECISION like the other
        // logical coordinates.
        BasicCanvas.Canvas.myCurrentRoomLogicalWidth = roomWidth * Defines.PRECISION;
        BasicCanvas.Canvas.myCurrentRoomLogicalHeight = roomHeight * Defines.PRECISION;
    }

    public static void setScoreAction(int scoreVal)
    {
        BasicCanvas.setScore(scoreVal);
    }

    public static void addTimedTask(int taskId, int spriteIndex, BasicSprite sprite, int timerIntervalMs, boolean isRealTime)
    {
        // Pool 4 yields a TimerTaskDescription. The filled task goes into the canvas's pending
        // myTimedTasksToAdd list rather than straight into any running timer set.
        TimerTaskDescription t = (TimerTaskDescription) ResourceManager.getPooledInstance(4);
        t.TaskId = taskId;
        t.SpriteIndex = spriteIndex;
        t.Sprite = sprite;
        t.Time = timerIntervalMs;
        t.GuaranteePrecision = isRealTime;
        BasicCanvas.Canvas.myTimedTasksToAdd.addElement(t);
    }

    public static void setLevelAction(int nLevel)
    {
        // A call made while the loading room is current ignores nLevel and finishes the deferred
        // switch to myLevelToLoad.
        if (BasicCanvas.Canvas.myCurrentLevel == BasicCanvas.LOADING_ROOM)
        {
            BasicCanvas.Canvas.myCurrentLevel = BasicCanvas.Canvas.myLevelToLoad;
        }
        else
        {
            BasicCanvas.Canvas.myLevelToLoad = nLevel;
            BasicCanvas.Canvas.myLevelWeCameFrom = BasicCanvas.Canvas.myCurrentLevel;
            // Levels 0 and 1 switch at once; higher levels pass through LOADING_ROOM first. For
            // example, a call from level 3 with 5 records 5 as the target and 3 as the origin and
            // shows the loading room. The next call makes 5 current.
            if (nLevel < 2)
            {
                BasicCanvas.Canvas.myCurrentLevel = nLevel;
            }
            else
            {
                BasicCanvas.Canvas.myCurrentLevel = BasicCanvas.LOADING_ROOM;
            }
        }
        // Both branches hide the banner and report the new and previous levels to the canvas.
        LorlaTro_2.Instance.hideBanner();
        BasicCanvas.Canvas.levelChanged(BasicCanvas.Canvas.myCurrentLevel, BasicCanvas.Canvas.myLevelWeCameFrom);
    }

    public static final void openUrlAction(MutableString url)
    {
        LorlaTro_2.Instance.openUrl(url.toString());
        ResourceManager.MutableStringPool.recycle(url);
    }

    public static int soundQuery(int soundRefIndex, int loopsLeft, boolean toPlay)
    {
        // The query result is scaled into the fixed-point range used by the rules.
        return ResourceManager.soundQuery(soundRefIndex, loopsLeft, toPlay) * Defines.PRECISION;
    }

    public static void preloadSoundAction(int soundRefIndex, int resourceType)
    {
        ResourceManager.loadSound(soundRefIndex, resourceType, false);
    }


    public static void stopSound(int soundIdIdx, int spriteTypeId, int resourceType)
    {
        Log.d("stopSound(soundId: " + soundIdIdx + ", spriteTypeId: " + spriteTypeId + ", category: " + resourceType + ")", "Sound");
        // The sprite type goes in the upper 16 bits and the sound index in the lower 16. Type 3
        // with sound 5 gives 0x30005, the same id playSoundAction builds, so a stop matches its
        // play.
        int uniqueSoundId = (spriteTypeId << 16) | soundIdIdx;
        ResourceManager.stopSound(uniqueSoundId, resourceType);
    }

    public static void stopSoundCategory(int resourceType)
    {
        ResourceManager.stopSoundCategory(resourceType);
    }

    public static void stopAllSounds()
    {
        ResourceManager.stopAllSounds();
    }

    public static boolean isSound(int soundId, int resourceType, boolean isPlaying)
    {
        return ResourceManager.isSound(soundId, resourceType, isPlaying);
    }


    public static void playSoundAction(int soundRefIndex, int spriteTypeId, int resourceType, boolean toLoop)
    {
        ResourceManager.playSound((spriteTypeId << 16) | soundRefIndex, resourceType, toLoop, 0);
    }


    public static void setWorldPositionX(GameManager gameInstance, int newHorizontalPos)
    {
        gameInstance.setWorldPositionX(newHorizontalPos);
    }

    public static void setWorldPositionY(GameManager gameInstance, int newVerticalPos)
    {
        gameInstance.setWorldPositionY(newVerticalPos);
    }

    /**
     * The tracked offsets and size are static on GameManager and must be set before
     * setRelativeSprite, which the call order here ensures.
     */
    public static void setRelativeSprite(GameManager gameInstance, BasicSprite sprite, boolean isInfinite, int deltaX,
        int deltaY, int refWidth, int refHeight)
    {
        GameManager.TrackedInstancePositionX = deltaX;
        GameManager.TrackedInstancePositionY = deltaY;
        GameManager.TrackedInstancePositionWidth = refWidth;
        GameManager.TrackedInstancePositionHeight = refHeight;
        gameInstance.setRelativeSprite(sprite, isInfinite);
    }

    public static void setBackgroundColor(int newColor)
    {
        BasicCanvas.Canvas.myCurrentBackColor = newColor;
    }

    public static void setVisibility(BasicSprite sprite, boolean ToSet)
    {
        sprite.myPhysicalSprite.setVisibility(ToSet);
    }

    public static void setPositionZ(GameManager gameInstance, BasicSprite sprite, int newIdx, boolean overlayGroup)
    {
        // The sorted sprite list is rebuilt only when the z index actually changes.
        if (sprite.myPhysicalSprite.getLogicalZ() != newIdx)
        {
            sprite.myPhysicalSprite.setLogicalZ(newIdx);
            gameInstance.replaceSpriteInSortedList(sprite, overlayGroup);
        }
    }

    public static void setPositionY(BasicSprite sprite, int posY)
    {
        // Only the y coordinate changes; x is read back from the sprite.
        sprite.myPhysicalSprite.setPositionPrecise(sprite.myPhysicalSprite.getLogicalX(), posY);
    }

    public static void setPositionX(BasicSprite sprite, int posX)
    {
        sprite.myPhysicalSprite.setPositionPrecise(posX, sprite.myPhysicalSprite.getLogicalY());
    }

    public static void increaseSpeed(BasicSprite sprite, int increment)
    {
        sprite.myPhysicalSprite.increaseSpeed(increment);
    }

    public static void move(BasicSprite sprite, int deltaX, int deltaY)
    {
        sprite.myPhysicalSprite.movePrecise(deltaX, deltaY);
    }

    public static void setPosition(BasicSprite sprite, int positionX, int positionY)
    {
        sprite.myPhysicalSprite.setPositionPrecise(positionX, positionY);
    }

    public static void transformSprite(BasicSprite sprite, int transformation, boolean compensate)
    {

        // Values 2, 7, 1 and 4 are first passed through PhysicalSprite.mirror. The number of
        // clockwise turns is then chosen from the possibly mirrored value: 0 for 0 or 2, 1 for 5
        // or 7, 2 for 3 or 1, and 3 otherwise. For 5, no mirror applies, and the sprite gets
        // rotateClockwise(5, 1).
        if (compensate)
        {
            boolean compensateForFlip =
                    (transformation == 2 ||
                            transformation == 7 ||
                            transformation == 1 ||
                            transformation == 4
                    );
            if (compensateForFlip)
            {
                transformation = PhysicalSprite.mirror(transformation);
            }
            int rotationsToCompensate;
            if (transformation == 0 || transformation == 2)
            {
                rotationsToCompensate = 0;
            }
            else if (transformation == 5 || transformation == 7)
            {
                rotationsToCompensate = 1;
            }
            else if (transformation == 3 || transformation == 1)
            {
                rotationsToCompensate = 2;
            }
            else
            {
                rotationsToCompensate = 3;
            }
            transformation = PhysicalSprite.rotateClockwise(transformation, rotationsToCompensate);
        }
        sprite.myPhysicalSprite.setTransform(transformation);
    }

    public static void setVelocityY(BasicSprite sprite, int velocityY)
    {
        sprite.myPhysicalSprite.setVelocityY(velocityY);
    }

    public static void setVelocityX(BasicSprite sprite, int velocityX)
    {
        sprite.myPhysicalSprite.setVelocityX(velocityX);
    }

    public static void setVelocity(BasicSprite sprite, int velocityX, int velocityY)
    {
        sprite.myPhysicalSprite.setVelocity(velocityX, velocityY);
    }

    public static void setBackgroundVelocityX(GameManager game, int velocityX)
    {
        // The velocity is applied only when the game has a background.
        if (game.getBackground() != null)
        {
            game.getBackground().setVelocityX(velocityX);
        }
    }

    public static void setBackgroundVelocityY(GameManager game, int velocityY)
    {
        if (game.getBackground() != null)
        {
            game.getBackground().setVelocityY(velocityY);
        }
    }

    public static void setWorldVelocityX(GameManager gameInstance, int velocityX)
    {
        gameInstance.setWorldVelocityX(velocityX);
    }

    public static void setWorldVelocityY(GameManager gameInstance, int velocityY)
    {
        gameInstance.setWorldVelocityY(velocityY);
    }

    public static void setKeysEnabled(boolean enabled)
    {
        Defines.KeysEnabled = enabled;
    }

    public static void enableSpriteDrawing(GameManager gameInstance, int colliderIndex)
    {
        throw new RuntimeException(ResourceManager.Strings[51]);
    }

    public static void disableSpriteDrawing(GameManager gameInstance, int colliderIndex)
    {
        throw new RuntimeException(ResourceManager.Strings[51]);
    }

    public static void destroySpriteDrawing(GameManager gameInstance, int spriteIndex, boolean isRuleDestroyed)
    {
        BasicCanvas canvas = BasicCanvas.Canvas;
        // The sprite is queued for removal; a destroyed event is also queued only when a rule
        // caused the destruction.
        gameInstance.addToRemoveQueue(spriteIndex);
        if (isRuleDestroyed)
        {
            gameInstance.addToDestroyedEventQueue(spriteIndex);
        }
    }

    public static void setAnimationSequenceRunOnce(GameManager gameInstance, BasicSprite sprite, int animId, boolean overridable)
    {
        // Plays the sequence once, with overridable passed on. setAnimationSequence below passes
        // false for both flags.
        gameInstance.setAnimation(sprite, animId, true, overridable);
    }

    public static void setAnimationSequence(GameManager gameInstance, BasicSprite sprite, int animId)
    {
        gameInstance.setAnimation(sprite, animId, false, false);
    }

    public static void enterHighScore()
    {
        // The request is only flagged on the canvas, and only when high scores are enabled in
        // Defines.
        if (Defines.showHighScores)
        {
            BasicCanvas.Canvas.myHighScoreRequested = true;
        }
    }

}
