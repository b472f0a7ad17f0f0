/*
 * Keeps the registry of live game objects for one level and drives them each frame. Each object
 * gets an integer id that is its slot in one update list, where slot 0 is reserved for the tiled
 * background and freed slots are reused. Adding or removing an object keeps its paint list entry,
 * the animation list, the per-group id lists and the event handler registrations in step. Each
 * update applies a pending freeze or thaw, updates and animates every unfrozen object, then
 * compacts the id lists; queued removals are applied by flushRemovalQueue. The camera follows an
 * optional tracked sprite, and rendering paints the background, then sprites by ascending Z, then
 * overlay sprites.
 */
package LorlaTro.events;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.LevelInitData;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.PhysicalSprite;
import LorlaTro.tools.TiledBackground;
import LorlaTro.tools.Variables;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

/**
 * Singleton acquired through getInstance; as an IUpdatable it has the same per-frame update
 * signature as the objects it drives.
 */
public final class GameManager  implements IUpdatable {
	/**
	 * Per-group lists of sprite ids, indexed by group number; ids are added to a group's list only
	 * for groups whose flags include CONST_FLAG_TARGET.
	 */
	public static IntVector[] groupsArray = new IntVector[72];
	/**
	 * Copy-on-write marks per group: when an entry is above zero, the next add or remove replaces
	 * that group's list with a clone and resets the mark to zero, so a holder of the old list
	 * reference keeps an unchanged list.
	 */
	public static int[] groupsLocked;
	private static GameManager _instance = null;
	/**
	 * Per-group bitmask of the CONST_FLAG_ values below, indexed by the same group numbers as
	 * groupsArray.
	 */
	public static final int[] groupsFlags = Variables.__arraydataInt[14];
	public static final int CONST_FLAG_CONTAINS_PROPERTIES = 1;
	public static final int CONST_FLAG_TARGET = 2;
	public static final int CONST_FLAG_HAS_CREATE = 4;
	public static final int CONST_FLAG_HAS_DESTROY = 8;
	public static final int CONST_FLAG_HAS_COLLISION = 16;
	public static final int CONST_FLAG_HAS_CONDITION = 0x20;
	public static final int CONST_FLAG_HAS_POSITION = 0x40;
	public static final int CONST_FLAG_HAS_DISTANCE = 0x80;

	/**
	 * Top-left of the visible area in world coordinates; WorldStateNumber goes up once for each
	 * axis that actually changes, so readers can detect camera moves by comparing it.
	 */
	public static int WorldPositionX = 0, WorldPositionY = 0;
	public static int WorldStateNumber = 0;
	/**
	 * Dead-zone rectangle, relative to the world position, inside which the tracked sprite may
	 * move without scrolling the camera.
	 */
	public static int TrackedInstancePositionX = 0, TrackedInstancePositionY = 0, TrackedInstancePositionWidth = 0, TrackedInstancePositionHeight = 0;
	/**
	 * Ids appended since the start of the current update; only the keys matter, every value is the
	 * same placeholder object.
	 */
	public static IntHashtable myNewlyAddedInstance;
	private static Object dummyObject = new Object();
	/**
	 * Holds one of the FREEZE_ values, compared with ==; a request set here is applied at the
	 * start of the next update and then reset to FREEZE_NONE.
	 */
	public int FreezeState = FREEZE_NONE;
	public static final int FREEZE_NONE = 1;
	public static final int FREEZE_FREEZING = 2;
	public static final int FREEZE_THAWING = 4;
	/**
	 * Canvas total elapsed time captured at the first of a run of nested freezes and written back
	 * on thaw.
	 */
	private int mFrozenTime;	
	/**
	 * Last tracked-sprite position the camera was computed for; Integer.MAX_VALUE forces a
	 * recompute.
	 */
	private int myLastUpdatedRelativeSpriteX;
	private int myLastUpdatedRelativeSpriteY;
	private Timer myTimer;
	/**
	 * Sprite the camera follows, or null for a camera that stays where it is.
	 */
	public static BasicSprite myRelativeSprite = null;
	/**
	 * When true, the camera follows without being clamped to the room bounds.
	 */
	public static boolean TrackInfinite = true;
	/**
	 * Returns the single manager instance. The constructor is private, so the
	 * manager can only be acquired with the 'getInstance' call.
	 */
	public static GameManager getInstance() {
		// Lazy creation; the constructor also builds all group lists, the timer and the reserved
		// slot 0.
		if (_instance == null) {
			_instance = new GameManager();
		}

		return _instance;
	}
	/**
	 * Cleared at the start of every update.
	 */
	public boolean DispatchPauseEvent = false;
	/**
	 * Sprites to unfreeze right after the next freeze is applied; consumed and reset to null at
	 * that point.
	 */
	private Vector mFreezeExcludes = null;
	/**
	 * Number of freeze transitions since the last thaw; only the first one records the time and
	 * prepares touch flushing.
	 */
	private int mNestedFreezeCount = 0;
	private GameManager() {
		//pre-populate the groupsArray
		for (int i = 0; i < (groupsArray.length); i++) {
			groupsArray[i] = new IntVector(32);
		}
		myNewlyAddedInstance = new IntHashtable();
		this.setTimer(new Timer());
		// removeAll leaves the update list holding only the null slot 0, so the first appended
		// sprite gets id 1 and setBackground has a slot 0 to write.
		removeAll();
		// Sized to groupsArray so every group has a copy-on-write mark starting at zero.
		groupsLocked = new int[groupsArray.length];
	}
	public void renderScene(GraphicsEx g, int backColor) {
		// The clip is reset to the whole internal surface so clipping left by earlier drawing
		// cannot cut off the scene.
		g.setClip(0, 0, AbstractCanvas.InternalWidth, AbstractCanvas.InternalHeight);

		renderSceneFully(g, backColor);
	}
	/**
	 * True only while flushDestroyedEventQueue is walking its queue.
	 */
	public boolean myFlushingDestroyedEventQueue = false;
	public void renderSceneFully(GraphicsEx g, int backColor) {
		// The fill is only needed when there is no background or the background leaves some tiles
		// empty, since a full tiled layer covers the surface.
		if (myBackground == null || myBackground.hasEmptyTiles()) {

			g.setColor(backColor);
			g.fillRect(0, 0, AbstractCanvas.InternalWidth, AbstractCanvas.InternalHeight);
		}
		if (myBackground != null) {
			myBackground.getTiledLayer().paint(g);
		}

		// Overlay sprites are painted after the main list, so they appear above every main-list
		// sprite whatever their Z.
		renderSpriteQueue(g, mySprites);
		renderSpriteQueue(g, myOverlaySprites);

		g.flushPendingGraphics();
	}
	/**
	 * Sprites drawn above the main list; replaceSpriteInSortedList removes a sprite from both
	 * lists before putting it into one.
	 */
	public Vector myOverlaySprites = new Vector();

	/**
	 * Paints in list order, so with the lists sorted by ascending Z a later entry covers an
	 * earlier one.
	 */
	private static final void renderSpriteQueue(GraphicsEx g, Vector spriteQueue) {
		int size = spriteQueue.size();
		for (int i = 0; i < size; i++) {
			BasicSprite bs = (BasicSprite) spriteQueue.elementAt(i);
			bs.myPhysicalSprite.paint(g);
		}
	}

	/**
	 * Reinserts the sprite by its current Z into the chosen list after taking it out of both; use
	 * it after a Z change or to move a sprite between the overlay and main layers.
	 */
	public void replaceSpriteInSortedList(BasicSprite sprite, boolean isOverlay) {
		if (isOverlay) {
			mySprites.removeElement(sprite);
			myOverlaySprites.removeElement(sprite);

			addSpriteToSortedList(myOverlaySprites, sprite);

		} else {

			myOverlaySprites.removeElement(sprite);
			mySprites.removeElement(sprite);
			addSpriteToSortedList(mySprites, sprite);
		}

	}

	/**
	 * Keeps the list sorted by ascending logical Z with equal Zs in insertion order; a Z of
	 * Integer.MAX_VALUE skips the search and goes straight to the end.
	 */
	private static final void addSpriteToSortedList(Vector list, BasicSprite sprite) {
		if (list.size() == 0 || sprite.myPhysicalSprite.getLogicalZ() == Integer.MAX_VALUE) {
			list.addElement(sprite);
		} else {
			//binary search for the insertion point, placing the sprite
			//after any sprites with the same Z
			int rangeStart = 0, rangeEnd = list.size();

			// handle special cases
			BasicSprite sp = (BasicSprite) list.elementAt(0);
			int i = 0, spriteZ = 0;
			int insertionZ = sprite.myPhysicalSprite.getLogicalZ();
			int lowerZ = sp.myPhysicalSprite.getLogicalZ();
			if (insertionZ < lowerZ) {
				list.insertElementAt(sprite, 0);
			} else {
				sp = (BasicSprite) list.elementAt(list.size() - 1);
				lowerZ = sp.myPhysicalSprite.getLogicalZ();

				// The search only runs when the new Z is strictly below the last Z, so an element
				// equal to the new Z is never the last one and elementAt(i + 1) in the equal
				// branch stays in range; a Z not below the last goes to the end, after any equal
				// Zs there.
				if (insertionZ < lowerZ) {

					do {
						i = (rangeStart + rangeEnd) / 2;
						sp = (BasicSprite) list.elementAt(i);
						spriteZ = sp.myPhysicalSprite.getLogicalZ();

						if (insertionZ < spriteZ) {
							rangeEnd = i;
						} else if (insertionZ > spriteZ) {
							rangeStart = i + 1;
						} else {
							// On an equal Z the search continues to the right while the next
							// element has the same Z; otherwise i is the last equal element and
							// the loop stops. Example: Zs [1, 3, 3, 5], inserting 3, hits Z 3 at i
							// = 2, sees 5 next and breaks.
							sp = (BasicSprite) list.elementAt(i + 1);
							if (insertionZ == sp.myPhysicalSprite.getLogicalZ()) {
								rangeStart = i + 1;
							} else {
								break;
							}
						}
					} while (rangeEnd > rangeStart);
					// Step past the found element unless it has a higher Z. Continuing the
					// example, i becomes 3, giving [1, 3, 3, 3, 5]; with Zs [1, 3, 5] and Z 4 the
					// search ends at i = 2 on Z 5, which stays, giving [1, 3, 4, 5].
					if (insertionZ >= spriteZ) {
						i++;
					}
					list.insertElementAt(sprite, i);
				} else {
					list.addElement(sprite);
				}
			}
		}
	}

	/**
	 * Single-entry cache for getSprite; reset wherever slots may have been cleared.
	 */
	private int myLastBasicSpriteIndex = -1;
	private BasicSprite myLastBasicSprite = null;
	/**
	 * Main paint list of sprites that have a physical sprite, sorted by ascending Z.
	 */
	public Vector mySprites = new Vector();//only the original List
	/**
	 * Ids of sprites whose animation is advanced each frame.
	 */
	private IntVector myAnimVector = new IntVector();
	/**
	 * Slot list indexed by sprite id; null marks a free slot, slot 0 holds the background.
	 */
	private Vector myUpdateVector = new Vector();
	/**
	 * Freed ids, reused last-in first-out by append.
	 */
	private IntVector myUpdateVectorEmptySlots = new IntVector(256);
	/**
	 * Pending removals, where a first entry of Integer.MAX_VALUE means remove everything, and ids
	 * queued for destroyed-event handling.
	 */
	private IntVector mySpritesToRemoveQueue = new IntVector(128), mySpritesToRemoveWithEvent = new IntVector(128);

	/**
	 * Use to set the animation for the object represented by the sprite.
	 * It does nothing if the sprite's current animation is not interruptible.
	 * @param sprite the sprite to animate
	 * @param sequence the sequence to animate
	 * @param once whether the sequence runs only once
	 * @param interruptable whether a run-once sequence may be interrupted
	 */
	public void setAnimation(BasicSprite sprite, int sequence, boolean once, boolean interruptable) {

		boolean oldAnimatable;
		boolean newAnimatable = true;
		// Nothing changes when the current animation is not interruptible. A sprite counts as
		// animatable when its sequence has more than one frame or it runs once, and the animation
		// list is only touched when that status flips, so a sprite is not added twice.
		if (sprite.myPhysicalSprite.myMovableSprite.IsInterruptible()) {
			//first check if the old is animatable
			oldAnimatable = (sprite.myPhysicalSprite.myMovableSprite.getAnimationLength() > 1 || sprite.myPhysicalSprite.myMovableSprite.IsRunningOnce);
			//set the  new animation
			if (once) {
				sprite.myPhysicalSprite.myMovableSprite.setAnimationRunOnce(sequence, interruptable);
				// A run-once sequence always counts as animatable, so the sprite stays in the
				// animation list until animate reports it finished.
				newAnimatable = true;
			} else {
				sprite.myPhysicalSprite.myMovableSprite.setAnimation(sequence);
				newAnimatable = (sprite.myPhysicalSprite.myMovableSprite.getAnimationLength() > 1);
			}
			if (oldAnimatable && !newAnimatable) {
				// getSpriteIndex is a linear search of the slot list.
				myAnimVector.removeElement(getSpriteIndex(sprite));

			} else if (!oldAnimatable && newAnimatable) {
				appendAnimatable(getSpriteIndex(sprite));
			}
		}
	}
	/**
	 * World scroll speed, set by callers and reset to zero by updateWorldPosition when no sprite
	 * is tracked.
	 */
	private int myWorldVelocityX = 0;
	private int myWorldVelocityY = 0;

	/**
	 * append appends a sprite to the updating vector
	 * And populates some usefull vectors as well
	 *
	 * @param sprite the sprite to add
	 * @return the index of the sprite in the update vector
	 */
	public int append(BasicSprite sprite) {
		int spriteId;
		// Reuse the most recently freed id if there is one; otherwise grow the list so the new id
		// is its last index. Example: with slots 0 to 4 taken and none free, the sprite gets id 5.
		if (myUpdateVectorEmptySlots.ItemCount == 0) {
			myUpdateVector.addElement(sprite);
			spriteId = myUpdateVector.size() - 1;
		} else {
			spriteId = myUpdateVectorEmptySlots.Array[myUpdateVectorEmptySlots.Size - 1];
			myUpdateVectorEmptySlots.removeElementAt(myUpdateVectorEmptySlots.Size - 1);
			myUpdateVector.setElementAt(sprite, spriteId);
		}
		// Only sprites with a physical sprite are drawn, and only those whose sequence has more
		// than one frame join the animation list.
		if (sprite.myPhysicalSprite != null) {
			addSpriteToSortedList(mySprites, sprite);
			if (sprite.myPhysicalSprite.myMovableSprite != null && sprite.myPhysicalSprite.myMovableSprite.getAnimationLength() > 1) {
				appendAnimatable(spriteId);
			}
		}
		short[] groups = sprite.myGroups;
		short group;
		for (int i = groups.length - 1; i >= 0; i--) {
			group = groups[i];
			// Target groups record the id so their members can be looked up; a list whose
			// copy-on-write mark is set is cloned before the add.
			if ((GameManager.groupsFlags[group] & GameManager.CONST_FLAG_TARGET) != 0) {

				if (groupsArray[group] == null) {
					groupsArray[group] = new IntVector(32);
				}
				if (groupsLocked[group] > 0) {
					groupsArray[group] = groupsArray[group].clone();
					groupsLocked[group] = 0;
				}
				groupsArray[group].addElement(spriteId);
			}
			// Groups with properties get their per-sprite variables set up under this id.
			if ((GameManager.groupsFlags[group] & GameManager.CONST_FLAG_CONTAINS_PROPERTIES) != 0) {
				LevelInitData.initializeSpriteVariables(group, spriteId, sprite);
			}
		}

		// The id counts as newly added until the next update clears the set.
		if (!myNewlyAddedInstance.containsKey(spriteId)) {
			myNewlyAddedInstance.put(spriteId, GameManager.dummyObject);
		}
		return spriteId;
	}

	private void appendAnimatable(int spriteIndex) {
		myAnimVector.addElement(spriteIndex);
	}

	/**
	 * Compares the UID as well as the slot, so an id whose slot was freed and reused by another
	 * sprite reports false. The index must lie within the slot list, as Vector.elementAt throws
	 * otherwise.
	 */
	public boolean spriteExists(int spriteIndex, int UID) {
		BasicSprite sprite = (BasicSprite) myUpdateVector.elementAt(spriteIndex);
		return (sprite != null && sprite.myUID == UID);
	}

	/**
	 * Walks every slot, including the background in slot 0; empty slots are skipped.
	 */
	public void freezeAll(boolean flag) {
		Enumeration enu = myUpdateVector.elements();
		while (enu.hasMoreElements()) {
			IUpdatable updatable = (IUpdatable) enu.nextElement();
			if (updatable != null) {

				updatable.setFrozen(flag);
			}
		}

	}

	public void removeAll() {

		// Slot 0 holds the background, so it is disposed here and the loop below starts at 1.
		if (myBackground != null) {
			myBackground.dispose();
			myBackground = null;
		}
		// Each remove call unregisters the sprite from groups, pools and handlers; the freed ids
		// it records are dropped by the clears that follow.
		for (int i = 1; i < myUpdateVector.size(); i++) {
			if (myUpdateVector.elementAt(i) != null) {
				remove(i);
			}
		}
		myUpdateVector.removeAllElements();
		myUpdateVectorEmptySlots.removeAllElements();
		myAnimVector.removeAllElements();
		mySpritesToRemoveQueue.removeAllElements();
		// Re-reserve slot 0 for the background so new sprites again start at id 1.
		myUpdateVector.addElement(null);
		// The cache could otherwise still return a removed sprite.
		myLastBasicSprite = null;
		myLastBasicSpriteIndex = -1;

	}

	public void addToRemoveQueue(int sprite) {
		// Duplicate ids are ignored, and once the remove-all marker is first in the queue no
		// further ids are added since everything will go.
		if (mySpritesToRemoveQueue.ItemCount == 0 || (mySpritesToRemoveQueue.Array[0] != Integer.MAX_VALUE && !mySpritesToRemoveQueue.contains(sprite))) {
			mySpritesToRemoveQueue.addElement(sprite);
		}

	}

	public void addToDestroyedEventQueue(int sprite) {
		if (!mySpritesToRemoveWithEvent.contains(sprite)) {
			mySpritesToRemoveWithEvent.addElement(sprite);
		}

	}

	public void addAllToRemoveQueue() {

		if (mySpritesToRemoveQueue.ItemCount > 0) {
			// Overwriting the first entry is enough, as flushRemovalQueue only checks that entry
			// for the marker.
			mySpritesToRemoveQueue.Array[0] = Integer.MAX_VALUE;
		} else {
			mySpritesToRemoveQueue.addElement(Integer.MAX_VALUE);
		}
	}

	public void flushRemovalQueue() {

		// Entries of -1 are skipped. With the marker first, removeAll runs instead, which also
		// disposes the background.
		if (mySpritesToRemoveQueue.ItemCount > 0) {
			if (mySpritesToRemoveQueue.Array[0] != Integer.MAX_VALUE) {
				for (int i = 0; i < mySpritesToRemoveQueue.Size; i++) {
					if (mySpritesToRemoveQueue.Array[i] != -1) {
						remove(mySpritesToRemoveQueue.Array[i]);
					}
				}
			} else {
				removeAll();
			}
		}
		mySpritesToRemoveQueue.removeAllElements();
		// The getSprite cache may still hold a sprite that was just removed, so it is reset.
		myLastBasicSprite = null;
		myLastBasicSpriteIndex = -1;
	}

	public void flushDestroyedEventQueue() {
		// Stays true until the queue has been walked and cleared.
		myFlushingDestroyedEventQueue = true;
		int spriteIndex;
		BasicSprite sprite;
		int i;
		//first pass set them all to dead to prevent infinite loop
		for (i = 0; i < mySpritesToRemoveWithEvent.Size; i++) {
			spriteIndex = mySpritesToRemoveWithEvent.Array[i];
			if (spriteIndex != -1) {
				sprite = getSprite(spriteIndex);
				sprite.IsDying = true;
			}
		}

		// Variables.firstSprite is overwritten for each sprite in the loops below and restored
		// afterwards, so the caller's value survives the flush.
		int tempFirstSpriteVariable = Variables.firstSprite;

		// Entries of -1 are skipped; every other queued id must still name a live sprite, since
		// getSprite's result is used directly.
		for (i = 0; i < mySpritesToRemoveWithEvent.Size; i++) {
			if (mySpritesToRemoveWithEvent.Array[i] == -1) {
				continue;
			}
			spriteIndex = mySpritesToRemoveWithEvent.Array[i];

			sprite = getSprite(spriteIndex);
			sprite.IsDying = true;

			short group;
			for (int j = (sprite.myGroups.length - 1); j >= 0; j--) {

				Variables.firstSprite = spriteIndex;
				Variables.tempBasicSprite = sprite;

				group = sprite.myGroups[j];
			}

			for (int j = (sprite.myGroups.length - 1); j >= 0; j--) {

				Variables.tempBasicSprite = sprite;
				Variables.firstSprite = spriteIndex;
				group = sprite.myGroups[j];
				if ((GameManager.groupsFlags[group] & CONST_FLAG_HAS_DESTROY) != 0) {
					//  do nothing yet
				}
			}

		}
		Variables.firstSprite = tempFirstSpriteVariable;

		// The queue is emptied after the walk whatever the groups' flags.
		mySpritesToRemoveWithEvent.removeAllElements();


		myFlushingDestroyedEventQueue = false;
	}

	public void clearDestroyedEventQueue() {
		mySpritesToRemoveWithEvent.removeAllElements();
	}

	/**
	 * Throws IllegalArgumentException when getSprite finds no sprite for the id.
	 */
	public void remove(int spriteIndex) {
		final BasicSprite sprite = getSprite(spriteIndex);

		if (sprite == null) {
			throw new IllegalArgumentException("element does not exist in sprite vector");
		} else {
			// return the sprite parts to their resource pools
			if (sprite.myPhysicalSprite != null) {
				if (sprite.myPhysicalSprite.myMovableSprite != null) {
					// Each part goes back to the pool kind it belongs to.
					ResourceManager.putPooledInstance(sprite.myPhysicalSprite.myMovableSprite, 1);
				}

				ResourceManager.putPooledInstance(sprite.myPhysicalSprite, 0);
			}
			if (sprite.myCanvasManager != null) {
				ResourceManager.putPooledInstance(sprite.myCanvasManager, 3);
			}
			ResourceManager.putPooledInstance(sprite, 2);


			myOverlaySprites.removeElement(sprite);
			mySprites.removeElement(sprite);
			if (sprite.myPhysicalSprite != null && sprite.myPhysicalSprite.myMovableSprite != null) {
				myAnimVector.removeElement(spriteIndex);
			}
			// Stop tracking a removed sprite; the camera then keeps its current position.
			if (myRelativeSprite == sprite) {
				setRelativeSprite(null, false);
			}
			// The slot becomes free and its id is reused by a later append.
			myUpdateVector.setElementAt(null, spriteIndex);
			myUpdateVectorEmptySlots.addElement(spriteIndex);

			// Pending timer tasks for this id are dropped so none fire for whatever sprite later
			// takes the id.
			TimerEventHandler.getInstance().removeTasksWithSpriteId(spriteIndex);
			boolean hasRegisteredDestroy = false;
			boolean hasRegisteredCollision = false;
			final short[] groups = sprite.myGroups;
			if (groups != null) {
				short group;
				for (int i = (groups.length - 1); i >= 0; i--) {
					group = groups[i];
					// Mirror of append: target groups drop the id, cloning first when the
					// copy-on-write mark is set; a missing list throws, since append would have
					// created it.
					if ((GameManager.groupsFlags[group] & GameManager.CONST_FLAG_TARGET) != 0) {

						if (groupsArray[groups[i]] == null) {
							throw new RuntimeException("Group " + groups[i] + " doesn't exist although it should!");
						}

						if (groupsLocked[group] > 0) {
							groupsArray[group] = groupsArray[group].clone();
							groupsLocked[group] = 0;
						}

						groupsArray[groups[i]].removeElement(spriteIndex);
					}
					if ((GameManager.groupsFlags[group] & GameManager.CONST_FLAG_CONTAINS_PROPERTIES) != 0) {
						LevelInitData.disposeOfSpriteVariables(group, spriteIndex, sprite);
					}
					// A sprite in several collision groups is removed from the collision handler
					// only once.
					if (!hasRegisteredCollision && (GameManager.groupsFlags[group] & GameManager.CONST_FLAG_HAS_COLLISION) != 0) {
						{
							CollisionEventHandler.getInstance().removeSprite(spriteIndex);
						}
						hasRegisteredCollision = true;
					}
					// The position handler is told once per sprite, on its first group in the
					// loop, whatever that group's flags.
					if (!hasRegisteredDestroy) {
						if ((GameManager.groupsFlags[group] & GameManager.CONST_FLAG_HAS_POSITION) == 0) {
						}
						//We register all objects with position events
						//as we have no efficient mechanism to determine otherwise

						PositionEventHandler.getInstance().onSpriteDestroy(spriteIndex);
						hasRegisteredDestroy = true;
					}
					if ((GameManager.groupsFlags[group] & GameManager.CONST_FLAG_HAS_CONDITION) != 0) {
					}
				} // for group
			} // if Groups

			// Dispose runs last, after every list and handler has dropped the sprite.
			if (sprite.myPhysicalSprite != null) {
				sprite.myPhysicalSprite.dispose();
			}

		}

	}

	/**
	 * Repeated lookups of the same id return the cached sprite without touching the vector. An id
	 * at or past the end of the slot list gives null, and so does -1 while the cache is reset.
	 */
	public BasicSprite getSprite(int spriteIndex) {

		if (spriteIndex == myLastBasicSpriteIndex) {
			return myLastBasicSprite;
		} else if (!(myUpdateVector.size() > spriteIndex)) {
			return null;
		} else {
			myLastBasicSpriteIndex = spriteIndex;
			myLastBasicSprite = (BasicSprite) myUpdateVector.elementAt(spriteIndex);
			return myLastBasicSprite;
		}

	}

	/**
	 * Animate all sprites which are in the myAnimVector
	 * @param timeElapsed the time elapsed since the last frame
	 */
	public void animateAll(long timeElapsed) {
		// The count is read once, so the loop covers the entries present when it started.
		int elementsToAnimate = myAnimVector.Size;
		int spriteIndex;
		BasicSprite sprite;
		for (int i = 0; i < elementsToAnimate; i++) {
			if (myAnimVector.Array[i] != -1) {
				spriteIndex = myAnimVector.Array[i];
				sprite = getSprite(spriteIndex);
				if (sprite != null) {
					if (!sprite.isFrozen()) {
						// animate returning false means the sequence is finished, so the id leaves
						// the animation list until setAnimation or append adds it again.
						if (!sprite.myPhysicalSprite.myMovableSprite.animate(timeElapsed)) {
							myAnimVector.removeElement(myAnimVector.Array[i]);

						}
					}
				}
			}
		}
	}

	/**
	 * Computes where the camera's left edge must be for the tracked sprite to stay in the dead
	 * zone. Example: world x 100 and a dead zone at 40 wide 80 give bounds 140 to 220; a sprite at
	 * x 230, width 16, has right edge 246, so the new world x is 246 - 40 - 80 = 126, putting its
	 * right edge on the zone's edge.
	 */
	public static int getUpdatedScreenPositionX() {
		int NewWorldPositionX;
		if (myRelativeSprite == null) {
			NewWorldPositionX = WorldPositionX;
		} else {
			BasicCanvas canvas = BasicCanvas.Canvas;
			final PhysicalSprite ps = myRelativeSprite.myPhysicalSprite;
			int myX = ps.getLogicalX();
			int myRight = myX + ps.getLogicalWidth();

			int minX = GameManager.WorldPositionX + TrackedInstancePositionX;
			int maxX = GameManager.WorldPositionX + TrackedInstancePositionX + TrackedInstancePositionWidth;

			int curX = GameManager.WorldPositionX;
			// logical width of the visible area
			int trackWidth = AbstractCanvas.LogicalWidth;
			NewWorldPositionX = WorldPositionX;
			if (myX < minX) {
				NewWorldPositionX = myX - TrackedInstancePositionX;
			} else if (myRight > maxX) {
				NewWorldPositionX = myRight - TrackedInstancePositionX - TrackedInstancePositionWidth;
			}
			// Clamp only when not infinite and the room is at least as wide as the view. Example:
			// a room 320 wide and a view 240 wide limit the result to 0 through 80.
			if (!TrackInfinite && (canvas.myCurrentRoomLogicalWidth >= trackWidth)) {
				if (NewWorldPositionX + (trackWidth) > canvas.myCurrentRoomLogicalWidth) {
					NewWorldPositionX = canvas.myCurrentRoomLogicalWidth - (trackWidth);
				}
				if (NewWorldPositionX < 0) {
					NewWorldPositionX = 0;
				}
			}
		}
		return NewWorldPositionX;
	}

	/**
	 * Vertical counterpart of getUpdatedScreenPositionX, using the sprite's top and bottom edges
	 * and the dead zone's y and height.
	 */
	public static int getUpdatedScreenPositionY() {
		int NewWorldPositionY;
		if (myRelativeSprite == null) {
			NewWorldPositionY = WorldPositionY;
		} else {
			BasicCanvas canvas = BasicCanvas.Canvas;
			final PhysicalSprite ps = myRelativeSprite.myPhysicalSprite;
			//handle vertical
			int myY = ps.getLogicalY();
			int myBottom = myY + ps.getLogicalHeight();
			int minY = GameManager.WorldPositionY + TrackedInstancePositionY;
			int maxY = GameManager.WorldPositionY + TrackedInstancePositionY + TrackedInstancePositionHeight;

			int curY = GameManager.WorldPositionY;
			// logical height of the visible area
			int trackHeight = AbstractCanvas.LogicalHeight;
			NewWorldPositionY = WorldPositionY;

			if (myY < minY) {
				NewWorldPositionY = myY - TrackedInstancePositionY;
			} else if (myBottom > maxY) {
				NewWorldPositionY = myBottom - TrackedInstancePositionY - TrackedInstancePositionHeight;
			}
			// Same clamping as the horizontal case, against the room height.
			if (!TrackInfinite && (canvas.myCurrentRoomLogicalHeight >= trackHeight)) {
				if (NewWorldPositionY + (trackHeight) > canvas.myCurrentRoomLogicalHeight) {
					NewWorldPositionY = canvas.myCurrentRoomLogicalHeight - (trackHeight);
				}
				if (NewWorldPositionY < 0) {
					NewWorldPositionY = 0;
				}
			}
		}
		return NewWorldPositionY;
	}

	public void updateWorldPosition() {

		if (myRelativeSprite != null) {
			// Recomputing is skipped while the tracked sprite stays put; setRelativeSprite sets
			// the saved values to Integer.MAX_VALUE to force one pass.
			if ((myLastUpdatedRelativeSpriteX != myRelativeSprite.myPhysicalSprite.getLogicalX()) || (myLastUpdatedRelativeSpriteY != myRelativeSprite.myPhysicalSprite.getLogicalY())) {

				myLastUpdatedRelativeSpriteX = myRelativeSprite.myPhysicalSprite.getLogicalX();
				myLastUpdatedRelativeSpriteY = myRelativeSprite.myPhysicalSprite.getLogicalY();
				int newWorldX = getUpdatedScreenPositionX();
				int newWorldY = getUpdatedScreenPositionY();
				if (WorldPositionX != newWorldX || WorldPositionY != newWorldY) {
					setWorldPosition(newWorldX, newWorldY);
				}
				// syncObjectsWithWorld skips the tracked sprite, so its zero move is applied here,
				// even when the world position did not change.
				myRelativeSprite.myPhysicalSprite.movePrecise(0, 0);

			}
		} else {
			// Without a tracked sprite the world position is left alone and the scroll speed is
			// zeroed.
			setWorldVelocityX(0);
			setWorldVelocityY(0);
		}

	}

	public void updateAll(long timeElapsed) {
		try {
			// Size is read once: sprites appended to new slots during the pass wait for the next
			// frame, while one placed in a freed slot above the current index may be updated in
			// this pass.
			int numObjects = myUpdateVector.size();
			IUpdatable updatable;

			for (int i = 0; i < numObjects; i++) {

				updatable = (IUpdatable) myUpdateVector.elementAt(i);
				if (updatable != null) {
					if (!updatable.isFrozen()) {
						updatable.update(timeElapsed);
					}
				}
			}
		} catch (Error e) {
			Log.e("Error", e);
			throw new Error("Manager- " + e.toString() + " type - " + e);
		} catch (Exception e) {
			Log.e("Exception", e);
			throw new RuntimeException("Manager - " + e.toString() + " type - " + e);

		}
	}
	private TiledBackground myBackground = null;

	/**
	 * After a world position change, gives the background a zero move, and also every non-tracked
	 * physical sprite when a sprite is tracked; with no tracked sprite only the background gets
	 * it.
	 */
	private void syncObjectsWithWorld() {
		int numObjects = myUpdateVector.size();

		if (this.myBackground != null) {
			myBackground.movePrecise(0, 0);
		}

		for (int i = 0; i < numObjects; i++) {


			IUpdatable updatable = (IUpdatable) myUpdateVector.elementAt(i);

			if ((updatable != null)) {
				if (updatable != myRelativeSprite) {
					if (myRelativeSprite != null && (updatable instanceof BasicSprite)) {
						BasicSprite basic = (BasicSprite) updatable;
						if (basic.myPhysicalSprite != null) {
							basic.myPhysicalSprite.movePrecise(0, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Both private setters return false, so the X and Y updates always both run, each without
	 * syncing, and a single sync pass follows here.
	 */
	public void setWorldPosition(int positionX, int positionY) {

		if (!setWorldPositionX(positionX, false)) {
			if (setWorldPositionY(positionY, false)) {
				;
			}
		}
		syncObjectsWithWorld();

	}

	public void setWorldPositionX(int positionX) {
		setWorldPositionX(positionX, true);

	}

	public void setWorldPositionY(int positionY) {
		setWorldPositionY(positionY, true);

	}

	private boolean setWorldPositionX(int positionX, boolean syncNow) {

		// Only a real change bumps WorldStateNumber and, when called through the public setter,
		// syncs the objects.
		if (WorldPositionX != positionX) {

			WorldPositionX = positionX;
			WorldStateNumber++;
			BasicCanvas canvas = BasicCanvas.Canvas;
		
			if (syncNow) {
				syncObjectsWithWorld();
			}
		}
		return false;
	}

	private boolean setWorldPositionY(int positionY, boolean syncNow) {

		if (WorldPositionY != positionY) {
			WorldPositionY = positionY;


			WorldStateNumber++;
			if (syncNow) {
				syncObjectsWithWorld();
			}
		}
		return false;
	}

	/**
	 * The sprite is looked up now and unfrozen right after the next freeze is applied; the list is
	 * discarded then, so an exclusion lasts for one freeze.
	 */
	public final void excludeFromFreeze(int spriteIndex) {
		if (mFreezeExcludes == null) {
			mFreezeExcludes = new Vector(10);
		}
		mFreezeExcludes.add(getSprite(spriteIndex));
	}

	/**
	 * Order matters: freeze changes apply before updating, the new-instance set is cleared before
	 * updates can append, and compaction runs after animateAll may have removed ids.
	 */
	public void update(long timeElapsed) {
		if (DispatchPauseEvent) {
			DispatchPauseEvent = false;
		}

		handleFreezeTransition();
		
		myNewlyAddedInstance.clear();
		updateAll(timeElapsed);
		animateAll(timeElapsed);

		// Compacts and shrinks the id lists once per frame, including every group list.
		myUpdateVectorEmptySlots.compactArray();
		myUpdateVectorEmptySlots.shrinkCapacity();
		myAnimVector.compactArray();
		myAnimVector.shrinkCapacity();
		int groupsLen = groupsArray.length;
		for (int i = 0; i < groupsLen; i++) {
			if (groupsArray[i] != null) {
				groupsArray[i].compactArray();
				groupsArray[i].shrinkCapacity();
			}
		}
	}

	/**
	 * The manager itself never freezes; isFrozen and setFrozen only satisfy IUpdatable.
	 */
	public boolean isFrozen() {
		return false;
	}

	public void setFrozen(boolean flag) {
	}

	private void handleFreezeTransition() {
		// A freeze freezes every object, then unfreezes the sprites excluded with
		// excludeFromFreeze and pauses timers; only the first freeze since the last thaw saves the
		// canvas time.
		if (FreezeState == FREEZE_FREEZING) {
			freezeAll(true);
			if (mNestedFreezeCount == 0) {
				mFrozenTime = BasicCanvas.Canvas.myTotalTimeElapsed;
				TouchEventHandler.getInstance().prepareToFlushOnUnfreeze();
			}
			mNestedFreezeCount++;

			if (mFreezeExcludes != null) {
				Enumeration enu = mFreezeExcludes.elements();
				BasicSprite sprite;
				while (enu.hasMoreElements()) {
					sprite = (BasicSprite) enu.nextElement();
					sprite.setFrozen(false);
				}
				mFreezeExcludes = null;
			}
			TimerEventHandler.getInstance().pauseTimers();
			FreezeState = FREEZE_NONE;

		} else if (FreezeState == FREEZE_THAWING) {
			freezeAll(false);
			TimerEventHandler.getInstance().resumeTimers();
			// Restoring the time saved at the first freeze drops the frozen period from
			// myTotalTimeElapsed.
			BasicCanvas.Canvas.myTotalTimeElapsed = mFrozenTime;
			// A single thaw ends any number of nested freezes.
			mNestedFreezeCount = 0;
			FreezeState = FREEZE_NONE;
			TouchEventHandler.getInstance().flushOnUnfreeze();
		}
	}

	private void setTimer(Timer timer) {
		myTimer = timer;
	}

	/**
	 * Returns the Timer created once in the constructor.
	 */
	public Timer getTimer() {
		return this.myTimer;
	}

	/**
	 * Linear search; returns -1 for a sprite not in the slot list.
	 */
	public int getSpriteIndex(BasicSprite spriteToSearch) {
		return myUpdateVector.indexOf(spriteToSearch);

	}

	/**
	 * The old background is disposed and the new one takes slot 0, so it is updated and frozen
	 * along with the sprites; a null argument clears the slot.
	 */
	public void setBackground(TiledBackground backgroundTiles) {
		if (myBackground != null) {
			myBackground.dispose();
		}
		myBackground = backgroundTiles;
		myUpdateVector.setElementAt(myBackground, 0);

	}

	public TiledBackground getBackground() {

		return myBackground;
	}

	public void setWorldVelocityX(int i) {
		myWorldVelocityX = i;
	}

	public void setWorldVelocityY(int i) {
		myWorldVelocityY = i;

	}

	public int getWorldVelocityX() {
		return myWorldVelocityX;
	}

	public int getWorldVelocityY() {
		return myWorldVelocityY;
	}

	/**
	 * Sets the saved tracked position to Integer.MAX_VALUE so the next updateWorldPosition
	 * recomputes the camera even if the new sprite is where the old one was.
	 */
	public void setRelativeSprite(BasicSprite sprite, boolean isInfinite) {
		myRelativeSprite = sprite;
		TrackInfinite = isInfinite;
		myLastUpdatedRelativeSpriteX = Integer.MAX_VALUE;
		myLastUpdatedRelativeSpriteY = Integer.MAX_VALUE;
	}

	/**
	 * The id must name a live sprite, since the result of getSprite is dereferenced directly.
	 */
	public final CanvasManager getSpriteCanvas(int spriteID) {
		return getSprite(spriteID).myCanvasManager;
	}
}
