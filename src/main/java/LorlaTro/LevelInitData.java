/*
 * Sets up sprites when they are created and when a level starts. The `createController`,
 * `createCanvasOnlySprite` and `createAnimatableSprite` methods map a numeric type to a new sprite
 * and append it to the game manager. `createObjects` reads a packed short array of such records
 * and returns the new indices. Each `levelChangedToN` method prepares the room, builds the level's
 * objects with `createObjects`, then runs `onNewSprite` on chosen ones. `onNewSprite` runs each
 * group's create logic and registers the sprite for position events. Every method here
 * communicates through the shared static fields of `Variables`, saving and restoring them around
 * nested work.
 */
package LorlaTro;

import LorlaTro.events.CustomEventHandler;
import LorlaTro.events.GameManager;
import LorlaTro.events.PositionEventHandler;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.ConstantTiledBackground;
import LorlaTro.tools.Defines;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.SpriteCollection;
import LorlaTro.tools.SuperMath;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import platforms.Android.LorlaTro_2;
import platforms.base.ResourceManager;

/**
 * Only static methods live here, but the `create*` methods read the static `myManager` field, so a
 * `LevelInitData` must be constructed before any of them is called.
 */
public final class LevelInitData
{
	/**
	 * Stored by the constructor. The methods shown here read `BasicCanvas.Canvas` directly instead
	 * of this field.
	 */
	private static BasicCanvas myCanvas;
	/**
	 * Stored by the constructor and used by every `create*` method to append sprites.
	 * `onNewSprite` and the level methods shadow it with a local read from `BasicCanvas.Canvas`.
	 */
	private static GameManager myManager;
	/**
	 * Points at the most recently constructed object; a second construction replaces it and also
	 * overwrites both static fields.
	 */
	public static LevelInitData Instance = null;

	/**
	 * Stores the canvas and manager in static fields, so the last call wins for all later static
	 * calls.
	 */
	public LevelInitData (
		BasicCanvas argCanvas,
		GameManager argGameManager
	) 
	{
		myCanvas = argCanvas;
		myManager = argGameManager;
		
		Instance = this;
	}
	
	/**
	 * Gives a new sprite of the listed types its per-sprite slots, keyed by sprite index, each
	 * starting at 0. Type 6 instead gets a fresh `SpriteCollection` in `property1` and zeroed
	 * `property2` and `property3`. Other types get no slots. `disposeOfSpriteVariables` must be
	 * called with the same type and index to release exactly these slots.
	 */
	public static final void initializeSpriteVariables (
		short argSpriteType,
		final int argIndex,
		final BasicSprite argOriginator
	)
	{
		final int oldFirstSprite = Variables.firstSprite;
		// `Variables.firstSprite` is shared by all event code, so it points at the sprite being
		// set up while the slots are filled, and is put back afterwards.
		Variables.firstSprite = argIndex;
		switch (argSpriteType)
		{
			case 1:
			{
				// Each slot takes a pooled `MutableInteger` set to 0. Whatever object `put` hands
				// back for that index is returned to the pool, so reinitialising an index does not
				// leak a pooled integer.
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				break;
			}
			case 50:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				break;
			}
			case 53:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				break;
			}
			case 57:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				break;
			}
			case 6:
			{
				// Only this slot holds a `SpriteCollection` rather than a pooled integer. That is
				// why the dispose path removes it without recycling.
				Variables.property1.put (argIndex, new SpriteCollection (BasicCanvas.Canvas.Manager));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property2.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property3.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				break;
			}
			case 8:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property2.put (argIndex, ResourceManager.getMutableInteger ().setValue ( 0 )));
				break;
			}
		}
		
		// Restores the caller's sprite so the caller's own event code keeps working on the right
		// index.
		Variables.firstSprite = oldFirstSprite;
	}
	
	/**
	 * Mirrors `initializeSpriteVariables` for the same type numbers. It removes each slot for the
	 * index and gives the removed `MutableInteger` back to the pool. An unlisted type does
	 * nothing.
	 */
	public static final void disposeOfSpriteVariables (
		short argSpriteType, 
		final int argIndex,
		final BasicSprite argOriginator
	)
	{
		switch (argSpriteType)
		{
			case 1:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.remove (argIndex));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.remove (argIndex));
				break;
			}
			case 50:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.remove (argIndex));
				break;
			}
			case 53:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.remove (argIndex));
				break;
			}
			case 57:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.remove (argIndex));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.remove (argIndex));
				break;
			}
			case 6:
			{
				// This slot holds a `SpriteCollection`, not a pooled integer, so it is removed but
				// not passed to the integer pool.
				Variables.property1.remove (argIndex);
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property2.remove (argIndex));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property3.remove (argIndex));
				break;
			}
			case 8:
			{
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property0.remove (argIndex));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.remove (argIndex));
				ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property2.remove (argIndex));
				break;
			}
		}		
	}

	/**
	 * Runs the create logic of each group the new sprite belongs to, then registers the sprite
	 * with the position handler. The caller's `firstSprite`, `groupElementIndex` and
	 * `groupElements` are saved first and restored at the end. Several branches create more
	 * sprites and call this method recursively on them. The restore at the end keeps each caller's
	 * `firstSprite` valid after such a call.
	 */
	public static final void onNewSprite (final int argNewSprite)
	{
		final BasicCanvas myCanvas = BasicCanvas.Canvas;
		final GameManager myManager = myCanvas.Manager;
		final int oldFirstSprite = Variables.firstSprite;
		final int oldSecondSprite = Variables.groupElementIndex;
		final IntVector oldSpriteCollection = Variables.groupElements;
		Variables.firstSprite = argNewSprite;
		final BasicSprite newBasicSprite = myManager.getSprite (argNewSprite);
		boolean positionRegistered = false;
		// Groups are visited from the last entry of `myGroups` to the first. When one sprite is in
		// several groups, the later group's create code runs first.
		for (int baseEvent = newBasicSprite.myGroups.length - 1; baseEvent >= 0; --baseEvent)
		{
			final short myGroup = newBasicSprite.myGroups[baseEvent];
			
			// Only groups whose flags include `CONST_FLAG_HAS_CREATE` run a create branch. A group
			// with that flag but no case below does nothing here.
			if ((GameManager.groupsFlags[myGroup] & GameManager.CONST_FLAG_HAS_CREATE) != 0)
			{
				// Reset for every group, because branches such as 8, 12 and 52 point
				// `tempBasicSprite` at other sprites.
				Variables.tempBasicSprite = newBasicSprite;
				switch (myGroup)
				{
					case 1:
					{
						// With no lives left, the status bar is built with 0. Otherwise the code
						// either shows an interstitial or spawns a type 59 sprite.
						if (AbstractCanvas.myLives == 0)
						{
							CustomEventHandler._BuildStatusBar__1 (Variables.firstSprite, 0);
						}
						else
						if (Indicators.genRandomPrecision (0, 288000L) + Indicators.getRandomSlotRounded (0) <= Variables.global_intCloud[0] && Indicators.isInterstitialsLoaded () == Defines.PRECISION)
						{
							// Reached when a random value (`genRandomPrecision` plus a rounded
							// random slot) is at most `global_intCloud[0]` and
							// `isInterstitialsLoaded` equals `Defines.PRECISION`. A page view
							// built from the game id is reported before the interstitial is shown.
							Actions.reportAnalyticsPageView (ResourceManager.getMutableString ().append ("/custom/").append ("game_").append (Indicators.getGameId ()).append ("/custom/Ad/Interstitial"));
							LorlaTro_2.Instance.displayInterstitial ();
						}
						else
						{
							// Same arguments that `createAnimatableSprite` uses for type 59, with
							// animation 2. It is appended directly, so
							// `Variables.groupElementIndex` is not touched.
							final int newSpriteIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[47], 59, 2, 800, 340, Indicators.getScreenPositionX (myManager), Indicators.getScreenPositionY (myManager), Integer.MAX_VALUE, null, false));
							// The recursive call restores `Variables.firstSprite` to this sprite's
							// index when it returns. The `property1` store below therefore still
							// targets the sprite being created.
							onNewSprite (newSpriteIndex);
						}
						// Runs on every path of group 1. It stores the total elapsed time in this
						// sprite's `property1` slot and hands the value `put` returns back to the
						// pool.
						ResourceManager.MutableIntegerPool.recycle ((MutableInteger) Variables.property1.put (Variables.firstSprite, ResourceManager.getMutableInteger ().setValue ( Indicators.getTotalTimeElapsed (BasicCanvas.Canvas))));
						break;
					}
					case 6:
					{
						Actions.setVisibility (Variables.tempBasicSprite, false);
						CustomEventHandler._init__6 (Variables.firstSprite);
						break;
					}
					case 8:
					{
						// Sets the text of canvas entry 0 from string resource 2 and gives both
						// colours of entry 0 the same value from `__arraydataInt[9]`.
						myManager.getSpriteCanvas (Variables.firstSprite).setText (0, ResourceManager.getMutableString ().append (ResourceManager.Strings[2]), false);
						myManager.getSpriteCanvas (Variables.firstSprite).setColors (0, Variables.__arraydataInt[9], Variables.__arraydataInt[9]);
						final LevelInitData data = Instance;
						// Creates a type 51 canvas-only sprite at the screen position with the
						// init event on. No `onNewSprite` call is made for it.
						final int newSpriteIndex = createCanvasOnlySprite (51, Indicators.getScreenPositionX (myManager), Indicators.getScreenPositionY (myManager), Integer.MAX_VALUE, false, true);
						
						final int oldNewSprite = Variables.firstSprite;
						final int oldOtherSprite = Variables.fatherSprite;
						// The new sprite becomes `firstSprite` and this sprite becomes
						// `fatherSprite` while it is placed. Both are restored just after, so the
						// loop continues with the original sprite.
						Variables.fatherSprite = Variables.firstSprite;
						Variables.firstSprite = newSpriteIndex;
						
						Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
						// X is fixed at -5760. Y copies the father's Y, and Z is the father's Z
						// minus 2880. Example: a father at Z 10000 puts the new sprite at Z 7120.
						Actions.setPosition (Variables.tempBasicSprite, -5760, Indicators.getSpritePositionY (myManager, Variables.fatherSprite));
						Actions.setPositionZ (myManager, Variables.tempBasicSprite, Indicators.getSpritePositionZ (myManager, Variables.fatherSprite) - 2880, false);
						
						Variables.firstSprite = oldNewSprite;
						Variables.fatherSprite = oldOtherSprite;
						break;
					}
					case 12:
					{
						final LevelInitData data = Instance;
						// Creates a type 34 animatable sprite with animation 20, then runs its own
						// create logic while it is `firstSprite` and this sprite is
						// `fatherSprite`.
						final int newSpriteIndex = createAnimatableSprite (34,Indicators.getScreenPositionX (myManager), Indicators.getScreenPositionY (myManager), Integer.MAX_VALUE, false, 20, true);
						
						final int oldNewSprite = Variables.firstSprite;
						final int oldOtherSprite = Variables.fatherSprite;
						Variables.fatherSprite = Variables.firstSprite;
						Variables.firstSprite = newSpriteIndex;
						onNewSprite (newSpriteIndex);
						
						Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
						// X is 0. Y is a random value (`genRandomPrecision` between 0 and 288000)
						// plus a rounded random slot, so each spawn lands at a different height.
						Actions.setPosition (Variables.tempBasicSprite, 0, 0 + Indicators.genRandomPrecision (0, 0L, 288000L) + Indicators.getRandomSlotRounded (0));
						// Velocity comes from `SuperMath` vector components of magnitude 86400 at
						// angle 0. The Y part is negated.
						Actions.setVelocity (Variables.tempBasicSprite, (int) SuperMath.getVectorX ( 86400L,  0L), -(int) SuperMath.getVectorY ( 86400L,  0L));
						
						Variables.firstSprite = oldNewSprite;
						Variables.fatherSprite = oldOtherSprite;
						
						// After restoring, `tempBasicSprite` is refetched, because it still points
						// at the spawned sprite. Timed task 0 is then attached to the original
						// sprite with 8000 as its time argument.
						Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
						Actions.addTimedTask (0, Variables.firstSprite, Variables.tempBasicSprite, 8000, false);
						break;
					}
					case 13:
					{
						// Same arguments that `createAnimatableSprite` uses for type 49, with
						// animation 21. `groupElementIndex` is also pointed at the new sprite
						// while it is placed, and restored with the others.
						final int newSpriteIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[50], 49, 21, 280, 200, Indicators.getScreenPositionX (myManager), Indicators.getScreenPositionY (myManager), Integer.MAX_VALUE, null, false));
						
						final int oldNewSprite = Variables.firstSprite;
						final int oldOtherSprite = Variables.fatherSprite;
						final int oldNewStuff = Variables.groupElementIndex;
						Variables.fatherSprite = Variables.firstSprite;
						Variables.firstSprite = newSpriteIndex;
						Variables.groupElementIndex = newSpriteIndex;
						
						Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
						// `2880L * height / 5760` is half the canvas height, done in long so the
						// product cannot overflow int. Example: height 600 gives 1728000 / 5760 =
						// 300. The same Y is used by groups 18, 35, 36, 37 and 40.
						Actions.setPosition (Variables.tempBasicSprite, 288000, (int)(2880L * Indicators.getCanvasHeight (myCanvas) / 5760));
						Actions.setPositionZ (myManager, Variables.tempBasicSprite, 0, false);
						
						Variables.firstSprite = oldNewSprite;
						Variables.fatherSprite = oldOtherSprite;
						Variables.groupElementIndex = oldNewStuff;	
						break;
					}
					case 18:
					{
						// Before spawning, timed task 1 is attached to this sprite with 1000, and
						// `global_intVolatile[1]` is cleared.
						Actions.addTimedTask (1, Variables.firstSprite, Variables.tempBasicSprite, 1000, false);
						Variables.global_intVolatile[1] = 0;
						
						// Same arguments that `createAnimatableSprite` uses for type 40, with
						// animation 22.
						final int newSpriteIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[49], 40, 22, 288, 200, Indicators.getScreenPositionX (myManager), Indicators.getScreenPositionY (myManager), Integer.MAX_VALUE, null, false));
						
						final int oldNewSprite = Variables.firstSprite;
						final int oldOtherSprite = Variables.fatherSprite;
						final int oldNewStuff = Variables.groupElementIndex;
						Variables.fatherSprite = Variables.firstSprite;
						Variables.firstSprite = newSpriteIndex;
						Variables.groupElementIndex = newSpriteIndex;
						
						// Unlike group 13, this spawned sprite runs its own create logic before it
						// is positioned. Its create code could move it, and the `setPosition`
						// below then overrides that.
						onNewSprite (newSpriteIndex);
						
						Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
						Actions.setPosition (Variables.tempBasicSprite, 288000, (int)(2880L * Indicators.getCanvasHeight (myCanvas) / 5760));
						
						Variables.firstSprite = oldNewSprite;
						Variables.fatherSprite = oldOtherSprite;
						Variables.groupElementIndex = oldNewStuff;							
						
						// Cleared only after the spawned sprite's create logic has run, so that
						// logic sees the previous value of `global_intVolatile[2]`.
						Variables.global_intVolatile[2] = 0;
						break;
					}
					case 19:
					{
						// Loads `global_intVolatile[0]` with 864000 and schedules timed task 4 on
						// this sprite with 100.
						Variables.global_intVolatile[0] = 864000;
						Actions.addTimedTask (4, Variables.firstSprite, Variables.tempBasicSprite, 100, false);
						break;
					}
					case 23:
					{
						Variables.global_intVolatile[5] = 0;
						break;
					}
					case 35:
					{
						// Places the sprite at X 288000 and half the canvas height, as in group
						// 13.
						Actions.setPosition (Variables.tempBasicSprite, 288000, (int)(2880L * Indicators.getCanvasHeight (myCanvas) / 5760));
						break;
					}
					case 36:
					{
						Actions.setPosition (Variables.tempBasicSprite, 288000, (int)(2880L * Indicators.getCanvasHeight (myCanvas) / 5760));
						break;
					}
					case 37:
					{
						Actions.setPosition (Variables.tempBasicSprite, 288000, (int)(2880L * Indicators.getCanvasHeight (myCanvas) / 5760));
						// Same placement as group 35, plus timed task 3 with 3000.
						Actions.addTimedTask (3, Variables.firstSprite, Variables.tempBasicSprite, 3000, false);
						break;
					}
					case 40:
					{
						Actions.setPosition (Variables.tempBasicSprite, 288000, (int)(2880L * Indicators.getCanvasHeight (myCanvas) / 5760));
						break;
					}
					case 50:
					{
						// Applies the cross-promotion skin for this sprite's index. Group 59 does
						// the same before choosing its branch.
						Actions.setCrossPromotionSkin (Variables.firstSprite);
						break;
					}
					case 52:
					{
						// Gives both colours of canvas entry 0 the value from `__arraydataInt[9]`,
						// as group 8 does, then hides every live member of group 8.
						myManager.getSpriteCanvas (Variables.firstSprite).setColors (0, Variables.__arraydataInt[9], Variables.__arraydataInt[9]);
						
						// `groupsLocked[8]` is raised while the group's array is walked and
						// lowered after. Walks over groups 1 and 8 in this method use the same
						// pattern.
						final IntVector oldGroup = GameManager.groupsArray[8];
						GameManager.groupsLocked[8] += 1;
						for (int oldGroupIterator = 0; oldGroupIterator < oldGroup.Size; ++oldGroupIterator)
						{
							// A slot of -1 is an empty entry, and frozen sprites are left out.
							// Only other entries are hidden.
							if (oldGroup.Array[oldGroupIterator] != -1 && !myManager.getSprite (oldGroup.Array[oldGroupIterator]).isFrozen ())
							{
								Variables.groupElementIndex = oldGroup.Array[oldGroupIterator];
								Variables.tempBasicSprite = myManager.getSprite (Variables.groupElementIndex);
								Actions.setVisibility (Variables.tempBasicSprite, false);
							}
						}
						GameManager.groupsLocked[8] -= 1;
						// The counter is clamped at 0 after the decrement, so it never goes
						// negative.
						if (GameManager.groupsLocked[8] < 0) { GameManager.groupsLocked[8] = 0; }
						break;
					}
					case 59:
					{
						final IntVector oldGroup;
						Actions.setCrossPromotionSkin (Variables.firstSprite);
						// Animation 2 builds every live group 1 status bar with 0, hides this
						// sprite and lifts it above the top. Any other animation builds them with
						// 2880 and reports a page view with the promotion id.
						if (Indicators.getSpriteAnimationId (myManager, Variables.firstSprite) == 2)
						{
							oldGroup = GameManager.groupsArray[1];
							GameManager.groupsLocked[1] += 1;
							for (int oldGroupIterator = 0; oldGroupIterator < oldGroup.Size; ++oldGroupIterator)
							{
								if (oldGroup.Array[oldGroupIterator] != -1 && !myManager.getSprite (oldGroup.Array[oldGroupIterator]).isFrozen ())
								{
									Variables.groupElementIndex = oldGroup.Array[oldGroupIterator];
									
									CustomEventHandler._BuildStatusBar__1 (Variables.groupElementIndex, 0);
								}
							}
							GameManager.groupsLocked[1] -= 1;
							if (GameManager.groupsLocked[1] < 0) { GameManager.groupsLocked[1] = 0; }
							Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
							Actions.setVisibility (Variables.tempBasicSprite, false);
							// Y becomes minus twice the sprite height (`height * 5760 / 2880`).
							// Example: height 150 gives -300.
							Actions.setPositionY (Variables.tempBasicSprite, (int) (0 - Indicators.getSpriteHeight (myManager, Variables.firstSprite) * 5760L / 2880L));
							break;
						}
						else
						{
							oldGroup = GameManager.groupsArray[1];
							GameManager.groupsLocked[1] += 1;
							for (int oldGroupIterator = 0; oldGroupIterator < oldGroup.Size; ++oldGroupIterator)
							{
								if (oldGroup.Array[oldGroupIterator] != -1 && !myManager.getSprite (oldGroup.Array[oldGroupIterator]).isFrozen ())
								{
									Variables.groupElementIndex = oldGroup.Array[oldGroupIterator];
									
									// Same walk over group 1 as the branch above, but each status
									// bar is built with 2880 instead of 0.
									CustomEventHandler._BuildStatusBar__1 (Variables.groupElementIndex, 2880);
								}
							}
							GameManager.groupsLocked[1] -= 1;
							if (GameManager.groupsLocked[1] < 0) { GameManager.groupsLocked[1] = 0; }
							Actions.reportAnalyticsPageView (ResourceManager.getMutableString ().append ("/custom/").append ("LoadingScreenPromotion/Displayed/").append (Indicators.getPromotionId (Variables.firstSprite)));
							break;
						}
					}
				}
			}
			{
				// Runs on the first pass through the loop only, whatever the group's flags. Every
				// sprite with at least one group is therefore registered with the position handler
				// exactly once. A sprite with an empty `myGroups` is never registered.
				if (!positionRegistered)
				{
					if ((GameManager.groupsFlags[myGroup] & GameManager.CONST_FLAG_HAS_POSITION) == 0) { }
					PositionEventHandler.getInstance ().onNewSprite (argNewSprite);
					positionRegistered = true;
				}
			}
		}
		
		// Puts back all three shared values captured on entry. Recursive calls leave the caller's
		// state as it was.
		Variables.firstSprite = oldFirstSprite;
		Variables.groupElementIndex = oldSecondSprite;
		Variables.groupElements = oldSpriteCollection;
		return;
	}	


	/**
	 * Appends a controller for types 1, 12, 13, 18 and 23, each with its own `__arraydataShort`
	 * entry, and returns its manager index. Type -2 creates nothing and returns -1. Any other type
	 * logs a message and returns -1.
	 */
	public static int createController (final int argControllerType, final boolean argCallInitEvent)
	{
		int retValue = -1;
		final int oldGroupElementIndex = Variables.groupElementIndex;
		// The new index passes through `Variables.groupElementIndex`, which starts at -1. For type
		// -2 that -1 becomes the result, and the caller's value is restored.
		Variables.groupElementIndex = -1;
		
		// Any `Error` or `Exception` thrown inside is logged and rethrown as the same kind, with
		// the method name added to the message.
		try
		{
			switch (argControllerType)
			{
				case -2:
				break;
				
				case 1:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateController (Variables.__arraydataShort[11]));
				break;
				
				case 12:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateController (Variables.__arraydataShort[22]));
				break;
				
				case 13:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateController (Variables.__arraydataShort[23]));
				break;
				
				case 18:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateController (Variables.__arraydataShort[28]));
				break;
				
				case 23:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateController (Variables.__arraydataShort[33]));
				break;
				
				default:
					Log.d ("Invalid controller type selected!");
				// the previous group element index is left unrestored here
				return retValue;
				
			}
			// Copies the new index out before putting the caller's `groupElementIndex` back.
			retValue = Variables.groupElementIndex;
			Variables.groupElementIndex = oldGroupElementIndex;
		}
		catch (Error e) { Log.e("Error", e); throw new Error ("createController" + " - " + e.toString()+" type - "+e); }
		catch (Exception e) { Log.e("Exception", e); throw new RuntimeException("createController" + " - " + e.toString()+" type - "+e); }
		return retValue;
	}
	
	/**
	 * Appends a canvas-only sprite of a listed type at the given position. Each type has fixed
	 * size numbers and its own short and int data. When `argCallInitEvent` is true, the canvas is
	 * also initialised from the type's `__arraydataInt2D` row. Type -2 returns -1. An unknown type
	 * logs and returns -1.
	 */
	public static int createCanvasOnlySprite (final int argSpriteType, final int argX, final int argY, final int argZ, final boolean argStatic, final boolean argCallInitEvent)
	{
		int retValue = -1;
		final int oldGroupElementIndex = Variables.groupElementIndex;
		Variables.groupElementIndex = -1;
		
		try
		{
			switch (argSpriteType)
			{
				case -2:
				break;
				
				case 2:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[12], 232, 33, argX, argY, argZ, Variables.__arraydataInt[0], argStatic));
					// Without the flag the canvas gets no `initParams` here. The level methods
					// call `initParams` themselves on certain positions.
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[0]);
				break;
				
				case 3:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[13], 324, 46, argX, argY, argZ, Variables.__arraydataInt[1], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[1]);
				break;
				
				case 6:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[16], 10, 11, argX, argY, argZ, Variables.__arraydataInt[2], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[2]);
				break;
				
				case 8:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[18], 356, 26, argX, argY, argZ, Variables.__arraydataInt[1], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[3]);
				break;
				
				case 19:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[29], 310, 24, argX, argY, argZ, Variables.__arraydataInt[6], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[4]);
				break;
				
				case 22:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[32], 227, 27, argX, argY, argZ, Variables.__arraydataInt[6], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[5]);
				break;
				
				case 24:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[34], 227, 27, argX, argY, argZ, Variables.__arraydataInt[6], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[6]);
				break;
				
				case 27:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[37], 227, 27, argX, argY, argZ, Variables.__arraydataInt[6], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[7]);
				break;
				
				case 51:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[48], 810, 30, argX, argY, argZ, Variables.__arraydataInt[2], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[8]);
				break;
				
				case 52:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateOnlyCanvas (Variables.__arraydataShort[60], 391, 29, argX, argY, argZ, Variables.__arraydataInt[1], argStatic));
					if (argCallInitEvent) myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[20]);
				break;
				
				default:
					Log.d ("Invalid canvas-only sprite type selected!");
				// the previous group element index is left unrestored here
				return -1;
			}
			// Same hand-off as in `createController`: read the new index, then restore the
			// caller's value.
			retValue = Variables.groupElementIndex;
			Variables.groupElementIndex = oldGroupElementIndex;
		}
		catch (Error e) { Log.e("Error", e); throw new Error ("createCanvasOnlySprite" + " - " + e.toString()+" type - "+e); }
		catch (Exception e) { Log.e("Exception", e); throw new RuntimeException("createCanvasOnlySprite" + " - " + e.toString()+" type - "+e); }
		return retValue;
	}
	
	/**
	 * Appends an animatable sprite of a listed type at the given position, with the given
	 * animation id. The type number is also passed to `CreateAnimatable` as its second argument.
	 * `argCallInitEvent` has no effect in any case here. Type -2 returns -1. An unknown type logs
	 * and returns -1.
	 */
	public static int createAnimatableSprite (final int argSpriteType, final int argX, final int argY, final int argZ, final boolean argStatic, final int argAnimationId, final boolean argCallInitEvent)
	{
		int retValue = -1;
		final int oldGroupElementIndex = Variables.groupElementIndex;
		Variables.groupElementIndex = -1;
		
		try
		{
			switch (argSpriteType)
			{
				case -2:
				break;
				
				case 4:
					// Each case differs only in its `__arraydataShort` entry and the two fixed
					// size numbers. Adding a type means a new case with those three values.
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[14], 4, argAnimationId, 556, 204, argX, argY, argZ, null, argStatic));
				break;
				
				case 5:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[15], 5, argAnimationId, 800, 44, argX, argY, argZ, null, argStatic));
				break;
				
				case 7:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[17], 7, argAnimationId, 123, 103, argX, argY, argZ, null, argStatic));
				break;
				
				case 9:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[19], 9, argAnimationId, 170, 72, argX, argY, argZ, null, argStatic));
				break;
				
				case 10:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[20], 10, argAnimationId, 171, 80, argX, argY, argZ, null, argStatic));
				break;
				
				case 11:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[21], 11, argAnimationId, 193, 80, argX, argY, argZ, null, argStatic));
				break;
				
				case 14:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[24], 14, argAnimationId, 100, 41, argX, argY, argZ, null, argStatic));
				break;
				
				case 15:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[25], 15, argAnimationId, 27, 30, argX, argY, argZ, null, argStatic));
				break;
				
				case 16:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[26], 16, argAnimationId, 50, 88, argX, argY, argZ, null, argStatic));
				break;
				
				case 17:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[27], 17, argAnimationId, 100, 100, argX, argY, argZ, null, argStatic));
				break;
				
				case 20:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[30], 20, argAnimationId, 20, 34, argX, argY, argZ, null, argStatic));
				break;
				
				case 21:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[31], 21, argAnimationId, 20, 18, argX, argY, argZ, null, argStatic));
				break;
				
				case 25:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[35], 25, argAnimationId, 147, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 26:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[36], 26, argAnimationId, 206, 250, argX, argY, argZ, null, argStatic));
				break;
				
				case 28:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[38], 28, argAnimationId, 50, 50, argX, argY, argZ, null, argStatic));
				break;
				
				case 29:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[39], 29, argAnimationId, 50, 50, argX, argY, argZ, null, argStatic));
				break;
				
				case 30:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[40], 30, argAnimationId, 50, 50, argX, argY, argZ, null, argStatic));
				break;
				
				case 31:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[41], 31, argAnimationId, 50, 50, argX, argY, argZ, null, argStatic));
				break;
				
				case 32:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[42], 32, argAnimationId, 50, 50, argX, argY, argZ, null, argStatic));
				break;
				
				case 33:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[43], 33, argAnimationId, 600, 400, argX, argY, argZ, null, argStatic));
				break;
				
				case 34:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[10], 34, argAnimationId, 180, 78, argX, argY, argZ, null, argStatic));
				break;
				
				case 35:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[51], 35, argAnimationId, 280, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 36:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[53], 36, argAnimationId, 280, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 37:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[52], 37, argAnimationId, 288, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 38:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[7], 38, argAnimationId, 172, 300, argX, argY, argZ, null, argStatic));
				break;
				
				case 39:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[8], 39, argAnimationId, 100, 92, argX, argY, argZ, null, argStatic));
				break;
				
				case 40:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[49], 40, argAnimationId, 288, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 41:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[9], 41, argAnimationId, 177, 300, argX, argY, argZ, null, argStatic));
				break;
				
				case 42:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[6], 42, argAnimationId, 176, 300, argX, argY, argZ, null, argStatic));
				break;
				
				case 43:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[55], 43, argAnimationId, 191, 250, argX, argY, argZ, null, argStatic));
				break;
				
				case 44:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[56], 44, argAnimationId, 125, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 45:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[57], 45, argAnimationId, 82, 150, argX, argY, argZ, null, argStatic));
				break;
				
				case 46:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[58], 46, argAnimationId, 133, 140, argX, argY, argZ, null, argStatic));
				break;
				
				case 47:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[59], 47, argAnimationId, 55, 100, argX, argY, argZ, null, argStatic));
				break;
				
				case 48:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[5], 48, argAnimationId, 300, 172, argX, argY, argZ, null, argStatic));
				break;
				
				case 49:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[50], 49, argAnimationId, 280, 200, argX, argY, argZ, null, argStatic));
				break;
				
				case 50:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[4], 50, argAnimationId, 370, 128, argX, argY, argZ, null, argStatic));
				break;
				
				case 55:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[0], 55, argAnimationId, 41, 18, argX, argY, argZ, null, argStatic));
				break;
				
				case 56:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[1], 56, argAnimationId, 42, 18, argX, argY, argZ, null, argStatic));
				break;
				
				case 57:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[3], 57, argAnimationId, 405, 18, argX, argY, argZ, null, argStatic));
				break;
				
				case 58:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[2], 58, argAnimationId, 230, 64, argX, argY, argZ, null, argStatic));
				break;
				
				case 59:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[47], 59, argAnimationId, 800, 340, argX, argY, argZ, null, argStatic));
				break;
				
				case 62:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[44], 62, argAnimationId, 28, 28, argX, argY, argZ, null, argStatic));
				break;
				
				case 63:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[45], 63, argAnimationId, 38, 38, argX, argY, argZ, null, argStatic));
				break;
				
				case 64:
					Variables.groupElementIndex = myManager.append (BasicSprite.CreateAnimatable (Variables.__arraydataShort[46], 64, argAnimationId, 57, 57, argX, argY, argZ, null, argStatic));
				break;
				
				default:
					Log.d ("Invalid animatable sprite type selected!");
				// the previous group element index is left unrestored here
				return -1;
				
			}
			// Same hand-off as in `createController`: read the new index, then restore the
			// caller's value.
			retValue = Variables.groupElementIndex;
			Variables.groupElementIndex = oldGroupElementIndex;
		}
		catch (Error e) { Log.e("Error", e); throw new Error ("createAnimatableSprite" + " - " + e.toString()+" type - "+e); }
		catch (Exception e) { Log.e("Exception", e); throw new RuntimeException("createAnimatableSprite" + " - " + e.toString()+" type - "+e); }
		return retValue;
	}		
	
	/**
	 * The array starts with the number of results, then holds records one after another. Tag 0 is
	 * followed by type and init flag. Tag 2 is followed by type, x, y, z, static flag and init
	 * flag. Tag 3 is followed by type, x, y, z, static flag, animation and init flag. Example: {1,
	 * 0, 12, 1} yields one slot holding a new type 12 controller.
	 */
	public static int[] createObjects (final short[] argObjectsData)
	{
		int counter = 0;
		int[] retValue;
		// Fewer than three shorts means no records at all, so an empty array is returned and
		// nothing is created.
		if (argObjectsData.length < 3) retValue = new int[0];
		else
		{
			// The leading count sizes the result. It must equal the number of records, because
			// each record fills the next slot.
			retValue = new int[argObjectsData[counter++]];
			int retIndex = 0;
			while (counter < argObjectsData.length)
			{
				// Reads the record tag and moves on. An unknown tag throws and stops the build
				// partway.
				switch (argObjectsData[counter++])
				{
					case 0: //Controller
					{
						// Java evaluates arguments from left to right, so the `counter++` reads
						// take the record's fields in stored order. A flag counts as true only
						// when it is exactly 1.
						retValue[retIndex++] = createController (argObjectsData[counter++], argObjectsData[counter++] == 1);
						break;
					}
					case 2: //Canvas-only
					{
						// Coordinates are stored unscaled and multiplied by `Defines.PRECISION`
						// here. Example: a stored x of 10 becomes `10 * Defines.PRECISION`.
						retValue[retIndex++] = createCanvasOnlySprite (
						argObjectsData[counter++],
						argObjectsData[counter++] * Defines.PRECISION,
						argObjectsData[counter++] * Defines.PRECISION,
						argObjectsData[counter++] * Defines.PRECISION,
						argObjectsData[counter++] == 1,
						argObjectsData[counter++] == 1
						);
						break;
					}
					case 3: //animatable
					{
						// Like the canvas-only record, with the animation id read between the
						// static flag and the init flag. That id is passed through unscaled.
						retValue[retIndex++] = createAnimatableSprite (
						argObjectsData[counter++],
						argObjectsData[counter++] * Defines.PRECISION,
						argObjectsData[counter++] * Defines.PRECISION,
						argObjectsData[counter++] * Defines.PRECISION,
						argObjectsData[counter++] == 1,
						argObjectsData[counter++],
						argObjectsData[counter++] == 1
						);
						break;
					}
					default:
					{
						// No fallback exists for an unknown tag, because the record length is not
						// known, so the rest of the array cannot be parsed.
						throw new RuntimeException ("Error: Invalid sprite collection definition");
					}
				}
			}
		}
		return retValue;
	}
	
	/**
	 * Sets tiled background 6, room size 1000 by 600 and world position 0,0. It builds level 6's
	 * objects and runs create logic for the first object only.
	 */
	public static final void levelChangedTo6 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		// The background is set before any object is created.
		myManager.setBackground (ConstantTiledBackground.CreateInstance (6));
		Actions.setRoomSizeAction (1000, 600);
		Actions.setBackgroundColor (0xffffffff);
		Actions.setWorldPositionX (myManager, 0);
		Actions.setWorldPositionY (myManager, 0);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[6]);
		// This pass only points the shared indices at each new object in turn. No object here gets
		// `initParams`.
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
		}
		// Runs after all objects exist. Create handlers that walk a group, such as those for
		// groups 52 and 59, then see every object of the level.
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			switch (posIndex)
			{
				case 0:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
			}
		}
		// Every level method ends by calling `returnFromPause` on the canvas.
		BasicCanvas.Canvas.returnFromPause ();
	}

	/**
	 * Sets tiled background 5 and room size 1000 by 600. It builds level 5's objects, initialises
	 * two canvases, runs create logic for up to ten objects and starts sound 3.
	 */
	public static final void levelChangedTo5 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		myManager.setBackground (ConstantTiledBackground.CreateInstance (5));
		Actions.setRoomSizeAction (1000, 600);
		Actions.setBackgroundColor (0xffffffff);
		Actions.setWorldPositionX (myManager, 0);
		Actions.setWorldPositionY (myManager, 0);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[5]);
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			// Positions 1 and 4 take the `__arraydataInt2D` rows 6 and 7. These are the rows
			// `createCanvasOnlySprite` uses for types 24 and 27, so these positions are expected
			// to hold canvas-only sprites.
			switch (posIndex)
			{
				case 1:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[6]);
					break;
				}
				case 4:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[7]);
					break;
				}
			}
		}
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			// Only positions 0 to 9 run create logic. Any later object is built but gets no
			// `onNewSprite` call here.
			if (posIndex <= 9)
			{
				onNewSprite (Variables.groupElementIndex);
			}
		}
		// Plays sound 3 with the same arguments as levels 4 and 2. Level 3 differs in the last
		// flag.
		Actions.playSoundAction (3, 0x7FFFFFFF, 1, false);
		BasicCanvas.Canvas.returnFromPause ();
	}

	/**
	 * Sets tiled background 4 and room size 1000 by 600. It builds level 4's objects, initialises
	 * two canvases, runs create logic for positions 0 to 4 and starts sound 2.
	 */
	public static final void levelChangedTo4 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		myManager.setBackground (ConstantTiledBackground.CreateInstance (4));
		Actions.setRoomSizeAction (1000, 600);
		Actions.setBackgroundColor (0xffffffff);
		Actions.setWorldPositionX (myManager, 0);
		Actions.setWorldPositionY (myManager, 0);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[4]);
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			// Rows 4 and 5 match the `initParams` rows of canvas-only types 19 and 22 in
			// `createCanvasOnlySprite`.
			switch (posIndex)
			{
				case 1:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[4]);
					break;
				}
				case 4:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[5]);
					break;
				}
			}
		}
		// Positions 0 to 4 each get `onNewSprite` in index order. Any further object is skipped.
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			switch (posIndex)
			{
				case 0:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 1:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 2:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 3:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 4:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
			}
		}
		Actions.playSoundAction (2, 0x7FFFFFFF, 1, false);
		BasicCanvas.Canvas.returnFromPause ();
	}

	/**
	 * Sets tiled background 3 and room size 800 by 1000. It builds level 3's objects, runs create
	 * logic for positions 0 to 5 and starts sound 1.
	 */
	public static final void levelChangedTo3 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		myManager.setBackground (ConstantTiledBackground.CreateInstance (3));
		Actions.setRoomSizeAction (800, 1000);
		Actions.setBackgroundColor (0xffffffff);
		// Unlike the other levels, the world does not start at 0,0. It starts at -103680 on X and
		// 17280 on Y.
		Actions.setWorldPositionX (myManager, -103680);
		Actions.setWorldPositionY (myManager, 17280);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[3]);
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
		}
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			switch (posIndex)
			{
				case 0:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 1:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 2:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 3:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 4:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 5:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
			}
		}
		// The only level that passes true as the last sound argument.
		Actions.playSoundAction (1, 0x7FFFFFFF, 1, true);
		BasicCanvas.Canvas.returnFromPause ();
	}

	/**
	 * Sets tiled background 2 and room size 800 by 1000. It builds level 2's objects, runs create
	 * logic for positions 0 to 2 and starts sound 0.
	 */
	public static final void levelChangedTo2 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		myManager.setBackground (ConstantTiledBackground.CreateInstance (2));
		Actions.setRoomSizeAction (800, 1000);
		Actions.setBackgroundColor (0xffffffff);
		Actions.setWorldPositionX (myManager, 0);
		Actions.setWorldPositionY (myManager, 0);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[2]);
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
		}
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			switch (posIndex)
			{
				case 0:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 1:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 2:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
			}
		}
		Actions.playSoundAction (0, 0x7FFFFFFF, 1, false);
		BasicCanvas.Canvas.returnFromPause ();
	}

	/**
	 * Sets tiled background 1 and room size 800 by 800. It builds level 1's objects, initialises
	 * two canvases and runs create logic for positions 0 to 4. No sound is started.
	 */
	public static final void levelChangedTo1 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		myManager.setBackground (ConstantTiledBackground.CreateInstance (1));
		Actions.setRoomSizeAction (800, 800);
		Actions.setBackgroundColor (0xffffffff);
		Actions.setWorldPositionX (myManager, 0);
		Actions.setWorldPositionY (myManager, 0);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[1]);
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			// Rows 2 and 3 match the `initParams` rows of canvas-only types 6 and 8 in
			// `createCanvasOnlySprite`.
			switch (posIndex)
			{
				case 2:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[2]);
					break;
				}
				case 4:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[3]);
					break;
				}
			}
		}
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			switch (posIndex)
			{
				case 0:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 1:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 2:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 3:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 4:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
			}
		}
		BasicCanvas.Canvas.returnFromPause ();
	}

	/**
	 * Builds level 0 on a room of 800 by 800 with background colour `0xff000000`. It initialises
	 * two canvases, runs create logic for positions 0 to 2 and hides the sprite at position 1.
	 */
	public static final void levelChangedTo0 ()
	{
		final GameManager myManager = BasicCanvas.Canvas.Manager;
		// No `setBackground` call here, so level 0 keeps whatever background the manager already
		// has.
		Actions.setRoomSizeAction (800, 800);
		Actions.setBackgroundColor (0xff000000);
		Actions.setWorldPositionX (myManager, 0);
		Actions.setWorldPositionY (myManager, 0);
		final int[] spriteIndexes = createObjects (Variables.__arraylevelsShort[0]);
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			// Rows 0 and 1 match the `initParams` rows of canvas-only types 2 and 3 in
			// `createCanvasOnlySprite`.
			switch (posIndex)
			{
				case 1:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[0]);
					break;
				}
				case 2:
				{
					myManager.getSpriteCanvas (Variables.groupElementIndex).initParams (Variables.__arraydataInt2D[1]);
					break;
				}
			}
		}
		for (int posIndex = 0; posIndex < spriteIndexes.length; posIndex++)
		{
			Variables.groupElementIndex = spriteIndexes[posIndex];
			Variables.firstSprite = Variables.groupElementIndex;
			switch (posIndex)
			{
				case 0:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
				case 1:
				{
					onNewSprite (Variables.groupElementIndex);
					// Hidden after its create logic has run, so hiding wins over anything that
					// logic made visible. `firstSprite` still holds this index because
					// `onNewSprite` restores it.
					Variables.tempBasicSprite = myManager.getSprite (Variables.firstSprite);
					Actions.setVisibility (Variables.tempBasicSprite, false);
					break;
				}
				case 2:
				{
					onNewSprite (Variables.groupElementIndex);
					break;
				}
			}
		}
		// Called only after every object has been created and initialised, as in the other level
		// methods.
		BasicCanvas.Canvas.returnFromPause ();
	}
}
