package norrolio.common.mvc;

import norrolio.gameconsole.common.EventArgs;

/**
 * Tells observers of a list what changed and at which position.
 */
public class ListChangedEventArgs extends EventArgs {
    public enum Action {
        Add, Update, Refresh, Remove, Clear
    }

    private final Action mAction;
    private final int mPosition;

    public ListChangedEventArgs(Action action, int position) {
        mAction = action;
        mPosition = position;
    }

    public Action getAction() {
        return mAction;
    }

    public int getPosition() {
        return mPosition;
    }
}
