package norrolio.gameconsole.services;

/**
 * Tells whether the device has a network connection.
 */
public interface IConnectivityMonitor {

    boolean isConnected();
}
