package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.core.models.Application;

/**
 * The catalog's games and categories, kept across runs. Observers get {@link EventArgs#Empty}
 * after every change, on the thread that made it.
 */
public interface IAppRepository extends IObservable<EventArgs> {

    /** @return the game with that catalog id, or null */
    Application get(long id) throws IOException;

    /** @return the game with that external (server) id, or null */
    Application getByExternalId(String externalId) throws IOException;

    /** @return the game with that package name, or null */
    Application getByPackage(String packageName) throws IOException;

    /** @return all games by sort order (a new, mutable list) */
    List<Application> getAll() throws IOException;

    /** Writes the game's fields (state included) over the stored one with the same id */
    void update(Application app) throws IOException;

    /** Makes apps the whole catalog: games not in it are removed, the others added or replaced */
    void replaceAll(List<Application> apps) throws IOException;

    /** @return the thumbnail bytes of the game (stored under its thumbnail uri), or null */
    byte[] getThumbnail(long appId) throws IOException;

    /** @return the catalog's category names, in order */
    List<String> getCategories() throws IOException;

    void setCategories(List<String> categories) throws IOException;
}
