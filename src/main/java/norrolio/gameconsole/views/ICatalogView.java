/*
 * Declares the calls a catalog controller makes on its screen: grid and mission-wall refreshes,
 * the category toolbar and its selection, refresh progress notices, offline and update messages,
 * and the number of apps that fit on screen.
 */
package norrolio.gameconsole.views;

import java.util.ArrayList;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.controllers.CatalogController;

/**
 * The catalog screen as its controller sees it.
 */
public interface ICatalogView extends IView {

    void refreshGrid();

    void showCategoryToolbar();

    void hideCategoryToolbar();

    void onRefreshAlreadyExecuting();

    void onRefreshCatalogStart();

    void onRefreshCatalogComplete();

    void showOfflineModeMessage();

    void showInstallUpdateMessage();

    int getNumAppsInScreen();

    void setCategories(ArrayList<String> categories);

    void setSelectedCategory(CatalogController.CatalogFilterMode filter);

    void refreshMissionWall();

    void onCategoryFinishedLoading();
}
