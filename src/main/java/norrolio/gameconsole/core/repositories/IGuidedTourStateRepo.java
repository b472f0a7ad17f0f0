package norrolio.gameconsole.core.repositories;

import norrolio.gameconsole.core.models.GuidedTourState;

/**
 * Keeps which parts of the guided tour were shown, across runs.
 */
public interface IGuidedTourStateRepo {

    GuidedTourState load();

    void save(GuidedTourState state);
}
