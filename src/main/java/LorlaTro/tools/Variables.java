/*
 * Holds the game's global data in static fields: tables of level and game data read from two
 * binary resources, property tables, arrays of volatile and cloud values, and helpers for saving
 * and loading them. init must run first, because loadArrays allocates the arrays that the default
 * setters write into. serializeSimpleTable and deserializeSimpleTable convert a Hashtable of
 * String keys and Integer values to and from bytes. The format has a 12-byte header (an int format
 * version and a long seed) followed by UTF key and int value pairs, XORed with a byte stream from
 * a 64-bit linear congruential generator seeded by that header value.
 */
package LorlaTro.tools;

import LorlaTro.AbstractCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import platforms.Android.PersistenceStorage;
import platforms.Android.LorlaTro_2;

public class Variables {
	/********************************************************************/
	/***** Properties ***************************************************/
	private static final int SIMPLE_TABLE_FORMAT_VERSION = 1;
	/**
	 * An int of 4 bytes plus a long of 8 bytes, which is the header serializeSimpleTable writes
	 * before the masked body.
	 */
	private static final int SIMPLE_TABLE_HEADER_SIZE = 12;

	/**
	 * A single static generator state shared by serialization and deserialization; each of them
	 * resets it through lcgInit before masking.
	 */
	private static long myLcgState;
	private static final long LCG_MULTIPLIER = 6364136223846793005L;
	private static final long LCG_INCREMENT = 1442695040888963407L;

	static final String PERSISTENT_VARIABLES_RECORDSTORE_NAME = "PersistentVariablesRecord";

	public static int[][] __arraydataInt;
	public static int[][][] __arraydataInt2D;
	public static int[][][][] __arraydataInt3D;
	public static short[][] __arraydataShort;
	public static short[][][] __arraydataShort2D;
	public static short[][][][] __arraydataShort3D;
	public static short[][] __arraylevelsShort;

	public static IntHashtable property0;
	public static IntHashtable property1;
	public static IntHashtable property2;
	public static IntHashtable property3;

	public static int[] global_intCloud;
	public static int[] global_intVolatile;

	public static boolean myArraysLoaded = false;

	/********************************************************************/
	/***** General functions ********************************************/
	public static final void loadArrays() {
		// The flag makes loading happen at most once; it is set only after every section has been
		// read without an exception.
		if (!myArraysLoaded) {
			try {
				__arraylevelsShort = new short[7][];

				__arraydataShort = new short[61][];
				__arraydataInt = new int[15][];
				__arraydataInt2D = new int[21][][];
				__arraydataInt3D = new int[3][][][];
				__arraydataShort2D = new short[3][][];
				__arraydataShort3D = new short[2][][][];

				property3 = new IntHashtable();
				property2 = new IntHashtable();
				property1 = new IntHashtable();
				property0 = new IntHashtable();

				global_intCloud = new int[1];
				global_intVolatile = new int[6];

				// If a file cannot be read, readBytesFromFile returns null and building the
				// ByteArrayInputStream fails inside this try block, so the error ends in the
				// RuntimeException below.
				DataInputStream levelsInputStream = new DataInputStream(new ByteArrayInputStream(readBytesFromFile("/data/levels.bin")));
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readBytesFromFile("/data/data.bin")));
				int i;

				// Each section begins with a short count of the arrays that follow; a count larger
				// than the size allocated above runs past the array and is reported as a load
				// failure.
				short count = levelsInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraylevelsShort[i] = AbstractCanvas.getNextShortArray(levelsInputStream, __arraylevelsShort);
				}

				// data.bin sections must appear in this exact order: short, int, int 2D, int 3D,
				// short 2D, short 3D.
				count = dataInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraydataShort[i] = AbstractCanvas.getNextShortArray(dataInputStream, __arraydataShort);
				}

				count = dataInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraydataInt[i] = AbstractCanvas.getNextIntArray(dataInputStream, __arraydataInt);
				}

				count = dataInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraydataInt2D[i] = AbstractCanvas.getNextInt2DArray(dataInputStream, __arraydataInt2D);
				}

				count = dataInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraydataInt3D[i] = AbstractCanvas.getNextInt3DArray(dataInputStream, __arraydataInt3D);
				}

				count = dataInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraydataShort2D[i] = AbstractCanvas.getNextShort2DArray(dataInputStream, __arraydataShort2D);
				}

				count = dataInputStream.readShort();
				for (i = 0; i < count; i++) {
					__arraydataShort3D[i] = AbstractCanvas.getNextShort3DArray(dataInputStream, __arraydataShort3D);
				}

				levelsInputStream.close();
				dataInputStream.close();
			} catch (final Exception e) {
				Log.e("Cannot initialize variables", e);
				throw new RuntimeException();
			}

			// This line is reached only when no exception was thrown, so a failed load leaves the
			// flag false.
			myArraysLoaded = true;
		}
	}

	/**
	 * Loads arrays, do initial initialization of persistent, volatile and cloud variables
	 */
	public static void init() {
		// The arrays must be allocated before any default is written, and persisted values are
		// loaded last so that they override those defaults.
		loadArrays();

		initGlobalVariablesToDefault();
		initPersistentVariablesToDefault();
		defaultCloudVariables();

		loadPersistentVariables();
	}

	private static byte[] readBytesFromFile(String fileName) {
		byte[] result = null;

		try {
			// Errors are logged and swallowed here, leaving null for the caller to handle.
			result = LorlaTro_2.readBytesFromFile(fileName);
		} catch (Exception exception) {
			Log.e("Can't read file: " + fileName, exception);
		}

		return result;
	}

	/************************************************************************************************/
	/***** Persistent Variables *********************************************************************/
	public static void initPersistentVariablesToDefault() {
	}

	/************************************************************************************************/
	/***** Cloud Variables **************************************************************************/
	public static void defaultCloudVariables() {
		// This writes into the array allocated by loadArrays, so calling it before loadArrays
		// throws a NullPointerException.
		global_intCloud[0] = 12 * 12000;
	}

	public static void loadPersistentVariables() {
	}

	public static void loadCloudVariables() {
		try {
			// CloudVariablesLoaded is set only when this call returns without throwing.
			Actions.retrieveCloudValue(0, CloudVarNames.length);
			CloudVariablesLoaded = true;
		} catch (final Exception ex) {
			Log.e("Cloud load failed", ex);
		}
	}

	public static boolean CloudVariablesLoaded = false;

	public static final String[] CloudVarNames = {"interstitial_probability"};

	public static void savePersistentVariables() {
	}

	/************************************************************************************************/
	/***** Persistent Variables *********************************************************************/
	public static void resetPersistentVariables() {
		// The stored record is deleted before defaults are applied, so nothing saved earlier can
		// be reloaded afterwards.
		PersistenceStorage.remove(PERSISTENT_VARIABLES_RECORDSTORE_NAME);
		initPersistentVariablesToDefault();
	}

	/**
	 * No length prefix is written, so the reader must already know the element count and pass it
	 * to readIntArr.
	 */
	public static final void writeIntArr(DataOutputStream out, int[] values) throws IOException {
		for (int idx = 0; idx < values.length; idx++) {
			out.writeInt(values[idx]);
		}
	}

	/**
	 * Reads exactly length ints; a stream that ends early throws EOFException.
	 */
	public static final int[] readIntArr(DataInputStream in, int length) throws IOException {
		int[] result = new int[length];
		for (int idx = 0; idx < length; idx++) {
			result[idx] = in.readInt();
		}
		return result;
	}

	public static int groupElementIndexSecond = 0;
	public static int groupElementIndex = 0;
	public static int fatherSprite = 0;
	public static int firstSprite = 0;
	public static int secondSprite = 0;
	public static IntVector groupElements = null;
	public static IntVector groupElementsSecond = null;
	public static BasicSprite tempBasicSprite = null;

	public static final void initGlobalVariablesToDefault() {
		// As with the cloud defaults, global_intVolatile must already be allocated by loadArrays.
		global_intVolatile[5] = 0;
		global_intVolatile[4] = 0;
		global_intVolatile[3] = 0;
		global_intVolatile[2] = 0;
		global_intVolatile[1] = 0;
		global_intVolatile[0] = 864000;
	}

	private static final void lcgInit(long seed) {
		myLcgState = seed;
	}

	private static final byte nextLcgByte() {
		// The long multiplication wraps modulo 2^64; the shift keeps the top 8 bits of the new
		// state as the output byte.
		myLcgState = myLcgState * LCG_MULTIPLIER + LCG_INCREMENT;
		return (byte) ((myLcgState >> 56) & 0xFF);
	}

	public static final byte[] serializeSimpleTable(Hashtable properties) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] result;

		// The header is written unmasked so that deserializeSimpleTable can read the version and
		// seed before removing the mask.
		dos.writeInt(SIMPLE_TABLE_FORMAT_VERSION);

		long seed = System.currentTimeMillis();

		dos.writeLong(seed);

		// With no table, the result is the 12-byte header alone, with no masked body.
		if (properties == null) {
			result = baos.toByteArray();
		} else {
			String key;
			// Keys must be Strings and values Integers, otherwise the casts throw
			// ClassCastException.
			for (Enumeration e = properties.keys(); e.hasMoreElements();) {
				key = (String) e.nextElement();
				dos.writeUTF(key);
				dos.writeInt(((Integer) properties.get(key)).intValue());
			}

			// Obfuscate everything other than the header
			result = baos.toByteArray();

			// Restarting the generator from the header seed makes the byte sequence the same one
			// that deserializeSimpleTable reproduces; XOR with the same sequence undoes itself.
			lcgInit(seed);

			for (int i = SIMPLE_TABLE_HEADER_SIZE; i < result.length; i++) {
				result[i] ^= nextLcgByte();
			}

		}

		return result;
	}

	public static final Hashtable deserializeSimpleTable(byte[] serializedProperties) throws IOException {
		Hashtable result = new Hashtable();

		if (serializedProperties != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(serializedProperties);
			DataInputStream dis = new DataInputStream(bais);

			// Here the caller's array is unmasked in place, so after this call it no longer holds
			// the bytes that were passed in.
			int formatVersion = dis.readInt();

			// On a version mismatch, the method logs and returns an empty table without throwing.
			if (formatVersion != SIMPLE_TABLE_FORMAT_VERSION) {
				Log.d("Incorrect SimpleTable format: expected " + SIMPLE_TABLE_FORMAT_VERSION + ", but was: " + formatVersion + ": - cannot deserialize");
			} else {
				long seed = dis.readLong();
				lcgInit(seed);

				// Now deobfuscate

				for (int i = SIMPLE_TABLE_HEADER_SIZE; i < serializedProperties.length; i++)
					serializedProperties[i] ^= nextLcgByte();

				// Read the deobfuscated data through a fresh stream positioned after the header

				bais = new ByteArrayInputStream(serializedProperties);
				bais.skip(SIMPLE_TABLE_HEADER_SIZE);
				dis = new DataInputStream(bais);

				// Key and value pairs are read until the bytes run out; a truncated pair throws
				// EOFException.
				while (dis.available() > 0) {
					String key = dis.readUTF();
					Integer value = new Integer(dis.readInt());
					result.put(key, value);
				}
			}
		}
		return result;
	}

}
