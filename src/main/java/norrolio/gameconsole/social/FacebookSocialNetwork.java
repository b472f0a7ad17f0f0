/*
 * Wraps the Facebook SDK object to log in, log out and post to the user's feed, and keeps the
 * access token, its expiry and a cached profile JSON in a FilePref store. Login, logout and post
 * run on one background thread, which checks the session with a live "me" request where needed and
 * moves to the UI thread only for SDK calls that show authorization or dialogs. Every outcome
 * passes through FacebookAsyncResponseListener, which saves the token after login and clears it
 * after logout or an invalid-token error, then tells the caller's listener. getProfileInfo later
 * reads the cached profile without a request, and the owning Activity must forward
 * onActivityResult for authorization to finish.
 */
package norrolio.gameconsole.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Facebook implementation of SocialNetwork
 * 
 */
public class FacebookSocialNetwork implements SocialNetwork {

	/**
	 * Keys the caller puts in the map given to post; all four are required, and post sends them as
	 * "link", "description", "name" and "picture".
	 */
	public static final String POST_PARAM_URL = "link";
	public static final String POST_PARAM_MESSAGE = "message";
	public static final String POST_PARAM_URL_TEXT = "name";
	public static final String POST_PARAM_IMAGE_URL = "picture";
	
	/**
	 * Keys of the map returned by getProfileInfo; PROFILE_INFO_NA is the value of any field
	 * missing from the cached profile or not parsed.
	 */
	public static final String PROFILE_AGE = "age";
	public static final String PROFILE_GENDER = "gender";
	public static final String PROFILE_LANGUAGE = "language";
	public static final String PROFILE_LOCATION = "location";
	public static final String PROFILE_LOCALE = "locale";
	public static final String PROFILE_TIMEZONE = "timezone";
	public static final String PROFILE_INFO_NA = "NA";
	
	/**
	 * A single thread runs login, logout and post jobs one at a time in the order they were
	 * submitted, and keeps their network calls off the caller's thread.
	 */
	private final Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Stored in place of a real token; login treats it as "no saved session", and the
	 * invalid-token paths write it back with expiry 0.
	 */
	private static final String INVALID_TOKEN = "INVALID_TOKEN";
	/**
	 * Compared with FacebookError codes in isSessionValid and onFacebookError; post also builds an
	 * error with this code so the listener clears the stored token.
	 */
	public static final int INVALID_ACCESS_TOKEN_ERROR_CODE = 190;
	private final Activity mOwnerActivity;
	private final Facebook mFb;
	private final HashSet<String> mPermissions;
	private final FilePref mPref;

	/**
	 * Raising this makes the constructor wipe a saved token once, which forces a fresh
	 * authorization.
	 */
	private static final int VERSION = 1;

	/**
	 * Tags each listener with the action it serves, so onComplete knows whether to save or clear
	 * the token.
	 */
	private static enum ListenableAction {
		Login, Logout, Post
	};

	private static final String TAG = "SocialNet";

	/**
	 * PREF is both the FilePref file name and the prefix of every stored key.
	 */
	private static final String PREF = "norrolio.common.social.FacebookSocialNetwork";
	private static final String PREF_TOKEN = PREF + ".Token";
	private static final String PREF_TOKEN_ACCESS_EXPIRES = PREF + ".AccessExpires";
	private static final String PREF_PROFILE_INFO_JSON = PREF + ".ProfileInfoJson";
	private static final String PREF_IMPL_VERSION = PREF + ".Version";

	
	public FacebookSocialNetwork(Activity context, String appId) {
		mOwnerActivity = context;
		mFb = new Facebook(appId);
		mPermissions = new HashSet<String>();
		mPref = new FilePref(context, PREF);

		// -1 means no version was stored yet: VERSION is recorded and any token is kept. With 0
		// stored and VERSION 1, the token becomes INVALID_TOKEN and 1 is stored; a stored version
		// at or above VERSION changes nothing.
		int currentImplVer = mPref.getInt(PREF_IMPL_VERSION, -1);
		if (currentImplVer == -1) {
			mPref.edit().putInt(PREF_IMPL_VERSION, VERSION).commit();
		} else {
			if (VERSION > currentImplVer) {
				if (Ln.isDebugEnabled()) {
					Ln.d("Detected newer impl ver (current from prefs: %d, new ver: %d), reseting token...", currentImplVer, VERSION);
				}

				persistTokenAndExpiry(INVALID_TOKEN, 0);
				mPref.edit().putInt(PREF_IMPL_VERSION, VERSION).commit();
			}
		}

		// Must run before login, which copies mPermissions into the array passed to authorize.
		addRequiredPermissions();
	}

	/**
	 * Scopes requested at authorization; since this is a HashSet, their order in the authorize
	 * array is unspecified.
	 */
	private void addRequiredPermissions() {
		mPermissions.add("publish_stream");
		mPermissions.add("user_likes");
		mPermissions.add("user_birthday");
		mPermissions.add("user_location");

		mPermissions.add("read_friendlists");
	}

	@Override
	public void login(final SocialNetworkAsyncResponseListener listener) {
		// Loads a saved session into the SDK object, so the background check tests the stored
		// token; with INVALID_TOKEN nothing is loaded.
		String token = mPref.getString(PREF_TOKEN, INVALID_TOKEN);
		long expires = mPref.getLong(PREF_TOKEN_ACCESS_EXPIRES, 0);

		if (INVALID_TOKEN.equals(token)) {
			if (Ln.isDebugEnabled()) {
				Ln.d("Token is no longer valid token expiry: %s", new Date(expires));
			}
		} else {
			mFb.setAccessExpires(expires);
			mFb.setAccessToken(token);

			if (Ln.isDebugEnabled()) {
				Ln.d("Facebook Login Got session token from persistent storage, token expiry: %s", new Date(expires));
			}
		}

		mBackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				final FacebookAsyncResponseListener facebookListener = new FacebookAsyncResponseListener(listener,
						ListenableAction.Login);
				// Validity is decided by a network request, so it runs on the executor thread; if
				// the token still works, onComplete runs here and re-saves the token and refreshes
				// the cached profile without any UI.
				if (!isSessionValid()) {

					try {
						// Drops the stale session the SDK holds before authorizing; a failure is
						// only logged, because authorization goes ahead anyway.
						mFb.logout(mOwnerActivity);
					}
					catch (Exception e) {
						if (Ln.isDebugEnabled()) {
							Ln.d("logout: " + e);
						}
					}

					final String[] permissions = new String[mPermissions.size()];
					mPermissions.toArray(permissions);
					// authorize shows UI, so it is posted to the UI thread; its result reaches
					// facebookListener only after onActivityResult passes it to authorizeCallback.
					mOwnerActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mFb.authorize(mOwnerActivity, permissions, facebookListener);
						}
					});
				}

				else {
					facebookListener.onComplete(null);
				}
			}
		});
	}

	@Override
	public void logout(final SocialNetworkAsyncResponseListener listener) {
		mBackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				final FacebookAsyncResponseListener facebookListener = new FacebookAsyncResponseListener(listener,
						ListenableAction.Logout);
				try {
					// On success onComplete gets an empty bundle and stores INVALID_TOKEN; an
					// exception becomes a FacebookError with code 0, which leaves the stored token
					// as it is.
					mFb.logout(mOwnerActivity);
					if (Ln.isDebugEnabled()) {
						Ln.d("facebook logged out");
					}

					facebookListener.onComplete(new Bundle());
				} catch (Exception e) {
					Ln.e("Facebook logout exception", e);
					facebookListener.onFacebookError(new FacebookError(e.getMessage(), "exception", 0));
				}
			}
		});
	}

	@Override
	public void post(HashMap<String, String> postParams, final SocialNetworkAsyncResponseListener listener, final boolean useDialog) {
		// All four keys are checked on the caller's thread before anything is queued, so a missing
		// key throws at once and the listener is never called.
		final String postText = postParams.get(POST_PARAM_MESSAGE);
		if (postText == null)
			throw new IllegalArgumentException("You must supply POST_PARAM_MESSAGE!");
		final String urlText = postParams.get(POST_PARAM_URL_TEXT);
		if (urlText == null) {
			throw new IllegalArgumentException("You must supply POST_PARAM_URL_TEXT!");
		}

		final String postImageUrl = postParams.get(POST_PARAM_IMAGE_URL);
		if (postImageUrl == null) {
			throw new IllegalArgumentException("You must supply POST_PARAM_IMAGE_URL!");
		}

		final String postUrl = postParams.get(POST_PARAM_URL);
		if (postUrl == null)
			throw new IllegalArgumentException("You must supply POST_PARAM_URL!");

		mBackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				final FacebookAsyncResponseListener postListener = new FacebookAsyncResponseListener(listener,
						ListenableAction.Post);
				// Using INVALID_ACCESS_TOKEN_ERROR_CODE makes onFacebookError overwrite the stored
				// token, so the next login goes through authorization.
				if (!isSessionValid()) {
					// we now know we have no longer valid token, so we'll reset
					// it
					postListener.onFacebookError(new FacebookError("Token is invalid", "norrolio-token-invalid",
							INVALID_ACCESS_TOKEN_ERROR_CODE));
				}
				
				else {
					final Bundle params = new Bundle();
					// The same bundle serves a direct POST to me/feed and the stream.publish
					// dialog on the UI thread, whose outcome the SDK reports to postListener.
					params.putString("access_token", mFb.getAccessToken());
					params.putString("expires_in", String.valueOf(mFb.getAccessExpires()));
					params.putString("name", urlText);
					params.putString("link", postUrl);
					params.putString("picture", postImageUrl);
					params.putString("description", postText);

					try {
						if (!useDialog) {
							String response = mFb.request("me/feed", params, "POST");

							if (Ln.isDebugEnabled()) {
								Ln.d("Facebook post response: %s", response);
							}

							try {
								JSONObject json = Util.parseJson(response);
								// Success is reported only when the response JSON has an "id"; a
								// parse failure is reported as a code-0 error.
								if (json.has("id")) {
									postListener.onComplete(null);
								}
							} catch (JSONException e) {
								Ln.e("Unable to parse response json", e);
								postListener.onFacebookError(new FacebookError("Unable to parse response json",
										"norrolio-error", 0));
							}
						}

						else {
							mOwnerActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mFb.dialog(mOwnerActivity, "stream.publish", params, postListener);
								}
							});
						}

					} catch (FacebookError e) {
						postListener.onFacebookError(e);
						Ln.e("Facebook post exception", e);
					} catch (FileNotFoundException e) {
						postListener.onFacebookError(new FacebookError("Post failed: " + e.getMessage(), "norrolio-error", 0));
						Ln.e("Facebook post exception", e);
					} catch (MalformedURLException e) {
						postListener.onFacebookError(new FacebookError("Post failed: " + e.getMessage(), "norrolio-error", 0));
						Ln.e("Facebook post exception", e);
					} catch (IOException e) {
						postListener.onFacebookError(new FacebookError("Post failed: " + e.getMessage(), "norrolio-error", 0));
						Ln.e("Facebook post exception", e);
					}
				}

			}
		});
	}

	/**
	 * Makes a blocking "me" request for the "installed" field, so it must not run on the UI
	 * thread. It returns true only when the response parses without error; an invalid-token code,
	 * any other Graph error, or an I/O or parse failure all give false.
	 */
	private boolean isSessionValid() {
		Bundle params = new Bundle();
		params.putString("fields", "installed");
		try {
			String res = mFb.request("me", params);
			Util.parseJson(res);
		}

		catch (FacebookError e) {
			if (e.getErrorCode() == FacebookSocialNetwork.INVALID_ACCESS_TOKEN_ERROR_CODE) {
				if (Ln.isDebugEnabled()) {
					Ln.d("Facebook session is not valid.");
				}
				return false;
			}

			Ln.e("error validating session", e);
			return false;
		}
		catch (Exception e) {
			Ln.e("error validating session", e);
			return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mFb.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Expiry and token are written in one commit, so storage always holds a matching pair.
	 */
	private void persistTokenAndExpiry(String token, long expires) {
		mPref.edit().putLong(PREF_TOKEN_ACCESS_EXPIRES, expires).putString(PREF_TOKEN, token).commit();
	}

	@Override
	public boolean isLoggedIn() {
		// Unlike the private isSessionValid, this makes no request: it trusts the SDK's local
		// token check plus device connectivity.
		return mFb.isSessionValid() && AndroidUtils.isConnected(mOwnerActivity);
	}

	/**
	 * Adapts SDK callbacks to the caller's listener; login, logout and post also call it directly
	 * from the executor thread.
	 */
	private class FacebookAsyncResponseListener implements Facebook.DialogListener {

		private final ListenableAction mAction;
		private final SocialNetworkAsyncResponseListener mListener;

		public FacebookAsyncResponseListener(SocialNetworkAsyncResponseListener listener, ListenableAction action) {
			mAction = action;
			mListener = listener;
		}

		@Override
		public void onFacebookError(FacebookError e) {
			// Only the invalid-token code clears the stored token; every error is forwarded with
			// its message and code.
			if (e.getErrorCode() == INVALID_ACCESS_TOKEN_ERROR_CODE) {
				persistTokenAndExpiry(INVALID_TOKEN, 0);
			}

			mListener.onError(new SocialNetworkError(e.getMessage(), e.getErrorCode()));
			Ln.e(e, "Facebook error (action = %s)!", mAction);
		}

		@Override
		public void onError(DialogError e) {
			// Dialog errors carry no Graph code, so 0 is passed.
			mListener.onError(new SocialNetworkError(e.getMessage(), 0));
			Ln.e(e, "Facebook general error (action = %s)!", mAction);
		}

		@Override
		public void onCancel() {
			if (Ln.isDebugEnabled()) {
				Ln.d("Facebook onCancel (action = %s)", mAction);
			}

			mListener.onCancel();
		}

		@Override
		public void onComplete(Bundle values) {
			// The token is saved first, then a synchronous "me" request caches the profile fields
			// for getProfileInfo. If that request fails, this is only logged and the caller still
			// gets onComplete.
			if (ListenableAction.Login.equals(mAction)) {
				persistTokenAndExpiry(mFb.getAccessToken(), mFb.getAccessExpires());
				
				try {
					final Bundle meParams = new Bundle();
					meParams.putString("fields", "gender,birthday,location,languages,locale,timezone");
					final String meJson = mFb.request("me", meParams);
					mPref.edit().putString(PREF_PROFILE_INFO_JSON, meJson).commit();
					if (Ln.isDebugEnabled()) {
						Ln.d(meJson);
					}
				} 
				catch (Exception e) {
					Ln.e(e, "Facebook error when trying to get info about self (action = %s)!", mAction);
				}
			} 
			else if (ListenableAction.Logout.equals(mAction)) {
				// A completed Post changes nothing in storage.
				persistTokenAndExpiry(INVALID_TOKEN, 0);
			}

			if (Ln.isDebugEnabled()) {
				Ln.d("Facebook onComplete (action = %s)", mAction);
			}

			mListener.onComplete();
		}
	}
	
	/**
	 * Counts whole years between a "MM/dd/yy" date and now, taking off one when this year's
	 * birthday is still ahead: a birthday later in the calendar than today gives currentYear −
	 * birthYear − 1. A string that does not parse returns 0.
	 */
	public static int getAge(String monthDayYear){
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
			Date birthday = formatter.parse (monthDayYear);
			GregorianCalendar today = new GregorianCalendar();
			GregorianCalendar bday = new GregorianCalendar();
	        GregorianCalendar bdayThisYear = new GregorianCalendar();     
	        bday.setTime(birthday); 
	        bdayThisYear.setTime(birthday);
	        // Moving the birthday into the current year lets one comparison tell whether it has
	        // passed yet.
	        bdayThisYear.set(Calendar.YEAR, today.get(Calendar.YEAR));
	        int age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);
        	if(today.getTimeInMillis() < bdayThisYear.getTimeInMillis()){
        		age--;
        	}
        	
	        return age;
		} catch (ParseException e){
			//will assume user opted not to show age by entering default string
			return 0;
		}
	}

	@Override
	public HashMap<String, String> getProfileInfo() {
		HashMap<String,String> profileInfo = new HashMap<String, String>();
		
		String gender = PROFILE_INFO_NA;
		String age = PROFILE_INFO_NA;
		String language = PROFILE_INFO_NA;
		String location = PROFILE_INFO_NA;
		String locale = PROFILE_INFO_NA;
		String timezone = PROFILE_INFO_NA;
		
		// Only a successful login writes this cache; before one, every value stays
		// PROFILE_INFO_NA.
		final String meJson = mPref.getString(PREF_PROFILE_INFO_JSON, null);
		
		if(meJson != null) {
			if (Ln.isDebugEnabled()) {
				Ln.d("Profile json is: %s", meJson);
			}

			JSONObject o;
			try {
				o = new JSONObject(meJson);
				if(o.has("gender")) {
					gender = o.getString("gender");
				}
				if(o.has("birthday")) {
					int intAge = getAge(o.getString("birthday"));
					//if age is 0 then an error occurred (the default string entered means user opted out)
					if(intAge == 0) {
						age = PROFILE_INFO_NA;
					}
					else {
						age = String.valueOf(intAge);
					}
				}
				if(o.has("languages")) {
					// Only the name of the first listed language is used.
					JSONArray languages = o.getJSONArray("languages");
					if(languages.length() > 0) {
						JSONObject langObj = languages.getJSONObject(0);
						if(langObj.has("name")) {
							language = langObj.getString("name");
						}
					}
				}
				if(o.has("location")) {
					location = o.getString("location");
				}
				if(o.has("locale")) {
					locale = o.getString("locale");
				}
				if(o.has("timezone")) {
					timezone = o.getString("timezone");
				}
			} catch (JSONException e) {
				Ln.e("failed parsing meJson!", e);
			}
		} 

		// All six keys are present in every result.
		profileInfo.put(PROFILE_AGE, age);
		profileInfo.put(PROFILE_GENDER, gender);
		profileInfo.put(PROFILE_LANGUAGE, language);
		profileInfo.put(PROFILE_LOCALE, locale);
		profileInfo.put(PROFILE_LOCATION, location);
		profileInfo.put(PROFILE_TIMEZONE, timezone);
		return profileInfo;
	}
}
