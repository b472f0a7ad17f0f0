/*
 * Persists the two guided tour flags as booleans in a FilePref file under fixed keys. load
 * rebuilds a GuidedTourState from them, and save writes both flags back together.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.Context;

import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.core.models.GuidedTourState;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;

/**
 * Keeps the guided tour state in a preferences file.
 */
public class GuidedTourStateRepoImpl implements IGuidedTourStateRepo {

    private static final String PREFS_NAME = "norrolio.gameconsole.GuidedTourState";
    private static final String PART1_DISPLAYED_KEY = "TutorialPart1Displayed";
    private static final String PART2_DISPLAYED_KEY = "TutorialPart2Displayed";

    private final FilePref mPrefs;

    @Inject
    public GuidedTourStateRepoImpl(Context context) {
        mPrefs = new FilePref(context, PREFS_NAME);
    }

    @Override
    public GuidedTourState load() {
        // A missing key reads as false, so on a fresh install neither part counts as shown.
        return new GuidedTourState(mPrefs.getBoolean(PART1_DISPLAYED_KEY, false), mPrefs.getBoolean(PART2_DISPLAYED_KEY, false));
    }

    @Override
    public void save(GuidedTourState state) {
        // Both flags go on one editor and are committed together, so they are never stored
        // half-updated.
        mPrefs.edit().putBoolean(PART1_DISPLAYED_KEY, state.wasTutorialPart1Displayed())
                .putBoolean(PART2_DISPLAYED_KEY, state.wasTutorialPart2Displayed()).commit();
    }
}
