/*
 * Declares the player's reward operations: badges per game, missions with sort and filter choices,
 * experience points and the levels they map to, and two kinds of coin balance. Withdraw and
 * deposit both declare WithdrawException, which carries the requested amount and the balance.
 * Awards fetched by polling are held as mailslot messages in a queue.
 */
package norrolio.gameconsole.services;

import java.util.Comparator;
import java.util.List;
import java.util.Queue;

import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;

/**
 * Missions, badges, experience points, ranks and coins of the player.
 */
public interface IAwardsManager {

    /**
     * Each coin method takes a CoinType, and each type has its own balance.
     */
    enum CoinType {
        Regular,
        Premium
    }

    enum MissionsSortOrder {
        MostRewarding,
        Newest,
        Featured,
        CompletedFirst
    }

    /** Which missions getMissions returns (all, so far) */
    enum MissionsFilter {
        All
    }

    boolean isBadgeUnlocked(Application app, String badgeName);

    void unlockBadge(Application app, String badgeName);

    Mission getMission(long missionId);

    Mission getMission(Application app, String badgeId);

    byte[] getMissionIcon(Mission mission);

    /**
     * Each MissionsSortOrder value gets its own comparator, which getMissions can use for its
     * ordering.
     */
    Comparator<Mission> getMissionSortComparator(MissionsSortOrder sortOrder);

    Iterable<Mission> getMissions(MissionsFilter filter, MissionsSortOrder sortOrder);

    Iterable<Mission> getMissionsByApp(Application app);

    void setCompleted(Application app, Mission mission, boolean isFromSync);

    int getExperiencePoints();

    void setExperiencePoints(int xp);

    ExperienceLevel getCurrentExperienceLevel();

    ExperienceLevel getNextExperienceLevel();

    List<ExperienceLevel> getAllLevels();

    byte[] getExperienceLevelIcon(ExperienceLevel level);

    int getCoinBalance(CoinType type);

    /**
     * May throw WithdrawException, which reports the requested amount and the balance that could
     * not cover it.
     */
    int withdrawAmount(CoinType type, int amount) throws WithdrawException;

    void setCoinBalance(CoinType type, int balance);

    /**
     * Deposits declare the same exception as withdrawals, so callers must handle it here too.
     */
    int depositAmount(CoinType type, int amount) throws WithdrawException;

    void appRated();

    void pollForAwards(Runnable callback);

    /**
     * Holds MailslotMessage objects, the same type that pollForAwards is documented to fetch.
     */
    Queue<MailslotMessage> getPolledAwards();

    boolean pollForMissionCompletion();
}
