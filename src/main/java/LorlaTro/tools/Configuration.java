/*
 * Keeps the game settings (high score, last screen width and height, music volume, speed) in
 * static fields and saves them as one byte record under a single key in PersistenceStorage. The
 * record is a UTF marker string followed by five ints, and storeConfiguration and
 * loadConfiguration must write and read them in the same order. loadConfiguration falls back to
 * defaults, and writes those defaults straight back, when there is no record, when the marker is
 * not Defines.COMPILATION_GUID, or when reading fails. The setters only change memory, so nothing
 * is saved until storeConfiguration is called.
 */
package LorlaTro.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import platforms.Android.PersistenceStorage;
import platforms.base.ResourceManager;

public final class Configuration
{
	private static final String CONFIGURATION_KEY = "configuration";
	private static final int HIGHSCORE_RECORD = 1;
	private static final int SOUND_RECORD = 2;
	private static final int MUSIC_RECORD = 3;
	private static final int SPEED_RECORD = 4;
	private static final int FLIP_RECORD = 5;
	// storage for configuration
	private static int myHighscore = 0;
	private static int myLastScreenWidth = 0;
	private static int myLastScreenHeight = 0;
	private static int myMusic = 100;
	private static int mySpeed = 5;
	// public members
	public static boolean isConfigurationExists() {return PersistenceStorage.isExists(CONFIGURATION_KEY);}
	/**
	 * Resets every field to the same defaults as the field initializers and saves them at once, so
	 * a missing or unreadable record is overwritten on the next load.
	 */
	private static void createConfiguration() throws IOException
	{
		myHighscore = 0;
		myLastScreenWidth = 0;
		myLastScreenHeight = 0;
		myMusic = 100;
		mySpeed = 5;
	    storeConfiguration();
	}
	public static void loadConfiguration() throws Exception
	{	
	    if (isConfigurationExists() == false) createConfiguration();
	    else
	    {
	        ByteArrayInputStream bais = new ByteArrayInputStream(PersistenceStorage.get(CONFIGURATION_KEY));
	        DataInputStream is = new DataInputStream(bais);
	        // Any exception while reading, such as running out of bytes in a shorter record, ends
	        // in createConfiguration rather than a half-loaded state.
	        try {
	        // A record saved under a different marker string is thrown away whole rather than read
	        // field by field.
	        if (!is.readUTF().equals(Defines.COMPILATION_GUID)) {
	        createConfiguration();
	        }
	        else
	        {
		        // The read order must match the write order in storeConfiguration. The values go
		        // through the setters, so the music volume is clamped and passed on to
		        // ResourceManager while loading.
		        setHighScore(is.readInt());		        
		        setLastScreenWidth(is.readInt());
		        setLastScreenHeight(is.readInt());
		        setMusicVolume(is.readInt());
		        setSpeed(is.readInt());
	        }
	        }catch (Exception e) {createConfiguration();}
	    }
	}
	public static void deleteConfiguration() {PersistenceStorage.remove(CONFIGURATION_KEY);}
	/**
	 * An IOException can only come from building the bytes. A failure inside
	 * PersistenceStorage.set is swallowed, so the caller cannot tell the record was not saved.
	 */
	public static void storeConfiguration() throws IOException
	{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        os.writeUTF(Defines.COMPILATION_GUID);
        os.writeInt(myHighscore);
        os.writeInt(myLastScreenWidth);
        os.writeInt(myLastScreenHeight);
        os.writeInt(myMusic);
        os.writeInt(mySpeed);
        os.flush();
        try{
        PersistenceStorage.set(CONFIGURATION_KEY, baos.toByteArray());
        }
        catch (Exception e){}
        baos.close();
	}
	public static int getHighScore() {return myHighscore;}
	public static void setHighScore(int highscore) {myHighscore = highscore;}
	public static final int getLastScreenWidth() {return myLastScreenWidth;}
	public static final void setLastScreenWidth(int LastScreenWidth) {myLastScreenWidth = LastScreenWidth;}
	public static final int getLastScreenHeight() {return myLastScreenHeight;}
	public static final void setLastScreenHeight(int LastScreenHeight) {myLastScreenHeight = LastScreenHeight;}
	
	public static int getMusicVolume() {return myMusic;}
	public static void setMusicVolume(int music) 
	{
		// The volume is clamped to 0..100 before it is stored and applied: 150 becomes 100 and -5
		// becomes 0. It is applied to category 1.
		if (music > 100) music = 100;
		if (music < 0) music = 0;
		myMusic = music;
		ResourceManager.setCategoryVolume(1, music);
	}
	
	public static int getSpeed() {return mySpeed;}
	public static void setSpeed(int speed) {mySpeed = speed;}
	
	/**
	 * Reads only the first four bytes as a big-endian int. A record shorter than that throws
	 * EOFException.
	 */
	private static int byteArrayToInt(byte[] record) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bais);
		return dis.readInt();
	}
	
	private static byte[] booleanToByteArray(boolean enabled) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeBoolean(enabled);
		return baos.toByteArray();
	}
	
	private static boolean byteArrayToBoolean(byte[] record) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bais);
		return dis.readBoolean();
	}
	
}
