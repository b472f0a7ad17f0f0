package norrolio.gameconsole.core.repositories;

import android.database.sqlite.SQLiteDatabase;

/**
 * The console's local store (an SQLite database kept across runs) behind the app, mission and
 * cloud-variable repositories, plus the downloaded images (thumbnails, mission icons) keyed by
 * the uri they were fetched from.
 */
public interface IConsoleStorageProvider {

    SQLiteDatabase getReadableDatabase();

    SQLiteDatabase getWritableDatabase();

    /** @return the stored bytes of the image fetched from uri, or null */
    byte[] getImage(String uri);

    boolean hasImage(String uri);

    /** Stores (or replaces) the image fetched from uri */
    void storeImage(String uri, byte[] data);
}
