package LorlaTro.tools;

import LorlaTro.events.GameManager;

import platforms.Android.MovableSprite;
import platforms.base.GraphicsEx;
import platforms.base.IPoolable;

/**
 * Game object that pairs the logical position kept by MovableObject with cached screen coordinates
 * and an optional sprite and canvas; resetToNew returns it to its freshly constructed state for
 * pool reuse.
 */
public final class PhysicalSprite extends MovableObject 
implements IPoolable
{
	/**
	 * Set only while paint applies glitch correction, so the temporary move and the move back do
	 * not snap to the physical grid.
	 */
	boolean		myDisableSnapToGrid = false;
	private int 		myDefaultScreenWidth, myDefaultScreenHeight;
	private int 		myTransformation;
	private int 		myScreenX = 0, myScreenY = 0;
	public MovableSprite 	myMovableSprite;
	private CanvasManager 	myCanvasManager;

	private boolean 	myIsVisible = true;
	
	/**
	 * Stamped with GameManager.WorldStateNumber on every position change made through this class.
	 */
	public int 		myWorldState = 0;

	/** Constructor */
	public PhysicalSprite() 
	{
		super(false);
	} // PhysicalSprite()

	/** Initialize class with new sprite */
	public void initPhysicalSprite(MovableSprite movableSprite, int logicalWidth, int logicalHeight, CanvasManager canvasManager,
			boolean isStatic)
	{
		// toNew runs first because it resets inherited state; the size must be set before the
		// screen size is derived from it.
		toNew(isStatic);
		myMovableSprite = movableSprite;
		myCanvasManager = canvasManager;

		initWidthHeight(logicalWidth, logicalHeight);

		// Must follow initWidthHeight because it reads the logical size; getWidth and getHeight
		// return this cached value.
		initDefaultScreenWidth();

	} // initPhysicalSprite(MovableSprite, int, int, CanvasManager, boolean)

	/** Initialize class with a custom sized space(no movable sprite) */
	public void initPhysicalSprite(int logicalWidth, int logicalHeight, CanvasManager canvasManager,
			boolean isStatic)
	{
		toNew(isStatic);
		myCanvasManager = canvasManager;
		initWidthHeight(logicalWidth, logicalHeight);
		initDefaultScreenWidth();
	} // initPhysicalSprite(int,int, CanvasManager, boolean)

	private void initDefaultScreenWidth() 
	{
		// Cached screen size, recomputed only on init and when setTransform swaps width and
		// height.
		myDefaultScreenWidth = Defines.logicalToInternalX(getLogicalWidth(), true);
		myDefaultScreenHeight = Defines.logicalToInternalY(getLogicalHeight(), true);
	} // initDefaultScreenWidth()

	/** Returns the screen Height of this item */
	public final int getHeight() 
	{
		return myDefaultScreenHeight;
	} // getHeight()

	/** Returns the screen Width of this item */
	public final int getWidth() 
	{
		return myDefaultScreenWidth;
	} // getWidth()

	/** Get X coordinate (absolute) */
	public final int getX() 
	{
		return myScreenX;
	} // getX()

	/** Get Y coordinate (absolute) */
	public final int getY() 
	{
		return myScreenY;
	} // getY()

	/** Is this item visible */
	public final boolean isVisible() 
	{
		return myIsVisible;
	} // isVisible()

	/** Checks if this item is visible. */
	public final boolean isVisibleOnScreen(final int clipX, final int clipY, final int clipWidth, final int clipHeight) 
	{
		// Half-open overlap, so touching edges do not count: y 0 and height 10 against clipY 10
		// gives 10 > 10, which is false, so the item is not visible.
		return isVisible()
		&& ((getY() + getHeight()) > clipY)
		&& (getY() < (clipY + clipHeight))
		&& ((getX() + getWidth()) > clipX) && (getX() < (clipX + clipWidth));
	} // isVisibleOnScreen()

	/** Switch visibility on and off. */
	public final void setVisibility(final boolean visibility) 
	{
		myIsVisible = visibility;
	} // setVisibility()

	/** Override to add protection */
	protected void setLogicalZ(int z) 
	{
		if (z != getLogicalZ()) 
		{
			super.setLogicalZ(z);
		}
	} // setLogicalZ(int)


	/** Make a relative precise movement. */
	public final void movePrecise(int moveX, int moveY) 
	{
		setLogicalX(getLogicalX() + moveX);
		setLogicalY(getLogicalY() + moveY);

		// Screen coordinates come from the on-screen logical position, so they are computed after
		// both logical coordinates are updated.
		final int newx = Defines.logicalToInternalX(getLogicalXOnScreen(), false);
		final int newy = Defines.logicalToInternalY(getLogicalYOnScreen(), false);
		myScreenX = newx;
		myScreenY = newy;

		if (hasSprite()) 
		{
			myMovableSprite.setPosition(newx, newy);
		}

		myWorldState = GameManager.WorldStateNumber;
	} // movePrecise(int, int)

	/** Sets the precise position, snapping to the physical grid when the object moved */
	public final void setPositionPrecise(int logicalX, int logicalY) 
	{
		// Taken before the setters overwrite the old position, so an unchanged position never
		// triggers a snap.
		final boolean noMovement = ((logicalX == getLogicalX()) && (logicalY == getLogicalY())); 
		setLogicalX(logicalX);
		setLogicalY(logicalY);

		final int newx = Defines.logicalToInternalX(getLogicalXOnScreen(), false);
		final int newy = Defines.logicalToInternalY(getLogicalYOnScreen(), false);
		if (hasSprite()) 
		{
			myMovableSprite.setPosition(newx, newy);
		}

		myScreenX = newx;
		myScreenY = newy;
		myWorldState = GameManager.WorldStateNumber;
		
		if (myDisableSnapToGrid == false && noMovement == false)
		{
			snapToPhysicalGrid();
		}
	} // setPositionPrecise(int, int)

	/** Draw the object in the designated graphics context */
	public void paint(GraphicsEx graphics) 
	{
		if (isVisibleOnScreen(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
				graphics.getClipHeight())) 
		{
			/* No glitch correction? */
			if (myGlitchCorrectionX == 0 && myGlitchCorrectionY == 0) 
			{
				if (this.myMovableSprite != null) 
				{
					this.myMovableSprite.paint(graphics);
				}

				if (this.myCanvasManager != null) 
				{
					this.myCanvasManager.drawCanvas(graphics);
				}
			}
			else
			{
				// Offsets the position for drawing only and then restores it. Snapping is disabled
				// so that the restore lands on the exact original coordinates. Both calls also
				// restamp myWorldState.
				myDisableSnapToGrid = true;
				
				final int tempX = getLogicalX();
				final int tempY = getLogicalY();
				setPositionPrecise(tempX + myGlitchCorrectionX, tempY + myGlitchCorrectionY);
	            if (myMovableSprite!=null)
	            {
		            myMovableSprite.paint(graphics);
	            }
	    		if (this.myCanvasManager != null) 
	    		{
	    			this.myCanvasManager.drawCanvas(graphics);
	    		}
	    		setPositionPrecise(tempX, tempY);
	    		
	    		myDisableSnapToGrid = false;
			}

		} // is visible
	} // paint(GraphicsEx)

	/** checks if this sprite collides with another one. */
	public final boolean collidesWith(PhysicalSprite otherObject, final boolean isPixelLevel) 
	{
		boolean isCollision = false;

		if (!isPixelLevel) 
		{
			isCollision = logicalCollidesWith(otherObject);
			return isCollision;
		} // if not pixel
		else 
		{
			// A pixel-level test needs both objects visible and both with a sprite; otherwise the
			// result is false. The logical box test is run first as a filter.
			if (myIsVisible && otherObject.myIsVisible
					&& myMovableSprite != null
					&& otherObject.myMovableSprite != null) 
			{
				// has to be logically touching first
				isCollision = logicalCollidesWith(otherObject);
				if (isCollision == false) 
				{
					return false;
				}

				isCollision = myMovableSprite.pixelLevelCollidesWith(otherObject.myMovableSprite);
			} // if valid data

			return isCollision;
		} // else pixel level

	} // collidesWith(Sprite,boolean)


	/** Set transform of the sprite */
	public final void setTransform(final int transform) 
	{
		if (hasSprite())
		{
			myMovableSprite.setTransform(transform);
		} // if has sprite

		if (hasCanvas())
		{
			myCanvasManager.setTransform(transform);
		}

		// check if we need to flip width&height
		if (CanvasManager.isOnSide(transform) != CanvasManager.isOnSide(myTransformation)) 
		{
			initWidthHeight(getLogicalHeight(), getLogicalWidth());
			initDefaultScreenWidth();
		} // if sides require special

		myTransformation = transform;
	} // setTransform(int)

	/** Get current transformation constant */
	public int getTransformation() 
	{
		return myTransformation;
	} // getTransformation()

	/** Checks if the object has a sprite */
	public final boolean hasSprite() 
	{
		return myMovableSprite != null;
	} // hasSprite()

	/** Checks if the object has a canvas */
	public final boolean hasCanvas() 
	{
		return myCanvasManager != null;
	} // hasCanvas()

	/** Get canvas manager used here */
	public final CanvasManager getCanvasManager() 
	{
		return myCanvasManager;
	} // getCanvasManager()


	/** Checks if this sprite collides with another one using logical positions. */
	public final boolean logicalCollidesWith(PhysicalSprite otherObject) 
	{
		boolean isCollision = false;

		if (myIsVisible && otherObject.myIsVisible) 
		{
			final int otherX = otherObject.getLogicalX();
			final int otherY = otherObject.getLogicalY();
			final int otherWidth = otherObject.getLogicalWidth();
			final int otherHeight = otherObject.getLogicalHeight();

			final int cX1 = getLogicalX();
			final int cY1 = getLogicalY();
			final int cWidth1 = getLogicalWidth();
			final int cHeight1 = getLogicalHeight();
			final int cX2 = cX1 + cWidth1;
			final int cY2 = cY1 + cHeight1;

			// Same half-open overlap rule as isVisibleOnScreen, applied to logical coordinates. An
			// invisible object never collides.
			if (cY2 > otherY && cY1 < otherY + otherHeight && cX2 > otherX
					&& cX1 < otherX + otherWidth) 
			{
				isCollision = true;
			}
		} // object visible

		return isCollision;
	} // logicalCollidesWith(Sprite)

	
	public void dispose()
	{
		if (myMovableSprite!=null)
		{
			myMovableSprite.dispose();
		}
	} // dispose()
	
	/** Rotate for reverse direction */
	static public final int mirror(int orientation) 
	{
		int reversedOrientation = 0;

		switch (orientation) 
		{
			case 0x00: reversedOrientation = 0x02; break;
			case 0x01: reversedOrientation = 0x03; break;
			case 0x02: reversedOrientation = 0x00; break;
			case 0x03: reversedOrientation = 0x01; break;
			case 0x04: reversedOrientation = 0x06; break;
			case 0x05: reversedOrientation = 0x07; break;
			case 0x06: reversedOrientation = 0x04; break;
			case 0x07: reversedOrientation = 0x05; break;
			default: reversedOrientation = 0; break;
		}

		return reversedOrientation;
	} // mirror(int)

	/** Calculates the correct orientation number for rotating */
	public static final int rotateClockwise(int orientation, final int times) 
	{
		int rotatedOrientation = orientation;
		for (int i = 0; i < times; i++) 
		{
			switch (rotatedOrientation) 
			{
				case 0x00: rotatedOrientation = 0x05; break;
				case 0x01: rotatedOrientation = 0x04; break;
				case 0x02: rotatedOrientation = 0x07; break;
				case 0x03: rotatedOrientation = 0x06; break;

				case 0x04: rotatedOrientation = 0x02; break;
				case 0x05: rotatedOrientation = 0x03; break;
				case 0x06: rotatedOrientation = 0x00; break;
				case 0x07: rotatedOrientation = 0x01; break;
				default: rotatedOrientation = 0; break;
			}
		} // for

		return rotatedOrientation;
	} // rotateClockwise(int, int)


/**
 * toNew(false) keeps the reused object non-static. The sprite reference is
 * dropped, not disposed.
 */
@Override
public void resetToNew()
{
	toNew(false);
	myCanvasManager=null;
	myDefaultScreenHeight=0;
	myDefaultScreenWidth=0;
	myIsVisible=true;
	myMovableSprite=null;
	myScreenX=0;
	myScreenY=0;
	myTransformation=0;
	myWorldState = 0;
	myDisableSnapToGrid = false;
}

} // class PhysicalSprite
