/*
 * Keeps a logical position, velocity and size for an object that subclasses draw and place.
 * update() runs internalUpdatePosition(), which turns elapsed time times velocity into whole-unit
 * steps and hands them to the subclass through movePrecise(). It carries the leftover time per
 * axis to the next call, so slow velocities still move over several updates. Static objects store
 * their position relative to GameManager's screen position and convert on every get and set.
 * snapToPhysicalGrid() computes per-axis correction offsets that align the logical position with a
 * physical pixel.
 */
package LorlaTro.tools;

import LorlaTro.AbstractCanvas;
import LorlaTro.events.GameManager;

public abstract class MovableObject {
	private int myLogicalPositionX;
	private int myLogicalPositionY;
	private int myLogicalPositionZ;
	private int myLogicalVelocityX;
	private int myLogicalVelocityY;
	/**
	 * Leftover time per axis that has not yet produced a whole unit of movement;
	 * internalUpdatePosition carries it across calls.
	 */
	private long myLastMovedTimeX;
	private long myLastMovedTimeY;
	private int myLogicalHeight;
	private int myLogicalWidth;
	private boolean myIsStatic;
	private boolean myIsFrozen = false;
	/**
	 * Written by snapToPhysicalGrid and setGlitchCorrection and reset by toNew; protected so
	 * subclasses can read them.
	 */
	protected int myGlitchCorrectionX = 0;
	protected int myGlitchCorrectionY = 0;
	
	public MovableObject(boolean isStatic) {
	    toNew(isStatic);
	}
	
	/**
	 * Resets position, velocity, size, leftover time and corrections, but leaves myIsFrozen as it
	 * was.
	 */
	public void toNew(boolean isStatic) {
	    myLogicalPositionX = 0;
	    myLogicalPositionY = 0;
	    myLogicalPositionZ = 0;
	    myLogicalVelocityX = 0;
	    myLogicalVelocityY = 0;
	    myLastMovedTimeX = 0L;
	    myLastMovedTimeY = 0L;
	    myLogicalHeight = 0;
	    myLogicalWidth = 0;
	    setStatic(isStatic);
	    myGlitchCorrectionX = 0;
	    myGlitchCorrectionY = 0;
	}

	protected final void initWidthHeight(int logicalWidth, int logicalHeight) {
		myLogicalHeight = logicalHeight;
		myLogicalWidth = logicalWidth;
	}

	public final int getVelocityX() {
		return myLogicalVelocityX;
	}

	public final int getVelocityY() {
		return myLogicalVelocityY;
	}

	public final int getVelocity() {
		return (int) SuperMath.lsqrt((myLogicalVelocityY + myLogicalVelocityX) * 2880);
	}

	public final int getVelocityAngle() {
		return (int) (SuperMath.getAngleTimesThousand(myLogicalVelocityX, myLogicalVelocityY) * 2880L / 1000L);
	}

	public final void setVelocityX(int velocity) {
		myLogicalVelocityX = velocity;
	}

	public final void setVelocityY(int velocity) {
		myLogicalVelocityY = velocity;
	}

	public final void setVelocity(int velocityX, int velocityY) {
		myLogicalVelocityX = velocityX;
		myLogicalVelocityY = velocityY;
	}

	/**
	 * On a single axis the speed is added in the direction of that component, so a negative speed
	 * slows the object. When both components are non-zero, each is scaled by (old + speed) / old
	 * to keep the direction. With an old speed of 5 and a speed of 5, velocity (3, 4) becomes (6,
	 * 8). A zero velocity stays zero.
	 */
	public final void increaseSpeed(int speed) {
		if (getVelocityX() == 0) {
			if (getVelocityY() != 0) {
				long deltaY;
				if (getVelocityY() > 0)
					deltaY = speed;
				else
					deltaY = -speed;

				myLogicalVelocityY = (int) (getVelocityY() + deltaY);
			}
		} else if (getVelocityY() == 0) {
			if (getVelocityX() != 0) {
				long deltaX;
				if (getVelocityX() > 0)
					deltaX = speed;
				else
					deltaX = -speed;

				myLogicalVelocityX = (int) (getVelocityX() + deltaX);
			}
		} else {
			long oldSpeed = SuperMath.lsqrt((long) getVelocityX() * (long) getVelocityX()
					+ (long) getVelocityY() * (long) getVelocityY());
			long newSpeed = (oldSpeed + speed);
			// Multiplying before dividing keeps precision in the long arithmetic.
			myLogicalVelocityX = (int) (myLogicalVelocityX * newSpeed / oldSpeed);
			myLogicalVelocityY = (int) (myLogicalVelocityY * newSpeed / oldSpeed);
		}
	}

	/**
	 * Updates the position unless the object is frozen.
	 * 
	 * @param timeElapsed
	 */
	public final void update(long timeElapsed) {
		// A frozen object also keeps its leftover time untouched.
		if (!myIsFrozen)
			updatePosition(timeElapsed);
	}

	public boolean isFrozen() {
		return myIsFrozen;
	}

	public void setFrozen(boolean frozen) {
		myIsFrozen = frozen;
	}

	/**
	 * Returns 0 when there is no offset and -1 when the offset cannot be reached at zero velocity.
	 */
	private static final long timeToGetToPosition(long offset, long velocity) {
		if (offset != 0) {
			if (velocity == 0)
				return -1;
			else {
				return 2880 * offset * 1000 / velocity;
			}
		}
		return 0;
	}

	/**
	 * The base movement calculation: advances the position by the velocity over the elapsed time
	 * and keeps the remaining time for the next update.
	 * 
	 * @param timeElapsed
	 */
	private final void internalUpdatePosition(long timeElapsed) {
		// Per axis, leftover time plus elapsed time is multiplied by the velocity; whole
		// thousandths become the advancement and the remainder is divided back into time. With
		// velocity 3 and 500 elapsed, 1500 gives a step of 1 and keeps 166. The next 500 gives 666
		// * 3 = 1998, a step of 1 and keeps 332. Negative velocities give a negative step and a
		// positive leftover time.
		long advancementX = 0;
		long advancementY = 0;
		if (getVelocityY() != 0) {
			myLastMovedTimeY += timeElapsed;
			int preCalc = (int) (myLastMovedTimeY * getVelocityY());
			advancementY = preCalc / 1000;
			myLastMovedTimeY = (preCalc % 1000) / getVelocityY();
		} else {
			myLastMovedTimeY = 0;
		}

		if (getVelocityX() != 0) {
			myLastMovedTimeX += timeElapsed;
			int preCalc = (int) (myLastMovedTimeX * getVelocityX());
			advancementX = preCalc / 1000;
			myLastMovedTimeX = (preCalc % 1000) / getVelocityX();
		} else {
			myLastMovedTimeX = 0;
		}

		// Skipping zero steps avoids calling the subclass when nothing moved.
		if (advancementX != 0 || advancementY != 0) {
			movePrecise((int) advancementX, (int) advancementY);
		}
	}

	/**
	 * Handle updating (moving) a path-based item.
	 * 
	 * @param timeElapsed
	 */
	private final void handlePathUpdate(long timeElapsed) {
		internalUpdatePosition(timeElapsed);
	}

	protected final void setGlitchCorrection(int glitchCorrectionX, int glitchCorrectionY) {
		myGlitchCorrectionX = glitchCorrectionX;
		myGlitchCorrectionY = glitchCorrectionY;
	}

	/**
	 * The fractional part of the physical pixel position is taken in 1/2880 steps. More than half
	 * rounds forward, otherwise back, and the correction is converted to logical units. With width
	 * 480, logical width 960 and logical x 3, the value is 4320 % 2880 = 1440, giving a correction
	 * of -1440 * 960 / 480 / 2880 = -1.
	 */
	public void snapToPhysicalGrid() {
		// snap x to the physical screen
		long logicalX = getLogicalX();
		int width = AbstractCanvas.InternalWidth;
		int widthLogical = AbstractCanvas.LogicalWidth;
		myGlitchCorrectionX = (int) (width * logicalX * 2880L / widthLogical % 2880L);
		if (myGlitchCorrectionX > 1440) {
			myGlitchCorrectionX = 2880 - myGlitchCorrectionX;
		} else {
			myGlitchCorrectionX = -myGlitchCorrectionX;
		}
		myGlitchCorrectionX = (int) ((long) myGlitchCorrectionX * widthLogical / width / 2880);

		// snap y to the physical screen
		long logicalY = getLogicalY();
		int height = AbstractCanvas.InternalHeight;
		int heightLogical = AbstractCanvas.LogicalHeight;
		myGlitchCorrectionY = (int) (height * logicalY * 2880L / heightLogical % 2880L);
		if (myGlitchCorrectionY > 1440) {
			myGlitchCorrectionY = 2880 - myGlitchCorrectionY;
		} else {
			myGlitchCorrectionY = -myGlitchCorrectionY;
		}
		myGlitchCorrectionY = myGlitchCorrectionY * heightLogical / height / 2880;
	}

	/**
	 * Base updatePosition method; moves the object according to its velocity.
	 * 
	 * @param timeElapsed
	 */
	public final void updatePosition(long timeElapsed) {
		internalUpdatePosition(timeElapsed);
	}

	protected final void setStatic(boolean isStatic) {
		myIsStatic = isStatic;
	}

	public final boolean isStatic() {
		return myIsStatic;
	}

	/**
	 * Static objects add the screen position on read, and setLogicalX subtracts it on write, so a
	 * set then get returns the same value while the screen position is unchanged.
	 */
	public final int getLogicalX() {
		return !myIsStatic ? myLogicalPositionX : myLogicalPositionX + GameManager.getUpdatedScreenPositionX();
	}

	public final int getLogicalY() {
		return !myIsStatic ? myLogicalPositionY : myLogicalPositionY + GameManager.getUpdatedScreenPositionY();
	}

	public final int getLogicalZ() {
		return myLogicalPositionZ;
	}

	protected final void setLogicalX(int logicalX) {
		if (!myIsStatic)
			myLogicalPositionX = logicalX;
		else
			myLogicalPositionX = logicalX - GameManager.getUpdatedScreenPositionX();
	}

	protected final void setLogicalY(int logicalY) {
		if (!myIsStatic)
			myLogicalPositionY = logicalY;
		else
			myLogicalPositionY = logicalY - GameManager.getUpdatedScreenPositionY();
	}

	protected void setLogicalZ(int logicalZ) {
		myLogicalPositionZ = logicalZ;
	}

	/**
	 * Non-static objects subtract GameManager.WorldPositionX; static ones already hold a
	 * screen-relative value.
	 */
	public final int getLogicalXOnScreen() {
		return !myIsStatic ? myLogicalPositionX - GameManager.WorldPositionX : myLogicalPositionX;
	}

	public final int getLogicalYOnScreen() {
		return !myIsStatic ? myLogicalPositionY - GameManager.WorldPositionY : myLogicalPositionY;
	}

	public final int getLogicalWidth() {
		return myLogicalWidth;
	}

	public final int getLogicalHeight() {
		return myLogicalHeight;
	}

	public abstract int getX();

	public abstract int getY();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract boolean isVisible();

	/**
	 * Attempts to move the object exactly
	 * 
	 * @param deltaX
	 * @param deltaY
	 */
	public abstract void movePrecise(int deltaX, int deltaY);

	public abstract void setPositionPrecise(int x, int y);
}
