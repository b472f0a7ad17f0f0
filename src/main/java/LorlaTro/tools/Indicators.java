/*
 * Answers game-state queries and produces random numbers, mostly as fixed-point values in
 * Defines.PRECISION units. Flags come back as PRECISION for true and 0 for false. Sprite queries
 * look up GameManager.getSprite(id) and read its myPhysicalSprite or its myMovableSprite. Random
 * values are drawn into one of ten slots by the gen* methods, which return 0, and are read back
 * later with getRandomSlot or getRandomSlotRounded, so each draw must come before its read. One
 * Random instance is created on first use and shared by every draw.
 */
package LorlaTro.tools;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.events.GameManager;

import java.util.Random;

import platforms.Android.LorlaTro_2;

public final class Indicators
{
	private static Random myRandom = null;
	/**
	 * Slot indexes must be 0..9. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static long[] myRandomSlots = new long[10];

	/**
	 * Widens the range by half a unit on each side before drawing. With min 0 and max 5760 the
	 * draw lies in [-1440, 7200), so rounding the result to whole units can reach both 0 and 2.
	 */
	public static int genRandomPrecision(int slot, long min, long max)
	{
		myRandomSlots[slot] = getRandomInteger(min - Defines.PRECISION/2, max + Defines.PRECISION/2);
		
		// The drawn value stays only in the slot, and the return value carries nothing.
		return 0;
	}
	
	public static int genRandom(int slot, long min, long max)
	{
		myRandomSlots[slot] = getRandomInteger(min, max);
		
		return 0;
	}
	
	/**
	 * Same widening with an implicit min of 0, so the draw starts at -PRECISION/2.
	 */
	public static int genRandomPrecision(int slot, long max)
	{
		myRandomSlots[slot] = getRandomInteger(-Defines.PRECISION/2, max + Defines.PRECISION/2);
		
		return 0;
	}
	
	public static int genRandom(int slot, long max)
	{
		return genRandom(slot, 0, max);
	}
	
	public static long getRandomSlot(int slot) {
		return myRandomSlots[slot];
	}
	/**
	 * Rounds the slot to the nearest whole unit and keeps it in fixed point. 4000 becomes
	 * unPrecise 1, then 2880.
	 */
	public static int getRandomSlotRounded(int slot) {
		return Defines.unPrecise(myRandomSlots[slot]) * Defines.PRECISION;
	}
	
	/** returns a semi-random integer greater than or equal to min and less than max */
	public static long getRandomInteger(long min, long max) {
		if (min != max) {
			if (myRandom == null) {myRandom = new Random();}
			min += SuperMath.abs(myRandom.nextInt()) % (max - min);
		}
		
		return min;
	}
	
	/** returns a semi-random boolean */
	public static boolean getRandomBoolean() {
		if (myRandom == null) {myRandom = new Random();}
		return (SuperMath.abs(myRandom.nextInt()) % 2) == 0;
	}
	
	/**
	 * Converts the canvas's elapsed-time count to fixed point by multiplying by PRECISION.
	 */
	public static int getTotalTimeElapsed(BasicCanvas canvas) {return canvas.myTotalTimeElapsed * Defines.PRECISION;}
	public static int getRoomHeight(BasicCanvas canvas) {return canvas.myCurrentRoomLogicalHeight;}
	public static int getSpritePositionInPath(GameManager manager, int spriteId) {return -1;}
	public static int getSpritePositionX(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalX();}
	public static int getSpritePositionY(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalY();}
	public static int getSpritePositionZ(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalZ();}
	public static int getSpritePositionXOnScreen(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalXOnScreen();}
	public static int getSpritePositionYOnScreen(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalYOnScreen();}
	public static int getSpriteAccelerationY(GameManager manager, int spriteId) {return 0;}
	public static int getSpriteAccelerationX(GameManager manager, int spriteId) {return 0;}
	public static int getSpriteVelocityX(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getVelocityX();}
	public static int getSpriteVelocityY(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getVelocityY();}
	public static int getSpriteVelocity(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getVelocity();}
	public static int getWorldVelocityX(GameManager manager) {return manager.getWorldVelocityX();}
	public static int getWorldVelocityY(GameManager manager) {return manager.getWorldVelocityY();}
	/**
	 * A missing background reports a velocity of 0 instead of failing.
	 */
	public static int getBackgroundVelocityX(GameManager manager) {return (manager.getBackground() != null) ? manager.getBackground().getVelocityX() : 0;}
	public static int getBackgroundVelocityY(GameManager manager) {return (manager.getBackground() != null) ? manager.getBackground().getVelocityY() : 0;}
	public static int getSpriteWidth(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalWidth();}
    public static int getSpriteHeight(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getLogicalHeight();}
    public static int getVelocityAngle(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.getVelocityAngle();}
    /**
     * Passes the squared distance between the two sprites' logical positions to SuperMath.lsqrt.
     * Each difference is widened to long before it is multiplied, so the squares are computed in
     * long arithmetic.
     */
    public static long getSpriteDistance(GameManager manager, int firstSpriteId, int secondSpriteId) {
	    return SuperMath.lsqrt(((long) (manager.getSprite(secondSpriteId).myPhysicalSprite.getLogicalX() - manager.getSprite(firstSpriteId).myPhysicalSprite.getLogicalX()) * 
	                       		(manager.getSprite(secondSpriteId).myPhysicalSprite.getLogicalX() - manager.getSprite(firstSpriteId).myPhysicalSprite.getLogicalX())) + 
						   ((long) (manager.getSprite(secondSpriteId).myPhysicalSprite.getLogicalY() - manager.getSprite(firstSpriteId).myPhysicalSprite.getLogicalY()) *
						    (manager.getSprite(secondSpriteId).myPhysicalSprite.getLogicalY() - manager.getSprite(firstSpriteId).myPhysicalSprite.getLogicalY())));
    }
    /**
     * Dereferences myMovableSprite without a check. getSpriteIsAnimatable tells whether this and
     * the frame and animation getters below can be called for a sprite.
     */
    public static int getSpriteAnimationLength(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.myMovableSprite.getAnimationLength();}
    
    public static int getSpriteCurrentFrame(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.myMovableSprite.getFrame();}
    public static int getSpriteAnimationId(GameManager manager, int spriteId) {return manager.getSprite(spriteId).myPhysicalSprite.myMovableSprite.getCurrentAnimation();}
    public static boolean getSpriteIsAnimatable(GameManager manager, int spriteId) {BasicSprite sprite = manager.getSprite(spriteId); return ((sprite.myPhysicalSprite != null) && (sprite.myPhysicalSprite.myMovableSprite != null));}
    /**
     * A sprite with no physical sprite counts as not visible.
     */
    public static boolean getSpriteIsVisible(GameManager manager, int spriteId) {return ((manager.getSprite(spriteId).myPhysicalSprite == null) ? false : manager.getSprite(spriteId).myPhysicalSprite.isVisible());}
    
    /**
     * The manager argument is ignored, and the value comes from GameManager's static state.
     */
    public static int getScreenPositionX(GameManager manager) {return GameManager.getUpdatedScreenPositionX();}
    public static int getScreenPositionY(GameManager manager) {return GameManager.getUpdatedScreenPositionY();}
    public static int getCanvasWidth(BasicCanvas canvas) {return AbstractCanvas.LogicalWidth;}
    public static int getCanvasHeight(BasicCanvas canvas) {return AbstractCanvas.LogicalHeight;}
	public static String getGameId() {return "norrolio.Generic_Android.repka";} 
    public static String getPromotionUrl(int spriteIndex) {return "";}
    public static String getPromotionId(int spriteIndex) {return "";}
    /**
     * The level number is counted from FIRST_GAME_LEVEL and then scaled, so level 3 gives 2880.
     */
    public static int getCurrentRoomNumber(BasicCanvas canvas) {return (canvas.myCurrentLevel - Defines.FIRST_GAME_LEVEL) * Defines.PRECISION;}

    /**
     * The boolean is converted to the PRECISION-or-0 flag form used by the other indicators.
     */
    public static int isInterstitialsLoaded() {return LorlaTro_2.Instance.isInterstitialsLoaded() ? Defines.PRECISION : 0;}
    public static int hasAccelerometer() {return Defines.PRECISION;}
    
    public static int isLatestVersion() {return LorlaTro_2.getIsLatestVersion() ? Defines.PRECISION : 0;}
    public static int shouldUpdate() {return LorlaTro_2.getIsUpdateMandatory() ? Defines.PRECISION : 0;}
}
