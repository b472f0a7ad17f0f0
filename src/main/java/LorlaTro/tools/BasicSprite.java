/*
 * Pooled game object that combines group ids with up to three parts: a MovableSprite for visuals,
 * a CanvasManager for collision shapes, and a PhysicalSprite for position, velocity, z order and
 * transform. The factories take instances from ResourceManager pools: index 2 for this class, 0
 * for PhysicalSprite, 1 for MovableSprite and 3 for CanvasManager. Each factory calls init for a
 * fresh id before wiring the parts. update forwards to the physical part unless the sprite is
 * frozen, and resetToNew drops the part references when the object returns to its pool.
 */
package LorlaTro.tools;

import platforms.Android.MovableSprite;
import platforms.base.IPoolable;
import platforms.base.ResourceManager;

public final class BasicSprite implements IUpdatable, IPoolable
{

    /**
     * Drawn from the global Defines.SpriteCounter on construction and on every init, so a reused
     * pooled sprite gets a new id.
     */
    public int myUID;
    public Object UserAux;
    public short[] myGroups;
    public MovableSprite myMovableSprite;
    public CanvasManager myCanvasManager;
    public PhysicalSprite myPhysicalSprite;
    /**
     * These three values feed initAssets. resetToNew doesn't clear them, so they keep their last
     * values until CreateAnimatable sets them again.
     */
    private int mySpriteTypeId = -1;
    private int myInitialAnimId = -1;
    private boolean myIsStatic = false;
    private boolean myIsFrozen = false;

    public boolean IsDying = false;    //Death flag

    public static BasicSprite CreateAnimatable(short[] groups, int spriteTypeId, int initialAnimId, int logicalWidth, int logicalHeight,
        int posX, int posY, int logicalZ, int[] collisionTableShapes, boolean isStatic)
    {
        BasicSprite basicSprite = (BasicSprite) ResourceManager.getPooledInstance(2);

        basicSprite.init();

        /*	Movable sprite context	*/
        basicSprite.myGroups = groups;

        CanvasManager canvasManager;

        // Without collision shapes the sprite gets no canvas manager and its physical part is
        // built with null.
        if (collisionTableShapes != null)
        {
            canvasManager = (CanvasManager) ResourceManager.getPooledInstance(3);
            canvasManager.initCanvasManager(basicSprite, collisionTableShapes);
        }
        else
        {
            canvasManager = null;
        }

        PhysicalSprite physicalSprite = (PhysicalSprite) ResourceManager.getPooledInstance(0);
        MovableSprite movableSprite = (MovableSprite) ResourceManager.getPooledInstance(1);
        basicSprite.myPhysicalSprite = physicalSprite;
        basicSprite.myCanvasManager = canvasManager;
        basicSprite.myMovableSprite = movableSprite;
        basicSprite.myInitialAnimId = initialAnimId;
        basicSprite.myIsStatic = isStatic;

        basicSprite.mySpriteTypeId = spriteTypeId;
        // Width and height are scaled to fixed point here; the position and z go through
        // unchanged. Passing false makes initAssets use these arguments rather than the sprite's
        // current state.
        initAssets(basicSprite, posX, posY, logicalZ,
            logicalWidth * Defines.PRECISION, logicalHeight * Defines.PRECISION,
            false);
        return basicSprite;
    }

    public static void initAssets(BasicSprite sprite, int posX, int posY, int zOrder,
        int width, int height, boolean isInitAd)
    {
        MovableSprite movableSprite = sprite.myMovableSprite;
        movableSprite.initMovableSprite(sprite.mySpriteTypeId, sprite.myInitialAnimId, sprite);
        int velocityX = 0, velocityY = 0, posXLogical = posX, posYLogical = posY, zOrderLogical = zOrder, transformation = 0;

        // When true, the sprite's current velocity, position, z and transform are read before the
        // physical part is re-initialised, and the position arguments are ignored. Otherwise the
        // arguments are used with zero velocity and transform 0.
        if (isInitAd)
        {
            velocityX = sprite.myPhysicalSprite.getVelocityX();
            velocityY = sprite.myPhysicalSprite.getVelocityY();
            posXLogical = sprite.myPhysicalSprite.getLogicalX();
            posYLogical = sprite.myPhysicalSprite.getLogicalY();
            zOrderLogical = sprite.myPhysicalSprite.getLogicalZ();
            transformation = sprite.myPhysicalSprite.getTransformation();
        }
        sprite.myPhysicalSprite.initPhysicalSprite(movableSprite, width, height, sprite.myCanvasManager, sprite.myIsStatic);
        sprite.myPhysicalSprite.setPositionPrecise(posXLogical, posYLogical);
        sprite.myPhysicalSprite.setLogicalZ(zOrderLogical);
        sprite.myPhysicalSprite.setVelocity(velocityX, velocityY);
        sprite.myPhysicalSprite.setTransform(transformation);
    }

    /**
     * BasicSprite Factory method for creating GamePlay Controllers for LorlaTro.
     *
     * @param groups ID of groups the physical created Sprite belongs to.
     *
     * @return referenced created BasicSprite.
     */
    public static BasicSprite CreateController(short[] groups)
    {
        // A controller has no movable or physical part, so update does nothing for it.
        BasicSprite basicSprite = (BasicSprite) ResourceManager.getPooledInstance(2);
        basicSprite.init();
        basicSprite.myMovableSprite = null;
        basicSprite.myCanvasManager = null;
        basicSprite.myGroups = groups;
        basicSprite.myPhysicalSprite = null;
        return basicSprite;
    }

    /**
     * BasicSprite Factory Method for generating Physical Sprites that have a canvas but no movable sprite.
     *
     * @param groups 			ID of groups the physical created Sprite belongs to.
     * @param logicalWidth		Logical Width of collision/collidable shape.
     * @param logicalHeight		Logical Height of collision/collidable shape.
     * @param posX 				raw X position in screen to create sprite
     * @param posY 				raw Y position in screen to create sprite
     * @param logicalZ 			raw logical Z position to create sprite
     * @param canvasShapes	Shapes handed to the sprite's canvas manager.
     * @param isStatic		Whether the created sprite is static.
     *
     * @return referenced BasicSprite that was created.
     */
    public static BasicSprite CreateOnlyCanvas(short[] groups, int logicalWidth, int logicalHeight,
        int posX, int posY, int logicalZ, int[] canvasShapes, boolean isStatic)
    {
        BasicSprite basicSprite = (BasicSprite) ResourceManager.getPooledInstance(2);

        basicSprite.init();

        basicSprite.myGroups = groups;

        CanvasManager canvasManager = (CanvasManager) ResourceManager.getPooledInstance(3);
        canvasManager.initCanvasManager(basicSprite, canvasShapes);

        PhysicalSprite physicalSprite = (PhysicalSprite) ResourceManager.getPooledInstance(0);
        basicSprite.myPhysicalSprite = physicalSprite;
        // This initialiser takes no MovableSprite; the scaled size and shapes come from the
        // arguments.
        physicalSprite.initPhysicalSprite(logicalWidth * Defines.PRECISION, logicalHeight * Defines.PRECISION, canvasManager, isStatic);
        basicSprite.myMovableSprite = null;
        basicSprite.myCanvasManager = canvasManager;
        basicSprite.myPhysicalSprite.setPositionPrecise(posX, posY);
        basicSprite.myPhysicalSprite.setLogicalZ(logicalZ);
        basicSprite.myPhysicalSprite.setVelocityX(0);
        basicSprite.myPhysicalSprite.setVelocityY(0);

        return basicSprite;
    }

    public BasicSprite()
    {
        init();
    }

    public void init()
    {
        myUID = ++Defines.SpriteCounter;
    }

    public final boolean isInGroup(short groupId)
    {
        // Linear scan over the sprite's group ids.
        for (int i = 0; i < myGroups.length; i++)
        {
            if (myGroups[i] == groupId)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void update(final long elapsedTime)
    {
        // Frozen sprites and those without a physical part don't advance.
        if (myPhysicalSprite != null && !myIsFrozen)
        {
            myPhysicalSprite.update(elapsedTime);
        }
    }

    @Override
    public boolean isFrozen()
    {
        return myIsFrozen;
    }

    @Override
    public void setFrozen(boolean frozen)
    {
        myIsFrozen = frozen;
    }

    @Override
    public void resetToNew()
    {
        // Part references are cleared so the pooled object holds nothing from its last use; the
        // type id, initial animation and static flag aren't reset.
        IsDying = false;
        myGroups = null;
        myMovableSprite = null;
        myCanvasManager = null;
        myPhysicalSprite = null;
        UserAux = null;
        myIsFrozen = false;
    }
}
