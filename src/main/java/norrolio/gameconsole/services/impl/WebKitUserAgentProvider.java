/*
 * Works out the user agent on the first call and caches it for the instance. The method is
 * synchronized, so concurrent first calls query WebView only once.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.webkit.WebSettings;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.services.IUserAgentProvider;

/**
 * The user agent of the device's WebView, or the VM's http agent when WebView is not available.
 */
public class WebKitUserAgentProvider implements IUserAgentProvider {

    private final Context mContext;
    private String mUserAgent;

    @Inject
    public WebKitUserAgentProvider(Context context) {
        mContext = context;
    }

    @Override
    public synchronized String getUserAgent() {
        if (mUserAgent == null) {
            try {
                // Runtime failures here are logged and fall through to the system property below.
                mUserAgent = WebSettings.getDefaultUserAgent(mContext);
            } catch (RuntimeException e) {
                Ln.w(e, "WebView user agent not available");
            }
            if (mUserAgent == null) {
                // This fallback also covers a null result from WebView. Dalvik is used only when
                // the http.agent property is unset.
                mUserAgent = System.getProperty("http.agent", "Dalvik");
            }
        }
        return mUserAgent;
    }
}
