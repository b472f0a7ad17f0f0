/*
 * Detects when sprites in group 34 cross the screen edges or the room edges, and reports each
 * crossing once, on the frame it first appears. For each sprite, getStatesToExecute computes a
 * 16-bit mask of edge flags and stages it in myChangesToMake next to the flags newly set since the
 * last committed mask. update then acts on the newly set flags and commits the staged masks into
 * myPositionStates. New sprites are queued by onNewSprite and given a baseline mask by
 * updateNewObjectsPosition, so they fire nothing for where they start. onSpriteDestroy drops both
 * the staged and the committed state and returns their MutableIntegers to the pool.
 */
package LorlaTro.events;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.Log;
import LorlaTro.tools.PhysicalSprite;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import platforms.base.ResourceManager;

public final class PositionEventHandler implements IUpdatable {
	private static PositionEventHandler myInstance;
	/**
	 * Committed state per sprite id; each value is a pooled MutableInteger with the packed layout
	 * written by getStatesToExecute.
	 */
	private final static IntHashtable myPositionStates = new IntHashtable(100, 75, 1000);
	/**
	 * Sprite ids waiting for a baseline. The value is only a marker; membership is what matters.
	 */
	private final static IntHashtable myNewSprites = new IntHashtable(100, 75, 500);
	// During loop objects are added to hash table and then migrated back at the end of loop
	private final static IntHashtable myChangesToMake = new IntHashtable(100, 75, 1000);
	/**
	 * One bit each, so a mask can hold any mix. The upper eight bits are screen-relative and the
	 * lower eight are room-relative. "Leaving" means partly past an edge and "Left" means fully
	 * past it.
	 */
	private final int LeavingFromBottom = 32768, LeavingFromLeft = 16384, LeavingFromRight = 8192, LeavingFromTop = 4096, LeftFromBottom = 2048, LeftFromLeft = 1024, LeftFromRight = 512, LeftFromTop = 256, LeavingRoomFromBottom = 128, LeavingRoomFromLeft = 64, LeavingRoomFromRight = 32, LeavingRoomFromTop = 16, LeftRoomFromBottom = 8, LeftRoomFromLeft = 4, LeftRoomFromRight = 2, LeftRoomFromTop = 1;
	private GameManager myManager;
	private BasicCanvas myCanvas;
	public final static Object staticObject = new Object();
	public PositionEventHandler(BasicCanvas canvas, GameManager manager) {
		myManager = manager;
		myCanvas = canvas;
		// getInstance returns the most recently constructed handler.
		myInstance = this;
	}
	public static PositionEventHandler getInstance() {
		return myInstance;
	}
	
	public final void clearState() {
		myPositionStates.clear();
		myChangesToMake.clear();
		myNewSprites.clear();
	}
	/**
	 * Processes group 34 and then commits this frame's staged states. Any failure is rethrown with
	 * mod as the step number it reached.
	 */
	@Override
	public void update(final long subFrameTime) {
		int mod = 0;
		mod++;
		try {
			Variables.groupElements = GameManager.groupsArray[34];
			int numElements = Variables.groupElements.ItemCount;
			if (numElements != 0) {
				// Scans the whole backing array, because slots holding -1 are empty.
				for (int loop = 0; loop < Variables.groupElements.Size; loop++) {
					if (Variables.groupElements.Array[loop] != -1) {
						Variables.firstSprite = Variables.groupElements.Array[loop];
						if (myManager.getSprite(Variables.firstSprite) != null) {
							int statesToExecute;

							try {
								// A failure here is rethrown with the sprite id and its group list
								// added.
								statesToExecute = this.getStatesToExecute(Variables.firstSprite, false);
							} catch (final Exception e) {
								String groups = "";
								for (int i = 0; i < myManager.getSprite(Variables.firstSprite).myGroups.length; i++)
									groups += ", " + (int) myManager.getSprite(Variables.firstSprite).myGroups[i];
								throw new RuntimeException("Position issue - " + Variables.firstSprite + " groups - " + groups);
							}
							int state = statesToExecute;
							// Fires only on the frame the sprite first lies entirely beyond the
							// right screen edge, not on every frame it stays there.
							if ((state & LeftFromRight) != 0) {
								Actions.destroySpriteDrawing(myManager, Variables.firstSprite, true);
								Variables.tempBasicSprite = this.myManager.getSprite(Variables.firstSprite);
								Actions.setPositionZ(myManager, Variables.tempBasicSprite, 285120, false);
								// Puts this slot's sprite id back into the shared
								// Variables.firstSprite after the two actions.
								Variables.firstSprite = Variables.groupElements.Array[loop];
							}
						}
					}
				}
			}
			mod = 3;
			IntHashtable.IntHashtableEnumerator e = myChangesToMake.keys();
			while (e.hasMoreElements()) {
				final int key = e.nextElementInt();
				// put returns the previously committed MutableInteger, which goes back to the
				// pool. The new one stays owned by myPositionStates.
				ResourceManager.MutableIntegerPool.recycle((MutableInteger)myPositionStates.put(key, myChangesToMake.get(key)));
			}
			mod++;
			// Clearing makes the next frame compute fresh masks instead of reusing this frame's
			// cached ones.
			myChangesToMake.clear();
		} catch (final Error e) {
			Log.e("Error", e);
			throw new Error("Position - " + e.toString() + " step - " + mod + " type - " + e);
		} catch (final Exception e) {
			Log.e("Exception", e);
			throw new RuntimeException("Position - " + e.toString() + " step - " + mod + " type - " + e);
		}
		mod++;
	}

	@Override
	public boolean isFrozen() {
		return false;
	}

	@Override
	public void setFrozen(boolean aFrozen) {
	}

	/**
	 * Computes a baseline for each queued new sprite. Passing true stages its current mask with
	 * nothing to execute; update commits that mask later.
	 */
	public void updateNewObjectsPosition() {
		IntHashtable.IntHashtableEnumerator keys = myNewSprites.keys();
		while (keys.hasMoreElements()) {
			int newSpriteId = keys.nextElementInt();
			this.getStatesToExecute(newSpriteId, true);
		}
		myNewSprites.clear();
	}

	public void onNewSprite(final int newSpriteId) {
		final BasicSprite bs = myManager.getSprite(newSpriteId);
		// Sprites without a physical sprite are never queued, because getStatesToExecute reads its
		// coordinates.
		if (bs != null && bs.myPhysicalSprite != null) {
			myNewSprites.put(newSpriteId, this);
		}
	}

	public void onSpriteDestroy(final int spriteId) {
		ResourceManager.MutableIntegerPool.recycle((MutableInteger)myChangesToMake.remove(spriteId));
		ResourceManager.MutableIntegerPool.recycle((MutableInteger)myPositionStates.remove(spriteId));
	}

	/**
	 * Returns the newly set edge flags for one sprite, or 0 while it still awaits a baseline and
	 * is not frozen. Repeat calls in the same frame return the staged result without recomputing
	 * it.
	 */
	private int getStatesToExecute(final int spriteId, final boolean newSprite) {
		int statesToExecute = 0;
		if (!myNewSprites.containsKey(spriteId) || newSprite || myManager.getSprite(spriteId).isFrozen()) {
			MutableInteger newStates = (MutableInteger)myChangesToMake.get(spriteId);
			if (newStates != null) {
				statesToExecute = (newStates.Value >>> 16);
			} else {
				int state = 0;
				PhysicalSprite ps = (myManager.getSprite(spriteId).myPhysicalSprite);
				// Screen checks use the on-screen coordinates against the logical canvas size;
				// room checks use the room coordinates against the current room's size.
				int spriteX = ps.getLogicalX(), spriteY = ps.getLogicalY(), spriteScreenX = ps.getLogicalXOnScreen(), spriteScreenY = ps.getLogicalYOnScreen(), spriteWidth = ps.getLogicalWidth(), spriteHeight = ps.getLogicalHeight(), roomWidth = BasicCanvas.Canvas.myCurrentRoomLogicalWidth, roomHeight = BasicCanvas.Canvas.myCurrentRoomLogicalHeight;
				if (spriteScreenX < 0) {
					state |= LeavingFromLeft;
					if (spriteScreenX + spriteWidth < 0)
						state |= LeftFromLeft;
				}
				if (spriteScreenY < 0) {
					state |= LeavingFromTop;
					if (spriteScreenY + spriteHeight < 0)
						state |= LeftFromTop;
				}
				if (spriteScreenX + spriteWidth >= AbstractCanvas.LogicalWidth) {
					state |= LeavingFromRight;
					if (spriteScreenX >= AbstractCanvas.LogicalWidth)
						state |= LeftFromRight;
				}
				if (spriteScreenY + spriteHeight >= AbstractCanvas.LogicalHeight) {
					state |= LeavingFromBottom;
					if (spriteScreenY >= AbstractCanvas.LogicalHeight)
						state |= LeftFromBottom;
				}
				if (spriteX < 0) {
					state |= LeavingRoomFromLeft;
					if (spriteX + spriteWidth < 0)
						state |= LeftRoomFromLeft;
				}
				if (spriteY < 0) {
					state |= LeavingRoomFromTop;
					if (spriteY + spriteHeight < 0)
						state |= LeftRoomFromTop;
				}
				if (spriteX + spriteWidth >= roomWidth) {
					state |= LeavingRoomFromRight;
					if (spriteX >= roomWidth)
						state |= LeftRoomFromRight;
				}
				if (spriteY + spriteHeight >= roomHeight) {
					state |= LeavingRoomFromBottom;
					if (spriteY >= roomHeight)
						state |= LeftRoomFromBottom;
				}
				statesToExecute = state;
				// Keeps only the flags that were not already set. Example: committed
				// LeavingFromRight (8192), now LeavingFromRight|LeftFromRight (8704), gives 8704 &
				// ~8192 = 512, so LeftFromRight fires. A new sprite with no committed state gets
				// 0.
				MutableInteger oldStates = (MutableInteger)myPositionStates.get(spriteId);
				if (oldStates != null) 
					statesToExecute &= ~oldStates.Value;
				else if (newSprite)
					statesToExecute = 0;
				// upper 16 bits: states to execute, lower 16 bits: current state
				myChangesToMake.put(spriteId, ((MutableInteger)ResourceManager.MutableIntegerPool.get()).setValue((statesToExecute << 16) | state));
			}
		}
		// The result comes from the upper half, which is read back with >>> so that a set
		// LeavingFromBottom bit does not sign-extend.
		return statesToExecute;
	}
}
