// Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook (a session holder; no service behind it).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Holds the access token and its expiry. There is no Facebook service here: Graph requests fail as
 * offline, and authorize and dialog report a DialogError to their listener.
 */
public class Facebook
{
    public interface DialogListener
    {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId)
    {
        mAppId = appId;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public void setAccessToken(String token)
    {
        mAccessToken = token;
    }

    public long getAccessExpires()
    {
        return mAccessExpires;
    }

    public void setAccessExpires(long time)
    {
        mAccessExpires = time;
    }

    /** A token is held and it has not expired (an expiry of 0 never expires). */
    public boolean isSessionValid()
    {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener)
    {
        listener.onError(new DialogError("Facebook login dialog is not available (app " + mAppId + ")"));
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data)
    {
        // authorize starts no activity, so there is no result to take in.
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
    {
        listener.onError(new DialogError("Facebook dialog \"" + action + "\" is not available"));
    }

    /** Ends the session held here. */
    public String logout(Context context) throws MalformedURLException, IOException
    {
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException
    {
        return request(graphPath, parameters, "GET");
    }

    /** The Graph service can't be reached from here: every request fails as offline. */
    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws MalformedURLException, IOException
    {
        throw new IOException("Graph request " + httpMethod + " " + graphPath + ": no Facebook service in this host");
    }
}
