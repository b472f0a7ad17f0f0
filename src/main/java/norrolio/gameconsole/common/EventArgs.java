package norrolio.gameconsole.common;

/**
 * Base payload of the events that observables (repositories, controllers, the package-state
 * receiver) hand to their observers. A plain instance only says "something changed".
 */
public class EventArgs {

    public static final EventArgs Empty = new EventArgs();

    public EventArgs() {
    }
}
