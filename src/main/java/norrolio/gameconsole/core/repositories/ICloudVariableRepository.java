package norrolio.gameconsole.core.repositories;

import java.util.Map;

import norrolio.gameconsole.core.models.Application;

/**
 * Per-game float variables (badges, game values), kept across runs.
 */
public interface ICloudVariableRepository {

    boolean hasCloudValue(Application app, String key);

    /** @return the value, or Float.NaN when there is none */
    float getCloudValue(Application app, String key);

    Map<String, Float> getAllCloudValues(Application app);

    void storeCloudValue(Application app, String key, float value);

    /** Stores every value of the map (others are kept) */
    void storeAllCloudValues(Application app, Map<String, Float> values);
}
