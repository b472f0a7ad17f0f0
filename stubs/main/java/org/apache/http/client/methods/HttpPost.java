// Stand-in for Apache HttpClient's org.apache.http.client.methods.HttpPost (android-all's legacy org.apache.http clashes with httpclient 4.5 at run time).
package org.apache.http.client.methods;

import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * A POST to a URI, with an optional body.
 */
public class HttpPost
{
    private final URI mUri;
    private HttpEntity mEntity;

    public HttpPost(String uri)
    {
        mUri = URI.create(uri);
    }

    public URI getURI()
    {
        return mUri;
    }

    public HttpEntity getEntity()
    {
        return mEntity;
    }

    public void setEntity(HttpEntity entity)
    {
        mEntity = entity;
    }
}
