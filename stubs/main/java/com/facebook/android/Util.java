// Stand-in for the old Facebook Android SDK's com.facebook.android.Util (parseJson only).
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
    private Util()
    {
    }

    /**
     * Parses a Graph API response. "true" becomes {"value": true}; "false" and a response holding
     * an "error" object throw FacebookError, the latter with the error's message, type and code.
     */
    public static JSONObject parseJson(String response) throws JSONException
    {
        if (response.equals("false"))
            throw new FacebookError("request failed", null, 0);
        if (response.equals("true"))
            response = "{\"value\" : true}";
        JSONObject json = new JSONObject(response);
        if (json.has("error"))
        {
            JSONObject error = json.getJSONObject("error");
            throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code"));
        }
        return json;
    }
}
