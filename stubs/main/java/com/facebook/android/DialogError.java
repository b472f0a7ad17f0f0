// Stand-in for the old Facebook Android SDK's com.facebook.android.DialogError.
package com.facebook.android;

/**
 * A Facebook dialog could not be shown or loaded.
 */
public class DialogError extends Throwable
{
    public DialogError(String message)
    {
        super(message);
    }
}
