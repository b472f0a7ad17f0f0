package platforms.Android;

import LorlaTro.tools.Log;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Key to byte[] records that last across restarts, in place of the J2ME RecordStore. Each record
 * is one file under "records" in the context's files directory; a write goes to a temporary file
 * that then replaces the record. The methods are synchronized, so the game thread and the UI
 * thread may both use it.
 */
public final class PersistenceStorage
{
    private static File sDir;

    private PersistenceStorage()
    {
    }

    public static synchronized void setContext(Context context)
    {
        sDir = new File(context.getFilesDir(), "records");
    }

    /**
     * @return the record, or null when there is none or it cannot be read.
     */
    public static synchronized byte[] get(String key)
    {
        File file = new File(sDir, key);
        if (!file.isFile())
            return null;
        try
        {
            FileInputStream in = new FileInputStream(file);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            Log.e("Cannot read record " + key, e);
            return null;
        }
    }

    public static synchronized void set(String key, byte[] data) throws IOException
    {
        if (!sDir.isDirectory() && !sDir.mkdirs())
            throw new IOException("Cannot create " + sDir);
        File tmp = new File(sDir, key + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try
        {
            out.write(data);
            out.getFD().sync();
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(new File(sDir, key)))
            throw new IOException("Cannot store record " + key);
    }

    public static synchronized boolean isExists(String key)
    {
        return new File(sDir, key).isFile();
    }

    public static synchronized void remove(String key)
    {
        new File(sDir, key).delete();
    }
}
