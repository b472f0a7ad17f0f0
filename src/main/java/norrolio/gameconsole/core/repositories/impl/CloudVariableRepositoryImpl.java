/*
 * Stores float variables per game in the cloud_vars table, one row per game id and key, through
 * the storage provider's SQLite databases. Reads use the readable database and close their cursor
 * in a finally block. Both write methods go through the static store helper, which inserts with
 * CONFLICT_REPLACE, so a row that clashes with a table constraint is replaced rather than added.
 * storeAllCloudValues runs the whole map inside one transaction, so either every entry is written
 * or none is.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;

/**
 * Cloud variables in the console's database, keyed by the game's catalog id and the variable's key.
 */
public class CloudVariableRepositoryImpl implements ICloudVariableRepository {

    private static final String CLOUD_VARS = "cloud_vars";

    private final IConsoleStorageProvider mStorage;

    @Inject
    public CloudVariableRepositoryImpl(IConsoleStorageProvider storage) {
        mStorage = storage;
    }

    @Override
    public boolean hasCloudValue(Application app, String key) {
        // queryNumEntries counts the matching rows, and any count above zero means the key is
        // present. The game id is sent as a string bind argument, the same way the other queries
        // send it.
        return DatabaseUtils.queryNumEntries(mStorage.getReadableDatabase(), CLOUD_VARS, "app_id = ? AND key = ?",
                new String[] { String.valueOf(app.getID()), key }) > 0;
    }

    @Override
    public float getCloudValue(Application app, String key) {
        Cursor c = mStorage.getReadableDatabase().rawQuery("SELECT value FROM cloud_vars WHERE app_id = ? AND key = ?",
                new String[] { String.valueOf(app.getID()), key });
        try {
            // A missing key gives Float.NaN, which never equals itself, so callers must test it
            // with Float.isNaN or call hasCloudValue first.
            return c.moveToFirst() ? c.getFloat(0) : Float.NaN;
        } finally {
            c.close();
        }
    }

    @Override
    public Map<String, Float> getAllCloudValues(Application app) {
        Cursor c = mStorage.getReadableDatabase().rawQuery("SELECT key, value FROM cloud_vars WHERE app_id = ?",
                new String[] { String.valueOf(app.getID()) });
        try {
            // A game with no rows gives an empty map. If two rows share a key, the one read last
            // wins.
            Map<String, Float> values = new HashMap<String, Float>();
            while (c.moveToNext()) {
                values.put(c.getString(0), c.getFloat(1));
            }
            return values;
        } finally {
            c.close();
        }
    }

    @Override
    public void storeCloudValue(Application app, String key, float value) {
        store(mStorage.getWritableDatabase(), app, key, value);
    }

    @Override
    public void storeAllCloudValues(Application app, Map<String, Float> values) {
        SQLiteDatabase db = mStorage.getWritableDatabase();
        // If store throws partway through, endTransaction runs without setTransactionSuccessful
        // and rolls back the rows already inserted. A null map value throws on unboxing to float,
        // which also rolls back the batch.
        db.beginTransaction();
        try {
            for (Map.Entry<String, Float> entry : values.entrySet()) {
                store(db, app, entry.getKey(), entry.getValue());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void store(SQLiteDatabase db, Application app, String key, float value) {
        ContentValues values = new ContentValues();
        values.put("app_id", app.getID());
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict(CLOUD_VARS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
