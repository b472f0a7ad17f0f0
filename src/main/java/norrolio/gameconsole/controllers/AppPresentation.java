package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.Application;

/**
 * A catalog game as the grid shows it. Two presentations are equal while they show the same game
 * in the same state, so a cell is bound again when its game's state changes.
 */
public class AppPresentation {

	private final Application mApp;

	public AppPresentation(Application app) {
		mApp = app;
	}

	public Application getApplication() {
		return mApp;
	}

	public long getID() {
		return mApp.getID();
	}

	public String getName() {
		return mApp.getName();
	}

	public String getDescription() {
		return mApp.getDescription();
	}

	public String getPackageName() {
		return mApp.getPackage();
	}

	/**
	 * True while the game is on the device (up to date or not).
	 */
	public boolean isInstalled() {
		return mApp.getState() == Application.State.Installed || mApp.getState() == Application.State.Updatable;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AppPresentation)) {
			return false;
		}
		AppPresentation other = (AppPresentation) o;
		return getID() == other.getID() && mApp.getState() == other.mApp.getState();
	}

	@Override
	public int hashCode() {
		return (int) (getID() ^ (getID() >>> 32));
	}
}
