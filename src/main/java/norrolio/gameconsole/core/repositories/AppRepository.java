/*
 * Keeps catalog games in the "apps" table and category names in the "categories" table of the
 * database handed out by the storage provider. Reads build new Application objects from rows
 * ordered by sort_order, then id; writes convert a game with toValues and then call every
 * registered observer synchronously on the caller's thread. SQLite runtime errors are rethrown as
 * IOException, so callers handle one checked type. Thumbnail bytes come from the provider's image
 * store, looked up by the game's thumbnail uri.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.IObserver;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.core.models.Application;

/**
 * The catalog's games and categories, in the console's database.
 */
public class AppRepository implements IAppRepository {

    private static final String APPS = "apps";
    /**
     * The order here fixes the indexes fromCursor reads (0 is id, 14 is state), so adding or
     * moving a column means changing both.
     */
    private static final String COLUMNS = "id, external_id, package, name, description, market_app, download_url, thumbnail_uri, "
            + "categories, promoted, sort_order, version_code, version_name, update_mandatory, state";

    private final IConsoleStorageProvider mStorage;
    /**
     * A copy-on-write list lets notifyObservers iterate while an observer registers or unregisters
     * inside its callback, without a ConcurrentModificationException.
     */
    private final List<IObserver<EventArgs>> mObservers = new CopyOnWriteArrayList<IObserver<EventArgs>>();

    @Inject
    public AppRepository(IConsoleStorageProvider storage) {
        mStorage = storage;
    }

    @Override
    public Application get(long id) throws IOException {
        return queryOne("id = ?", String.valueOf(id));
    }

    @Override
    public Application getByExternalId(String externalId) throws IOException {
        // A null external id returns null without a query (see queryOne).
        return queryOne("external_id = ?", externalId);
    }

    @Override
    public Application getByPackage(String packageName) throws IOException {
        return queryOne("package = ?", packageName);
    }

    @Override
    public List<Application> getAll() throws IOException {
        return query(null, null);
    }

    @Override
    public void update(Application app) throws IOException {
        try {
            // Matches on id only; when no row has that id nothing is written, yet observers are
            // still notified.
            mStorage.getWritableDatabase().update(APPS, toValues(app), "id = ?", new String[] { String.valueOf(app.getID()) });
        } catch (RuntimeException e) {
            throw new IOException("Can't update app " + app, e);
        }
        // Reached only after a successful write; the IOException path skips notification.
        notifyObservers();
    }

    @Override
    public void replaceAll(List<Application> apps) throws IOException {
        SQLiteDatabase db = mStorage.getWritableDatabase();
        try {
            // Inserts and deletes share one transaction: if any step throws,
            // setTransactionSuccessful is never reached and endTransaction rolls everything back,
            // leaving the previous catalog.
            db.beginTransaction();
            try {
                Set<Long> ids = new HashSet<Long>();
                for (Application app : apps) {
                    // REPLACE swaps out a whole row with the same id, so the stored state is
                    // overwritten by the incoming game's state.
                    db.insertWithOnConflict(APPS, null, toValues(app), SQLiteDatabase.CONFLICT_REPLACE);
                    ids.add(app.getID());
                }
                // Read after the inserts, so every incoming id is in the set and only the others
                // are deleted. Example: stored ids 1, 2, 3 and incoming 2, 4 give 2 replaced, 4
                // added, 1 and 3 deleted; an empty list deletes every game.
                for (Application stored : query(null, null)) {
                    if (!ids.contains(stored.getID())) {
                        db.delete(APPS, "id = ?", new String[] { String.valueOf(stored.getID()) });
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // Always closes the transaction, committing only when setTransactionSuccessful was
                // called.
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new IOException("Can't replace the catalog", e);
        }
        notifyObservers();
    }

    @Override
    public byte[] getThumbnail(long appId) throws IOException {
        Application app = get(appId);
        // Null when no game has that id; otherwise whatever the provider holds under the thumbnail
        // uri.
        return app != null ? mStorage.getImage(app.getThumbnailUri()) : null;
    }

    @Override
    public List<String> getCategories() throws IOException {
        try {
            // Ordered by position, the index each name had in the list last given to
            // setCategories.
            Cursor c = mStorage.getReadableDatabase().rawQuery("SELECT name FROM categories ORDER BY position", null);
            try {
                List<String> categories = new ArrayList<String>(c.getCount());
                while (c.moveToNext()) {
                    categories.add(c.getString(0));
                }
                return categories;
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            throw new IOException("Can't read categories", e);
        }
    }

    @Override
    public void setCategories(List<String> categories) throws IOException {
        SQLiteDatabase db = mStorage.getWritableDatabase();
        try {
            db.beginTransaction();
            try {
                // All old rows go first, so the table holds exactly the new list, with positions 0
                // to n-1; a name given twice is stored twice.
                db.delete("categories", null, null);
                for (int i = 0; i < categories.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    values.put("name", categories.get(i));
                    db.insert("categories", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            throw new IOException("Can't store categories", e);
        }
        notifyObservers();
    }

    @Override
    public void registerObserver(IObserver<EventArgs> observer) {
        // The contains check keeps an observer from being added twice, so it gets one callback per
        // change.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(IObserver<EventArgs> observer) {
        mObservers.remove(observer);
    }

    private void notifyObservers() {
        for (IObserver<EventArgs> observer : mObservers) {
            observer.onChanged(this, EventArgs.Empty);
        }
    }

    private Application queryOne(String selection, String arg) throws IOException {
        // A null key never matches, so it returns null without touching the database.
        if (arg == null) {
            return null;
        }
        List<Application> apps = query(selection, new String[] { arg });
        // With several matches (say two rows with the same package) the first by sort_order, then
        // id, wins.
        return apps.isEmpty() ? null : apps.get(0);
    }

    private List<Application> query(String selection, String[] args) throws IOException {
        try {
            // Selection is pasted into the SQL as it stands, while values are bound through the ?
            // args.
            Cursor c = mStorage.getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + APPS
                    + (selection != null ? " WHERE " + selection : "") + " ORDER BY sort_order, id", args);
            try {
                List<Application> apps = new ArrayList<Application>(c.getCount());
                while (c.moveToNext()) {
                    apps.add(fromCursor(c));
                }
                return apps;
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            throw new IOException("Can't read apps", e);
        }
    }

    private static Application fromCursor(Cursor c) {
        Application app = new Application();
        app.setID(c.getLong(0));
        app.setExternalId(c.getString(1));
        app.setPackage(c.getString(2));
        app.setName(c.getString(3));
        app.setDescription(c.getString(4));
        app.setMarketApp(c.getInt(5) != 0);
        app.setDownloadUrl(c.getString(6));
        app.setThumbnailUri(c.getString(7));
        app.setCategories(c.getString(8));
        app.setPromoted(c.getInt(9) != 0);
        app.setSortOrder(c.getInt(10));
        app.setVersionCode(c.getInt(11));
        app.setVersionName(c.getString(12));
        app.setUpdateMandatory(c.getInt(13) != 0);
        // valueOf throws for a null or unknown state name; both are RuntimeExceptions, so query
        // rethrows them as IOException.
        app.setState(Application.State.valueOf(c.getString(14)));
        return app;
    }

    private static ContentValues toValues(Application app) {
        ContentValues values = new ContentValues();
        values.put("id", app.getID());
        values.put("external_id", app.getExternalId());
        values.put("package", app.getPackage());
        values.put("name", app.getName());
        values.put("description", app.getDescription());
        // Booleans are stored as 1 or 0 and read back as non-zero.
        values.put("market_app", app.isMarketApp() ? 1 : 0);
        values.put("download_url", app.getDownloadUrl());
        values.put("thumbnail_uri", app.getThumbnailUri());
        values.put("categories", app.getCategories());
        values.put("promoted", app.isPromoted() ? 1 : 0);
        values.put("sort_order", app.getSortOrder());
        values.put("version_code", app.getVersionCode());
        values.put("version_name", app.getVersionName());
        values.put("update_mandatory", app.isUpdateMandatory() ? 1 : 0);
        // The state is stored by enum name and read back with valueOf, so renaming a constant
        // makes stored rows unreadable.
        values.put("state", app.getState().name());
        return values;
    }
}
