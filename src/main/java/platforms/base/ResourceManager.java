package platforms.base;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.menus.BasicMenu;
import LorlaTro.tasks.TimerTaskDescription;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.CollisionMap;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IntHashtable;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.PhysicalSprite;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.AbstractObjectPool;
import LorlaTro.tools.java.MutableInteger;
import LorlaTro.tools.java.MutableLong;
import LorlaTro.tools.java.MutableString;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Debug;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import platforms.Android.MovableSprite;
import platforms.Android.LorlaTro_2;
import platforms.Android.sound.SampleMixer;
import platforms.Android.tools.GLPerf;
import platforms.Android.tools.GLShape;
import platforms.Android.tools.Texture;

/**
 * Loads, caches and releases images, sounds and descriptor data.
 */
public class ResourceManager {

	public static String[] Strings;
	
	/**
	 * To save memory we use only short Ids for images.
	 */
	private static short mNextNewImageId = 31659;

	private static int mNextNewAnimationId = 31659;

	private static int[][] mAnimationDescriptors;
	private static short[][] mAnimationNormalDescriptors;
	private static int[][] mBackgroundDescriptors;
	private static int[][] mBackgroundTileDescriptors;
	private static short[][][] mBackgroundTileUVMappings;
	private static int[][] mBackgroundIndexMapping;
	private static int[][][] mRoomCells;

	// storage Slot layout
	private static final int CONCRETE_PLAYER = 0; // this is the player field
	private static final int CONCRETE_PLAYER_TIME_STAMP = 1;
	private static final int CONCRETE_PLAYER_SOUND_ID = 2;
	private static final int CONCRETE_PLAYER_CATEGORY_ID = 3;
	private static final int CONCRETE_PLAYER_IS_PLAYING = 4;
	private static final int CONCRETE_PLAYER_IS_LOOPING = 5;
	private static final int CONCRETE_PLAYER_START_TIME = 6;

	private static SubSpriteDescriptor[] myAnimationSubSprites;

	private static IntHashtable	mySpriteDescriptors;
	private static IntHashtable	myAnimationDescriptors;

	
	/**
	 * Values to use in the <code>backgroundDescriptors</code> to reference
	 * mapping.
	 */
	public static final int ROOM_BG_ROWS = 0; // number of rows
	public static final int ROOM_BG_COLUMNS = 1; // number of columns
	public static final int ROOM_BG_TILE_WIDTH = 2; // tile width
	public static final int ROOM_BG_TILE_HEIGHT = 3; // tile Height
	public static final int ROOM_BG_TILE_SET_COUNT = 4; // number of tile sets
														// in the Room
	public static final int ROOM_BG_SUB_TILE_WIDTH = 5; // the width of a sub
														// tile in pixels
	public static final int ROOM_BG_SUB_TILE_HEIGHT = 6; // the height of a sub
															// tile in pixels
	public static final int ROOM_BG_SUB_TILES_PER_TILE = 7; // number of sub
															// tiles per tile
	public static final int ROOM_BG_IS_STATIC = 8;
	public static final int ROOM_BG_HAS_EMPTY = 9;

	/**
	 * Value for animation Id.
	 */
	public static final int INVALID_ANIMATION_ID = -1;
	public static final int INVALID_INDEX_ID = -2;
	public static final int INVALID_SOUND_ID = -10;

	public static final int SPRITE_ID_BIT_SHIFT = 16; // the offset of the
														// sprite id in the
														// player Data field
	protected static final int UNBIND_PLAYER_WAS_NULL = -9;
	protected static final int UNBIND_DEALLOCATED_PLAYER = -8;
	protected static final int BIND_FAILED_REALIZING = -7;

	protected static final int SPRITE_ID_AND_MASK = 0xffff0000;
	protected static final int SOUND_ID_AND_MASK = 0x0000ffff;
	protected static final int BIND_RECYCLED_PLAYER = 5;
	protected static final int BIND_REALIZED_PLAYER = 6;
	private static Context myContext;

	public static final int MAX_TRANSFORMS = 8;

	private static int[][] mSubSpriteFrameSequences;

	private static short[][] mSubSpriteDescriptors;

	private static short[][][] mSubSpriteTextureMapping;

	public static final int RESOURCE_TYPE_ANIMATION = 0;
	public static final int RESOURCE_TYPE_SOUND = 1;

	protected static final int SOUND_TYPE = 0;
	protected static final int SOUND_FILE_ID = 1;

	protected static final int SOUND_PIXEL_SIZE = 2;
	private static SampleMixer mySampleMixer;

	/**
	 * Separate object pools for each pooled sprite type.
	 */
	private static final Stack[] mSpritePool = { new Stack(), // PhysicalSprite
			new Stack(), // MovableSprite
			new Stack(), // BasicSprite
			new Stack(), // CanvasManager
			new Stack() // TimerTaskDescription

	};
	private static final int POOL_DEPTH = 20;

	public static final AbstractObjectPool MutableStringPool = new AbstractObjectPool(
			1000) {
		@Override
		protected IPoolable newObject() {
			return new MutableString();
		}
	};

	public static final AbstractObjectPool MutableLongPool = new AbstractObjectPool(
			1000) {
		@Override
		protected IPoolable newObject() {
			return new MutableLong();
		}
	};

	public static final AbstractObjectPool MutableIntegerPool = new AbstractObjectPool(
			1000) {
		@Override
		protected IPoolable newObject() {
			return new MutableInteger();
		}
	};

	public static final MutableString getMutableString() {
		return (MutableString) MutableStringPool.get();
	}

	public static final MutableLong getMutableLong() {
		return (MutableLong) MutableLongPool.get();
	}

	public static final MutableInteger getMutableInteger() {
		return (MutableInteger) MutableIntegerPool.get();
	}

	public static final void putPooledInstance(final IPoolable instance,
			final int pooledType) {
		if (instance == null) {
			return;
		}
		if (mSpritePool[pooledType].size() < POOL_DEPTH) {
			mSpritePool[pooledType].push(instance);
		}
	}

	public static final void emptySpritePool() {
		for (int i = 0; i < mSpritePool.length; ++i) {
			mSpritePool[i].removeAllElements();
		}
	}

	public static final IPoolable getPooledInstance(
			final int requestedPooledType) {
		IPoolable o;
		if (!mSpritePool[requestedPooledType].isEmpty()) {
			o = (IPoolable) mSpritePool[requestedPooledType].pop();
			o.resetToNew();
		} else {
			switch (requestedPooledType) {

				case IPoolable.TYPE_PHYSICAL_SPRITE:
					o = new PhysicalSprite();
					break;

				case IPoolable.TYPE_MOVABLE_SPRITE:
					o = new MovableSprite();
					break;

				case IPoolable.TYPE_BASIC_SPRITE:
					o = new BasicSprite();
					break;

				case IPoolable.TYPE_CANVAS_MANAGER:
					o = new CanvasManager();
					break;

				case IPoolable.TYPE_TIMER_TASK_DESCRIPTION:
					o = new TimerTaskDescription();
					break;

				default:
					throw new IllegalArgumentException(
							"I don't pool objects of type: "
									+ requestedPooledType);
			}
			o.resetToNew();
		}
		return o;
	}

	// /////////////////////////////////////////////////////
	// BEGIN MEMORY MANAGEMENT SECTION
	// /////////////////////////////////////////////////////
	public static int myPixelSoftLimit = 13290700;
	public static int myAllocatedPixels = 0;

	private static boolean mySoundsPaused = false;

	/**
	 * Try to perform some memory-greedy action. If we run out of memory, purge
	 * images and sounds as needed to complete the action.
	 * 
	 * @param actionName
	 *            [in] - action name (used for debugging)
	 * @param numRequiredPixels
	 *            [in] - memory requirement in pixels (used as a guideline only)
	 * @param toRun
	 *            [in] - action to run
	 * @param removePlayingSounds
	 *            [in] - consider also unloading playing sounds as last resort
	 * @return true on success, false otherwise
	 */
	public static boolean tryMemoryAction(final String actionName,
			final int numRequiredPixels, final Runnable toRun,
			final boolean removePlayingSounds) {
		// Each pass escalates one step. Level 1 releases unreferenced images, level 2 hard-purges
		// them, and level 3 unloads sound slots one by one. Any later level makes one last
		// unconditional attempt and gives up. Throwable is caught so that an OutOfMemoryError from
		// the action leads to the next step instead of escaping.
		for (int shrinkLevel = 1;; ++shrinkLevel) {

			Log.d("myAllocatedPixels + numRequiredPixels = "
					+ (myAllocatedPixels + numRequiredPixels)
					+ "; myPixelSoftLimit = " + myPixelSoftLimit);
			// Every pass first tries the action, but only when the pixel estimate fits under the
			// soft limit. Otherwise the pass goes straight to freeing memory.
			if (myAllocatedPixels + numRequiredPixels < myPixelSoftLimit) {
				try {
					toRun.run();
					return true;
				} catch (final Throwable e) {
					// A failure on the first pass while already under the limit means the limit
					// was set too high. It is lowered to three quarters of what is allocated now,
					// e.g. 8,000,000 allocated pixels gives a limit of 6,000,000.
					if (shrinkLevel == 1 && myAllocatedPixels < myPixelSoftLimit) {

						myPixelSoftLimit = myAllocatedPixels * 3 / 4;
						Log.d("Adjusting soft pixel limit to "
								+ myPixelSoftLimit);
					}
				}
			}
			switch (shrinkLevel) {
				case 1:
					// The free native heap asked for is four bytes per required pixel, e.g.
					// 1,000,000 pixels asks for 4,000,000 bytes.
					releaseUnusedImages(false, numRequiredPixels * 4);
					break;

				case 2:
					releaseUnusedImages(true, numRequiredPixels * 4);
					break;

				case 3:
					// Category 1 passes the category filter for every slot, because no category is
					// above it, so all loaded slots are ranked.
					final int[] slots = getSlotsToUnload(1, false);
					for (int i = 0; i < slots.length
							&& slots[i] != INVALID_INDEX_ID; ++i) {
						if (myPlayers[slots[i]] != null) {
							// Playing slots are kept unless removePlayingSounds is set. After each
							// slot that was unloaded or had no player, the action is retried, so
							// no more sounds are dropped than needed.
							if (!removePlayingSounds
									&& myPlayerPlaying[slots[i]]) {
								continue;
							}
							unloadSlot(slots[i]);
						}
						try {
							toRun.run();
							return true;
						} catch (final Throwable e) {
						}
					}
					break;

				// Nothing is left to free. Returning false means the action never completed.
				default:
					try {
						toRun.run();
						return true;
					} catch (final Throwable e) {
						System.out.println("Cannot free enough memory for "
								+ actionName + " - giving up");
					}
					return false;
			}
		}
	}

	/**
	 * Unload the sound held in the given slot and release its player.
	 * 
	 * @param slot
	 *            slot to unload
	 */
	protected final static void unloadSlot(final int slot) {
		Log.d("unloadSlot(" + slot + ")", "Sound");
		if (myPlayerConcreteUniqueIds[slot] != INVALID_SOUND_ID) {
			// We can call this only on sound-related slots.

			// This is a loaded slot. Let's unload it.
			if (myPlayerPlaying[slot] && myPlayers[slot] != null) {
				myPlayerPlaying[slot] = false;
			}

			int pixelSize = mySoundDescriptors[myPlayerConcreteUniqueIds[slot]
					& SOUND_ID_AND_MASK][SOUND_PIXEL_SIZE] * 2;
			if (pixelSize == 0) {
				specificGetLengthMillis(slot);
			}
			// The size subtracted is looked up through the slot's unique id, and
			// specificUnBindSlot picks the backend by that same id. Both must happen before the id
			// is reset below.
			if (specificUnBindSlot(slot) == UNBIND_DEALLOCATED_PLAYER) {
				myAllocatedPixels -= mySoundDescriptors[myPlayerConcreteUniqueIds[slot]
						& SOUND_ID_AND_MASK][SOUND_PIXEL_SIZE];
			}

			// no sound loaded in this slot
			myPlayerConcreteUniqueIds[slot] = INVALID_SOUND_ID;
			// An unloaded slot drops to the effect category, the lowest, so any later request may
			// claim it.
			myPlayerCategoryIds[slot] = ID_SOUND_CATEGORY_EFFECT;
		}
	}

	/**
	 * Try to load sample into slot.
	 * 
	 * @param soundId
	 *            sound unique ID (with no sprite ID)
	 * @param soundCategory
	 *            sound category ID
	 * @param slot
	 *            slot to load to
	 * @return true if the player was bound to the slot, false otherwise
	 */
	protected final static boolean bindPlayer(final int soundId,
			final int soundCategory, final int slot) {
		boolean allocated = true;
		switch (specificBindSlot(soundId, soundCategory, slot)) {
		case BIND_REALIZED_PLAYER:
			// Only a newly realized player adds its descriptor size to the allocation count. A
			// recycled player reuses memory already counted, and any other result reports failure.
			myAllocatedPixels += mySoundDescriptors[soundId][SOUND_PIXEL_SIZE];
			break;
		case BIND_RECYCLED_PLAYER:
			// no need to allocate more memory!
			break;
		default:
			allocated = false;
			break;
		}
		return allocated;
	}

	/**
	 * One-time call on game termination. Note that assumption here is that no
	 * other thread will make sound-related calls after this function exits!
	 */
	public static final void purgeAllSounds() {
		for (int i = 0; i < myPlayers.length; i++) {
			if (myPlayers[i] != null) {
				// Players are released before the monitor is taken. Only the bookkeeping reset
				// below runs under the lock.
				specificPurge(i);
				myPlayers[i] = null;
			}
		}
		// just to make sure no sound will be played after we exit, lock on
		// the sound monitor
		synchronized (mySoundMonitor) {
			for (int i = 0; i < myPlayers.length; i++) {
				// reset players
				myPlayerConcreteUniqueIds[i] = INVALID_SOUND_ID;
				myPlayerTimeStamps[i] = YOUNGEST_SOUND_TIME_STAMP;
			}
			for (int i = 0; i < myChannelLoadSlots.length; i++) {
				myChannelLoadSlots[i] = INVALID_INDEX_ID;
			}
		}
	}

	/**
	 * Try to load the given sound into a slot.
	 * 
	 * @param uniqueId
	 *            sound unique ID (the sprite ID part is ignored for the lookup)
	 * @param category
	 *            sound category ID
	 * @param forPlay
	 *            if true, load slot is for play, and will be given the most
	 *            effort
	 * @return slot to which sound was loaded, or INVALID_INDEX_ID on fail
	 */
	public static final int loadSound(int uniqueId, final int category,
			final boolean forPlay) {
		Log.d("loadSound(soundId: " + (uniqueId & SOUND_ID_AND_MASK)
				+ ", " + category
				+ (forPlay ? ", for play" : ", but just to load") + ")", "Sound");

		int slot = INVALID_INDEX_ID;
		final int soundId = uniqueId & SOUND_ID_AND_MASK;
		// Category volume 0 counts as mute, and nothing is loaded; the method returns
		// INVALID_INDEX_ID. The category must index myCurrentCategoryVolume, so it is 0 or 1.
		if (myCurrentCategoryVolume[category] == 0) {
			// Won't load mute category!
			Log.d("Load category is mute - won't load", "Sound");
		} else {
			synchronized (mySoundMonitor) {
				slot = getLoadSlotCandidates(category, forPlay, soundId);
				if (slot != INVALID_INDEX_ID) {
					// Only the sound part is compared, so a slot holding this sound for any sprite
					// is reused without rebinding.
					if ((myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK) == soundId) {
						// Slot already contains desired sound; there is no need to replace it.
						// Just reset playing state.
						if (myPlayerPlaying[slot] ) {
							// Seek to beginning, but only if sound is playing.
							specificSeek(slot, 0);
						}
						myPlayerPlaying[slot] = false;
						// YOUNGEST_SOUND_TIME_STAMP marks the slot as not started. Both rankers
						// treat that as the longest running time.
						myPlayerTimeStamps[slot] = YOUNGEST_SOUND_TIME_STAMP;
						myPlayerCategoryIds[slot] = category;

						Log.d("loadSound slot: " + slot, "Sound");
						return slot;
					} else {
						// This is a loaded slot. Let's unload it.
						if (myPlayers[slot] != null) {
							unloadSlot(slot);
						}
						// The unique id is written only after a successful bind. On failure the
						// slot keeps the empty state left by unloadSlot.
						if (bindPlayer(soundId, category, slot)) {
							myPlayerConcreteUniqueIds[slot] = uniqueId;
							myPlayerPlaying[slot] = false;
							myPlayerTimeStamps[slot] = YOUNGEST_SOUND_TIME_STAMP;
							myPlayerCategoryIds[slot] = category;
							Log.d("loadSound slot: " + slot, "Sound");
							return slot;
						}
					}
				}
			}
			// slot was undefined at some failure point, so let's:
			Log.d("failed to load sound " + soundId, "Sound");
			slot = INVALID_INDEX_ID;
		}
		return slot;
	}

	/**
	 * Find index in a given int vector.
	 */
	protected static int indexOf(final int[] vec, final int o,
			final int startIndex) {
		for (int i = startIndex; i < vec.length; ++i) {
			if (vec[i] == o) {
				return i;
			}
		}
		// Not found is reported as INVALID_INDEX_ID (-2), never as -1.
		return INVALID_INDEX_ID;
	}

	/**
	 * Quick and cheap long bubble sort, from highest to lowest value.
	 * 
	 * @param toSort
	 *            - vector to sort
	 */
	public static final void bubbleSortHighToLow(final long[] toSort) {
		// Repeats full passes until one makes no swap. The arrays sorted here hold one entry per
		// audio channel, so the quadratic cost stays small.
		boolean swapped;
		do {
			swapped = false;
			for (int i = 1; i < toSort.length; ++i) {
				if (toSort[i - 1] < toSort[i]) {
					final long tmp = toSort[i - 1];
					toSort[i - 1] = toSort[i];
					toSort[i] = tmp;
					swapped = true;
				}
			}
		} while (swapped);
	}

	/**
	 * Rank the loaded slots by how cheaply they can be unloaded.
	 * 
	 * @param category
	 *            [IN] - category required by the user
	 * @param isMidi
	 *            [IN] - consider MIDI slots only
	 * @return slot indexes, most suitable first, padded with INVALID_INDEX_ID
	 */
	protected static int[] getSlotsToUnload(final int category,
			final boolean isMidi) {
		final long[] result = new long[MAX_AUDIO_CHANNELS];
		final long startTime = System.currentTimeMillis();
		// 8 is MAX_AUDIO_CHANNELS; one ranking entry per slot.
		for (int i = 0; i < MAX_AUDIO_CHANNELS; ++i) {
			// Slots skipped below keep -2. That is below every packed rank, so after the
			// descending sort they sink to the end, where callers stop reading.
			result[i] = INVALID_INDEX_ID;

			if (myPlayerCategoryIds[i] > category && myPlayerPlaying[i]) {
				// We have a candidate that is more important than the requested
				// category, so skip it
				continue;
			}
			if (myPlayerConcreteUniqueIds[i] == INVALID_SOUND_ID) {
				// Ignore this slot for sure
				continue;
			} else if (isMidi
					&& mySoundDescriptors[myPlayerConcreteUniqueIds[i]
							& SOUND_ID_AND_MASK][SOUND_TYPE] != 2) { // not MIDI
					// We are looking for MIDI slots only, ignore this slot
			} else {
				final long runningTime;
				if (myPlayerTimeStamps[i] < startTime) {
					runningTime = startTime - myPlayerTimeStamps[i];
				} else {
					// A timestamp that is not in the past means the slot was never started. It
					// gets the largest 21-bit running time, 2097151 ms, and ranks as the oldest.
					// Real running times are masked to 21 bits as well.
					runningTime = ~(-1 << 21);
				}
				// Rank by play state, inverted category and running time;
				// the low byte holds the slot index.
				final long categoryBits = (long) (~myPlayerCategoryIds[i] & 0x3) << 60;
				// Play state, inverted category and running time are packed into one long, so a
				// plain descending sort orders slots by unload preference. The slot index sits in
				// the low 8 bits and is masked back out after sorting.
				result[i] = (myPlayerPlaying[i] ? 0L : 1L) << 59 | categoryBits
						| (runningTime & ~(-1 << 21)) << 8 | (i & ~(-1 << 8));
			}
		}
		bubbleSortHighToLow(result);

		final int[] intResult = new int[result.length];
		for (int i = 0; i < result.length; ++i) {
			if (result[i] != INVALID_INDEX_ID) {
				intResult[i] = (int) (result[i] & ~(-1 << 8));
			} else {
				intResult[i] = INVALID_INDEX_ID;
			}
			Log.d("result[" + i + "] = " + intResult[i], "Sound");
		}
		return intResult;
	}

	/**
	 * Give all load slots an importance level and return the winning slot.
	 * 
	 * @param category
	 *            [IN] - category required by the user
	 * @param forPlay
	 *            [IN] - is this load for play?
	 * @param soundId
	 *            [IN] - unique id of sound that will be loaded (without sprite
	 *            ID)
	 * @return slot with highest importance level
	 */
	protected static int getLoadSlotCandidates(final int category,
			final boolean forPlay, final int soundId) {
		Log.d("getLoadSlotCandidates(category: " + category + ", forPlay: "
				+ forPlay + ", soundId: " + soundId + ")", "Sound");

		long result = INVALID_INDEX_ID;
		final long startTime = System.currentTimeMillis();
		for (int i = 0; i < MAX_AUDIO_CHANNELS; ++i) {
			if (!forPlay
					&& !(myPlayerCategoryIds[i] <= category && !myPlayerPlaying[i])) {
				// only loading: consider stopped slots of a category not above
				// the requested one
				continue;
			} else if (forPlay && !(myPlayerCategoryIds[i] <= category)) {
				// loading for play: consider any slot of a category not above
				// the requested one
				continue;
			} else {
				long hash = 0x0000000000000000L;
				// A stopped slot already holding the requested sound is preferred, so loadSound
				// can reuse it without unloading and rebinding.
				if (forPlay && (myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK) == soundId && !myPlayerPlaying[i] ) {
					// try to bring non-playing heads of the same sound
					hash |= 1L << 61;
				}
				if (myPlayerConcreteUniqueIds[i] == INVALID_SOUND_ID) {
					// Empty slots are preferred over evicting a loaded sound.
					hash |= 1L << 60;
				}
				hash |= (long) (~myPlayerCategoryIds[i] & 0x3) << 58;
				final long runningTime;
				if (myPlayerTimeStamps[i] < startTime) {
					runningTime = startTime - myPlayerTimeStamps[i];
				} else {
					// A never-started slot gets the largest 20-bit running time, 1048575 ms, so it
					// ranks as the oldest.
					runningTime = ~(-1 << 20);
				}
				hash |= (runningTime & ~(-1 << 20)) << 8;
				// The low byte carries the slot index, so the largest hash identifies the winner.
				// With equal ranks the higher slot index wins.
				hash |= i & ~(-1 << 8);
				if (hash > result) {
					result = hash;
				}
			}
		}
		final int i;
		if (result != INVALID_INDEX_ID) {
			Log.d("result = " + (result & ~(-1 << 8)), "Sound");
			// Masking the low byte recovers the slot index from the winning hash.
			i = (int) result & ~(-1 << 8);
		} else {
			Log.d("No candidate.", "Sound");
			i = INVALID_INDEX_ID;
		}
		return i;
	}

	/**
	 * Give all play channels an importance level and return the winning
	 * channel.
	 * 
	 * @param category
	 *            [IN] - category required by the user
	 * @param isMidi
	 *            [IN] - is the sound to play a MIDI sound?
	 * @return channel to play on (may be INVALID_INDEX_ID if it is MIDI and
	 *         no MIDI channel is available)
	 */
	protected static int getPlayChannelCandidates(final int category,
			final boolean isMidi) {
		Log.d("getPlayChannelCandidates(category: " + category + ", isMidi: "
				+ isMidi + ")", "Sound");

		// First let's see if we already have a playing midi sound:
		boolean hasAvailableMidiChannel = true;
		// MAX_PLAYING_MIDI is 1, so a second MIDI request finds no free MIDI channel. Then only
		// channels whose slot holds a MIDI sound stay candidates, and the new MIDI can only
		// replace a playing one (category permitting).
		if (isMidi) {
			int playingMidisNum = 0;
			for (int i = 0; i < myChannelLoadSlots.length; ++i) {
				if (myChannelLoadSlots[i] != INVALID_INDEX_ID) {
					final int slot = myChannelLoadSlots[i];
					final int soundId = myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK;
					if (myPlayerPlaying[slot]
							&& mySoundDescriptors[soundId][SOUND_TYPE] == 2) { // MIDI
						++playingMidisNum;
					}
				}
			}
			if (playingMidisNum < MAX_PLAYING_MIDI) {
				hasAvailableMidiChannel = true;
			} else {
				hasAvailableMidiChannel = false;
			}
		}
		long result = INVALID_INDEX_ID;
		final long startTime = System.currentTimeMillis();
		for (int i = 0; i < MAX_AUDIO_CHANNELS; ++i) {
			final int slot = myChannelLoadSlots[i];
			if (slot != INVALID_INDEX_ID) {
				final int soundId = myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK;
				if (myPlayerCategoryIds[slot] > category
						&& myPlayerPlaying[slot]
						|| (!hasAvailableMidiChannel && mySoundDescriptors[soundId][SOUND_TYPE] != 2)) {
					// i'm playing something more important, or no midi channel
					// is free and this channel isn't playing midi - skip it
					continue;
				}
			} else if (!hasAvailableMidiChannel) {
				// the requested stream is midi and there's no available midi
				// channel - skip this channel
				continue;
			}
			long hash = 0x0000000000000000L;
			if (hasAvailableMidiChannel && slot == INVALID_INDEX_ID) {
				// An unused channel is always better than a used one
				hash |= 1L << 61;
			}
			if (slot != INVALID_INDEX_ID) {
				hash |= (long) (~myPlayerCategoryIds[slot] & 0x3) << 59;
				final long runningTime;
				// Here a never-started slot is detected against YOUNGEST_SOUND_TIME_STAMP rather
				// than the current time. It still gets the largest running time.
				if (myPlayerTimeStamps[slot] < YOUNGEST_SOUND_TIME_STAMP) {
					runningTime = startTime - myPlayerTimeStamps[slot];
				} else {
					runningTime = ~(-1 << 21);
				}
				hash |= (runningTime & ~(-1 << 21)) << 8;
			}
			hash |= i & ~(-1 << 8);
			if (hash > result) {
				result = hash;
			}
		}
		final int i;
		if (result != INVALID_INDEX_ID) {
			Log.d("result = " + (result & ~(-1 << 8)), "Sound");
			i = (int) result & ~(-1 << 8);
		} else {
			Log.d("No candidate.", "Sound");
			i = INVALID_INDEX_ID;
		}
		return i;
	}
	
	public static void stopAllSounds() {
		stopSoundCategory(ID_SOUND_CATEGORY_EFFECT);
		stopSoundCategory(ID_SOUND_CATEGORY_MUSIC);
	}
	/**
	 * Stops all playing sounds in a specific category.
	 * 
	 * @param category the sound category.
	 */
	public static void stopSoundCategory(final int category) {
		synchronized (mySoundMonitor) {
			for (int playingChannel = 0; playingChannel < myChannelLoadSlots.length; ++playingChannel) {
				final int slot = myChannelLoadSlots[playingChannel];
				if (INVALID_INDEX_ID != slot && myPlayerCategoryIds[slot] == category) {
					stopSound(myPlayerConcreteUniqueIds[slot], category);	
				}
			}
		}
	}
	
	/**
	 * Checks if a sound is loaded or playing.
	 * 
	 * @param soundId the sound id (without sprite id).
	 * @param category the sound category.
	 * @param playing true to check if the sound is playing, false to check if the sound is loaded.
	 * 
	 * @return true if the sound is in the specified state.
	 */
	public static final boolean isSound(final int soundId,
			final int category, final boolean playing) {
		boolean result = false;
		synchronized (mySoundMonitor) {
			for (int slot = 0; slot < MAX_AUDIO_CHANNELS; ++slot) {
				if ((myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK) == soundId) {
					if (myPlayerCategoryIds[slot] == category
							&& myPlayerPlaying[slot] == playing) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds out how many times the sound index is loaded or playing.
	 * 
	 * @param soundId
	 *            the sound id (without sprite id).
	 * @param category
	 *            the sound category.
	 * @param loadedOrPlaying
	 *            true to check if the sound is playing, false to check if the
	 *            sound is loaded.
	 * 
	 * @return number of time the sound is in the specified state.
	 */
	public static final int soundQuery(final int soundId, final int category,
			final boolean loadedOrPlaying) {
		int result = 0;
		synchronized (mySoundMonitor) {
			for (int slot = 0; slot < MAX_AUDIO_CHANNELS; ++slot) {
				if (myPlayerCategoryIds[slot] == category
						&& (myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK) == soundId
						&& myPlayerPlaying[slot] == loadedOrPlaying) {
					++result;
				}
			}
		}
		Log.d("soundQuery(soundId: " + soundId + ", category: "
				+ category + ", loadedOrPlaying: " + loadedOrPlaying + ") = "
				+ result, "Sound");

		return result;
	}
	
	/**
	 * Sets the volume of a specific sound category.
	 * 
	 * @param category one of the sound categories.
	 * @param volume the desired volume (0 = mute, 100 = loudest).
	 */
	public static final void setCategoryVolume(final int category,
			final int volume) {
		Log.d("setCategoryVolume(" + category + ", " + volume + ")", "Sound");
		synchronized (mySoundMonitor) {
			for (int playingChannel = 0; playingChannel < myChannelLoadSlots.length; ++playingChannel) {
				final int slot = myChannelLoadSlots[playingChannel];
				if (INVALID_INDEX_ID != slot
						&& (SOUND_ID_AND_MASK & myPlayerConcreteUniqueIds[slot]) != INVALID_SOUND_ID
						&& myPlayerCategoryIds[slot] == category
						&& myPlayerPlaying[slot]) {
					specificSetVolume(slot, volume);	
				}
			}
			myCurrentCategoryVolume[category] = volume;
		}
	}
	
	/**
	 * Stop the given sound. If there are more than one of the same sound, all of them.
	 * 
	 * @param requestedUniqueId
	 *            unique identifier for the sound in the form:
	 * 
	 *            <pre>
	 *        <code>
	 *            0xAAAABBBB : 0xAAAA is the sprite ID
	 *            0x0000BBBB : 0xBBBB is the sound's ID
	 *        </code>
	 * </pre>
	 * @param category
	 *            the sound category.
	 */
	public static final void stopSound(final int requestedUniqueId,
			final int category) {
		Log.d("stopSound([sprite: " + ((requestedUniqueId & SPRITE_ID_AND_MASK) >> SPRITE_ID_BIT_SHIFT)  
				+ ", soundId: " + (requestedUniqueId & SOUND_ID_AND_MASK) 
				+ "], category: " + category + ")", "Sound");

		for (int playingChannel = 0; playingChannel < myChannelLoadSlots.length; ++playingChannel) {
			final int slot = myChannelLoadSlots[playingChannel];
			// The full unique id must match, so the same sound started by another sprite keeps
			// playing.
			if (INVALID_INDEX_ID != slot
					&& requestedUniqueId == myPlayerConcreteUniqueIds[slot]
					&& myPlayerCategoryIds[slot] == category) {
				if (myPlayers[slot] != null) {
					specificStop(slot);
				}
				// The playing flag is written under the monitor, because completion callbacks
				// write it under the same lock.
				synchronized (mySoundMonitor) {
					myPlayerPlaying[slot] = false;
				}
			}
		}

		// The following applies only to immature play requests:
		// re-enqueue all requests for other sounds, dropping requests for the
		// target sound
		final int stackSize = mPlayRequestCollection.size();
		for (int requestNumber = 0; requestNumber < stackSize; ++requestNumber) {
			final PlayRequest request = (PlayRequest) mPlayRequestCollection
					.pop();
			if (requestedUniqueId != request.UniqueId
					|| request.Category != category) {
				enqueuePlayRequest(request);
			}
		}
	}

	/**
	 * Play the given sound with given seek time.
	 * 
	 * If the category is mute, the request is enqueued to be played later.
	 * 
	 * @param soundUniqueId
	 *            unique sound id (sprite id and sound id)
	 * @param category
	 *            sound category
	 * @param loop
	 *            should the sound loop
	 * @param startTime
	 *            0 to start from the beginning
	 * 
	 * @return channel on which sound is playing, or INVALID_INDEX_ID on fail.
	 */
	public static final int playSound(final int soundUniqueId,
			final int category, final boolean loop, final int startTime) {
		Log.d("playSound([sprite: " + ((soundUniqueId & SPRITE_ID_AND_MASK) >> SPRITE_ID_BIT_SHIFT)  
				+ ", soundId: "
				+ (soundUniqueId & SOUND_ID_AND_MASK) + "], category: "
				+ category + ", loop: " + loop + ", startTime: " + startTime
				+ ")", "Sound");

		int channel;
		// INVALID_SOUND_ID as the whole id means there is nothing to play.
		if (soundUniqueId == INVALID_SOUND_ID) {
			channel = INVALID_INDEX_ID;
		} else {
			int soundId = soundUniqueId & SOUND_ID_AND_MASK;
			final int categoryVolume = myCurrentCategoryVolume[category];
			// Before queuing, both categories are flushed with toPlay false. That drops every
			// pending non-looping request and keeps looping ones, so a muted category never builds
			// up stale one-shot sounds.
			if (categoryVolume == 0) {
				// Enqueue request for non-muted category
				dequeueMaturePlayRequestsOfCategory(ID_SOUND_CATEGORY_EFFECT, false);
				dequeueMaturePlayRequestsOfCategory(ID_SOUND_CATEGORY_MUSIC, false);
				Log.d("Category is mute - enqueuing play request", "Sound");
				final PlayRequest request = new PlayRequest();
				request.UniqueId = soundUniqueId;
				request.Looping = loop;
				request.Category = category;
				request.SeekTime = startTime;
				enqueuePlayRequest(request);
				channel = INVALID_INDEX_ID;
			} else {
				synchronized (mySoundMonitor) {
					// loadSound is called with forPlay true, which lets it take playing slots of
					// an equal or lower category.
					int slot = loadSound(soundId, category, true);
					if (slot != INVALID_INDEX_ID) {
						// Great, first try hit target.
						// TODO: Fix all this duplicate code
						// Get channel
						channel = getPlayChannelCandidates(category,
								2 == mySoundDescriptors[soundId][SOUND_TYPE]);
						if (channel == INVALID_INDEX_ID) {
							// We didn't find place for midi - drop it.
							Log.d("No available play channel - giving up",
									"Sound");
							channel = INVALID_INDEX_ID;
						} else {
							// Now, let's stop existing players occupying this
							// channel
							final int currentSlot = myChannelLoadSlots[channel];
							if (currentSlot != INVALID_INDEX_ID
									&& myPlayerPlaying[currentSlot]) {
								if (myPlayers[currentSlot] != null) {
									myPlayerPlaying[currentSlot] = false;
									specificStop(currentSlot);
								}
							}
							// And now: play!
							specificSetVolume(slot, categoryVolume);
							specificStart(slot, startTime, loop);

							// The channel now maps to this slot. The start timestamp lets the
							// rankers age it. The full unique id, sprite part included, is stored
							// so stopSound can match per sprite.
							myChannelLoadSlots[channel] = slot;
							myPlayerTimeStamps[slot] = System
									.currentTimeMillis();
							myPlayerPlaying[slot] = true;
							myPlayerConcreteUniqueIds[slot] = soundUniqueId;
							myPlayerLooping[slot] = loop;
							myPlayerCategoryIds[slot] = category;
						}
					} else {
						// 1. Free up as many required slots as we can.
						final int[] toUnload = getSlotsToUnload(category,
								2 == mySoundDescriptors[soundId][SOUND_TYPE]);
						for (int i = 0; i < toUnload.length; ++i) {
							// toUnload[] contains priority-sorted slots
							if (toUnload[i] != INVALID_INDEX_ID) {
								// 2. Unload victim slot and retry the load
								unloadSlot(toUnload[i]);

								// Each unloaded victim becomes an empty slot, which
								// getLoadSlotCandidates prefers on the retry.
								slot = loadSound(soundId, category, true);
								if (slot != INVALID_INDEX_ID) {
									break; // slot is a good place for you, the
									// sound
								}
							}
						}
						// 3. If at this point "slot" is still invalid, give up
						// and output error to log.
						if (slot == INVALID_INDEX_ID) {
							Log.d("Can't load sound for play - giving up",
									"Sound");
							channel = INVALID_INDEX_ID;
						} else {
							// Get channel
							channel = getPlayChannelCandidates(category,
									2 == mySoundDescriptors[soundId][SOUND_TYPE]);
							if (channel == INVALID_INDEX_ID) {
								// We didn't find place for midi - drop it.
								Log.d("No available play channel - giving up",
										"Sound");
								channel = INVALID_INDEX_ID;
							} else {
								// Now, let's stop existing players occupying
								// this channel
								final int currentSlot = myChannelLoadSlots[channel];
								if (currentSlot != INVALID_INDEX_ID
										&& myPlayerPlaying[currentSlot]) {
									if (myPlayers[currentSlot] != null) {
										myPlayerPlaying[currentSlot] = false;
										specificStop(currentSlot);
									}
								}
								// And now: play!
								specificSetVolume(slot, categoryVolume);
								specificStart(slot, startTime, loop);

								myChannelLoadSlots[channel] = slot;
								myPlayerTimeStamps[slot] = System
										.currentTimeMillis();
								myPlayerPlaying[slot] = true;
								myPlayerConcreteUniqueIds[slot] = soundUniqueId;
								myPlayerLooping[slot] = loop;
								myPlayerCategoryIds[slot] = category;
							}
						}
					}
				}
			}
		}
		return channel;
	}
	
	/**
	 * Here, we take all immature play requests of the specified category, see which
	 * should no longer be played (because their begin position is too far in the stream),
	 * and remove them from the vector.
	 * 
	 * @param category
	 *            category to look for
	 * @param toPlay
	 *            either play or enqueue sounds that are not loaded yet
	 */
	protected final static void dequeueMaturePlayRequestsOfCategory(
			final int category, final boolean toPlay) {
		// The count is taken on entry, so requests re-enqueued during the loop are not visited
		// again.
		final int stackSize = mPlayRequestCollection.size();
		Log.d("dequeueMature(category: " + category + ", toPlay: " + toPlay + ")", "Sound");
		Log.d("There are " + stackSize + " request in the queue", "Sound");

		for (int requestNumber = 0; requestNumber < stackSize; ++requestNumber) {
			final PlayRequest request = (PlayRequest) mPlayRequestCollection.pop();
			final int soundId = request.UniqueId & SOUND_ID_AND_MASK;
			Log.d("request "
					+ requestNumber
					+ ": (sprite: "
					+ ((request.UniqueId & SPRITE_ID_AND_MASK) >> SPRITE_ID_BIT_SHIFT)  
					+ ", soundId: "
					+ soundId
					+ ", category: "
					+ request.Category
					+ ", loop: "
					+ request.Looping
					+ ", seekTime: "
					+ request.SeekTime
					+ ", timestamp: " + request.Timestamp + ")", "Sound");
			// Requests of other categories go back untouched. Since every pass reinserts at the
			// bottom, their order is kept.
			if (request.UniqueId == INVALID_SOUND_ID
					|| request.Category != category) {
				Log.d("re-enqueuing request", "Sound");
				enqueuePlayRequest(request);
				continue;
			}
			// 2. get requests duration.
			int soundDurationMillis = mySoundDescriptors[soundId][SOUND_PIXEL_SIZE] * 2;
			if (soundDurationMillis == 0) {
				// Duration is unknown - find out which slot has our sound (if
				// any) and ask its player for the length.
				final int slot = indexOf(myPlayerConcreteUniqueIds,
						request.UniqueId, 0);
				if (INVALID_INDEX_ID != slot) {
					if (myPlayers[slot] != null) {
						soundDurationMillis = specificGetLengthMillis(slot);
					} else {
						// The slot has no player - reset it and free its
						// channel.
						myPlayerPlaying[slot] = false;
						myPlayerCategoryIds[slot] = INVALID_INDEX_ID;
						myPlayerLooping[slot] = false;
						myPlayerConcreteUniqueIds[slot] = INVALID_SOUND_ID;
						myPlayerTimeStamps[slot] = YOUNGEST_SOUND_TIME_STAMP;
						final int channel = indexOf(myChannelLoadSlots, slot, 0);
						if (channel != INVALID_INDEX_ID) {
							myChannelLoadSlots[channel] = INVALID_INDEX_ID;
						}
					}
				}
			}
			// Calculate the time passed since this request was queued, and
			// add that to the seek time.
			final long timePassedSinceRequestMillis = System
					.currentTimeMillis()
					- request.Timestamp;
			Log.d("soundDurationMillis: " + soundDurationMillis, "Sound");
			Log.d("timePassedSinceRequestMillis: "
					+ timePassedSinceRequestMillis, "Sound");
			if (toPlay) {
				int selectedChannel = INVALID_INDEX_ID;
	
				// While paused, the saved position is used as is. Otherwise the time spent queued
				// is added, so the sound resumes where it would be now. Example: SeekTime 1000 ms
				// queued 3000 ms ago seeks to 4000 ms.
				final int seekTo = (int) (mySoundsPaused ? request.SeekTime
						: request.SeekTime + timePassedSinceRequestMillis);
				// Looping sounds are always played; others only if the seek
				// position is still within the sound
				if (request.Looping || seekTo < soundDurationMillis) {
					selectedChannel = playSound(request.UniqueId,
							request.Category, request.Looping, seekTo);
				}
	
				if (INVALID_INDEX_ID != selectedChannel) {
					Log.d("playSound returned channel " + selectedChannel,
							"Sound");
				} else {
					Log.d("The sound " + soundId
							+ " will not be played", "Sound");
				}
			} else {
				// re-enqueue
				if (request.Looping) {
					Log.d("re-enqueuing request", "Sound");
					enqueuePlayRequest(request);
				}
			}
		}
	}

	/**
	 * Add the given request to the queue.
	 */
	protected static void enqueuePlayRequest(PlayRequest request) {
		// Requests are inserted at index 0 while pop takes from the end, so they come out in
		// arrival order: enqueue X onto [A,B,C] gives [X,A,B,C], and the next pop returns C.
		mPlayRequestCollection.insertElementAt(request, 0);
	}
	
	/**
	 * Pause all sounds and enqueue them as requests to be played again.
	 */
	public static final void pauseAll() {
		// The paused flag also makes dequeueMaturePlayRequestsOfCategory replay from the saved
		// position, without adding the time spent paused.
		if (!mySoundsPaused) {
			Log.d("pauseAll()", "Sound");
			synchronized (mySoundMonitor) {
				for (int i = 0; i < myChannelLoadSlots.length; ++i) {
					final int slot = myChannelLoadSlots[i];
					if (slot != INVALID_INDEX_ID
							&& myPlayerPlaying[slot]) {
						if (myPlayers[slot] != null) {
							PlayRequest request = null;
							final int uniqueId = myPlayerConcreteUniqueIds[slot];
							specificPause(slot);
							request = new PlayRequest();
							request.UniqueId = uniqueId;
							request.Category = myPlayerCategoryIds[slot];
							request.Looping = myPlayerLooping[slot];
							// The position is read after the pause, so it is where playback
							// actually stopped.
							request.SeekTime = specificGetCurrentSeekTime(slot);
							enqueuePlayRequest(request);

							myPlayerLooping[slot] = false;
							myPlayerPlaying[slot] = false;
							// Only the channel is freed. The slot stays loaded, so resuming can
							// reuse it through loadSound's same-sound path.
							myChannelLoadSlots[i] = INVALID_INDEX_ID;
						}
					}
				}
				mySoundsPaused = true;
			}
		}
	}

	/**
	 * Resume all sounds.
	 */
	public static final void resumeAll() {
		if (mySoundsPaused) {
			Log.d("resumeAll()", "Sound");
			// Requests of a muted category are not touched and stay queued.
			if (myCurrentCategoryVolume[ID_SOUND_CATEGORY_EFFECT] > 0) {
				dequeueMaturePlayRequestsOfCategory(ID_SOUND_CATEGORY_EFFECT, true);
			}
			if (myCurrentCategoryVolume[ID_SOUND_CATEGORY_MUSIC] > 0) {
				dequeueMaturePlayRequestsOfCategory(ID_SOUND_CATEGORY_MUSIC, true);
			}
			// The flag is cleared only after the replay, so replayed sounds start at their saved
			// positions, not shifted by the pause length.
			mySoundsPaused = false;
		}
	}

	protected static class PlayRequest {
		public int UniqueId;
		boolean Looping;
		public int SeekTime;
		public int Category;
		/**
		 * Set at creation; dequeueMaturePlayRequestsOfCategory measures the time spent queued from
		 * here.
		 */
		public long Timestamp = System.currentTimeMillis();

		public PlayRequest() {
		}
	}

	// LIFO queue of pending play requests of all categories
	protected final static Stack mPlayRequestCollection = new Stack();

	protected static final int NUM_SOUND_CATEGORIES = 2;

	// Maintain current category volume
	protected static final int[] myCurrentCategoryVolume = new int[NUM_SOUND_CATEGORIES];

	private static int[][][] mLogicalFontDescriptors;
	private static int[][] mFontDescriptors;
	private static int[][][] mFontLetterDescriptors;

	private static final int NATIVE_HEAP_THRESHOLD = 32 * 1024; // 32 KB

	public static final int ID_SOUND_CATEGORY_EFFECT = 0;
	public static final int ID_SOUND_CATEGORY_MUSIC = 1;

	protected static final int MAX_AUDIO_CHANNELS = 8;
	protected static final int MAX_PLAYING_MIDI = 1;
	protected static final Object mySoundMonitor = new Object();
	/**
	 * These are parallel arrays indexed by slot, MAX_AUDIO_CHANNELS entries each. Their order must
	 * match the CONCRETE_PLAYER_* constants, because the casts below pick them by those indexes.
	 */
	private static final Object[] myPlayerStatus = new Object[] {
			new Object[MAX_AUDIO_CHANNELS], new long[MAX_AUDIO_CHANNELS],
			new int[MAX_AUDIO_CHANNELS], new int[MAX_AUDIO_CHANNELS],
			new boolean[MAX_AUDIO_CHANNELS], new boolean[MAX_AUDIO_CHANNELS],
			new int[MAX_AUDIO_CHANNELS] };
	protected static final Object[] myPlayers = (Object[]) myPlayerStatus[CONCRETE_PLAYER];
	protected static final long[] myPlayerTimeStamps = (long[]) myPlayerStatus[CONCRETE_PLAYER_TIME_STAMP];
	protected static final int[] myPlayerConcreteUniqueIds = (int[]) myPlayerStatus[CONCRETE_PLAYER_SOUND_ID];
	protected static final boolean[] myPlayerPlaying = (boolean[]) myPlayerStatus[CONCRETE_PLAYER_IS_PLAYING];
	protected static final int[] myPlayerCategoryIds = (int[]) myPlayerStatus[CONCRETE_PLAYER_CATEGORY_ID];
	protected static final boolean[] myPlayerLooping = (boolean[]) myPlayerStatus[CONCRETE_PLAYER_IS_LOOPING];
	protected static final int[] myPlayerStartTime = (int[]) myPlayerStatus[CONCRETE_PLAYER_START_TIME];

	protected static final long YOUNGEST_SOUND_TIME_STAMP = Long.MAX_VALUE;
	/**
	 * One row per sound id: SOUND_TYPE, SOUND_FILE_ID and SOUND_PIXEL_SIZE at indexes 0 to 2. Type
	 * 2 is handled as MIDI and type 5 as PCM.
	 */
	protected static final int[][] mySoundDescriptors = Variables.__arraydataInt2D[19];
	/**
	 * Maps play channel to the slot it plays, or INVALID_INDEX_ID when the channel is free.
	 */
	protected static final int[] myChannelLoadSlots = new int[MAX_AUDIO_CHANNELS];

	// Ingame menu data
	protected static int[][] myIngameMenuBackgroundDescriptors = null;
	public static final int FONT_IMAGE_ID = 0;
	public static final int FONT_SPACE_SIZE = 1;
	public static final int FONT_TAB_SIZE = 2;
	public static final int FONT_LINE_GAP = 3;

	private static final IntHashtable myImagesTable = new IntHashtable();
	private static int myRemoveUnusedCounter = 0;
	public static final String IMAGES_SUBFOLDER = "images";
	public static final String FONTS_SUBFOLDER = "fonts";
	public static final String SOUNDS_SUBFOLDER = "sounds";

	private static Vector<Texture> mRegisteredTextures = new Vector<Texture>(1000);
	
	public static int getIngameMenuBgRoomNumber() {
		int roomNumber = 0;
		myIngameMenuBackgroundDescriptors = Variables.__arraydataInt2D[18];
		// Each row is [width, height, room]. The first row matching the internal resolution wins;
		// with no match, room 0 is returned.
		for (int i = 0; i < myIngameMenuBackgroundDescriptors.length; i++) {
				if (myIngameMenuBackgroundDescriptors[i][0] == AbstractCanvas.InternalWidth && 
					myIngameMenuBackgroundDescriptors[i][1] == AbstractCanvas.InternalHeight) {
					Log.d("Selecting " + AbstractCanvas.InternalWidth + "x" + AbstractCanvas.InternalHeight + " in-game menu bg, room is : " + myIngameMenuBackgroundDescriptors[i][2]);
					roomNumber = myIngameMenuBackgroundDescriptors[i][2];
					break;
				}
		}
		return roomNumber;
	}
	
	public static Texture createImage(final int w, final int h) {
		return null;
	}
	
	public static Texture getImage(final int fileId, final String fileName,
			final boolean releaseOthers) {
		return null;
	}
	
	public static final void initializeBase() {
		synchronized (mySoundMonitor) {
			// Set all sound slots to parked state
			int i;
			for (i = 0; i < myPlayers.length; i++) {
				myPlayers[i] = null;
				myPlayerPlaying[i] = false;
				// Empty slots get category INVALID_INDEX_ID (-2), below every real category, so
				// every load request may claim them.
				myPlayerCategoryIds[i] = INVALID_INDEX_ID;
				myPlayerLooping[i] = false;
				myPlayerConcreteUniqueIds[i] = INVALID_SOUND_ID;
				myPlayerTimeStamps[i] = YOUNGEST_SOUND_TIME_STAMP;
			}
			Log.d("Initialized " + i + " players", "Sound");
			// Set all load slots to stopped state
			for (i = 0; i < myChannelLoadSlots.length; i++) {
				myChannelLoadSlots[i] = INVALID_INDEX_ID;
			}
			Log.d("Initialized " + i + " channels", "Sound");
			// Play requests queued before initialization are discarded.
			mPlayRequestCollection.removeAllElements();
			mySoundsPaused = false;
		}
	}
	
	public static void initialize() {
	}
	
	public static void destroy() {
	}
	
	public static void destroyImage(final Texture image) {
	}
	
	public static int getAllocatedPixels() {
		return 0;
	}
	// //////////////////////////////////////////////////////////////////
	// BEGIN RESOURCE PRELOAD LOGIC
	// //////////////////////////////////////////////////////////////////

	// use this to track resource pre-load requests
	protected static final IntHashtable myPreloadRequests = new IntHashtable();
		
	/**
	 * Get the vector of requests for the given resource type, creating vector
	 * if not found.
	 */
	private static final IntVector getResourcePreloadRequests(
			final int resourceType) {
		final IntVector result;
		if (!myPreloadRequests.containsKey(resourceType)) {
			result = new IntVector();
			myPreloadRequests.put(resourceType, result);
		} else {
			result = (IntVector) myPreloadRequests.get(resourceType);
		}
		return result;
	}

	/**
	 * Request that the given resource will be pre-loaded later on by the call to
	 * {@link #preloadResources()} method. Different types of
	 * <code>resources</code> may share the same <code>resource</code> Id.
	 * 
	 * @see #preloadResources()
	 * @param resource
	 *            resource Id
	 * @param resourceType
	 *            resource type. one of the following: {@link #RESOURCE_TYPE_ANIMATION},
	 *            {@link #RESOURCE_TYPE_SOUND}.
	 */
	public static final void requestResourcePreload(final int resource,
			final int resourceType) {
		getResourcePreloadRequests(resourceType).addElement(resource);
	}

	/**
	 * Request that the given resources will be pre-loaded later on by the call
	 * to {@link #preloadResources()} method. Different types of
	 * <code>resources</code> may share the same <code>resource</code> Id.
	 * 
	 * @see #preloadResources()
	 * @param resources
	 *            resource Ids
	 * @param resourceType
	 *            resource type. one of the following: {@link #RESOURCE_TYPE_ANIMATION},
	 *            {@link #RESOURCE_TYPE_SOUND}.
	 */
	public static final void requestResourcePreload(final int resources[],
			final int resourceType) {
		getResourcePreloadRequests(resourceType).addElements(resources);
	}

	/**
	 * Request that the given sound will be pre-loaded later on by the call to
	 * {@link #preloadResources()} method.
	 * 
	 * @see #preloadResources()
	 * @param soundId
	 *            sound identifier
	 * @param category
	 *            sound category Id.
	 */
	public static void requestSoundPreload(final int soundId,
			final int category) {
		// Sound requests are stored as (soundId, category) pairs, and preloadResources reads them
		// two at a time. Adding a sound through requestResourcePreload would put a single entry in
		// and shift every later pair.
		getResourcePreloadRequests(RESOURCE_TYPE_SOUND).addElement(soundId);
		getResourcePreloadRequests(RESOURCE_TYPE_SOUND).addElement(category);
	}
	// //////////////////////////////////////////////////////////////////
	// END RESOURCE PRELOAD LOGIC
	// //////////////////////////////////////////////////////////////////

	private static final ResourceManager myInstance = new ResourceManager();

	private static final class ImageDescriptor {
		public ImageDescriptor(Texture _Texture, int _ReferenceCount) {
			ReferenceCount = _ReferenceCount;
			Texture = _Texture;
		}
		public Texture Texture;
		public int ReferenceCount;
		public long LastUsageTime = System.currentTimeMillis();
	}

	protected static short nextImageId() {
		// The post-increment on a short wraps from 32767 to -32768. After that, new ids are
		// negative and fall under the one-second grace period in releaseUnusedImages.
		return mNextNewImageId++;
	}

	protected static int nextAnimationId() {
		return mNextNewAnimationId++;
	}

	public static void purgeAllImages() {
		Log.d("ResourceManager Purging image cache");
		for (Enumeration e = myImagesTable.elements(); e.hasMoreElements();) {
			ImageDescriptor descriptor = (ImageDescriptor) e.nextElement();
			descriptor.Texture.dispose();
		}
		myImagesTable.clear();
	}

	public static String getRemoveUnreferencedStatistics() {
		return null;
	}

	public static String getSpriteDescConstructProfilingStatistics() {
		return null;
	}

	/**
	 * Resets the reference counts of all sub sprites and clears the collision
	 * map cache and the sprite pools.
	 */
	public static void purgeSpritesCache() {
		// Only sub sprite reference counts are reset; cached image textures are left as they are.
		final SubSpriteDescriptor[] spritesArray = myAnimationSubSprites;
		for (int i = 0, spritesCount = spritesArray.length; i < spritesCount; ++i) {
			// remove references to all subsprite imageId
			spritesArray[i].ReferenceCount = 0;
		}
		mCollisionMapCache.clear();
		
		emptySpritePool();
	}

	/**
	 * Pre-loads the given images.
	 */
	public static final void preloadImages(final short[] imagesId,
			final MemoryExhaustionPolicy oomPolicy, final boolean isIncreaseRefCount) {
		for (final short imageId : imagesId) {
			Log.d("Preloading " + imageId + "...");
			try {
				preloadTexture(imageId, oomPolicy, isIncreaseRefCount);
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	public static SpriteDescriptor getSpriteDescriptor(final int spriteTypeId) {
		return (SpriteDescriptor) mySpriteDescriptors.get(spriteTypeId);
	}

	public static AnimationDescriptor getAnimationDescriptor(
			final int spriteType, final int animationId) {
		// The key is the animation id in the upper 16 bits plus the sprite type, e.g. animation 5
		// of sprite type 2 is 0x00050002. initSpriteDescriptors and
		// createOnTheFlyAnimationForSprite use the same layout.
		return (AnimationDescriptor) myAnimationDescriptors.get((animationId
				<< SPRITE_ID_BIT_SHIFT)
				+ spriteType);
	}
	
	/**
	 * Load and decode strings.
	 */
	private static final void loadStrings() {
		try {
			Log.d("Loading strings file...");
			final byte[] raw = LorlaTro_2
					.readBytesFromFile("/data/strings.bin");
			// Decode
			DataInputStream headerStream = new DataInputStream(
					new ByteArrayInputStream(raw));
			// The header is 25 bytes: two longs, one byte and one long (8 + 8 + 1 + 8). Decoding
			// starts right after it.
			long multiplier = headerStream.readLong();
			long increment = headerStream.readLong();
			byte resultShift = headerStream.readByte();
			long aux = headerStream.readLong(); // initial auxiliary
			Log.d("File Auxiliary is " + aux);

			// Ok, so at this point let's decode the actual data...
			for (int i = 25; i < raw.length; i++) {
				aux = aux * multiplier + increment;
				raw[i] ^= (aux >> resultShift) & 0xff;
			}

			DataInputStream decodedStream = new DataInputStream(
					new ByteArrayInputStream(raw));
			// Decoded layout: a short string count, a short length and the bytes of the encoding
			// name, then each string as a short length followed by its bytes.
			decodedStream.skip(25);
			// Get string count
			final short stringsCount = decodedStream.readShort();
			Log.d("Found " + stringsCount + " strings.");
			// Get encoding
			final byte[] stringsEncodingBytes = new byte[decodedStream
					.readShort()];
			decodedStream.read(stringsEncodingBytes);
			// The encoding name itself is read as ISO8859_1. The strings that follow use the
			// encoding it names.
			final String stringsEncoding = new String(stringsEncodingBytes,
					"ISO8859_1");
			Log.d("File is " + stringsEncoding + " encoded.");
			// Read each string
			Strings = new String[stringsCount];
			for (short i = 0; i < stringsCount; i++) {
				final byte[] stringsBytes = new byte[decodedStream
						.readShort()];
				decodedStream.read(stringsBytes);
				Strings[i] = new String(stringsBytes, stringsEncoding);
			}
		} catch (final IOException e) {
			throw new RuntimeException("Cannot file strings file: /data/strings.bin");
		}

	}

	
	public static final Texture getImage(final short imageId, final String subFolder,
			final boolean matchOrientation) {
		ImageDescriptor imageDescriptor = (ImageDescriptor) myImagesTable
				.get(imageId);
		if (imageDescriptor != null && imageDescriptor.Texture != null) {
			// A cache hit counts as one more reference. Every getImage call has to be matched by
			// releaseImage, or the image can never be evicted.
			++imageDescriptor.ReferenceCount;
		} else {
			try {
				// The load already sets the reference count to 1, so no extra increment follows.
				preloadTexture(imageId, subFolder, MemoryExhaustionPolicy.Aggressive, true);
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
			imageDescriptor = (ImageDescriptor) myImagesTable.get(imageId);
			if (imageDescriptor == null || imageDescriptor.Texture == null) {
				// The message indexes Strings, so loadStrings must have run first.
				throw new IllegalArgumentException(
						"ERROR: ResourceManager " + Strings[50] + " " + imageId);
			}
		}
		imageDescriptor.LastUsageTime = System.currentTimeMillis();
		return imageDescriptor.Texture;
	}

	private static final void preloadTexture(final short imageId, final String subFolder,
			final MemoryExhaustionPolicy oomPolicy, final boolean isIncreaseRefCount) throws IOException {

		ImageDescriptor imageDescriptor = (ImageDescriptor) myImagesTable
				.get(imageId);
		// A new entry starts with count 1 or 0. At 0 it can be evicted by the next
		// releaseUnusedImages.
		if (imageDescriptor == null) {
			final String location = "/" + subFolder + "/" + imageId
					+ ".png";
			Log.d("ResourceManager: Loading " + imageId);
			final Texture image = Texture.loadTexture(location);
			
			long time = System.currentTimeMillis();
			image.bind(oomPolicy == MemoryExhaustionPolicy.Aggressive);
			GLPerf.addStat(GLPerf.SPRITE_DRAW, (int)(System.currentTimeMillis() - time));
			
			// Every texture has to be registered so invalidateAll reaches it.
			registerTexture(image);
			if (isIncreaseRefCount) {
				myImagesTable.put(imageId, new ImageDescriptor(image, 1));
			} else {
				myImagesTable.put(imageId, new ImageDescriptor(image, 0));
			}
		} else {
			imageDescriptor.LastUsageTime = System.currentTimeMillis();

			if (isIncreaseRefCount) {
				++imageDescriptor.ReferenceCount;
			}
		}
	}
	
	/**
	 * Loads and binds an image from the images folder if it is not cached yet.
	 * 
	 * @param imageId
	 *            image id
	 * @param oomPolicy
	 *            memory exhaustion policy used when binding
	 * @param isIncreaseRefCount
	 *            increase the reference count of the image
	 */
	public static final void preloadTexture(final short imageId,
			final MemoryExhaustionPolicy oomPolicy, boolean isIncreaseRefCount) throws IOException {
		preloadTexture(imageId, IMAGES_SUBFOLDER, oomPolicy, isIncreaseRefCount);
	}

	public static void releaseImage(final short imageId) {
		ImageDescriptor desc = (ImageDescriptor)myImagesTable.get(imageId);
		if (desc != null) {
			// Unknown ids are ignored.
			--desc.ReferenceCount;
		}
	}
	
	public static final void releaseUnusedImages(final boolean hardPurge,
			final int nativeFree) {
		Log.d("ResourceManager releasing unused images");
		myRemoveUnusedCounter++;
		int zeroRefCountNum = 0;
		int removed = 0;
		// The free-heap target gets a 5% margin, e.g. 4,000,000 bytes becomes 4,200,000.
		final int requiredFreeHeap = nativeFree * 21 / 20;
		// Images are evicted until both limits are met or nothing unreferenced is left. A hard
		// purge ignores the limits and runs until no evictable image remains.
		while (hardPurge || myAllocatedPixels >= myPixelSoftLimit
				|| Debug.getNativeHeapFreeSize() < requiredFreeHeap) {
			// Find the oldest unreferenced image and remove it
			int oldestIndex = -1;
			ImageDescriptor oldestDesc = null;
			for (final IntHashtable.IntHashtableEnumerator e = myImagesTable.keys(); e.hasMoreElements();) {
				final int index = e.nextElementInt();
				final ImageDescriptor desc = (ImageDescriptor) myImagesTable
						.get(index);

				if (desc.ReferenceCount > 0) {
					continue;
				} else if (index < 0 && System.currentTimeMillis() - desc.LastUsageTime < 1000) {
					// 1-second grace period for images with negative ids
					continue;
				} else {
					++zeroRefCountNum;
					if (oldestDesc == null) {
						oldestDesc = desc;
						oldestIndex = index;
					} else if (desc.LastUsageTime < oldestDesc.LastUsageTime) {
						oldestDesc = desc;
						oldestIndex = index;
					}
					// In a hard purge every evictable image goes anyway, so the first one found is
					// taken instead of the oldest.
					if (hardPurge && oldestDesc != null) {
						break; // Break out of for loop only
					}
				}
			}
			if (oldestDesc == null) {
				break;
			}
			// The entry is removed from the table before the texture is disposed, so no later
			// lookup returns a disposed texture.
			myImagesTable.remove(oldestIndex);
			oldestDesc.Texture.dispose();
			removed++;
			Log.d("Removing " + oldestIndex + " (age: "
					+ (System.currentTimeMillis() - oldestDesc.LastUsageTime)
					+ ")");
		}
		Log.d("Removed " + removed + " / " + zeroRefCountNum);
	}

	/**
	 * Initialize the resource manager (Called only once)
	 */
	public static final void initialize(final Context context) {

		// The context is stored before initSounds, which opens assets and private files through
		// it. Strings load first because error messages index into them.
		myContext = context;
		// Strings are always needed
		loadStrings();
		initializeBase();
		initSounds();
	}

	private static final void initSpriteDescriptors() {
		final short[][] descParams = mSubSpriteDescriptors;
		final int[][] frameSeqs = mSubSpriteFrameSequences;
		final short[][][] textureMapping = mSubSpriteTextureMapping;
		myAnimationSubSprites = new SubSpriteDescriptor[descParams.length];
		if (descParams.length > 0) {
			for (int i = 0; i < descParams.length; ++i) {
				myAnimationSubSprites[i] = new SubSpriteDescriptor(
						descParams[i][0], frameSeqs[i], descParams[i][1],
						descParams[i][2], descParams[i][3], descParams[i][4],
						descParams[i][5], descParams[i][6], textureMapping[i]);
			}
		}

		final int[][] animDesc = mAnimationDescriptors;
		final short[][] normalSubSprites = mAnimationNormalDescriptors;
		if (animDesc.length > 0) {
			// The table is created only when descriptors exist; with none it keeps its earlier
			// value.
			myAnimationDescriptors = new IntHashtable(animDesc.length);
			for (int i = 0; i < animDesc.length; ++i) {
				SubSpriteDescriptor[] normal = null;
				// A first entry of -1 means the animation has no normal sub sprites, and
				// NormalSubSprites stays null.
				if (normalSubSprites[i][0] != -1) {
					normal = new SubSpriteDescriptor[normalSubSprites[i].length];
					for (int j = 0; j < normal.length; ++j) {
						normal[j] = myAnimationSubSprites[normalSubSprites[i][j]];
					}
				}

				// AbstractId is the upper 16 bits of the table key.
				myAnimationDescriptors.put(
						animDesc[i][0],
						new AnimationDescriptor(animDesc[i][0]
								>> SPRITE_ID_BIT_SHIFT & 0xffff,
								(short) animDesc[i][1],
								(short) animDesc[i][2],
								normal));
			}
		}

		final short[][] spriteDesc = Variables.__arraydataShort2D[2];
		if (spriteDesc.length > 0) {
			mySpriteDescriptors = new IntHashtable(spriteDesc.length);
			for (int i = 0; i < spriteDesc.length; ++i) {
				mySpriteDescriptors.put(
						spriteDesc[i][0],
						new SpriteDescriptor(spriteDesc[i][0],
								spriteDesc[i][1],
								spriteDesc[i][2]));
			}
		}
	}

	public static final int[][][] getLogicalFontDescriptors() {
		return mLogicalFontDescriptors;
	}

	public static final int[] getFontDescriptor(final short fontId) {
		return mFontDescriptors[fontId];
	}

	public static final int[][] getFontLetterDescriptors(final short fontId) {
		return mFontLetterDescriptors[fontId];
	}

	public static final void selectAssetSet() {
		// First try empty world
		mSubSpriteDescriptors = new short[0][];
		mSubSpriteFrameSequences = new int[0][];
		mSubSpriteTextureMapping = new short[0][][];
		mAnimationDescriptors = new int[0][];
		mAnimationNormalDescriptors = new short[0][];
		mBackgroundDescriptors = new int[0][];
		mBackgroundIndexMapping = new int[0][];
		mBackgroundTileDescriptors = new int[0][];
		mRoomCells = new int[0][][];
		mBackgroundTileUVMappings = new short[0][][];
		mLogicalFontDescriptors = new int[0][][];
		mFontDescriptors = new int[0][];
		mFontLetterDescriptors = new int[0][][];

		if (AbstractCanvas.InternalWidth == 800 && AbstractCanvas.InternalHeight == 480) {
			Log.d("Selecting 800x480 background asset set");

			mBackgroundDescriptors = Variables.__arraydataInt2D[17];
			mBackgroundIndexMapping = Variables.__arraydataInt2D[15];
			mBackgroundTileDescriptors = Variables.__arraydataInt2D[16];
			mBackgroundTileUVMappings = Variables.__arraydataShort3D[1];
			mRoomCells = Variables.__arraydataInt3D[2];
		}

		if (AbstractCanvas.InternalWidth == 800 && AbstractCanvas.InternalHeight == 480) {
			Log.d("Selecting 800x480 sprite asset set");
			mSubSpriteDescriptors = Variables.__arraydataShort2D[1];
			mSubSpriteFrameSequences = Variables.__arraydataInt2D[13];
			mSubSpriteTextureMapping = Variables.__arraydataShort3D[0];
			mAnimationDescriptors = Variables.__arraydataInt2D[14];
			mAnimationNormalDescriptors = Variables.__arraydataShort2D[0];
		}

		if (AbstractCanvas.InternalWidth == 800 && AbstractCanvas.InternalHeight == 480) {
			Log.d("Selecting 800x480 font asset set");
			mLogicalFontDescriptors = Variables.__arraydataInt3D[0];
			mFontDescriptors = Variables.__arraydataInt2D[12];
			mFontLetterDescriptors = Variables.__arraydataInt3D[1];
		}

		// Descriptor objects are built only after all arrays for the resolution are selected.
		initSpriteDescriptors();
		initBackgroundDescriptors();
		GraphicFont.initializeFonts();
		BasicMenu.InGameMenuBgRoomNumber = getIngameMenuBgRoomNumber();
	}
	// /////////////////////////////////////////////////////
	// BEGIN CROSS PLATFORM SOUND LOGIC
	// /////////////////////////////////////////////////////

	private static final int getSlotSoundId(final int slot) {
		return myPlayerConcreteUniqueIds[slot] & SOUND_ID_AND_MASK;
	}

	protected final static void specificStop(final int slot) {
		try {
			// Sound type 5 goes to the sample mixer, all other types to MediaPlayer. The slot's
			// unique id must still be set when any specific* method is called.
			if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) { // not PCM
				((MediaPlayer) myPlayers[slot]).stop();
				((MediaPlayer) myPlayers[slot]).prepare();
			} else {
				// The mixer stop is a pause plus a seek to 0. Exceptions are swallowed, e.g. stop
				// on a MediaPlayer in a state that does not allow it.
				mySampleMixer.pause(slot);
				mySampleMixer.seek(slot, 0);
			}
		} catch (final Exception e) {
		}
	}

	protected final static void specificPause(final int slot) {
		if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) {
			MediaPlayer p = (MediaPlayer) myPlayers[slot];
			if( p.isPlaying() ) {
				// Looping is cleared on the player. pauseAll keeps the looping flag in the queued
				// play request instead.
				p.setLooping(false);
				p.pause();
			}
		} else {
			mySampleMixer.pause(slot);
		}
	}

	/**
	 * Clear player
	 * 
	 * @param slot
	 *            slot index.
	 */
	protected final static int specificUnBindSlot(final int slot) {
		int returnValue;

		// release any resource associated with this handle and make it
		// available for other players
		if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) {
			if( myPlayers[slot] != null ) {
				((MediaPlayer) myPlayers[slot]).release();
			}
		} else {
			mySampleMixer.free(slot);
		}
		// This always reports deallocation, so unloadSlot always subtracts the descriptor size.
		returnValue = UNBIND_DEALLOCATED_PLAYER;

		myPlayers[slot] = null;

		return returnValue;
	}

	/**
	 * Create the player
	 * 
	 * @param soundId
	 *            sound id
	 * @param soundCategory
	 *            sound category
	 * @param slot
	 *            slot index
	 */
	protected final static int specificBindSlot(final int soundId, final int soundCategory,
			final int slot) {
		if (mySoundDescriptors[soundId][SOUND_TYPE] == 5) { // PCM
			bindAudioTrack(soundId, slot);
		} else {
			bindMediaPlayer(soundId, soundCategory, slot);
		}
		// Success is judged only by a non-null player in the slot. BIND_RECYCLED_PLAYER is never
		// returned here.
		return (myPlayers[slot] != null) ? ResourceManager.BIND_REALIZED_PLAYER : BIND_FAILED_REALIZING;	
	}

	/**
	 * Creates a Media Player associated to the given slot and sound ID.
	 * 
	 * @param soundId
	 *            [in] - sound ID
	 * @param soundCategory
	 *            [in] - sound category
	 * @param slot
	 *            [in] - concrete slot index
	 */
	protected final static void bindMediaPlayer(final int soundId, final int soundCategory, final int slot) {
		// The descriptor's SOUND_PIXEL_SIZE is the memory estimate. Playing sounds may be unloaded
		// to make room.
		tryMemoryAction("bindMediaPlayer(" + soundId + ")",
				mySoundDescriptors[soundId][SOUND_PIXEL_SIZE],
				new Runnable() {
					public void run() {
						FileInputStream fis = null;
						MediaPlayer player = null;

						// The runnable catches Exception itself, so only Errors such as
						// OutOfMemoryError reach tryMemoryAction and trigger freeing. Other
						// failures leave myPlayers[slot] null, which specificBindSlot reports as
						// BIND_FAILED_REALIZING.
						try {
							player = new MediaPlayer();
							fis = myContext.openFileInput(getSoundFileName(soundId));
							// Playback reads the private copy that initSounds wrote for this sound
							// id.
							player.setDataSource(fis.getFD());
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									synchronized (mySoundMonitor) {
										for (int i = 0; i < myPlayers.length; ++i) {
											if (myPlayers[i] == mp) {
												// On completion a looping slot stays marked as
												// playing.
												myPlayerPlaying[i] = myPlayerLooping[i];
												break;
											}
										}
									}
								}
							});
							player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
								
								@Override
								public void onSeekComplete(MediaPlayer mp) {
									synchronized (mySoundMonitor) {
										for (int i = 0; i < myPlayers.length; ++i) {
											if (myPlayers[i] == mp) {
												mp.setLooping(myPlayerLooping[i]);
												break;
											}
										}
										// This uses the slot captured at bind time. A positive
										// start time means specificStart deferred the start until
										// the seek finished.
										if( myPlayerStartTime[slot] > 0 ) {
											mp.start();
											myPlayerStartTime[slot] = 0;
										}
									}
								}
							});
							player.setOnErrorListener(new MediaPlayer.OnErrorListener() {								
								@Override
								public boolean onError(MediaPlayer mp, int what, int extra) {
									Log.e("MediaPlayer.onError(what: " 
											+ what + ", extra: " + extra
											+ ")");
									synchronized (mySoundMonitor) {
										for (int i = 0; i < myPlayers.length; ++i) {
											if (myPlayers[i] == mp) {
												Log.d("Found defective player at slot " + i);
												mp.release();
												myPlayers[i] = null;
												// re-create player
												specificBindSlot(
														myPlayerConcreteUniqueIds[i] & SOUND_ID_AND_MASK, soundCategory, i);
												break;
											}
										}
										return true;
									}
								}
							});
							player.prepare();

							// New players start silent until playSound applies the category
							// volume. If this fails, the player is released and the slot stays
							// null, so the bind reports failure.
							try {
								player.setVolume(0f, 0f);
							} catch (final IllegalStateException e) {
								// give up on this player
								Log.e("Galaxy bug?!");
								player.release();
								return;
							}

							// The player is stored last, so a slot is non-null only for a fully
							// prepared player.
							myPlayers[slot] = player;

						} catch (final Exception e) {
							Log.e("ResourceManager.bindMediaPlayer", e);
							if (player != null) {
								player.release();
							}
						} finally {
							if( fis != null ) {
								try {
									fis.close();
								} catch (IOException e) {
								}
							}
							
						}
					}
				}, true);
	}
	
	/**
	 * Sets sampled sound data to the given slot and sound ID.
	 * 
	 * @param soundId
	 *            [in] - sound ID (without sprite ID)
	 * @param slot
	 *            [in] - concrete slot index
	 */
	protected final static void bindAudioTrack(final int soundId, final int slot) {
		tryMemoryAction("bindAudioTrack(" + soundId + ")",
				mySoundDescriptors[soundId][SOUND_PIXEL_SIZE],
				new Runnable() {
					public void run() {
						FileInputStream fis = null;
						try {
							fis = myContext.openFileInput(getSoundFileName(soundId));
							// The whole file is read in one buffer sized by available(), then
							// copied into a direct ByteBuffer for the mixer.
							final byte[] rawPcm = new byte[fis.available()];
							fis.read(rawPcm);
							
							final ByteBuffer buffer = ByteBuffer.allocateDirect(rawPcm.length);
							buffer.put(rawPcm);
							mySampleMixer.buffer(slot, buffer, rawPcm.length);

							// PCM slots have no player object. The runnable itself is stored as a
							// non-null marker, which specificBindSlot and the myPlayers null
							// checks read as bound.
							myPlayers[slot] = this;
						} catch (final Throwable th) {
							// It is rethrown so tryMemoryAction sees the failure and frees memory
							// before retrying.
							throw new RuntimeException(th.getMessage());
						} finally {
							if( fis != null ) {
								try {
									fis.close();
								} catch (IOException e) {
								}
							}
						}
					}
				}, true);
	}
	
	/**
	 * Set the volume of the given slot index.
	 * 
	 * @param slot
	 *            slot index.
	 * @param volume
	 *            desired volume (0/100).
	 */
	protected final static void specificSetVolume(final int slot,
			final int volume) {
		if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) {
			MediaPlayer player = ((MediaPlayer) myPlayers[slot]);
			if (player != null) {
				// The volume range 0 to 100 maps to 0.0 to 1.0, e.g. 50 gives 0.5.
				player.setVolume(volume / 100.0f, volume / 100.0f);
			}
		} else {
			mySampleMixer.setVolume(volume / 100.0f, volume / 100.0f);
		}
	}

	/**
	 * Get the length in milliseconds of the sound associated with the given
	 * slot index.
	 * 
	 * @param slot
	 *            slot index.
	 * @return length in milliseconds.
	 */
	protected final static int specificGetLengthMillis(final int slot) {
		return (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) ?
				((MediaPlayer) myPlayers[slot]).getDuration() :
				mySampleMixer.getLength(slot);
	}

	/**
	 * Get the current seek time in milliseconds of the sound associated with
	 * the given slot index.
	 * 
	 * @param slot
	 *            slot index.
	 * @return current seek time in milliseconds.
	 */
	protected final static int specificGetCurrentSeekTime(final int slot) {
		int i;
		if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) {
			MediaPlayer player = ((MediaPlayer) myPlayers[slot]);
			// Returns INVALID_INDEX_ID (-2) when the slot has no MediaPlayer.
			i = player != null ? player.getCurrentPosition() : INVALID_INDEX_ID;	
		} else {
			i = mySampleMixer.getPosition(slot);
		}
		return i;
	}

	/**
	 * Seek the given slot to the given seek time in milliseconds.
	 * 
	 * @param slot
	 *            slot index.
	 * @param seekTimeMillis
	 *            seek time in milliseconds.
	 */
	protected final static void specificSeek(final int slot,
			final int seekTimeMillis) {
		if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) {
			MediaPlayer player = ((MediaPlayer) myPlayers[slot]);
			if (player != null) {
				player.seekTo(seekTimeMillis);
			}
		} else {
			mySampleMixer.seek(slot, seekTimeMillis);
		}
	}

	/**
	 * Start the sound associated with the given slot index.
	 * 
	 * @param slot
	 *            slot index.
	 * @param startTime
	 *            time to start the sound from.
	 * @param isLooping
	 *            should the sound loop.
	 */
	protected final static void specificStart(final int slot,
			final int startTime, final boolean isLooping) {
		if (5 != mySoundDescriptors[getSlotSoundId(slot)][SOUND_TYPE]) {
			MediaPlayer player = ((MediaPlayer) myPlayers[slot]);
			if (player != null) {
	    		// A start time of 0 or less starts at once with isLooping. A positive one records
	    		// the time and seeks. The seek listener then applies myPlayerLooping and starts
	    		// playback.
	    		if( startTime <= 0 ) {
	    			player.setLooping(isLooping);
	        		player.start();
	    		} else {
	    			// playback starts once the seek completes
	    			myPlayerStartTime[slot] = startTime;
	    			player.seekTo(startTime);
	    		}
			}
		} else {
			// The mixer is seeked first, so play begins at startTime.
			mySampleMixer.seek(slot, startTime);
			mySampleMixer.play(slot, isLooping);
		}
	}
	// /////////////////////////////////////////////////////
	// END CROSS PLATFORM SOUND LOGIC
	// /////////////////////////////////////////////////////

	private static String getSoundFileName(int soundId) {
		// Private copies are named by descriptor index. Asset names use SOUND_FILE_ID, so several
		// sound ids may come from one asset.
		return "sound-" + soundId;
	}

	private static String getSoundAssetName(int soundId) {
		return SOUNDS_SUBFOLDER + File.separator + mySoundDescriptors[soundId][SOUND_FILE_ID] + ".bin";
	}

	/**
	 * Initializes the sound library with our sound descriptors.
	 */
	private static final void initSounds() {
		// Copy all sounds from APK file to private files
		AssetManager assets = myContext.getAssets();
		InputStream apk;
		FileOutputStream tmp;
		int read;
		// Each sound's asset is copied to app-private storage, where bindMediaPlayer and
		// bindAudioTrack open it. An asset that fails to open is skipped, so binding that sound
		// later fails.
		for (int i = 0; i < mySoundDescriptors.length; ++i) {
			apk = null;
			tmp = null;
			try {
				apk = assets.open(getSoundAssetName(i));
				tmp = myContext.openFileOutput(getSoundFileName(i), Context.MODE_PRIVATE);
				final byte[] buf = new byte[1024];
				while( apk.available() > 0 ) {
					read = apk.read(buf);
					tmp.write(buf, 0, read);
				}
				tmp.close();
				apk.close();
			} catch (IOException e) {
				try {
					if (tmp != null) {
						tmp.close();
					}
				} catch (IOException e2) {
				}
				try {
					if (apk != null) {
						apk.close();
					}
				} catch (IOException e2) {
				}
				continue;
			}
		}
		// The mixer gets MAX_AUDIO_CHANNELS, and its callbacks pass slot indexes. onComplete marks
		// the finished slot as stopped.
		mySampleMixer = new SampleMixer(22050, 16, 2, MAX_AUDIO_CHANNELS);
		mySampleMixer.setListener(new SampleMixer.Listener() {
			@Override
			public void onComplete(int id) {
				myPlayerPlaying[id] = false;
			}
			
			@Override
			public void onLoaded(int slot) {
			}
		});
		// Only the music volume is set here. The effect volume stays 0, which loadSound and
		// playSound treat as mute, until setCategoryVolume is called.
		myCurrentCategoryVolume[ID_SOUND_CATEGORY_MUSIC] = Configuration.getMusicVolume();
	}

	protected final static void specificPurge(final int slot) {
		specificUnBindSlot(slot);
	}

	public static void invalidateAll() {
		for (Texture texture : mRegisteredTextures) {
			texture.invalidate();
		}		
		GLShape.invalidateAll();
		GraphicFont.invalidateAll();
	}
	
	/**
	 * Map that contains collision maps for each sub sprite, frame and transform.
	 */
	private static Hashtable<SubSpriteDescriptor, IntHashtable> mCollisionMapCache = 
				new Hashtable<SubSpriteDescriptor, IntHashtable>();
	
	/**
	 * Use this method to retrieve collision map for current collider.
	 * 
	 * @param subSprite [IN] - subsprite from which collision map is needed
	 * @param frameIndex [IN] - current animation frame
	 * @param transform [IN] - current transform
	 * @return CollisionMap for given collider or null if it is not found.
	 */
	public static CollisionMap getSpritesCollisionMap(
			final SubSpriteDescriptor subSprite, final int frameIndex, final int transform) {
		CollisionMap map = null;
		
		// Keys are compared by identity, since SubSpriteDescriptor does not override equals or
		// hashCode. A missing frame returns null.
		if (mCollisionMapCache.containsKey(subSprite)) {
			IntHashtable table = mCollisionMapCache.get(subSprite);
			if (table.containsKey(frameIndex)) {
				// The transform must be 0 to MAX_TRANSFORMS - 1, the size of each per-frame array.
				map = ((CollisionMap[])table.get(frameIndex))[transform]; 
			}
		}

		return map;
	}
	
	/**
	 * Stores sprites collision map for later use.
	 * 
	 * @param subSprite [IN] - subsprite from which collision map is needed
	 * @param frameIndex [IN] - current animation frame
	 * @param transform [IN] - current transform
	 * @param colMap [IN] - map to store
	 */
	public static void putSpritesCollisionMap(
			final SubSpriteDescriptor subSprite, final int frameIndex, final int transform, 
			final CollisionMap colMap) {
		IntHashtable table;
		if (!mCollisionMapCache.containsKey(subSprite)) {
			table = new IntHashtable();
			mCollisionMapCache.put(subSprite, table);
		} else {
			table = mCollisionMapCache.get(subSprite);
		}
		
		CollisionMap[] transforms;
		if (table.containsKey(frameIndex)) {
			transforms = (CollisionMap[])table.get(frameIndex);
		} else {
			// A frame seen for the first time gets room for all 8 transforms.
			transforms = new CollisionMap[MAX_TRANSFORMS];
			table.put(frameIndex, transforms);
		}
		
		transforms[transform] = colMap;
	}
	
	private static BackgroundDescriptor[] mBackgrounds = null;

	/**
	 * BackgroundDescriptor class
	 */
	public static class BackgroundDescriptor {
		public BackgroundDescriptor(final int rows, final int columns,
				final int tileWidth, final int tileHeight,
				final int roomCells[][], final TileSetDescriptor[] tiles,
				final int[] indexToTileDescriptorMapping,
				final int subTileWidth, final int subTileHeight,
				final int subTilesPerTile) {
			Rows = rows;
			Columns = columns;
			TileWidth = tileWidth;
			TileHeight = tileHeight;
			RoomCells = roomCells;
			Tiles = tiles;
			IndexToTileDescriptorMapping = indexToTileDescriptorMapping;

			SubTileWidth = subTileWidth;
			SubTileHeight = subTileHeight;
			SubTilesPerTile = subTilesPerTile;
		}

		public int Rows;
		public int Columns;
		public int TileWidth;
		public int TileHeight;
		// cells of the room background
		public int RoomCells[][];
		public TileSetDescriptor[] Tiles;
		/**
		 * The value stored in each RoomCells[][] element is an index to this
		 * mapping where the latter contains the index that points to tilings
		 * correspondence in mBackgroundTileDescriptors.
		 */
		public int[] IndexToTileDescriptorMapping;

		public int SubTileWidth;
		public int SubTileHeight;
		public int SubTilesPerTile;
	};

	public static class TileSetDescriptor {
		public int TilesStartIndex;
		public int TilesCount;
		public short ImageId;
		public short[][] UVMappings;

		public TileSetDescriptor(final int tilesStartIndex, final int tilesCount,
				final short imageId, final short[][] UVMappings) {
			TilesStartIndex = tilesStartIndex;
			TilesCount = tilesCount;
			ImageId = imageId;
			this.UVMappings = UVMappings;
		}
	}

	private static void initBackgroundDescriptors() {
		mBackgrounds = new BackgroundDescriptor[mBackgroundDescriptors.length];
		int currentTileSetIndex = 0;

		// parse room descriptors
		for (int roomNumber = 0; roomNumber < mBackgroundDescriptors.length; roomNumber++) {
			final int tileSetCount = mBackgroundDescriptors[roomNumber][ROOM_BG_TILE_SET_COUNT];

			final TileSetDescriptor[] tiles = new TileSetDescriptor[tileSetCount];
			// parse tile set descriptors
			for (int tileSet = 0; tileSet < tileSetCount; tileSet++) {
				// Tile sets for all rooms sit in one flat list, consumed in room order. If room 0
				// has 2 sets, it uses entries 0 and 1 and room 1 starts at entry 2.
				final int[] currentTileSet = mBackgroundTileDescriptors[currentTileSetIndex];
				final short[][] uvMappings = mBackgroundTileUVMappings[currentTileSetIndex];
				currentTileSetIndex++;
				// add the current tile set descriptor to the tiles array
				tiles[tileSet] = new TileSetDescriptor(currentTileSet[0], currentTileSet[1],
												(short)currentTileSet[2], uvMappings);
			}
			// add the room background to mBackgrounds array
			mBackgrounds[roomNumber] = new BackgroundDescriptor(mBackgroundDescriptors[roomNumber][ROOM_BG_ROWS],
					mBackgroundDescriptors[roomNumber][ROOM_BG_COLUMNS],
					mBackgroundDescriptors[roomNumber][ROOM_BG_TILE_WIDTH],
					mBackgroundDescriptors[roomNumber][ROOM_BG_TILE_HEIGHT],
					mRoomCells[roomNumber], tiles,
					mBackgroundIndexMapping[roomNumber],
					mBackgroundDescriptors[roomNumber][ROOM_BG_SUB_TILE_WIDTH],
					mBackgroundDescriptors[roomNumber][ROOM_BG_SUB_TILE_HEIGHT],
					mBackgroundDescriptors[roomNumber][ROOM_BG_SUB_TILES_PER_TILE]);
		}
	}

	public static final int[] getRoomBackground(int roomNumber) {
		return mBackgroundDescriptors[roomNumber];
	}

	public static final int[][] getRoomTiles(final int roomNumber) {
		final BackgroundDescriptor desc = getBackgroundDescriptor(roomNumber);
		return desc.RoomCells;
	}

	public static final BackgroundDescriptor getBackgroundDescriptor(final int roomNumber) {
		return mBackgrounds[roomNumber];
	}

	/**
	 * Tells the resource manager to load resources that were previously
	 * requested with the {@link #requestResourcePreload(int, int)} method.
	 */
	public static final void preloadResources() {
		  int resourcesCount = 0;
		  int resourcesPreloaded = 0;
		  IntVector animations = null;
		  IntVector sounds = null;
		  
		  // Calculate how many resources to be preloaded
		  if (myPreloadRequests.containsKey(RESOURCE_TYPE_ANIMATION)) {
		  		animations = (IntVector)myPreloadRequests.get(RESOURCE_TYPE_ANIMATION);
		  		resourcesCount += animations.ItemCount;
		  }
		  if (myPreloadRequests.containsKey(RESOURCE_TYPE_SOUND)) {
		  		sounds = (IntVector)myPreloadRequests.get(RESOURCE_TYPE_SOUND);
		  		// Sound requests are (soundId, category) pairs, so they count half their entries.
		  		resourcesCount += sounds.ItemCount / 2;
		  }

		  // iterate through all animation requests
		  int lastReportedProgress = 0;
		  if (animations != null) {
                AnimationDescriptor animDesc;
		  		for (int i = 0; i < animations.ItemCount; ++i) {
                    animDesc = (AnimationDescriptor)myAnimationDescriptors.get(animations.elementAt(i));
                    if (animDesc != null) {
                            if (animDesc.NormalSubSprites != null) {
                                    for (int j = 0; j < animDesc.NormalSubSprites.length; ++j) {
                                            Log.d("Preloading texture " + animDesc.NormalSubSprites[j].ImageId + "...");
                                            try {
                                                    preloadTexture(
                                                            animDesc.NormalSubSprites[j].ImageId, 
                                                            MemoryExhaustionPolicy.Permissive, false
                                                    );
                                            } catch (final IOException ex) {
                                                        throw new RuntimeException(ex);
                                            } catch (final Throwable e) {
                                                Log.d("Failed. Skipping: " + animDesc.NormalSubSprites[j].ImageId + "...");
                                            }
                                    }
                            }
                    } else {
                            // An unknown animation id aborts the whole preload.
                            throw new RuntimeException(animations.elementAt(i) +
                                            " is not a valid concrete animation identifier!");
                    }
                    ++resourcesPreloaded;
                    // Progress is reported in steps of at least 10 percentage points, scaled by
                    // 2880 into logical units.
                    final int preloadedPercent = (resourcesPreloaded * 100) / resourcesCount;
		    		if (preloadedPercent - lastReportedProgress >= 10) {

		    			lastReportedProgress = preloadedPercent;
		    			BasicCanvas.Canvas.performProgressBarStep(lastReportedProgress * Defines.PRECISION); // performProgressBarStep uses logical percents
		    		}
		  		}
		
		  		// clean animation requests
		  		animations.removeAllElements();
		  }
		  
		  // iterate through all sound requests, stored as (soundId, category) pairs
		  if (sounds != null) {
			int soundId;
			int category;
		  	for (int i = 0; i < sounds.ItemCount; i += 2) {
		  		soundId = sounds.elementAt(i);
		  		category = sounds.elementAt(i + 1);
		  		// Loading with forPlay false may only take stopped slots of an equal or lower
		  		// category.
		  		ResourceManager.loadSound(soundId, category, false);
				++resourcesPreloaded;
		    	final int preloadedPercent = (resourcesPreloaded * 100) / resourcesCount;
				if (preloadedPercent - lastReportedProgress >= 10) {
					lastReportedProgress = preloadedPercent;
		    		BasicCanvas.Canvas.performProgressBarStep(lastReportedProgress * Defines.PRECISION); // performProgressBarStep uses logical percents
				}
		    }
		  	
		    // clean sound requests
		    sounds.removeAllElements();
		  }
	}


	public static final void preloadFont(final short fontId) {
		preloadFonts(new short[] {fontId});
	}
	
	public static final void preloadFonts(final short[] fontIds) {
		for (final short fontId : fontIds) {
			try {
				preloadTexture((short)getFontDescriptor(fontId)[FONT_IMAGE_ID],
						FONTS_SUBFOLDER, MemoryExhaustionPolicy.Permissive, false);
			} catch (final IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	public static void registerTexture(final Texture texture) {
		mRegisteredTextures.add(texture);
	}
	
	public static void unregisterTexture(final Texture texture) {
		mRegisteredTextures.remove(texture);
	}
	
	public static int createOnTheFlyAnimationForSprite(int spriteTypeId, 
			int spriteWidth, int spriteHeight, Object platformObj) {
		
		/*
		 * Create specific Texture here based on platform specific
		 * Object containing image.
		 */
		final Bitmap[] image = {(Bitmap)platformObj};
		
		// Textures use power-of-two sizes, e.g. a 100x60 bitmap gets a 128x64 texture.
		final short textureWidth = (short)AlignUpPower2(image[0].getWidth());
		final short textureHeight = (short)AlignUpPower2(image[0].getHeight());
		
		final Bitmap[] textureBitmap = new Bitmap[1];
		// The estimate is the texture's pixel count, and playing sounds are kept.
		if (!ResourceManager.tryMemoryAction(
				"ResourceManager.createOnTheFlyAnimationForSprite", 
				textureWidth * textureHeight, 
				new Runnable() {
					public void run() {
						textureBitmap[0] = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
					}
				}, 
				false
		)) {
			return INVALID_ANIMATION_ID;
		}
		final Canvas canvas = new Canvas(textureBitmap[0]);
		canvas.drawBitmap(image[0], 0, 0, null);
		
		final Texture texture = Texture.createFromBitmap(textureBitmap[0]);
		
		// create UV mapping for sprite
		short[] uvMapping = new short[4];
		uvMapping[0] = 0; uvMapping[1] = 0;
		// UVs are in units where 0x4000 is the full texture size, e.g. 100 of 128 pixels gives 100
		// * 16384 / 128 = 12800.
		uvMapping[2] = (short)((image[0].getWidth() * GraphicsEx.TEXTURE_SCALE_FACTOR) / textureWidth);
		uvMapping[3] = (short)((image[0].getHeight() * GraphicsEx.TEXTURE_SCALE_FACTOR) / textureHeight);
		/*
		 * Create an animation with one frame.
		 */
		final short imageId = nextImageId();
		// The image starts with reference count 0, so releaseUnusedImages can evict it once it is
		// not referenced.
		myImagesTable.put(imageId, new ImageDescriptor(texture, 0));
		registerTexture(texture); // needed for proper redraw after focus lost
		
		SubSpriteDescriptor[] newSubDescs = new SubSpriteDescriptor[1];
		newSubDescs[0] = new SubSpriteDescriptor(
				imageId, new int[] {0}, 
				spriteWidth, spriteHeight, 
				0, 0, 0, 0, 
				new short[][] {uvMapping} 
		);
		
		final int animationId = nextAnimationId();
		// The animation has one frame with a rate of 1000.
		AnimationDescriptor newAnimDesc = new AnimationDescriptor(
				animationId, (short)1000, (short)1, newSubDescs);
		// register animation descriptor to internal table
		myAnimationDescriptors.put(
				(animationId << SPRITE_ID_BIT_SHIFT) + spriteTypeId, 
				newAnimDesc);
	
		return animationId;
	}
	
	private static int AlignUpPower2(int num) { 
		int n;
		
		//align up to 2 power
		if (num > 0x20000) {
			throw new RuntimeException(
					"AlignUpToPower2() Number  " + num + " is too big");
		} else {
			// Subtracting 1 and OR-ing the shifted bits fills every bit below the highest one.
			// Example: 100 becomes 99, then 127, then 128. An exact power stays unchanged (64
			// gives 64), and 0 gives 0.
			n = num - 1;
			n = n | (n >> 1);
			n = n | (n >> 2);
			n = n | (n >> 4);
			n = n | (n >> 8);
			n = n | (n >> 16);
			n = n + 1;
		}
		
		return n;
	}
	
	public static class SubSpriteDescriptor {
		public SubSpriteDescriptor(final short imageId, final int[] frameSequence,
				final int frameWidth, final int frameHeight, final int refPixelX,
				final int refPixelY, final int relX, final int relY,
				final short[][] framesUVMapping
		) {
			ImageId = imageId;
			FrameSequence = frameSequence;
			FrameWidth = frameWidth;
			FrameHeight = frameHeight;
			RefPixelX = refPixelX;
			RefPixelY = refPixelY;
			RelX = relX;
			RelY = relY;
			FramesUVMapping = framesUVMapping;

			ReferenceCount = 0;
		}

		public final short ImageId;
		public final int[] FrameSequence;
		public final int FrameWidth;
		public final int FrameHeight;
		public final int RefPixelX;
		public final int RefPixelY;
		public final int RelX;
		public final int RelY;
		public short[][] FramesUVMapping;

		static public final int BOUNDING_BOX_LEFT = 0;
		static public final int BOUNDING_BOX_TOP = 1;
		static public final int BOUNDING_BOX_WIDTH = 2;
		static public final int BOUNDING_BOX_HEIGHT = 3;
		/**
		 * Reference counter for this sub sprite.
		 */
		public int ReferenceCount;
	}

	public static class AnimationDescriptor {

		public AnimationDescriptor(final int abstractId, final short rate,
				final short frames, final SubSpriteDescriptor[] normalSubSprites) {
			AbstractId = abstractId;
			Rate = rate;
			Frames = frames;
			NormalSubSprites = normalSubSprites;
		}

		public final int AbstractId;
		public final short Rate;
		public final short Frames;
		public SubSpriteDescriptor[] NormalSubSprites;
	}
	
	public static class SpriteDescriptor {

		public SpriteDescriptor(final int id, final int logicalWidth, final int logicalHeight) {
			Id = id;
			// Logical sizes are the descriptor values times 2880.
			LogicalWidth = logicalWidth * Defines.PRECISION;
			LogicalHeight = logicalHeight * Defines.PRECISION;
			Width = Defines.logicalToInternalX(LogicalWidth, true);
			Height = Defines.logicalToInternalY(LogicalHeight, true);
		}

		public final int Id, LogicalWidth, LogicalHeight;
		public final int Width, Height;
	}

	public static enum MemoryExhaustionPolicy {
		Aggressive,
		Permissive;
	}
	
	public static boolean releaseWakeLock() {
		boolean result = false;
		if (getWakeLock() && mWakeLock.isHeld()) {
			Log.d("Wake lock released!");
			mWakeLock.release();
			result = true;
		}
		return result;
	}

	public static boolean acquireWakeLock() {
		boolean result = false;
		// Wake locks count references by default, so the isHeld check keeps acquires and releases
		// one to one.
		if (getWakeLock() && !mWakeLock.isHeld()) {
			Log.d("Wake lock acquired!");
			mWakeLock.acquire();
			result = true;
		}
		return result;
	}
	
	// //////////////////////////////////////////////////////////////////
	// BEGIN ANDROID SPECIFIC HANDLERS
	// //////////////////////////////////////////////////////////////////
	private static final String WAKELOCK_TAG = "LorlaTroWakeLock";
	private static PowerManager.WakeLock mWakeLock = null;
		
	/**
	 * Should be called when the game enters pause mode. Releases the wake lock.
	 */
	public static final void onGameEnteringPause() {
		releaseWakeLock();
	}

	/**
	 * Should be called when the game returns from pause mode. Acquires the
	 * wake lock.
	 */
	public static final void onGameReturningFromPause() {
		acquireWakeLock();
	}

	private static boolean getWakeLock() {
		// The lock is created lazily, once a context exists. Before initialize both wake lock
		// calls return false.
		if (myContext != null && mWakeLock == null) {
			final PowerManager powerManager = (PowerManager) myContext
					.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				mWakeLock = powerManager.newWakeLock(
						PowerManager.FULL_WAKE_LOCK, WAKELOCK_TAG);
			}
		}
		return mWakeLock != null;
	}
}
