// Stand-in for Apache HttpCore's org.apache.http.HttpEntity (android-all's legacy org.apache.http clashes with httpclient 4.5 at run time).
package org.apache.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request or response body.
 */
public interface HttpEntity
{
    InputStream getContent() throws IOException;

    /** The MIME type of the body, or null; the stand-in gives the value as a String. */
    String getContentType();
}
