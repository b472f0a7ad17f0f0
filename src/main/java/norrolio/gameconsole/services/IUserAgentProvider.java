package norrolio.gameconsole.services;

/**
 * The browser user agent that console requests send.
 */
public interface IUserAgentProvider {

    String getUserAgent();
}
