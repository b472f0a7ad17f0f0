// Stand-in for Apache HttpClient's org.apache.http.impl.client.DefaultHttpClient (android-all's legacy org.apache.http clashes with httpclient 4.5 at run time); sends through the JDK's HttpURLConnection.
package org.apache.http.impl.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;

/**
 * Sends a request through java.net.HttpURLConnection (https with HttpsURLConnection's default
 * socket factory and host name check) and returns the status and the whole response body.
 */
public class DefaultHttpClient
{
    /** Each execute closes its own connection, so shutting down has nothing left to release. */
    public ClientConnectionManager getConnectionManager()
    {
        return new ClientConnectionManager()
        {
            public void shutdown()
            {
            }
        };
    }

    public HttpResponse execute(HttpPost post) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) post.getURI().toURL().openConnection();
        try
        {
            conn.setRequestMethod("POST");
            HttpEntity entity = post.getEntity();
            if (entity != null)
            {
                conn.setDoOutput(true);
                if (entity.getContentType() != null)
                    conn.setRequestProperty("Content-Type", entity.getContentType());
                InputStream in = entity.getContent();
                OutputStream out = conn.getOutputStream();
                try
                {
                    copy(in, out);
                }
                finally
                {
                    in.close();
                    out.close();
                }
            }
            final int status = conn.getResponseCode();
            final String contentType = conn.getContentType();
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (body != null)
            {
                copy(body, data);
                body.close();
            }
            final byte[] bytes = data.toByteArray();
            return new HttpResponse()
            {
                public StatusLine getStatusLine()
                {
                    return new StatusLine()
                    {
                        public int getStatusCode()
                        {
                            return status;
                        }
                    };
                }

                public HttpEntity getEntity()
                {
                    return new HttpEntity()
                    {
                        public InputStream getContent()
                        {
                            return new ByteArrayInputStream(bytes);
                        }

                        public String getContentType()
                        {
                            return contentType;
                        }
                    };
                }
            };
        }
        finally
        {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
