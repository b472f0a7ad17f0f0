/*
 * Tracks a player's awards: badge unlocks kept as cloud variables, mission completion, experience
 * points and rank, and regular and premium coin balances stored salted and encoded in a
 * file-backed preference store. Completing a mission, through unlockBadge or setCompleted,
 * persists the mission, grants XP, deposits coins scaled by the new rank's bonus and enqueues
 * MissionCompleted, LevelUp and ShowRateUs messages on the mailslot service. pollForAwards later
 * has the service deliver the award mailslot to MailslotResultReceiver, which keeps only the
 * highest level-up, adds a rate-us prompt unless the user already rated, queues the results and
 * runs the caller's callback. getPolledAwards drains that queue and resets the per-poll state, and
 * ranks are parsed once, lazily, from an embedded JSON asset.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.CollectionUtils;
import norrolio.common.utils.DataUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.ISharedPreferencesHelper;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prefs:
 * USER RATING (app level)
 * - rated app - boolean
 * XP (app level)
 * - coin balance
 * - premium coin balance
 * - encryption
 */
public class AwardsManagerImpl implements IAwardsManager {
    /**
     * Prefix passed to getBadgeVarKey when forming the cloud-variable key for a badge.
     */
    private final static String BADGEVAR_PREFIX = "BADGE:";
    private final static String LEADERBOARDVAR_PREFIX = "LEADERBOARD:";
    
    /**
     * Flag in mXpPrefs written by appRated; while it is true the receiver ignores ShowRateUs
     * messages.
     */
    private final static String USER_RATED_APP_KEY = "UserRatedApp";

    /**
     * Asset read by initializeRanks through the resource helper.
     */
    protected static final String EMBEDDED_RANKS_ASSET = "ranks.json";

    private IAnalyticsManager mAnalyticsManager = null;
    /**
     * Null until initializeRanks runs; then an unmodifiable list sorted by ascending rank, or an
     * empty list if loading failed.
     */
    protected List<ExperienceLevel> mRanks;
    /**
     * Callback from the latest pollForAwards call; the receiver runs it when the award queue is
     * non-empty.
     */
    private Runnable mAwardsReceivedCallback = null;
    /**
     * LevelUpMessage with the highest ToLevel seen by the receiver since the last getPolledAwards;
     * only this one is queued, so several rank-ups reach the caller as one.
     */
    private LevelUpMessage mPolledHighestLevelUpMessage = null;
    /**
     * Rate-us request gathered by the receiver; mRateUsLevel holds the level of the last
     * ShowRateUs message seen, and getPolledAwards resets both.
     */
    private boolean mShowRateUsDialog = false;
    private int mRateUsLevel = -1;
    /**
     * Created by the first pollForAwards(Runnable) call and reused by later ones.
     */
    private MailslotResultReceiver mMailslotResultReceiver = null;
    /**
     * Set by setCompleted and consumed by pollForMissionCompletion.
     */
    private boolean mCompletedMission = false;
    /**
     * A concurrent queue because the receiver callback and the offer methods write it while
     * getPolledAwards drains it.
     */
    private Queue<MailslotMessage> mPolledAwardMessages = new ConcurrentLinkedQueue<MailslotMessage>();

    protected final Context mContext;
    protected final IResourceHelper mResourceHelper;
    protected final IMissionRepository mMissionRepository;
    protected final ICloudVariableRepository mCloudRepository;
    protected MailslotService mMailslotService;
    private final ISharedPreferencesHelper mPrefHelper;

    /**
     * XORed byte by byte with a salt to form the cipher key; its length is both the salt length
     * written by encodeBalance and the number of leading salt bytes decodeBalance strips.
     */
    private final static byte[] BALANCE_KEY = {};
    /**
     * Returned by getExperiencePoints when no XP has been stored yet.
     */
    public static final int INITIAL_XP_POINTS = 100;
    public static final int INITIAL_COIN_BALANCE = 0;
    public static final int INITIAL_PREMIUM_COIN_BALANCE = 0;
    private final static String COIN_BALANCE_KEY = "COIN_BALANCE";
    private final static String PREMIUM_COIN_BALANCE_KEY = "PREMIUM_COIN_BALANCE";
    /**
     * Name of the FilePref that holds XP, both coin balances and the rated-app flag.
     */
    private static final String XP_SHARED_PREF_NAME = "UserXP";
    /**
     * Serves both as the preference key for XP and as the JSON field read for a rank's required XP
     * in parseLevelsFromJson.
     */
    private static final String XP_KEY = "";

    /**
     * Null when built without a Context; the XP, coin and rating methods and the receiver all
     * dereference it, so they need a Context-built instance.
     */
    protected final FilePref mXpPrefs;

    @Inject
    public AwardsManagerImpl(Context context, IResourceHelper resourceHelper, IMissionRepository missionRepository,
            ICloudVariableRepository cloudRepository, MailslotService mailslotService, ISharedPreferencesHelper prefHelper, IAnalyticsManager analyticsManager) {

        mContext = context;
        mResourceHelper = resourceHelper;
        mMissionRepository = missionRepository;
        mCloudRepository = cloudRepository;
        mMailslotService = mailslotService;
        mPrefHelper = prefHelper;
        if (mContext != null) {
            mXpPrefs = new FilePref(mContext, XP_SHARED_PREF_NAME, true);
        } else {
            mXpPrefs = null;
        }
        mAnalyticsManager = analyticsManager;

    }

    @Override    
    public boolean isBadgeUnlocked(Application app, String badgeName) {
        Ln.d("isBadgeUnlocked(\"%s\") called...", badgeName);

        // Badge state is presence only: any stored value counts as unlocked, and unlockBadge
        // stores 1.0f.
        final String keyName = getBadgeVarKey(badgeName);
        boolean result = mCloudRepository.hasCloudValue(app, keyName);
        if (result) {
            Ln.d("Key: '%s' in app: %d has a value", keyName, app.getID());
        } else {
            Ln.d("Key: '%s' in app: %d has no value", keyName, app.getID());
        }
        return result;
    }

    @Override    
    public void unlockBadge(Application app, String badgeName) {
        Ln.d("unlockBadge(\"%s\") called on app '%s'...", badgeName, app.getExternalId());
        // Three outcomes: no matching mission stores the badge value but sends no message; a live
        // mission is completed, stored and announced; a deprecated mission leaves everything
        // untouched.
        boolean shouldUnlock = true;

        Mission relatedMission = getMission(app, badgeName);
        if (relatedMission == null) {
            if (Ln.isDebugEnabled()) {
                Ln.w("Badge: \"%s\" of app whose GameExternalId: \"%s\",  wasn't able to locate a matching mission, maybe it is still loading, check your GameExternalId in configs if the problem persists. ", badgeName, app.getExternalId());
            }
        } else if (!(relatedMission).isDeprecated()) {
            // isFromSync is false, so the completion is saved to the repository before XP and
            // coins are granted; an already completed mission grants nothing here, yet the badge
            // is still stored and announced.
            setCompleted(app,relatedMission, false);
        } else {
            shouldUnlock = false;
            Ln.w("Requested unlockBadge() on a deprecated mission: '%s' (app external id: '%s')", relatedMission.toString(), app.getExternalId());
        }
        
        if (shouldUnlock) {

            if (Ln.isDebugEnabled()) {
                Ln.d("Unlocking badge \"%s\" of app external id \"%s\" and dispatching BadgeUnlockedMessage", badgeName, app.getExternalId());
            }

            final String keyName = getBadgeVarKey(badgeName);

            // Stored even when no mission matched, so isBadgeUnlocked then reports true although
            // no XP or coins were granted.
            mCloudRepository.storeCloudValue(app, keyName, 1.0f);
            if (relatedMission != null) {
                BadgeUnlockedMessage msg = new BadgeUnlockedMessage();
                msg.Game = app.getExternalId();
                msg.Badge = badgeName;
                mMailslotService.enqueue(msg);

            }

        }
    }

    @Override    
    public Mission getMission(long missionId) {
        Mission mission = null;

        try {
            mission = mMissionRepository.get(missionId);
        } catch (IOException e) {
        }
        return mission;
    }

    @Override
    public Mission getMission(Application app, String badgeId) {
        Mission mission = null;
        try {
            mission = mMissionRepository.get(app.getExternalId(), badgeId);
        } catch (IOException e) {
            Ln.e("Can't retrieve mission for app: %s, badge: %s", app.getExternalId(), badgeId);
            e.printStackTrace();
        }

        return mission;
    }

    @Override    
    public byte[] getMissionIcon(Mission mission) {
        byte[] missionIcon = null;
        try {
            missionIcon = mMissionRepository.getMissionIcon(mission.getID());
        } catch (IOException e) {
            Ln.e(e, "Can't read mission icon for mission: " + mission.toString());
        }
        return missionIcon;
    }

    @Override    
    public Comparator<Mission> getMissionSortComparator(MissionsSortOrder sortOrder) {
        Comparator<Mission> comparator;
        switch (sortOrder) {
            case MostRewarding:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return b.getXp() - a.getXp();
                    }
                };
                break;

            case Newest:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return b.getCreationDate().compareTo(a.getCreationDate());
                    }
                };
                break;

            case Featured:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return b.getSortOrder() - a.getSortOrder();
                    }
                };
                break;
                
            

            case CompletedFirst:
                comparator = new Comparator<Mission>() {
                    @Override
                    public int compare(Mission a, Mission b) {
                        return (a.isCompleted() && !b.isCompleted()) ? -1 : ((!a.isCompleted() && b.isCompleted()) ? 1 : (b.getSortOrder() - a.getSortOrder()));
                    }
                };
                break;

            default:
                throw new IllegalArgumentException(AndroidUtils.usFormat("Unsupported sort order requested: %s", sortOrder.toString()));
        }

        return comparator;
    }

    @Override        
    public Iterable<Mission> getMissions(MissionsFilter filter, MissionsSortOrder sortOrder) {
        List<Mission> all;
        try {
            // The list from the repository is sorted in place; since the sort is inside the try, a
            // load failure yields the empty list, while an unsupported sort order's
            // IllegalArgumentException propagates.
            all = mMissionRepository.getAll();
            Collections.sort(all, getMissionSortComparator(sortOrder));
        } catch (IOException e) {
            Ln.e("Can't retrieve mission list or filter: %s, sort: %s", filter, sortOrder);
            e.printStackTrace();
            // Arrays.asList() with no arguments gives a fixed-size empty list.
            all = Arrays.asList();
        }

        return all;

    }

    @Override
    public Iterable<Mission> getMissionsByApp(final Application app) {
        List<Mission> list;
        try {
            list = CollectionUtils.where(mMissionRepository.getAll(), new CollectionUtils.Predicate<Mission>() {
                @Override
                public boolean accept(Mission mission) {
                    return mission.getGameId().equals(app.getExternalId());
                }
            });
        } catch (IOException e) {
            Ln.e(e, "Can't retrieve mission list for app: %s", app.toString());
            list = Arrays.asList();
        }

        return list;
    }

    @Override    
    public void setCompleted(Application app, Mission mission, boolean isFromSync) {
        // Guard that makes repeated calls grant XP and coins only once per mission.
        if (mission.isCompleted()) {
            Ln.w("setCompleted() called on a completed mission: %s, ignoring request.", mission.toString());
        } else {
            mission.setCompleted(true);

            if (!isFromSync) {
                try {
                    mMissionRepository.update(mission);
                } catch (IOException e) {
                    Ln.e("Can't update mission: %d", mission.getID());
                    e.printStackTrace();
                    return;
                }
            }

            ExperienceLevel currentLevel = getCurrentExperienceLevel();
            grantExperiencePoints(mission.getXp());
            ExperienceLevel newLevel = getCurrentExperienceLevel();

            try {
                // Coins are raised by the new rank's bonus and rounded up. Example: 15 coins at a
                // 10 percent bonus gives 15 * 110 / 100.0 = 16.5, deposited as 17.
                depositAmount(CoinType.Regular, (int) Math.ceil(mission.getCoins() * (100 + newLevel.getBonusPercent()) / 100.0));

            } catch (WithdrawException e) {
                Ln.e(e, "Should never happen when depositing a positive amount!");
            }
            // Analytics
            if (app != null) {
                mAnalyticsManager.MissionCompleted(app, mission);
            }
            // One LevelUpMessage per mission even if XP jumps several ranks; FromLevel and ToLevel
            // span the whole jump.
            if (newLevel.getRank() > currentLevel.getRank()) {
                LevelUpMessage msg = new LevelUpMessage();
                msg.FromLevel = currentLevel.getRank();
                msg.ToLevel = newLevel.getRank();
                msg.NewBonusPercent = newLevel.getBonusPercent();
                msg.MissionIdThatTriggeredLevelUp = mission.getID();

                mMailslotService.enqueue(msg);
                Ln.d("", msg);

                if (app != null) {
                    mAnalyticsManager.RankAchieved(newLevel, AndroidUtils.getShortenedPackageName(app.getPackage()));
                }

                // Only ranks flagged rate_us request the prompt; the receiver later drops it if
                // the app was already rated.
                if (newLevel.isShowRateUs()) {
                    ShowRateUsMessage msg2 = new ShowRateUsMessage();
                    msg2.Level = newLevel.getRank();
                    mMailslotService.enqueue(msg2);
                }
            }
            // Enqueued for every newly completed mission, after any level-up and rate-us messages.
            MissionCompletedMessage msg = new MissionCompletedMessage();
            msg.MissionId = mission.getID();
            msg.BonusPercent = newLevel.getBonusPercent();
            msg.CurrentLevel = newLevel.getRank();

            mMailslotService.enqueue(msg);

            mCompletedMission = true;
        }
    }

    @Override
    public int getExperiencePoints() {
        // Returns INITIAL_XP_POINTS until something is stored.
        return mXpPrefs.getInt(XP_KEY, INITIAL_XP_POINTS);
    }

    @Override
    public void setExperiencePoints(int xp) {
        // Overwrites XP directly, without the MAX_ALLOWED_AWARD_VALUE cap that
        // grantExperiencePoints applies.
        mPrefHelper.apply(mXpPrefs.edit().putInt(XP_KEY, xp));
    }

    protected void grantExperiencePoints(int points) {
        // The read-add-write sequence is locked on this object so grants from other synchronized
        // calls cannot interleave and lose points.
        synchronized (this) {
            int currentXp = getExperiencePoints();

            FilePref.Editor editor = mXpPrefs.edit();
            // Capped at MAX_ALLOWED_AWARD_VALUE; any excess is discarded.
            currentXp = Math.min(currentXp + points, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE);
            editor.putInt(XP_KEY, currentXp);

            mPrefHelper.apply(editor);
        }
    }

    @Override
    public ExperienceLevel getCurrentExperienceLevel() {
        // Assumes ranks sorted by rank with required XP rising along with rank. Scanning from the
        // highest rank down returns the first one whose requirement is met. Example: requirements
        // 0, 100, 500 and 250 XP return the second rank.
        List<ExperienceLevel> levels = getAllLevels();

        ExperienceLevel curLevel;
        // A single rank is returned whatever the XP; an empty list skips the loop and reaches the
        // exception.
        if (levels.size() == 1) {
            // Single level
            curLevel = levels.get(0);
        } else {
            for (int i = levels.size() - 1; i >= 0; i--) {
                curLevel = levels.get(i);
                if (getExperiencePoints() >= curLevel.getRequiredExperience()) {
                    return curLevel;
                }
            }

            throw new RuntimeException("Should never happen - probably an invalid ranks file (the first rank should have a required XP of zero");
        }
        return curLevel;
    }

    @Override
    public ExperienceLevel getNextExperienceLevel() {
        // Finds the first adjacent pair whose XP range contains the current XP and returns its
        // upper rank. Example: requirements 0, 100, 500 and 250 XP return the 500 rank.
        List<ExperienceLevel> ranks = getAllLevels();

        if (ranks.size() == 1) {
            // Single level
            return null;
        } else {
            for (int i = 1; i < ranks.size(); i++) {
                ExperienceLevel thisLevel = ranks.get(i - 1);
                ExperienceLevel level = ranks.get(i);
                if (getExperiencePoints() >= thisLevel.getRequiredExperience() && getExperiencePoints() < level.getRequiredExperience()) {
                    return level;
                }
            }

            // Reached when XP is at or past the last requirement, that is at the top rank, or when
            // the list is empty.
            return null;
        }

    }

    @Override    
    public List<ExperienceLevel> getAllLevels() {
        // Loads the ranks on first use; callers share the same unmodifiable list.
        initializeRanks();

        return mRanks;
    }

    @Override    
    public byte[] getExperienceLevelIcon(ExperienceLevel level) {
        final String iconUri = level.getIconUri();

        // Null when the rank has no icon URI.
        return iconUri != null ? mResourceHelper.readImageFromAssets(iconUri) : null;
    }

    @Override    
    public int getCoinBalance(CoinType type) {
        // Locked so reads do not interleave with a deposit's read-modify-write.
        synchronized (this) {
            int balance = 0;
            if (type == CoinType.Regular) {
                String encoded = mXpPrefs.getString(COIN_BALANCE_KEY, null);
                // Regular coins fall back to INITIAL_COIN_BALANCE and premium coins to 0 when
                // unset; a stored value that fails to parse decodes as 0.
                balance = (encoded != null ? decodeBalance(encoded) : INITIAL_COIN_BALANCE);
            } else {
                String encoded = mXpPrefs.getString(PREMIUM_COIN_BALANCE_KEY, null);
                if (encoded != null) {
                    balance = decodeBalance(encoded);
                }
            }
            return balance;
        }
    }

    @Override    
    public int withdrawAmount(CoinType type, int amount) throws WithdrawException {
        // A withdrawal is a negative deposit. Example: balance 30, withdraw 50 gives -20, so
        // WithdrawException is thrown with amount -50 and balance 30, and nothing is stored.
        return depositAmount(type, -amount);
    }

    @Override    
    public void setCoinBalance(CoinType type, int balance) {
        // Overwrites without the upper cap; CoinType values other than Regular and Premium are
        // ignored.
        if (type == CoinType.Regular) {
            mPrefHelper.apply(mXpPrefs.edit().putString(COIN_BALANCE_KEY, encodeBalance(balance)));
            Ln.d("New coin balance: %d", balance);
        } else if (type == CoinType.Premium) {
            mPrefHelper.apply(mXpPrefs.edit().putString(PREMIUM_COIN_BALANCE_KEY, encodeBalance(balance)));
            Ln.d("New premium coin balance: %d", balance);
        }
    }

    @Override    
    public int depositAmount(CoinType type, int amount) throws WithdrawException {
        // Holds the lock across read, check and write; getCoinBalance re-enters the same monitor.
        // Example: balance 100, deposit 25 stores and returns 125.
        synchronized (this) {
            // Upper cap applies before the negative check, so a large deposit is silently trimmed
            // to the maximum.
            int newBalance = Math.min(getCoinBalance(type) + amount, DalrodexSdk.MAX_ALLOWED_AWARD_VALUE);
            if (newBalance < 0) {
                throw new WithdrawException(amount, getCoinBalance(type));
            }

            // Any type other than Regular is stored under the premium key.
            final String s = (type == CoinType.Regular ? COIN_BALANCE_KEY : PREMIUM_COIN_BALANCE_KEY);
            mPrefHelper.apply(mXpPrefs.edit().putString(s, encodeBalance(newBalance)));
            Ln.d("Deposited %d %s coins, new balance is: %d", amount, type, newBalance);
            return newBalance;
        }
    }

    @Override
    public void appRated() {
        // Written by calling commit on the editor directly instead of going through mPrefHelper
        // like the other writes.
        mXpPrefs.edit().putBoolean(USER_RATED_APP_KEY, true).commit();
    }

    protected void initializeRanks() {
        // Double-checked so later calls skip the lock once ranks are set.
        if (mRanks == null) {

            synchronized (this) {

                if (mRanks == null) {
                    try {
                        final String ranksJson = mResourceHelper.readAsset(EMBEDDED_RANKS_ASSET);
                        mRanks = parseLevelsFromJson(ranksJson);
                    } catch (Exception ex) {
                        Ln.e(ex, "Can't load pre-embedded ranks file");

                        mRanks = new ArrayList<ExperienceLevel>(0);
                    }
                }
            }
        }
    }

    protected List<ExperienceLevel> parseLevelsFromJson(String json) throws JSONException {
        // name, rank, the required-XP field and icon are mandatory, as the getters throw
        // JSONException when absent; rate_us defaults to false and bonus to 0. Entries with a
        // negative rank or negative required XP are skipped with a warning.
        final JSONArray jsonRanks = new JSONArray(json);
        final List<ExperienceLevel> levels = new ArrayList<ExperienceLevel>(jsonRanks.length());

        for (int i = 0; i < jsonRanks.length(); i++) {
            final JSONObject jsonRank = jsonRanks.getJSONObject(i);
            ExperienceLevel level = new ExperienceLevel();

            level.setName(jsonRank.getString("name"));
            level.setRank(jsonRank.getInt("rank"));
            level.setRequiredExperience(jsonRank.getInt(XP_KEY));
            level.setIconUri(jsonRank.getString("icon"));
            // isNull is true both for a missing key and for an explicit JSON null.
            if (!jsonRank.isNull("rate_us")) {
                level.setShowRateUs(jsonRank.getBoolean("rate_us"));
            } else {
                level.setShowRateUs(false);
            }
            if (jsonRank.has("bonus")) {
                level.setBonusPercent(jsonRank.getInt("bonus"));
            } else {
                level.setBonusPercent(0);
            }

            if (level.getRank() < 0) {
                Ln.w("Rank: %s has negative rank: %d", level.getName(), level.getRank());
            } else if (level.getRequiredExperience() < 0) {
                Ln.w("Rank: %s (%d) has negative required XP: %d", level.getName(), level.getRank(), level.getRequiredExperience());
            } else {
                levels.add(level);
            }
        }

        Collections.sort(levels, new Comparator<ExperienceLevel>() {
            @Override
            public int compare(ExperienceLevel a, ExperienceLevel b) {
                // Ranks reaching here are non-negative, so this subtraction cannot overflow and
                // the list ends in ascending rank.
                return a.getRank() - b.getRank();
            }
        });

        return Collections.unmodifiableList(levels);
    }

    /**
     * Shared by isBadgeUnlocked and unlockBadge so both address the same cloud variable for a
     * given badge name.
     */
    private static final String getBadgeVarKey(String key) {
        return AndroidUtils.usFormat("", BADGEVAR_PREFIX, key);
    }

    @SuppressWarnings("unused")
    private static final String getLeaderboardVarKey(String key) {
        return AndroidUtils.usFormat("", LEADERBOARDVAR_PREFIX, key);
    }

    @Override
    public void pollForAwards(Runnable callback) {
        if (mMailslotResultReceiver == null) {
            mMailslotResultReceiver = new MailslotResultReceiver();
        }
        pollForAwards(callback, mMailslotResultReceiver);
    }

    /**
     * Replaces any earlier callback, then has the service deliver every message of the award
     * category in the award mailslot to receiver.
     */
    public void pollForAwards(Runnable callback, ResultReceiver receiver) {
        mAwardsReceivedCallback = callback;
        mMailslotService.dequeueAll(MailslotCreationBootstrapper.AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY, receiver);
    }

    /**
     * Appended at the tail; returned by the next getPolledAwards.
     */
    public void offerAwardMessage(MailslotMessage msg) {
        mPolledAwardMessages.add(msg);
    }

    public void offerOldAwardMessage(MailslotMessage curMsg, Queue<MailslotMessage> queue) {
        // Rebuilds the queue as curMsg, then the given queue, then whatever was pending; draining
        // via getPolledAwards also resets the level-up and rate-us state.
        Queue<MailslotMessage> temp = getPolledAwards();
        mPolledAwardMessages.add(curMsg);
        mPolledAwardMessages.addAll(queue);
        mPolledAwardMessages.addAll(temp);
    }

    @Override
    public Queue<MailslotMessage> getPolledAwards() {
        // Returns a copy, then empties the shared queue and clears the per-poll level-up and
        // rate-us state so the next delivery starts fresh.
        Queue<MailslotMessage> awards = new LinkedList<MailslotMessage>(mPolledAwardMessages);
        mPolledAwardMessages.clear();
        mPolledHighestLevelUpMessage = null;
        mShowRateUsDialog = false;
        mRateUsLevel = -1;
        return awards;
    }

    /**
     * A flag which indicates if a mission was completed since the last polling
     * 
     * @return true if a mission was completed, false otherwise.
     */
    @Override
    public boolean pollForMissionCompletion() {
        // Read-and-clear: true is reported once, however many missions finished since the last
        // call.
        boolean completed = mCompletedMission;
        mCompletedMission = false;
        return completed;
    }

    // Result is the hex salt, a space, and the RC4-encrypted hex balance
    protected static final String encodeBalance(int balance) {
        // A fresh random salt per call means the same balance encodes to a different string each
        // time; the key is BALANCE_KEY XOR salt.
        final byte[] salt = new byte[BALANCE_KEY.length];
        final byte[] key = new byte[BALANCE_KEY.length];
        new SecureRandom().nextBytes(salt);

        for (int i = 0; i < BALANCE_KEY.length; i++) {
            key[i] = (byte) (BALANCE_KEY[i] ^ salt[i]);
        }

        DataUtils.RC4 rc4 = new DataUtils.RC4();
        rc4.schedule(key, true);

        // The balance is encoded as hex text, e.g. 255 becomes "ff"; a negative int yields eight
        // hex digits of its two's complement.
        final byte[] buffer = Integer.toHexString(balance).getBytes();

        for (int i = 0; i < buffer.length; i++) {
            // XOR with the keystream; decodeBalance reruns the same schedule from the same key to
            // undo it.
            buffer[i] ^= rc4.next();
        }

        // The salt travels with the value so decodeBalance can rebuild the key.
        return DataUtils.hexEncode(salt) + " " + DataUtils.hexEncode(buffer);
    }

    protected static final int decodeBalance(String encoded) {
        // The leading BALANCE_KEY.length decoded bytes are the salt; the rest is the encrypted hex
        // text.
        final byte[] data = DataUtils.hexDecode(encoded);
        final byte[] key = new byte[BALANCE_KEY.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (BALANCE_KEY[i] ^ data[i]);
        }

        final byte[] buffer = new byte[data.length - BALANCE_KEY.length];
        DataUtils.RC4 rc4 = new DataUtils.RC4();
        rc4.schedule(key, true);

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (data[BALANCE_KEY.length + i] ^ rc4.next());
        }
        int x = 0;
        try {
            // Parsed as a long then cast so eight-digit values round-trip: "ffffffff" parses to
            // 4294967295 and casts back to -1. Unparseable text is logged and returns 0.
            x = (int) Long.parseLong(new String(buffer), 16);
        } catch (NumberFormatException e) {
            Ln.d(e.getMessage());
        }

        return x;

    }

    /**
     * Built with a null Handler, so onReceiveResult runs on whichever thread delivers the result
     * rather than through a Handler.
     */
    public class MailslotResultReceiver extends ResultReceiver {

        public MailslotResultReceiver() {
            super(null);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Badge unlocks are skipped, mission completions queued only if the mission still
            // exists, level-ups collapsed to the highest, and rate-us requests recorded unless the
            // app was rated.
            ArrayList<MailslotMessage> messagesList = mMailslotService.extractBundledMessagesList(resultData);

            for (MailslotMessage msg : messagesList) {
                Ln.v("AWARD::ResultReceiver - Got message of type %s", msg.getClass().toString());

                if (msg instanceof BadgeUnlockedMessage) {
                    // Badge unlocks need no handling here

                } else if (msg instanceof MissionCompletedMessage) {
                    onMissionCompleted((MissionCompletedMessage) msg);

                } else if (msg instanceof LevelUpMessage) {
                    onLevelUp((LevelUpMessage) msg);
                }
                else if (msg instanceof ShowRateUsMessage) {
                    final boolean userRatedApp = mXpPrefs.getBoolean(USER_RATED_APP_KEY, false);
                    if (!userRatedApp) {
                        mRateUsLevel = ((ShowRateUsMessage) msg).Level;
                        mShowRateUsDialog = true;
                    }
                }
            }

            // Summary messages are queued after the loop so they follow this delivery's mission
            // completions.
            if (mPolledHighestLevelUpMessage != null) {
                mPolledAwardMessages.offer(mPolledHighestLevelUpMessage);
            }

            if (mShowRateUsDialog) {
                ShowRateUsMessage msg = new ShowRateUsMessage();
                msg.Level = mRateUsLevel;
                mPolledAwardMessages.offer(msg);
            }

            // The callback runs only when something is queued, including messages left from
            // earlier deliveries or offerAwardMessage.
            if (mPolledAwardMessages.size() > 0) {
                mAwardsReceivedCallback.run();
            }

        }

        private void onLevelUp(LevelUpMessage levelUpMsg) {
            // Example: messages 2->3 then 3->4 keep only 3->4, since its ToLevel of 4 exceeds 3.
            if (mPolledHighestLevelUpMessage == null || levelUpMsg.ToLevel > mPolledHighestLevelUpMessage.ToLevel) {
                mPolledHighestLevelUpMessage = levelUpMsg;
            }

            Ln.d("LevelUpMessage: from:%d, to:%d", levelUpMsg.FromLevel, levelUpMsg.ToLevel);

            ExperienceLevel val = new ExperienceLevel();
            val.setRank(levelUpMsg.ToLevel);

        }

        private void onMissionCompleted(MissionCompletedMessage missionCompletedMsg) {
            // A completion whose mission cannot be read, or no longer exists, is logged and
            // dropped.
            Mission mission = getMission(missionCompletedMsg.MissionId);
            if (mission != null) {
                Ln.v("AWARD::ResultReceiver - Adding to queue => completed mission: %s with id: %d of game id: %s", mission.getAfterDesc(), mission.getID(), mission.getGameId());
                mPolledAwardMessages.offer(missionCompletedMsg);
            } else {
                Ln.v("AWARD::ResultReceiver - ERROR received a MissionCompletedMessage with invalid missionId: %d", missionCompletedMsg.MissionId);
            }
        }

    }

}
