package norrolio.gameconsole.services;

/**
 * Shows the welcome notification downloaded from the server once.
 */
public interface IWelcomeNotificationManager {

    /** Downloads the welcome notification, if not shown yet, and posts it. */
    void showWelcomeNotification();
}
