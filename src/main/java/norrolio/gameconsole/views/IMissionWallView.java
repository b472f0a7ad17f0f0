/*
 * Declares the mission wall list view. It receives the mission entries and an icon provider
 * factory, and shows stats such as the next experience rank, remaining experience and coin bonus.
 * It toggles the sort bar, the loading state and an empty-list message, and reports mission picks,
 * stats bar clicks, sort bar swipes and sort order choices to its listeners. It also extends the
 * item-click, touch and activity listener interfaces, so one implementation handles those events
 * directly.
 */
package norrolio.gameconsole.views;

import android.view.View;
import android.widget.AdapterView;

import java.util.Collection;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

public interface IMissionWallView extends IView, AdapterView.OnItemClickListener, View.OnTouchListener, BaseActivity.Listener {

    void addListener(Listener listener);

    void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory factory);

    void removeListener(Listener listener);

    void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions);

    void scrollToTop();

    void setSortBarContextMenuProvider(ActivityControlProvider menuProvider);

    void setShowStats(boolean show);

    void setNextExperienceLevelRank(int rank);

    void setRemainingExperienceValue(int value);

    void setCoinsBonus(int coinsBonus);

    void setShowMissionsSort(boolean show);

    void setShowMissionsLoading(boolean show);

    void showNoMissionsStatusText(String noMissionsStatusText);

    public static interface Listener {
        void onMissionSelected(AbstractMissionWallController.MissionWallEntry mission);

        void onMissionsStatsBarClicked();

        boolean onMissionsSortBarSwiped();

        void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder);
    }
}
