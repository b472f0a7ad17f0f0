/*
 * Implements the retrieval strategy over HTTP. Every request passes through open, which sets the
 * user agent and an optional read timeout, and then through read, which records the server's Date
 * header and rejects any status but 200. getText and postJson return the body as text and getImage
 * returns it as bytes; each disconnects in finally. configure must set the four catalog and
 * missions URLs before their getters run. The server timestamp is written by whichever request
 * last got a dated reply and may be read from other threads.
 */
package norrolio.gameconsole.sync.retrival;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.StreamUtils;
import norrolio.gameconsole.services.IUserAgentProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the sync data from the configured server URLs (GET; the catalog URL takes the width and
 * height as %1$d and %2$d), and posts JSON for the user-data syncs.
 */
public class ServerRetrivalStrategy implements SyncDataRetrivalStrategy {

    private final IHttpClientFactory mHttpClientFactory;
    private final IUserAgentProvider mUserAgentProvider;
    private String mCategoriesUrl;
    private String mResolutionsUrl;
    private String mCatalogUrl;
    private String mMissionsUrl;
    /**
     * Date header of the latest reply that had one, in ms; 0 until then. Volatile so readers on
     * other threads see the latest write.
     */
    private volatile long mServerTimestamp;

    @Inject
    public ServerRetrivalStrategy(IHttpClientFactory httpClientFactory, IUserAgentProvider userAgentProvider) {
        mHttpClientFactory = httpClientFactory;
        mUserAgentProvider = userAgentProvider;
    }

    public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
        mCategoriesUrl = categoriesUrl;
        mResolutionsUrl = resolutionsUrl;
        mCatalogUrl = catalogUrl;
        mMissionsUrl = missionsUrl;
    }

    @Override
    public String getCategoriesJson(int timeout) throws IOException {
        return getText(mCategoriesUrl, timeout);
    }

    @Override
    public String getResolutionsJson(int timeout) throws IOException {
        return getText(mResolutionsUrl, timeout);
    }

    @Override
    public String getCatalogJson(CatalogSize size, int timeout) throws IOException {
        // Example: a catalog URL ending in w=%1$d&h=%2$d with size 480x800 gives w=480&h=800.
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return getText(String.format(Locale.US, mCatalogUrl, size.Width, size.Height), timeout);
    }

    @Override
    public String getMissionsJson(int timeout) throws IOException {
        return getText(mMissionsUrl, timeout);
    }

    @Override
    public byte[] getImage(String uri, boolean noCache, int timeout) throws IOException {
        HttpURLConnection connection = open(uri, timeout);
        try {
            // true for noCache turns caching off for this request only.
            connection.setUseCaches(!noCache);
            InputStream in = read(connection);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies the body in 8 KiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public long getServerCurrentTimestamp() {
        return mServerTimestamp;
    }

    public String getText(String url, int timeout) throws IOException {
        HttpURLConnection connection = open(url, timeout);
        try {
            return readText(connection);
        } finally {
            connection.disconnect();
        }
    }

    public String postJson(String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = open(url, timeout);
        try {
            // The method and output flag must be set before getOutputStream starts sending the
            // request body.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                // Encoded as UTF-8 to match the charset declared in Content-Type.
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // The reply is read only after the body stream is closed, and read checks its status.
            return readText(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a reply and takes off the ASP.NET wrapper {"d": ...} when there is one.
     *
     * @return a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL
     */
    public static Object unwrap(String json) throws JSONException {
        // nextValue parses the first JSON value of any type, not only an object.
        Object value = new JSONTokener(json).nextValue();
        // Only an object whose sole key is "d" is unwrapped. {"d":"abc"} gives "abc", {"d":null}
        // gives JSONObject.NULL, and {"d":1,"x":2} is returned whole.
        if (value instanceof JSONObject && ((JSONObject) value).length() == 1 && ((JSONObject) value).has("d")) {
            value = ((JSONObject) value).get("d");
        }
        return value;
    }

    private HttpURLConnection open(String url, int timeout) throws IOException {
        Ln.d("Sync request: %s", url);
        HttpURLConnection connection = mHttpClientFactory.openConnection(url);
        // A timeout of 0 or less leaves the connection's default read timeout; the connect timeout
        // is never set here.
        if (timeout > 0) {
            connection.setReadTimeout(timeout);
        }
        connection.setRequestProperty("User-Agent", mUserAgentProvider.getUserAgent());
        return connection;
    }

    private InputStream read(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // getDate returns 0 when the reply has no Date header, so such a reply keeps the previous
        // timestamp. The header is recorded before the status check, so error replies update it
        // too.
        if (connection.getDate() != 0) {
            mServerTimestamp = connection.getDate();
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        return connection.getInputStream();
    }

    private String readText(HttpURLConnection connection) throws IOException {
        InputStream in = read(connection);
        try {
            return StreamUtils.readToEnd(in);
        } finally {
            in.close();
        }
    }
}
