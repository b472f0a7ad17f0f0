package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.core.models.Mission;

/**
 * The missions of the catalog's games and their completed state, kept across runs. Observers get
 * {@link EventArgs#Empty} after every change, on the thread that made it.
 */
public interface IMissionRepository extends IObservable<EventArgs> {

    /** @return the mission with that id, or null */
    Mission get(long id) throws IOException;

    /** @return the mission of that game (external id) unlocked by that badge, or null */
    Mission get(String gameExternalId, String badgeId) throws IOException;

    /** @return all missions (a new, mutable list) */
    List<Mission> getAll() throws IOException;

    /** @return the icon bytes of the mission (stored under its icon uri), or null */
    byte[] getMissionIcon(long missionId) throws IOException;

    /** Writes the mission's fields (completed included) over the stored one with the same id */
    void update(Mission mission) throws IOException;

    /**
     * Makes missions the whole mission list: missions not in it are removed, the others added or
     * replaced. A mission already stored keeps its completed flag (the player's progress is not
     * part of the mission list).
     */
    void replaceAll(List<Mission> missions) throws IOException;
}
