// Stand-in for the old Facebook Android SDK's com.facebook.android.FacebookError.
package com.facebook.android;

/**
 * An error reported by the Graph API: its message, its type and its numeric code.
 */
public class FacebookError extends RuntimeException
{
    private final int mErrorCode;

    public FacebookError(String message, String type, int code)
    {
        super(message);
        mErrorCode = code;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
