package norrolio.common.utils;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Hands out HTTP connections for the sync adapters.
 */
public interface IHttpClientFactory {
    /** A connection to url, not yet connected. */
    HttpURLConnection openConnection(String url) throws IOException;
}
