package norrolio.gameconsole.social;

/**
 * Why a social network action failed: a message and the network's error code (0 when it gave
 * none).
 */
public class SocialNetworkError {

	private final String mMessage;
	private final int mErrorCode;

	public SocialNetworkError(String message, int errorCode) {
		mMessage = message;
		mErrorCode = errorCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return "SocialNetworkError(" + mErrorCode + "): " + mMessage;
	}
}
