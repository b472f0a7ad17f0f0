// Stand-in for Apache HttpCore's org.apache.http.StatusLine (android-all's legacy org.apache.http clashes with httpclient 4.5 at run time).
package org.apache.http;

public interface StatusLine
{
    int getStatusCode();
}
