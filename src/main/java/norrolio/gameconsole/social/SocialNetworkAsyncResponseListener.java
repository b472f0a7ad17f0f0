package norrolio.gameconsole.social;

/**
 * Outcome of an asynchronous social network action (login, logout, post). It may be called on a
 * background thread.
 */
public interface SocialNetworkAsyncResponseListener {

	void onComplete();

	void onCancel();

	void onError(SocialNetworkError error);
}
