// Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook (session and Graph requests; no login or feed dialogs).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Holds the access token and its expiry and sends Graph API requests to graph.facebook.com. The
 * login and feed dialogs of the SDK are not part of this stand-in: authorize and dialog report a
 * DialogError to their listener.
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

    private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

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

    /**
     * Sends the parameters (plus the access token of a valid session) to the Graph path, as a query
     * for GET or a form body otherwise, and returns the response body, error responses included.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws MalformedURLException, IOException
    {
        Bundle params = new Bundle(parameters);
        if (isSessionValid() && !params.containsKey("access_token"))
            params.putString("access_token", mAccessToken);
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet())
        {
            Object value = params.get(key);
            if (value == null)
                continue;
            if (query.length() > 0)
                query.append('&');
            query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        boolean isGet = "GET".equals(httpMethod);
        URL url = new URL(GRAPH_BASE_URL + graphPath + (isGet ? "?" + query : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try
        {
            conn.setRequestMethod(httpMethod);
            if (!isGet)
            {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    body.write(buffer, 0, read);
                in.close();
            }
            return body.toString("UTF-8");
        }
        finally
        {
            conn.disconnect();
        }
    }
}
