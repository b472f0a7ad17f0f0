/*
 * Declares a sliding drawer that holds the mission wall. It extends the drawer open and close
 * callbacks and the activity, personal bar and mission wall listener interfaces, so one
 * implementation receives all of their events, and it reports its own opening and closing to its
 * listeners.
 */
package norrolio.gameconsole.views;

import android.widget.SlidingDrawer;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.activities.BaseActivity;

public interface IMissionWallDrawerView extends IView, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, BaseActivity.Listener, IPersonalBarView.Listener, IMissionWallView.Listener {

	void openDrawerDelayed();

	void addListener(Listener listener);

	void removeListener(Listener listener);

	void openDrawer();

	public static interface Listener {
		void OnDrawerOpened();
		void OnDrawerClosed();
	}
}
