/*
 * Opens the console's SQLite database through SQLiteOpenHelper, creating its five tables on first
 * open and rebuilding them on a version change. It serves both as the storage provider for the
 * repositories and as the provider of the lock that syncs take. Images are kept as blobs keyed by
 * the uri they were fetched from.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.utils.Inject;

/**
 * The console's SQLite database (apps, categories, missions, cloud variables, images) and the
 * lock that keeps syncs from running at the same time. The lock is shared by every instance.
 */
public class AppRepositoryHelper extends SQLiteOpenHelper implements IConsoleStorageProvider, ILockSyncProvider {

    private static final String DATABASE_NAME = "dalrodex_console.db";
    /**
     * Raising this number runs onUpgrade on the next open, which discards all stored data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Static, so every helper instance hands out the same lock; being reentrant, the thread
     * holding it can take it again.
     */
    private static final Lock sSyncLock = new ReentrantLock();

    @Inject
    public AppRepositoryHelper(Context context) {
        // Uses the application context when there is one, so the helper holds no activity.
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apps (id INTEGER PRIMARY KEY, external_id TEXT, package TEXT, name TEXT, description TEXT, "
                + "market_app INTEGER, download_url TEXT, thumbnail_uri TEXT, categories TEXT, promoted INTEGER, sort_order INTEGER, "
                + "version_code INTEGER, version_name TEXT, update_mandatory INTEGER, state TEXT)");
        db.execSQL("CREATE TABLE categories (position INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE missions (id INTEGER PRIMARY KEY, game_id TEXT, badge_id TEXT, title TEXT, before_desc TEXT, "
                + "after_desc TEXT, award_title TEXT, award_subtitle TEXT, award_desc TEXT, icon_uri TEXT, xp INTEGER, coins INTEGER, "
                + "creation_date INTEGER, sort_order INTEGER, completed INTEGER, deprecated INTEGER)");
        // The composite key allows one value per key per game; REAL holds the float values.
        db.execSQL("CREATE TABLE cloud_vars (app_id INTEGER, key TEXT, value REAL, PRIMARY KEY (app_id, key))");
        db.execSQL("CREATE TABLE images (uri TEXT PRIMARY KEY, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped and recreated with no migration, so an upgrade loses the catalog,
        // mission progress, cloud values and images.
        for (String table : new String[] { "apps", "categories", "missions", "cloud_vars", "images" }) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    @Override
    public Lock getSyncLock() {
        return sSyncLock;
    }

    @Override
    public byte[] getImage(String uri) {
        if (uri == null) {
            return null;
        }
        Cursor c = getReadableDatabase().rawQuery("SELECT data FROM images WHERE uri = ?", new String[] { uri });
        try {
            // uri is the primary key, so there is at most one row; no row gives null.
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean hasImage(String uri) {
        // A null uri gives false without a query; otherwise true when a row with that uri exists.
        return uri != null && DatabaseUtils.queryNumEntries(getReadableDatabase(), "images", "uri = ?", new String[] { uri }) > 0;
    }

    @Override
    public void storeImage(String uri, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("data", data);
        // REPLACE overwrites any image already stored under the same uri.
        getWritableDatabase().insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
