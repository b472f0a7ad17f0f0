// Stand-in for Apache HttpClient's org.apache.http.conn.ClientConnectionManager (android-all's legacy org.apache.http clashes with httpclient 4.5 at run time).
package org.apache.http.conn;

public interface ClientConnectionManager
{
    void shutdown();
}
