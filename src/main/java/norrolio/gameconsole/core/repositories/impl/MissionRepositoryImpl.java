/*
 * Maps Mission objects to rows of the missions table and back. Every read goes through query,
 * which selects the fixed COLUMNS list ordered by id and turns runtime database errors into
 * IOException. fromCursor reads by index and must stay in step with COLUMNS, and toValues must use
 * the same column names. update and replaceAll change the table and then notify each registered
 * observer synchronously on the calling thread. replaceAll makes the table match a given list in
 * one transaction, keeping each stored mission's completed flag.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.IObserver;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IMissionRepository;

/**
 * The missions, in the console's database.
 */
public class MissionRepositoryImpl implements IMissionRepository {

    private static final String MISSIONS = "missions";
    /**
     * fromCursor reads these columns by position: id at 0 through deprecated at 15. A new column
     * has to be appended here and read at the matching index there.
     */
    private static final String COLUMNS = "id, game_id, badge_id, title, before_desc, after_desc, award_title, award_subtitle, "
            + "award_desc, icon_uri, xp, coins, creation_date, sort_order, completed, deprecated";

    private final IConsoleStorageProvider mStorage;
    /**
     * Copy-on-write lets notifyObservers iterate while an observer registers or unregisters from
     * inside onChanged. The loop works on the snapshot taken when it started.
     */
    private final List<IObserver<EventArgs>> mObservers = new CopyOnWriteArrayList<IObserver<EventArgs>>();

    @Inject
    public MissionRepositoryImpl(IConsoleStorageProvider storage) {
        mStorage = storage;
    }

    @Override
    public Mission get(long id) throws IOException {
        // Rows come back ordered by id, and the first match is returned, or null when nothing
        // matches.
        List<Mission> missions = query("id = ?", new String[] { String.valueOf(id) });
        return missions.isEmpty() ? null : missions.get(0);
    }

    @Override
    public Mission get(String gameExternalId, String badgeId) throws IOException {
        // Android rejects null bind arguments, so a null id returns null before any query is made.
        if (gameExternalId == null || badgeId == null) {
            return null;
        }
        List<Mission> missions = query("game_id = ? AND badge_id = ?", new String[] { gameExternalId, badgeId });
        return missions.isEmpty() ? null : missions.get(0);
    }

    @Override
    public List<Mission> getAll() throws IOException {
        return query(null, null);
    }

    @Override
    public byte[] getMissionIcon(long missionId) throws IOException {
        Mission mission = get(missionId);
        // The icon bytes are fetched by the mission's stored icon uri. An unknown mission id gives
        // null without touching image storage.
        return mission != null ? mStorage.getImage(mission.getIconUri()) : null;
    }

    @Override
    public void update(Mission mission) throws IOException {
        try {
            // The row is matched by id. If no row has this id, nothing is written, but observers
            // are still notified. A database error becomes an IOException and skips notification.
            mStorage.getWritableDatabase().update(MISSIONS, toValues(mission), "id = ?", new String[] { String.valueOf(mission.getID()) });
        } catch (RuntimeException e) {
            throw new IOException("Can't update mission " + mission, e);
        }
        notifyObservers();
    }

    @Override
    public void replaceAll(List<Mission> missions) throws IOException {
        SQLiteDatabase db = mStorage.getWritableDatabase();
        try {
            db.beginTransaction();
            try {
                Map<Long, Mission> stored = new HashMap<Long, Mission>();
                // The current rows are read inside the transaction and keyed by id. Whatever is
                // still in the map after the loop is absent from the new list.
                for (Mission mission : query(null, null)) {
                    stored.put(mission.getID(), mission);
                }
                for (Mission mission : missions) {
                    // Example: stored ids 1, 2, 3 and a new list of 2, 4. Row 2 is rewritten with
                    // its old completed flag, 4 is inserted with its own flag, and 1 and 3 are
                    // deleted. If the list holds the same id twice, the second copy finds the map
                    // entry gone and writes its own completed flag.
                    Mission old = stored.remove(mission.getID());
                    ContentValues values = toValues(mission);
                    if (old != null) {
                        values.put("completed", old.isCompleted() ? 1 : 0);
                    }
                    // CONFLICT_REPLACE swaps out the existing row whenever the insert clashes with
                    // a table constraint.
                    db.insertWithOnConflict(MISSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                for (Long id : stored.keySet()) {
                    db.delete(MISSIONS, "id = ?", new String[] { String.valueOf(id) });
                }
                // Without this call, endTransaction rolls back every insert and delete, for
                // example when a write throws partway through.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            // Covers failures from beginTransaction through endTransaction. Observers hear of a
            // change only after a successful commit.
            throw new IOException("Can't replace the missions", e);
        }
        notifyObservers();
    }

    @Override
    public void registerObserver(IObserver<EventArgs> observer) {
        // Registering the same observer twice has no effect, so each observer is called once per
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
            // EventArgs.Empty carries no detail, so observers have to re-read whatever they need
            // from the repository.
            observer.onChanged(this, EventArgs.Empty);
        }
    }

    private List<Mission> query(String selection, String[] args) throws IOException {
        try {
            // Only fixed clauses from this class form the WHERE text, and values always travel as
            // bind arguments. ORDER BY id gives getAll a stable order.
            Cursor c = mStorage.getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + MISSIONS
                    + (selection != null ? " WHERE " + selection : "") + " ORDER BY id", args);
            try {
                List<Mission> missions = new ArrayList<Mission>(c.getCount());
                while (c.moveToNext()) {
                    missions.add(fromCursor(c));
                }
                return missions;
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            throw new IOException("Can't read missions", e);
        }
    }

    private static Mission fromCursor(Cursor c) {
        Mission mission = new Mission();
        mission.setID(c.getLong(0));
        mission.setGameId(c.getString(1));
        mission.setBadgeId(c.getString(2));
        mission.setTitle(c.getString(3));
        mission.setBeforeDesc(c.getString(4));
        mission.setAfterDesc(c.getString(5));
        mission.setAwardDialogTitle(c.getString(6));
        mission.setAwardDialogSubtitle(c.getString(7));
        mission.setAwardDialogDescription(c.getString(8));
        mission.setIconUri(c.getString(9));
        mission.setXp(c.getInt(10));
        mission.setCoins(c.getInt(11));
        // creation_date holds epoch milliseconds. A mission saved with no date comes back as
        // Date(0), not null.
        mission.setCreationDate(new Date(c.getLong(12)));
        mission.setSortOrder(c.getInt(13));
        // Booleans are stored as 0 or 1, and any non-zero value reads as true.
        mission.setCompleted(c.getInt(14) != 0);
        mission.setDeprecated(c.getInt(15) != 0);
        return mission;
    }

    private static ContentValues toValues(Mission mission) {
        ContentValues values = new ContentValues();
        values.put("id", mission.getID());
        values.put("game_id", mission.getGameId());
        values.put("badge_id", mission.getBadgeId());
        values.put("title", mission.getTitle());
        values.put("before_desc", mission.getBeforeDesc());
        values.put("after_desc", mission.getAfterDesc());
        values.put("award_title", mission.getAwardDialogTitle());
        values.put("award_subtitle", mission.getAwardDialogSubtitle());
        values.put("award_desc", mission.getAwardDialogDescription());
        values.put("icon_uri", mission.getIconUri());
        values.put("xp", mission.getXp());
        values.put("coins", mission.getCoins());
        // A null date is stored as 0, which fromCursor later turns into the epoch rather than
        // null.
        values.put("creation_date", mission.getCreationDate() != null ? mission.getCreationDate().getTime() : 0L);
        values.put("sort_order", mission.getSortOrder());
        values.put("completed", mission.isCompleted() ? 1 : 0);
        values.put("deprecated", mission.isDeprecated() ? 1 : 0);
        return values;
    }
}
