package norrolio.gameconsole.social;

import android.content.Intent;

import java.util.HashMap;

/**
 * The hosting activity must pass its onActivityResult calls to onActivityResult, or a login that
 * needs user approval never finishes. Listener callbacks may arrive on a background thread.
 * getProfileInfo reports data cached by login and makes no request of its own.
 */
public interface SocialNetwork {

	/**
	 * Login process. Silent if the user is already logged in.
	 * 
	 * @param listener
	 */
	void login(SocialNetworkAsyncResponseListener listener);
	
	/**
	 * Logout from social network. Should logout in any case.
	 * 
	 * @param listener
	 */
	void logout(SocialNetworkAsyncResponseListener listener);
	
	/**
	 * Post to social network
	 * 
	 * @param postParams
	 * @param listener
	 * @param useDialog
	 */
	void post(HashMap<String, String> postParams, SocialNetworkAsyncResponseListener listener, boolean useDialog);
	
	/**
	 * Handle activity.onActivityResult event
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Returns true if and only if user is logged in
	 * @return
	 */
	boolean isLoggedIn();

	/**
	 * Returns a hash map containing user profile info as a string for the following keys
	 * from a SocialNetwork object
	 * 
	 * PROFILE_AGE = "age"
	 * PROFILE_GENDER = "gender"
	 * PROFILE_LANGUAGE = "language"
	 * PROFILE_LOCALE = "locale"
	 * PROFILE_LOCATION = "location"
	 * PROFILE_TIMEZONE = "timezone"
	 * 
	 * Values corresponding to each of these keys will be "NA"
	 * if not defined or not supported (or user opted out)
	 * 
	 * This call will be useful after user signs in via login (in OAuth2 land)
	 * 
	 * @return
	 */
	HashMap<String,String> getProfileInfo();
}
