package platforms.base;

/**
 * Stub implementation: isLoggedIn always returns false, and login and share do nothing.
 */
public class SocialNetworkManager 
{
	
	public static final String TAG = "SocialNetwork";
	
	// external api's ////////////////////////////////////
	public static boolean isLoggedIn()
	{
		return false;
	}
	
	/**
	 * NOTE: this method SHOULD NOT be used unless it is absolutely necessary to login.
	 * it is best to show any external UI on a screen taking a break from the game.
	 */
	public static void login()
	{
	}
	
	/**
	 * NOTE: this method SHOULD NOT be used unless it is absolutely necessary to share.
	 * it is best to show any external UI on a screen taking a break from the game.
	 * @param urlText
	 * @param url
	 * @param imageUrl
	 * @param postText
	 * @param useDialog
	 * @param showLoginIfNotLoggedIn
	 */
	public static void share(String urlText, String url, String imageUrl, String postText, boolean useDialog, boolean showLoginIfNotLoggedIn)
	{
	}
	// external api's ////////////////////////////////////

}
