// Stand-in for Apache HttpCore's org.apache.http.entity.FileEntity (android-all's legacy org.apache.http clashes with httpclient 4.5 at run time).
package org.apache.http.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * A body read from a file.
 */
public class FileEntity implements HttpEntity
{
    private final File mFile;
    private final String mContentType;

    public FileEntity(File file, String contentType)
    {
        mFile = file;
        mContentType = contentType;
    }

    public InputStream getContent() throws IOException
    {
        return new FileInputStream(mFile);
    }

    public String getContentType()
    {
        return mContentType;
    }
}
