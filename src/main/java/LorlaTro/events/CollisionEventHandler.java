/*
 * Tracks a collision state for each sprite pair across updates and runs three fixed rules, each
 * pairing two sprite groups and acting when a pair starts or keeps touching. Each update first
 * drops state for pairs queued by removeSprite and snapshots the canvas time, then runs the rules.
 * getCollisionState writes fresh states into myCollisionsUpdated, which also acts as a per-update
 * cache, and at the end of the update that table is swapped in as myCollisions. Pairs that keep
 * touching are rate-limited by a per-pair pooled timer in myCollisionsLastTime, which update
 * advances after a rule fires. Every table and scratch field is static and shared by all handlers
 * and the single registered instance.
 */
package LorlaTro.events;

import LorlaTro.BasicCanvas;
import LorlaTro.LevelInitData;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.IUpdatable;
import LorlaTro.tools.Indicators;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import java.util.Enumeration;

import platforms.base.ResourceManager;

public final class CollisionEventHandler implements IUpdatable {

	/**
	 * Minimum gap, in the units of the canvas total time, between two firings of an OCCURRING rule
	 * for one pair; also the fixed step by which a pair's timer advances after it fires.
	 */
	private final static int COLLISION_INTERVAL_CONST = 100;
	/**
	 * State of each pair as of the last finished update, keyed by hashCollision; values are the
	 * state constants below.
	 */
	private static IntHashtable myCollisions;
	/**
	 * Pooled MutableInteger timer per pair; any value removed or replaced here is handed back to
	 * ResourceManager.MutableIntegerPool.
	 */
	private static IntHashtable myCollisionsLastTime;
	/**
	 * Hashes of pairs whose OCCURRING rule fired this update, with dummyObject as a placeholder
	 * value; update advances their timers and then clears the set.
	 */
	private static IntHashtable myCollisionsOccurringUpdates;
	/**
	 * States computed during the current update; a pair tested here a second time in the same
	 * update reuses the stored state instead of testing contact again.
	 */
	private static IntHashtable myCollisionsUpdated;
	/**
	 * Hashes queued by removeSprite and removed by cleanCache at the start of the next update.
	 */
	private static IntVector myEntriesToRemove;
	/**
	 * Loop indexes and group references are static and shared by all three handlers, so code
	 * called from inside a handler loop must not start another handler.
	 */
	private static int firstIndex;
	private static IntVector firstGroup;
	private static int secondIndex;
	private static IntVector secondGroup;
	private static int newSprite;
	private static IntVector destroyGroup;
	/**
	 * Values of the Variables slots saved before onNewSprite and restored after the group actions.
	 */
	private static int savedFirstSprite;
	private static int savedFatherSprite;
	private static int savedGroupElementIndex;
	private static int groupIndex;
	private static Object dummyObject = new Object();
	private static CollisionEventHandler myInstance = null;
	/**
	 * Reused two-slot buffer filled by getSpritePair, so update allocates no array per pair.
	 */
	private static BasicSprite[] mySpritePair = new BasicSprite[2];
	/**
	 * Canvas time snapshot taken at the start of update and compared against the pair timers.
	 */
	private static int myTotalTimeElapsed = 0;
 
	/**
	 * Each state is a distinct Integer object, and states are compared with ==; an Integer of
	 * equal value built elsewhere would not match any of them.
	 */
	public final static Integer NO_COLLISION = new Integer(1);
	public final static Integer COLLISION_START = new Integer(2);
	public final static Integer COLLISION_END = new Integer(3);
	public final static Integer COLLISION_OCCURRING = new Integer(4);
	public final static Integer COLLISION_OCCURRING_IGNORE = new Integer(5);

	/**
	 * Used by update; the static handlers fetch the manager from BasicCanvas.Canvas instead.
	 */
	private GameManager myManager;
	private BasicCanvas myCanvas;

	/**
	 * Allocates the shared static tables, then registers itself as the single instance; a second
	 * construction throws.
	 */
	public CollisionEventHandler(BasicCanvas canvas, GameManager manager) {
		myManager = manager;
		myCanvas = canvas;

		myCollisions = new IntHashtable(100, 75, 1000);

		myCollisionsLastTime = new IntHashtable(100, 75, 1000);

		myCollisionsUpdated = new IntHashtable(100, 75, 1000);

		myEntriesToRemove = new IntVector();

		myCollisionsOccurringUpdates = new IntHashtable(100, 75, 1000);

		if (myInstance != null) {
			throw new RuntimeException("Only one instance is allowed");
		}

		myInstance = this;
	}

	@Override
	public void update(long timeElapsed) {
		int step = 0;
		// step counts finished phases so the rethrown error names the failing one: 0 is
		// cleanCache, 1 the time read, 2 to 4 the three rules in order, and 4 also covers the
		// timer and swap phases after them.
		try {
			cleanCache();
			step++;
			myTotalTimeElapsed = BasicCanvas.Canvas.myTotalTimeElapsed;
			step++;

			// Each rule runs only when both of its groups hold at least one slot.
			if (GameManager.groupsArray[15].Size > 0
					&& GameManager.groupsArray[35].Size > 0)
				handleCollision_35_15False();
			step++;

			if (GameManager.groupsArray[16].Size > 0
					&& GameManager.groupsArray[36].Size > 0)
				handleCollision_36_16True();
			step++;

			if (GameManager.groupsArray[14].Size > 0
					&& GameManager.groupsArray[49].Size > 0)
				handleCollision_49_14False();

			// Advances the timer of every pair that fired this update.
			IntHashtable.IntHashtableEnumerator e = myCollisionsOccurringUpdates
					.keys();
			while (e.hasMoreElements()) {
				int hash = e.nextElementInt();
				MutableInteger lastTime = (MutableInteger) myCollisionsLastTime
						.get(hash);
				if (lastTime == null) {
					// A pair with no timer gets one starting at 0; the replaced value returned by
					// put goes back to the pool.
					ResourceManager.MutableIntegerPool
							.recycle((MutableInteger) myCollisionsLastTime.put(
									hash, ResourceManager.getMutableInteger()
											.setValue(0)));
				} else {
					// The timer moves by a fixed step, not to the current time: timer 1000 firing
					// at time 1130 becomes 1100, so the next firing needs time 1200 or later; a
					// timer many intervals behind lets the rule fire on consecutive updates until
					// it catches up.
					lastTime.Value += COLLISION_INTERVAL_CONST;
				}
			}
			myCollisionsOccurringUpdates.clear();

			// Keep the collision state of pairs where one of the sprites is frozen
			e = myCollisions.keys();
			while (e.hasMoreElements()) {
				int hash = e.nextElementInt();
				// mySpritePair receives the sprites with the larger and smaller ids from the hash.
				getSpritePair(hash, mySpritePair, myManager);

				// A pair is copied only when getSprite returns both sprites and one is frozen; the
				// rules skip frozen sprites, so without this copy the pair's state would be lost
				// in the swap and restart from NO_COLLISION.
				if (mySpritePair[0] != null && mySpritePair[1] != null) {
					if (mySpritePair[0].isFrozen()
							|| mySpritePair[1].isFrozen()) {
						myCollisionsUpdated.put(hash, myCollisions.get(hash));
					}
				}
			}

			// Swaps the tables: this update's states become current, and the old table is cleared
			// for reuse, so any pair not evaluated or copied this update falls back to
			// NO_COLLISION.
			IntHashtable temp = myCollisions;
			myCollisions = myCollisionsUpdated;
			myCollisionsUpdated = temp;
			myCollisionsUpdated.clear();
		} catch (Error e) {
			Log.e("Error", e);
			throw new Error("Collision - " + e.toString() + " step - " + step
					+ " type - " + e);
		} catch (Exception e) {
			Log.e("Exception", e);

			throw new RuntimeException("Collision - " + e.toString() + " step - "
					+ step + " type - " + e);
		}
	}

	@Override
	public boolean isFrozen() {
		return false;
	}

	@Override
	public void setFrozen(boolean frozen) {
	}

	public static final void handleCollision_35_15False() {
		/**
		 * This event is called whenever there is a first colliding with a
		 * second.
		 */
		GameManager myManager = BasicCanvas.Canvas.Manager;

		// Walks every live group-35 sprite against every live group-15 sprite using the
		// bounding-box test.
		firstGroup = GameManager.groupsArray[35];
		{
			// The lock count is raised while a group is walked and lowered after, clamped at zero;
			// raises nest, so group 15 can be raised again by the destroy step below.
			GameManager.groupsLocked[35]++;

			for (firstIndex = 0; firstIndex < firstGroup.Size; firstIndex++) {
				// A slot holding -1 is empty and is skipped.
				if (firstGroup.Array[firstIndex] != -1) {
					// Sprites added during this update and frozen sprites take part in no pair.
					if (GameManager.myNewlyAddedInstance
							.containsKey(firstGroup.Array[firstIndex])) {
						continue;
					}

					if (myManager.getSprite(firstGroup.Array[firstIndex])
							.isFrozen()) {
						continue;
					}

					{
						Variables.firstSprite = firstGroup.Array[firstIndex];
						secondGroup = GameManager.groupsArray[15];
						GameManager.groupsLocked[15]++;

						for (secondIndex = 0; secondIndex < secondGroup.Size; secondIndex++) {
							if (secondGroup.Array[secondIndex] != -1) {
								if (GameManager.myNewlyAddedInstance
										.containsKey(secondGroup.Array[secondIndex])) {
									continue;
								}

								if (myManager.getSprite(
										secondGroup.Array[secondIndex])
										.isFrozen()) {
									continue;
								}

								{
									Variables.secondSprite = secondGroup.Array[secondIndex];

									// One sprite can belong to both groups; it is never paired
									// with itself.
									if (Variables.secondSprite == Variables.firstSprite) {
										continue;
									}

									// While the destroyed-event queue is flushing, a pair is
									// skipped only when both sprites are dying; a pair with one
									// dying sprite still goes through getCollisionState, which
									// moves it toward COLLISION_END.
									if (myManager.myFlushingDestroyedEventQueue) {
										if (myManager.getSprite(
												Variables.secondSprite).IsDying
												&& myManager.getSprite(
														Variables.firstSprite).IsDying)
											continue;
									}
								}

								// Box-level test (pixel flag false), so the state lives under a
								// different hash than a pixel-level test of the same pair.
								Integer state = getCollisionState(myManager,
										Variables.firstSprite,
										Variables.secondSprite, false, true);
								// The first OCCURRING result only starts the pair's timer. The rule
								// fires once at least COLLISION_INTERVAL_CONST has passed since
								// that time. Example: timer 1000, time 1050 skips, time 1100
								// fires.
								if (state == COLLISION_OCCURRING) {
									int collisionHash = hashCollision(
											Variables.firstSprite,
											Variables.secondSprite, false);
									if (!myCollisionsLastTime
											.containsKey(collisionHash)) {
										ResourceManager.MutableIntegerPool
												.recycle((MutableInteger) myCollisionsLastTime
														.put(collisionHash,
																ResourceManager
																		.getMutableInteger()
																		.setValue(
																				myTotalTimeElapsed)));
										continue;
									} else {
										if (myTotalTimeElapsed
												- ((MutableInteger) myCollisionsLastTime
														.get(collisionHash)).Value < COLLISION_INTERVAL_CONST) {
											continue;
										}

										if (!myCollisionsOccurringUpdates
												.containsKey(collisionHash)) {
											myCollisionsOccurringUpdates.put(
													collisionHash, dummyObject);
										}
									}

									// Appends a new animated sprite built from a
									// Variables.__arraydataShort entry; its id is kept in
									// newSprite for the setup below.
									newSprite = myManager
											.append(
													BasicSprite
															.CreateAnimatable(
																	Variables.__arraydataShort[53],
																	36, 25,
																	280,
																	200,
																	Indicators
																			.getScreenPositionX(myManager),
																	Indicators
																			.getScreenPositionY(myManager),
																	Integer.MAX_VALUE,
																	null, false));

									// onNewSprite runs with the new sprite as first sprite and
									// group element and the colliding group-35 sprite as father;
									// the previous slot values are restored once the group actions
									// finish.
									savedFirstSprite = Variables.firstSprite;
									savedFatherSprite = Variables.fatherSprite;
									savedGroupElementIndex = Variables.groupElementIndex;
									Variables.fatherSprite = Variables.firstSprite;
									Variables.firstSprite = newSprite;
									Variables.groupElementIndex = newSprite;
									LevelInitData.onNewSprite(newSprite);
									{
										// Destroys the drawing of every unfrozen sprite in group
										// 15, including the one just collided with.
										destroyGroup = GameManager.groupsArray[15];
										GameManager.groupsLocked[15]++;

										for (groupIndex = 0; groupIndex < destroyGroup.Size; groupIndex++) {
											if (destroyGroup.Array[groupIndex] != -1) {
												if (!myManager.getSprite(
														destroyGroup.Array[groupIndex])
														.isFrozen()) {
													{
														Variables.groupElementIndex = destroyGroup.Array[groupIndex];
													}

													Actions.destroySpriteDrawing(
															myManager,
															Variables.groupElementIndex,
															true);

												}

											}
										}// for
										GameManager.groupsLocked[15]--;
										if (GameManager.groupsLocked[15] < 0) {
											GameManager.groupsLocked[15] = 0;
										}
									}
									{
										// Hides every unfrozen sprite in group 35, including the
										// current first sprite; the outer loops then go on over
										// the same groups.
										destroyGroup = GameManager.groupsArray[35];
										GameManager.groupsLocked[35]++;

										for (groupIndex = 0; groupIndex < destroyGroup.Size; groupIndex++) {
											if (destroyGroup.Array[groupIndex] != -1) {
												if (!myManager.getSprite(
														destroyGroup.Array[groupIndex])
														.isFrozen()) {
													{
														Variables.groupElementIndex = destroyGroup.Array[groupIndex];
													}
													{
														Variables.tempBasicSprite = myManager
																.getSprite(Variables.groupElementIndex);
													}

													Actions.setVisibility(
															Variables.tempBasicSprite,
															false);

												}

											}
										}// for
										GameManager.groupsLocked[35]--;
										if (GameManager.groupsLocked[35] < 0) {
											GameManager.groupsLocked[35] = 0;
										}
									}
									// Restored so the remaining group-15 sprites are tested
									// against the same group-35 sprite.
									Variables.firstSprite = savedFirstSprite;
									Variables.fatherSprite = savedFatherSprite;
									Variables.groupElementIndex = savedGroupElementIndex;
								}
							} // Not removed
						}// for
						// Lowered once per first sprite, matching the raise before the inner loop.
						GameManager.groupsLocked[15]--;
						if (GameManager.groupsLocked[15] < 0) {
							GameManager.groupsLocked[15] = 0;
						}
					}

				} // Not removed
			}// for
			GameManager.groupsLocked[35]--;
			if (GameManager.groupsLocked[35] < 0) {
				GameManager.groupsLocked[35] = 0;
			}
		}
	}

	public static final void handleCollision_36_16True() {
		/**
		 * This event is called whenever there is a first colliding with a
		 * second.
		 */
		GameManager myManager = BasicCanvas.Canvas.Manager;

		// Walks every live group-36 sprite against every live group-16 sprite using the
		// pixel-level test.
		firstGroup = GameManager.groupsArray[36];
		{
			GameManager.groupsLocked[36]++;

			for (firstIndex = 0; firstIndex < firstGroup.Size; firstIndex++) {
				if (firstGroup.Array[firstIndex] != -1) {
					if (GameManager.myNewlyAddedInstance
							.containsKey(firstGroup.Array[firstIndex])) {
						continue;
					}

					if (myManager.getSprite(firstGroup.Array[firstIndex])
							.isFrozen()) {
						continue;
					}

					{
						Variables.firstSprite = firstGroup.Array[firstIndex];
						secondGroup = GameManager.groupsArray[16];
						GameManager.groupsLocked[16]++;

						for (secondIndex = 0; secondIndex < secondGroup.Size; secondIndex++) {
							if (secondGroup.Array[secondIndex] != -1) {
								if (GameManager.myNewlyAddedInstance
										.containsKey(secondGroup.Array[secondIndex])) {
									continue;
								}

								if (myManager.getSprite(
										secondGroup.Array[secondIndex])
										.isFrozen()) {
									continue;
								}

								{
									Variables.secondSprite = secondGroup.Array[secondIndex];

									if (Variables.secondSprite == Variables.firstSprite) {
										continue;
									}

									if (myManager.myFlushingDestroyedEventQueue) {
										if (myManager.getSprite(
												Variables.secondSprite).IsDying
												&& myManager.getSprite(
														Variables.firstSprite).IsDying)
											continue;
									}
								}

								// Pixel-level test that acts only on COLLISION_START, so it fires
								// once per new contact and needs no timer.
								Integer state = getCollisionState(myManager,
										Variables.firstSprite,
										Variables.secondSprite, true, false);
								if (state == COLLISION_START) {
									{
										Variables.tempBasicSprite = myManager
												.getSprite(Variables.firstSprite);
									}

									// The group-36 sprite is hidden before the new sprite is
									// created.
									Actions.setVisibility(
											Variables.tempBasicSprite, false);

									newSprite = myManager
											.append(
													BasicSprite
															.CreateAnimatable(
																	Variables.__arraydataShort[52],
																	37, 22,
																	288,
																	200,
																	Indicators
																			.getScreenPositionX(myManager),
																	Indicators
																			.getScreenPositionY(myManager),
																	Integer.MAX_VALUE,
																	null, false));

									savedFirstSprite = Variables.firstSprite;
									savedFatherSprite = Variables.fatherSprite;
									savedGroupElementIndex = Variables.groupElementIndex;
									Variables.fatherSprite = Variables.firstSprite;
									Variables.firstSprite = newSprite;
									Variables.groupElementIndex = newSprite;
									LevelInitData.onNewSprite(newSprite);
									{
										// Destroys the drawing of every unfrozen sprite in group
										// 16.
										destroyGroup = GameManager.groupsArray[16];
										GameManager.groupsLocked[16]++;

										for (groupIndex = 0; groupIndex < destroyGroup.Size; groupIndex++) {
											if (destroyGroup.Array[groupIndex] != -1) {
												if (!myManager.getSprite(
														destroyGroup.Array[groupIndex])
														.isFrozen()) {
													{
														Variables.groupElementIndex = destroyGroup.Array[groupIndex];
													}

													Actions.destroySpriteDrawing(
															myManager,
															Variables.groupElementIndex,
															true);

												}

											}
										}// for
										GameManager.groupsLocked[16]--;
										if (GameManager.groupsLocked[16] < 0) {
											GameManager.groupsLocked[16] = 0;
										}
									}
									Variables.firstSprite = savedFirstSprite;
									Variables.fatherSprite = savedFatherSprite;
									Variables.groupElementIndex = savedGroupElementIndex;
								}
							} // Not removed
						}// for
						GameManager.groupsLocked[16]--;
						if (GameManager.groupsLocked[16] < 0) {
							GameManager.groupsLocked[16] = 0;
						}
					}

				} // Not removed
			}// for
			GameManager.groupsLocked[36]--;
			if (GameManager.groupsLocked[36] < 0) {
				GameManager.groupsLocked[36] = 0;
			}
		}
	}

	public static final void handleCollision_49_14False() {
		/**
		 * This event is called whenever there is a first colliding with a
		 * second.
		 */
		GameManager myManager = BasicCanvas.Canvas.Manager;

		// Walks every live group-49 sprite against every live group-14 sprite using the
		// bounding-box test, with the same timer gate as the 35/15 rule.
		firstGroup = GameManager.groupsArray[49];
		{
			GameManager.groupsLocked[49]++;

			for (firstIndex = 0; firstIndex < firstGroup.Size; firstIndex++) {
				if (firstGroup.Array[firstIndex] != -1) {
					if (GameManager.myNewlyAddedInstance
							.containsKey(firstGroup.Array[firstIndex])) {
						continue;
					}

					if (myManager.getSprite(firstGroup.Array[firstIndex])
							.isFrozen()) {
						continue;
					}

					{
						Variables.firstSprite = firstGroup.Array[firstIndex];
						secondGroup = GameManager.groupsArray[14];
						GameManager.groupsLocked[14]++;

						for (secondIndex = 0; secondIndex < secondGroup.Size; secondIndex++) {
							if (secondGroup.Array[secondIndex] != -1) {
								if (GameManager.myNewlyAddedInstance
										.containsKey(secondGroup.Array[secondIndex])) {
									continue;
								}

								if (myManager.getSprite(
										secondGroup.Array[secondIndex])
										.isFrozen()) {
									continue;
								}

								{
									Variables.secondSprite = secondGroup.Array[secondIndex];

									if (Variables.secondSprite == Variables.firstSprite) {
										continue;
									}

									if (myManager.myFlushingDestroyedEventQueue) {
										if (myManager.getSprite(
												Variables.secondSprite).IsDying
												&& myManager.getSprite(
														Variables.firstSprite).IsDying)
											continue;
									}
								}

								Integer state = getCollisionState(myManager,
										Variables.firstSprite,
										Variables.secondSprite, false, true);
								if (state == COLLISION_OCCURRING) {
									int collisionHash = hashCollision(
											Variables.firstSprite,
											Variables.secondSprite, false);
									if (!myCollisionsLastTime
											.containsKey(collisionHash)) {
										ResourceManager.MutableIntegerPool
												.recycle((MutableInteger) myCollisionsLastTime
														.put(collisionHash,
																ResourceManager
																		.getMutableInteger()
																		.setValue(
																				myTotalTimeElapsed)));
										continue;
									} else {
										if (myTotalTimeElapsed
												- ((MutableInteger) myCollisionsLastTime
														.get(collisionHash)).Value < COLLISION_INTERVAL_CONST) {
											continue;
										}

										if (!myCollisionsOccurringUpdates
												.containsKey(collisionHash)) {
											myCollisionsOccurringUpdates.put(
													collisionHash, dummyObject);
										}
									}

									newSprite = myManager
											.append(
													BasicSprite
															.CreateAnimatable(
																	Variables.__arraydataShort[51],
																	35, 33,
																	280,
																	200,
																	Indicators
																			.getScreenPositionX(myManager),
																	Indicators
																			.getScreenPositionY(myManager),
																	Integer.MAX_VALUE,
																	null, false));

									// Here the Variables slots are not redirected, so onNewSprite
									// runs with firstSprite still set to the group-49 sprite.
									LevelInitData.onNewSprite(newSprite);
									{
										destroyGroup = GameManager.groupsArray[14];
										GameManager.groupsLocked[14]++;

										// newSprite is reused as the loop index, so the appended
										// sprite's id is not read after onNewSprite.
										for (newSprite = 0; newSprite < destroyGroup.Size; newSprite++) {
											if (destroyGroup.Array[newSprite] != -1) {
												if (!myManager.getSprite(
														destroyGroup.Array[newSprite])
														.isFrozen()) {
													{
														Variables.groupElementIndex = destroyGroup.Array[newSprite];
													}

													Actions.destroySpriteDrawing(
															myManager,
															Variables.groupElementIndex,
															true);

												}

											}
										}// for
										GameManager.groupsLocked[14]--;
										if (GameManager.groupsLocked[14] < 0) {
											GameManager.groupsLocked[14] = 0;
										}
									}
									{
										// Hides the sprite in Variables.firstSprite, which this
										// handler set to the group-49 sprite and did not redirect.
										Variables.tempBasicSprite = myManager
												.getSprite(Variables.firstSprite);
									}

									Actions.setVisibility(
											Variables.tempBasicSprite, false);

								}
							} // Not removed
						}// for
						GameManager.groupsLocked[14]--;
						if (GameManager.groupsLocked[14] < 0) {
							GameManager.groupsLocked[14] = 0;
						}
					}

				} // Not removed
			}// for
			GameManager.groupsLocked[49]--;
			if (GameManager.groupsLocked[49] < 0) {
				GameManager.groupsLocked[49] = 0;
			}
		}
	}

	/**
	 * Runs first in each update; drops the state and recycles the timer of every pair queued by
	 * removeSprite.
	 */
	public static final void cleanCache() {
		if (myEntriesToRemove.ItemCount != 0) {
			for (int i = 0; i < myEntriesToRemove.Size; i++) {
				if (myEntriesToRemove.Array[i] != -1) {
					myCollisions.remove(myEntriesToRemove.Array[i]);
					ResourceManager.MutableIntegerPool
							.recycle((MutableInteger) myCollisionsLastTime
									.remove(myEntriesToRemove.Array[i]));
				} // Not removed
			}

			myEntriesToRemove.removeAllElements();
		}
	}

	/**
	 * Matching hashes are only queued here; the pairs keep their state until cleanCache runs at
	 * the start of the next update.
	 */
	public void removeSprite(int spriteId) {
		IntHashtable.IntHashtableEnumerator e = myCollisions.keys();
		while (e.hasMoreElements()) {
			int hash = e.nextElementInt();

			if (hashToFirstSprite(hash) == spriteId
					|| hashToSecondSprite(hash) == spriteId) {
				myEntriesToRemove.addElement(hash);
			}
		}
	}

	/**
	 * Discards the collision states computed so far in the current update.
	 */
	private static final void invalidateCollisions() {
		myCollisionsUpdated.clear();
	}

	/**
	 * Returns the larger id of the pair, since hashCollision stores the larger id in the upper
	 * bits.
	 */
	private static int hashToFirstSprite(int hash) {
		return (hash >> 16) & 0x7fff;
	}

	/**
	 * Returns the smaller id of the pair, stored in bits 1 to 15.
	 */
	private static int hashToSecondSprite(int hash) {
		return (hash >> 1) & 0x7fff;
	}

	/**
	 * Packs the pair order-independently: bit 0 is the pixel flag, bits 1-15 the smaller id, bits
	 * 16-30 the larger, each id masked to 15 bits. Example: ids 5 and 3, box-level: (3 << 1) | (5
	 * << 16) = 6 + 327680 = 327686.
	 */
	private static int hashCollision(final int firstId, final int secondId,
			boolean isPixelLevel) {
		int maxId = Math.max(firstId, secondId);
		int minId = Math.min(firstId, secondId);

		return ((minId & 0x7FFF) << 1) | ((maxId & 0x7FFF) << 16)
				| (isPixelLevel ? 1 : 0);
	}

	/**
	 * result[0] gets the sprite with the larger id and result[1] the one with the smaller id,
	 * whatever order the pair was first tested in.
	 */
	private static void getSpritePair(int collisionHash,
			BasicSprite[] result, GameManager myManager) {
		int maxId = (collisionHash >> 16) & 0x7fff;
		int minId = (collisionHash >> 1) & 0x7fff;

		result[0] = myManager.getSprite(maxId);
		result[1] = myManager.getSprite(minId);
	}

	/**
	 * Returns the pair's state for this update, testing contact at most once per update per hash,
	 * and records the result in myCollisionsUpdated.
	 */
	private static Integer getCollisionState(GameManager myManager,
			int firstId, int secondId, boolean isPixelLevel,
			boolean supportOccurring) {
		int collisionHash = hashCollision(firstId, secondId, isPixelLevel);

		BasicSprite firstSprite = myManager.getSprite(firstId);
		BasicSprite secondSprite = myManager.getSprite(secondId);

		// Attempt to get the hashed collision from updatedCollisions
		Integer updated = (Integer) myCollisionsUpdated.get(collisionHash);

		// Already tested this update: the cached state is reused unless a sprite is now dying.
		if (updated != null) {
			// A dying sprite forces the no-contact step from the last update's state; for example
			// COLLISION_START becomes COLLISION_END.
			if (firstSprite.IsDying || secondSprite.IsDying) {
				// Transition to collision end
				Integer state = (Integer) myCollisions.get(collisionHash);
				if (state == null) {
					state = NO_COLLISION;
				}
				Integer newState = nextCollisionState(state, false);
				if (newState != state) {
					myCollisionsUpdated.put(collisionHash, newState);
				}

				updated = newState;
			}
		} else {
			Integer state = (Integer) myCollisions.get(collisionHash);
			if (state == null) {
				state = NO_COLLISION;
			}

			// Compute if there is a non persistent collision and add it to
			// updatedCollisions
			Integer newState;
			// A dying sprite counts as no contact, so the pair ends instead of being tested.
			if (firstSprite.IsDying || secondSprite.IsDying) {
				newState = nextCollisionState(state, false);
			} else {
				boolean isCollision = firstSprite.myPhysicalSprite
						.collidesWith(secondSprite.myPhysicalSprite,
								isPixelLevel);
				newState = nextCollisionState(state, isCollision);
				// A pair that stays out of contact is cached as NO_COLLISION and returned at once.
				if (state == newState && newState == NO_COLLISION) {
					myCollisionsUpdated.put(collisionHash, NO_COLLISION);
					return NO_COLLISION;
				}

				// Ending a contact that reached OCCURRING recycles the pair's timer, so a later
				// contact starts a fresh timer at its first OCCURRING.
				if ((state == COLLISION_OCCURRING || state == COLLISION_OCCURRING_IGNORE)
						&& newState == COLLISION_END) {
					ResourceManager.MutableIntegerPool
							.recycle((MutableInteger) myCollisionsLastTime
									.remove(collisionHash));
				}
			}

			myCollisionsUpdated.put(collisionHash, newState);
			updated = newState;
		}

		return updated;
	}

	public static CollisionEventHandler getInstance() {
		return myInstance;
	}

	/**
	 * Resets all pair state and returns every timer to the pool; the null checks let it run before
	 * any instance has been constructed.
	 */
	public static final void clearState() {
		if (myCollisions != null) {
			myCollisions.clear();
		}

		if (myCollisionsLastTime != null) {
			Enumeration e = myCollisionsLastTime.elements();
			while (e.hasMoreElements()) {
				ResourceManager.MutableIntegerPool
						.recycle((MutableInteger) e.nextElement());
			}
			myCollisionsLastTime.clear();
		}

		if (myCollisionsUpdated != null) {
			myCollisionsUpdated.clear();
		}

		if (myEntriesToRemove != null) {
			myEntriesToRemove.removeAllElements();
		}
	}

	/**
	 * NO_COLLISION and COLLISION_END go to COLLISION_START on contact, otherwise to NO_COLLISION.
	 * COLLISION_START and both OCCURRING states go to COLLISION_OCCURRING on contact, otherwise to
	 * COLLISION_END. Any other value, including an equal but distinct Integer, throws.
	 */
	private static Integer nextCollisionState(final Integer currentState,
			boolean collision) {
		Integer integer;
		if (currentState == NO_COLLISION || currentState == COLLISION_END) {
			integer = collision ? COLLISION_START : NO_COLLISION;
		} else if (currentState == COLLISION_START
				|| currentState == COLLISION_OCCURRING
				|| currentState == COLLISION_OCCURRING_IGNORE) {
			integer = collision ? COLLISION_OCCURRING : COLLISION_END;
		} else {
			throw new RuntimeException("Unknown state");
		}

		return integer;
	}
}
