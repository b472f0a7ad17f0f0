/*
 * Declares the analytics reports the console sends: a configure call with tracking id, referrer
 * and a UUID switch, then one method per screen or event, taking the related mission, game, rank
 * or level as arguments.
 */
package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

/**
 * Reports the console's screens and events to analytics.
 */
public interface IAnalyticsManager {

    /** Where the player picked a mission. */
    enum MissionSelectionSource {
        MISSION_WALL,
        GAME_PAGE
    }

    void configure(String trackId, String referrer, boolean useUUID);

    void launched(String screen, String source, String packageName);

    void MissionWallView();

    /**
     * The source says whether the mission was picked on the mission wall or on a game's page.
     */
    void MissionSelected(Mission mission, MissionSelectionSource source);

    void levelUpMoreMissions(Application app, int rank);

    void levelUpShare(Application app, int rank);

    void MissionCompleted(Application app, Mission mission);

    /**
     * The rank is reported with the reached level and a short package string rather than an
     * Application.
     */
    void RankAchieved(ExperienceLevel level, String shortPackage);
}
