package platforms.Android;

import LorlaTro.BasicCanvas;
import LorlaTro.events.AnimationEndedEventHandler;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.CollisionMap;
import LorlaTro.tools.Log;

import android.graphics.Bitmap;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

import platforms.Android.tools.BatchPainter;
import platforms.Android.tools.GLPerf;
import platforms.Android.tools.Texture;
import platforms.base.GraphicsEx;
import platforms.base.IPoolable;
import platforms.base.ResourceManager;

/**
 * A pooled sprite built from several sub-sprites, each with its own texture, offset and frame
 * sequence. Textures taken from ResourceManager for the current animation are released when the
 * animation changes and in dispose(), which must be called before the sprite is dropped.
 */
public class MovableSprite implements IPoolable
{

    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT90 = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;

    /**
     * One static scratch buffer shared by every instance, used only inside
     * transformRelativePosition. Slots are 0, relX, relY, frame width and frame height, all
     * doubled.
     */
    private static final int[] sTransformRelativePositionBuffer = new int[5];

    private int myHeight;

    private int myWidth;

    private ResourceManager.SpriteDescriptor mySpriteDescriptor;

    private Texture[] mTextures;

    private ResourceManager.SubSpriteDescriptor[] myCurrentSubSpriteDescriptors;

    private int[] myRelativeX;

    private int[] myRelativeY;

    private ResourceManager.AnimationDescriptor myCurrentAnimationDescriptor;

    private long myAnimationTimeElapsed;

    private int myCurrentFrame;

    public boolean IsRunningOnce;

    private int myCurrentTransform;

    private int mX;

    private int mY;

    private BasicSprite myFather;

    private boolean myInterruptable = true;

    private ResourceManager.AnimationDescriptor myPreviousAnimation;

    public void initMovableSprite(int spriteTypeId, int initialAnimId, BasicSprite father)
    {
        mySpriteDescriptor = ResourceManager.getSpriteDescriptor(spriteTypeId);
        myFather = father;

        // default to no rotation and mirroring, and position = 0, 0
        myCurrentTransform = TRANS_NONE;
        setPosition(0, 0);
        // rebuildAnimation reads mySpriteDescriptor and myCurrentTransform, so both must be set
        // before this call.
        rebuildAnimation(initialAnimId);
    }

    private void rebuildAnimation(int animationId)
    {
        // The new descriptor is looked up before the old images are released.
        ResourceManager.AnimationDescriptor newAnimDescriptor = ResourceManager.getAnimationDescriptor(mySpriteDescriptor.Id, animationId);

        // if an animation exists it means we are transitioning to a different animation so release cached images
        if (myCurrentSubSpriteDescriptors != null)
        {

            // Releases each image of the outgoing animation once, matching the getImage calls made
            // for it in the loop below.
            for (ResourceManager.SubSpriteDescriptor desc : myCurrentSubSpriteDescriptors)
            {
                ResourceManager.releaseImage(desc.ImageId);
            }

        }

        myCurrentAnimationDescriptor = newAnimDescriptor;

        myCurrentSubSpriteDescriptors = myCurrentAnimationDescriptor.NormalSubSprites;

        // These arrays only grow, so they can be longer than the current sub-sprite count. Loops
        // must be bounded by myCurrentSubSpriteDescriptors.length, not by the array lengths.
        if (mTextures == null || mTextures.length < myCurrentSubSpriteDescriptors.length)
        {
            mTextures = new Texture[myCurrentSubSpriteDescriptors.length];
        }

        // myRelativeY always grows together with myRelativeX, so the two keep the same length.
        if (myRelativeX == null || myRelativeX.length < myCurrentSubSpriteDescriptors.length)
        {
            myRelativeX = new int[myCurrentSubSpriteDescriptors.length];
            myRelativeY = new int[myCurrentSubSpriteDescriptors.length];
        }

        for (int its = 0; its < myCurrentSubSpriteDescriptors.length; its++)
        {
            mTextures[its] = ResourceManager.getImage(myCurrentSubSpriteDescriptors[its].ImageId, ResourceManager.IMAGES_SUBFOLDER, true);
            myRelativeX[its] = myCurrentSubSpriteDescriptors[its].RelX;
            myRelativeY[its] = myCurrentSubSpriteDescriptors[its].RelY;
        }

        myWidth = mySpriteDescriptor.Width;
        myHeight = mySpriteDescriptor.Height;

        // The offsets were just reset to untransformed descriptor values, so the transform is
        // applied again here. This also swaps width and height for sideways transforms.
        setTransform(myCurrentTransform);

        // Only the frame is reset here. setAnimation clears the elapsed time; initMovableSprite
        // does not.
        setFrame(0);
    }

    /**
     * Get the X position
     */
    public int getX()
    {
        return mX;
    }

    /**
     * Get the Y position
     */
    public int getY()
    {
        return mY;
    }

    /**
     * Get the width (taking transformation into consideration) used to paint the sprite. does not necesaraly reflect the
     * collision map's dimentions.
     */
    public int getWidth()
    {
        return myWidth;
    }

    /**
     * Get the height (taking transformation into consideration) used to paint the sprite. does not necesaraly reflect the
     * collision map's dimentions.
     */
    public int getHeight()
    {
        return myHeight;
    }

    /**
     * Set the transformation of the sprite, can be any of TRANS_* values
     * 
     * @param transformation the new transformation value
     */
    public void setTransform(int transformation)
    {
        myCurrentTransform = transformation;

        // Each offset is recomputed from descriptor values, not from the current offsets, so
        // repeated calls never compound.
        for (int its = 0; its < myCurrentSubSpriteDescriptors.length; its++)
        {
            transformRelativePosition(its);
        }

        // Quarter-turn transforms swap the painted width and height. For example, a 32x16 sprite
        // becomes 16x32.
        if (CanvasManager.isOnSide(transformation))
        {
            myWidth = mySpriteDescriptor.Height;
            myHeight = mySpriteDescriptor.Width;
        }
        else
        {
            myWidth = mySpriteDescriptor.Width;
            myHeight = mySpriteDescriptor.Height;
        }

    }

    // transforms the relative position of the current subSprite
    private void transformRelativePosition(int subSpriteIndex)
    {
        // get the current subSpriteDescriptor
        ResourceManager.SubSpriteDescriptor desc = myCurrentSubSpriteDescriptors[subSpriteIndex];
        // does we have a relative position? if not then do not transform
        if (myCurrentSubSpriteDescriptors[subSpriteIndex].RelX == 0 && myCurrentSubSpriteDescriptors[subSpriteIndex].RelY == 0
                && desc.FrameWidth == mySpriteDescriptor.Width && desc.FrameHeight == mySpriteDescriptor.Height)
        {
            // no need to transform
        }
        else
        {
            // fill the buffer with the relative position and dimentions
            int[] shape = sTransformRelativePositionBuffer;
            // Skipped when the sub-sprite sits at 0,0 and covers the whole sprite, because any
            // transform leaves it in place. Its offset then stays the 0,0 copied in
            // rebuildAnimation.
            shape[0] = 0;
            shape[1] = myCurrentSubSpriteDescriptors[subSpriteIndex].RelX * 2;
            shape[2] = myCurrentSubSpriteDescriptors[subSpriteIndex].RelY * 2;
            shape[3] = desc.FrameWidth * 2;
            shape[4] = desc.FrameHeight * 2;

            // Values go in doubled and come out halved. Only slots 1 and 2 are read back. Java
            // division truncates toward zero, so 7 gives 3 and -7 gives -3.
            CanvasManager.transformShape(shape, myCurrentTransform, mySpriteDescriptor.Width, mySpriteDescriptor.Height, null);
            // divide by 2 and set the values as the new current relative position
            myRelativeX[subSpriteIndex] = shape[1] / 2;
            myRelativeY[subSpriteIndex] = shape[2] / 2;
        }

    }

    /**
     * set the sprite animation to the given animation
     */
    public void setAnimation(int animationId)
    {
        // Ignored while a non-interruptible run-once animation is playing. This also clears
        // IsRunningOnce, so callers that want it set must set it afterwards.
        if (myInterruptable)
        {
            rebuildAnimation(animationId);
            myAnimationTimeElapsed = 0;
            IsRunningOnce = false;
        }
    }

    /**
     * return true if the current animation is interruptible
     */
    public boolean IsInterruptible()
    {
        return myInterruptable;
    }

    /**
     * get the current animation length
     */
    public int getAnimationLength()
    {
        return myCurrentAnimationDescriptor.Frames;
    }

    /**
     * get the current frame index
     */
    public int getFrame()
    {
        return myCurrentFrame;
    }

    /**
     * set the current frame index
     */
    public void setFrame(int frame)
    {
        myCurrentFrame = frame;
    }

    /**
     * check if a given sprite pixel level collides with this MoveableSprite.
     * 
     * @param sprite the sprite to check
     * @return true iff there was a collision between the 2 sprites
     */
    public boolean pixelLevelCollidesWith(MovableSprite sprite)
    {
        // Returns true on the first overlapping pair of sub-sprites. If either sprite has no
        // sub-sprites, the result is false.
        boolean result = true;
        for (int i = 0; i < myCurrentSubSpriteDescriptors.length; i++)
        {
            // get map, pos & dim for current
            CollisionMap currMap = getCollisionMap(i);
            int currX = mX + myRelativeX[i];
            int currY = mY + myRelativeY[i];
            // compare with every sub-sprite of the othet sprite
            for (int j = 0; j < sprite.myCurrentSubSpriteDescriptors.length; j++)
            {
                // get the other map, pos & dim
                int otherX = sprite.mX + sprite.myRelativeX[j];
                int otherY = sprite.mY + sprite.myRelativeY[j];
                CollisionMap otherMap = sprite.getCollisionMap(j);
                // check which map is at a smaller x, and pass the other one as an argument
                if (currX > otherX)
                {
                    // The map further left is the receiver, so the x offset passed is never
                    // negative. The y offset can be negative.
                    if (otherMap.collidesWith(currMap, currX - otherX, currY - otherY))
                    {
                        return result;
                    }
                }
                else
                {
                    if (currMap.collidesWith(otherMap, otherX - currX, otherY - currY))
                    {
                        return result;
                    }
                }
            }
        }
        return false;
    }

    private final CollisionMap getCollisionMap(int subSprite)
    {
        // create the collision map
        CollisionMap result;
        // get the current subSpriteDescriptor
        ResourceManager.SubSpriteDescriptor desc = myCurrentSubSpriteDescriptors[subSprite];
        int frameIndex;
        // A one-entry sequence is a static sub-sprite and ignores myCurrentFrame. Otherwise
        // myCurrentFrame must be a valid index into the sequence.
        if (desc.FrameSequence.length > 1)
        {
            frameIndex = desc.FrameSequence[myCurrentFrame];
        }
        else
        {
            frameIndex = desc.FrameSequence[0];
        }
        // Maps are cached per sub-sprite descriptor, frame and transform, so the pixels are read
        // only on a cache miss.
        result = ResourceManager.getSpritesCollisionMap(desc, frameIndex, myCurrentTransform);
        if (result == null)
        {
            // get the image of the current subSprite
            Texture strip = ResourceManager.getImage(desc.ImageId, ResourceManager.IMAGES_SUBFOLDER, false);
            int[] rgb = new int[desc.FrameWidth * desc.FrameHeight];
            // UV coordinates are in units of 1/16384 of the texture size. For example, a 512-wide
            // strip with u = 8192 gives x = 256.
            int x = strip.getWidth() * desc.FramesUVMapping[frameIndex][0] / GraphicsEx.TEXTURE_SCALE_FACTOR;
            int y = strip.getHeight() * desc.FramesUVMapping[frameIndex][1] / GraphicsEx.TEXTURE_SCALE_FACTOR;
            int width = desc.FrameWidth;
            int height = desc.FrameHeight;
            try
            {
                Bitmap stripBmp = strip.getBitmap();
                stripBmp.getPixels(rgb, 0, width, x, y, width, height);
                stripBmp.recycle();
            }
            catch (IOException ex)
            {
                Log.e("MovableSprite.getCollisionMap()", ex);
                // The failure is logged, then rethrown unchecked.
                throw new RuntimeException();
            }
            // Balances the getImage call above, made with false, for this one read.
            ResourceManager.releaseImage(desc.ImageId);
            // build the map from the frame's pixels and cache it
            result = new CollisionMap(rgb, desc.FrameWidth, desc.FrameHeight, myCurrentTransform);
            ResourceManager.putSpritesCollisionMap(desc, frameIndex, myCurrentTransform, result);
        }
        return result;
    }

    /**
     * WARNING: MUST be called before the sprite isn't used anymore
     */
    public void dispose()
    {
        // Pending batched draws may still use these textures, so the batch is flushed before they
        // are released.
        GraphicsEx.BatchPainter.flush();

        for (int its = 0; its < myCurrentSubSpriteDescriptors.length; its++)
        {
            ResourceManager.releaseImage(myCurrentSubSpriteDescriptors[its].ImageId);
        }
        myCurrentAnimationDescriptor = null;
        myRelativeX = null;
        myRelativeY = null;
        myCurrentSubSpriteDescriptors = null;
        // After this, methods that walk the sub-sprites throw NullPointerException until
        // initMovableSprite runs again. That includes a second dispose().
        myCurrentSubSpriteDescriptors = null;
        mTextures = null;
        myFather = null;
    }

    /**
     * paint the MoveableSprite at the SPRITSE position.
     */
    public void paint(GraphicsEx g)
    {
        long time = System.currentTimeMillis();
        final GL10 gl = GraphicsEx.GL;
        // Batch coordinates are given directly in screen space, so the matrix is reset first.
        gl.glLoadIdentity();
        final BatchPainter batch = GraphicsEx.BatchPainter;

        // paint each sub-sprite using the batch painter
        for (int its = 0; its < myCurrentSubSpriteDescriptors.length; its++)
        {
            final ResourceManager.SubSpriteDescriptor desc = myCurrentSubSpriteDescriptors[its];
            final Texture texture = mTextures[its];

            final int frameIndex = desc.FrameSequence.length > 1 ? desc.FrameSequence[myCurrentFrame] : desc.FrameSequence[0];

            // add the screen drawing offset to the screen's position
            final int x = mX + BasicCanvas.ScreenDrawingOffsetX + myRelativeX[its];
            final int y = mY + BasicCanvas.ScreenDrawingOffsetY + myRelativeY[its];

            final short[] uv = desc.FramesUVMapping[frameIndex];

            // Maps each TRANS_* value to a rotation angle plus a mirror flag for the batch
            // painter. Unknown values draw untransformed.
            switch (myCurrentTransform)
            {
            case TRANS_MIRROR_ROT90:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 90, BatchPainter.SFX_FLIP_HORIZONTAL);
                break;
            case TRANS_ROT90:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 90, BatchPainter.SFX_NONE);
                break;
            case TRANS_ROT180:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 180, BatchPainter.SFX_NONE);
                break;
            case TRANS_MIRROR_ROT270:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 270, BatchPainter.SFX_FLIP_HORIZONTAL);
                break;
            case TRANS_MIRROR_ROT180:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 180, BatchPainter.SFX_FLIP_HORIZONTAL);
                break;
            case TRANS_MIRROR:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 0, BatchPainter.SFX_FLIP_HORIZONTAL);
                break;
            case TRANS_ROT270:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 270, BatchPainter.SFX_NONE);
                break;
            default:
                batch.draw(texture, x, y, 0, desc.FrameWidth, desc.FrameHeight, uv[0], uv[1], uv[2], uv[3], 0, BatchPainter.SFX_NONE);
                break;
            }
        }
        // Wall-clock time spent drawing, in milliseconds.
        GLPerf.addStat(GLPerf.SPRITE_DRAW, (int) (System.currentTimeMillis() - time));
    }

    /**
     * advance the animation by the given elapsed time.
     * 
     * @param timeElapsed time elapses until last call to this function
     * @return true IFF the sprite is to be animated, or false if the animation has to be removed
     */
    public boolean animate(long timeElapsed)
    {
        boolean isAnimatable = true;
        myAnimationTimeElapsed += timeElapsed;

        final int rate = myCurrentAnimationDescriptor.Rate;
        if (rate <= myAnimationTimeElapsed)
        {
            // Advances by whole periods and throws away the remainder. For example, with rate 100
            // and 250 ms elapsed, the sprite moves 2 frames and the extra 50 ms is lost.
            final int framesPassed = (int) myAnimationTimeElapsed / rate;

            myCurrentFrame += framesPassed;
            myAnimationTimeElapsed = 0;

            if (myCurrentFrame >= myCurrentAnimationDescriptor.Frames)
            {
                if (!IsRunningOnce)
                {
                    // Looping animations wrap around. For example, frame 7 of 5 becomes 2.
                    myCurrentFrame %= myCurrentAnimationDescriptor.Frames;
                }
                else
                {
                    if (myPreviousAnimation == null)
                    {
                        // A run-once animation started through setAnimationRunOnce always has a
                        // previous animation, so reaching this means the state was set some other
                        // way.
                        throw new RuntimeException("Finished running once with no animation to resume to!");
                    }
                    else
                    {
                        final int endedAnimation = myCurrentAnimationDescriptor.AbstractId;
                        // change to previous animation, make it interruptable
                        myInterruptable = true;
                        setAnimation(myPreviousAnimation.AbstractId);
                        myPreviousAnimation = null;
                        IsRunningOnce = false;
                        // A resumed animation with at most one frame has nothing left to animate,
                        // so false is returned.
                        if (getAnimationLength() <= 1)
                        {
                            isAnimatable = false;
                        }
                        // Enqueued after the switch, so handlers already see the resumed animation
                        // as current.
                        AnimationEndedEventHandler.Instance.enqueueEvent(myFather, endedAnimation);
                    } // if currAnimation is running Once then switch to previous Animation
                }// if no animation is set to run Once then continue...
            }// if the current animation end is reached.
            setFrame(myCurrentFrame);
        }
        return isAnimatable;
    }

    /**
     * Run the given animation once, when the animation ends return to the animation that was previously running.
     * 
     * @param interruptable TRUE IFF the next animation can interrupt this animation before it is done
     */
    public void setAnimationRunOnce(int animationId, boolean interruptable)
    {
        if (myInterruptable)
        {
            final ResourceManager.AnimationDescriptor oldAnimation = myCurrentAnimationDescriptor;
            // if no animation is already running once, save the current one to resume to
            if (!IsRunningOnce)
            {
                myPreviousAnimation = oldAnimation;
            }
            setAnimation(animationId);
            // Set after setAnimation because that call clears the flag.
            IsRunningOnce = true;
            // Applied last, because setAnimation checks the old value.
            myInterruptable = interruptable;
        }
    }

    /**
     * get the id of the current animation
     */
    public int getCurrentAnimation()
    {
        return myCurrentAnimationDescriptor.AbstractId;
    }

    /**
     * Sets the coordinates of the sprite
     * 
     * @param x the x position
     * @param y the y position
     */
    public void setPosition(int x, int y)
    {
        mX = x;
        mY = y;
    }

    /**
     * Checks if there's an animation that's set to run once that hasn't finished running.
     * 
     * @return true while a run-once animation is still playing
     */
    public boolean isRunningOnce()
    {
        return IsRunningOnce;
    }

    @Override
    public void resetToNew()
    {
        // Clears state for reuse from the pool but releases no images; dispose() does that. The
        // position is left as is, and initMovableSprite sets it to 0,0.
        IsRunningOnce = false;
        myFather = null;
        myCurrentTransform = TRANS_NONE;
        mySpriteDescriptor = null;
        mTextures = null;
        myCurrentSubSpriteDescriptors = null;
        myCurrentAnimationDescriptor = null;
        myAnimationTimeElapsed = 0;
        myCurrentFrame = 0;
        myInterruptable = true;
        myPreviousAnimation = null;
        myWidth = 0;
        myHeight = 0;
        myRelativeY = null;
        myRelativeX = null;
    }

}
