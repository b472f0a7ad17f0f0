/*
 * Compresses a log file into a temporary zip holding one entry named "log.txt" and POSTs the zip
 * as the raw request body to an HTTPS URL. It then reports whether the server accepted the upload.
 * The constructor checks and stores the application and the URL. upload runs its steps in a fixed
 * order: create the temp file, zip, reject an empty zip, post, require status 200, then parse the
 * JSON body and read its boolean "d". Any failed check or any exception leaves the result false.
 * The finally block shuts the client down, closes the stream and deletes the temp file on every
 * path.
 */
package norrolio.common.logger;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import norrolio.common.utils.FileUtils;
import norrolio.common.utils.L;
import norrolio.common.utils.StreamUtils;

import norrolio.common.utils.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SSLAcceptAllLogSyncUploader implements ISyncLogUploader {
    private Application mContext;
    private final String mUploadUrl;

    public SSLAcceptAllLogSyncUploader(Application context, String uploadUrl) {
        if (context == null || uploadUrl == null)
            throw new IllegalArgumentException("Arguments must not be null! context = " + context + " uploadUrl = " + uploadUrl);

        if (!uploadUrl.toLowerCase().startsWith("https"))
            throw new IllegalArgumentException("uploadUrl must start with https");

        mContext = context;
        mUploadUrl = uploadUrl;

        L.d("Created SSLAcceptAllLogSyncUploader with url: %s", uploadUrl);
    }

    @Override
    public boolean upload(File file) {
        // Becomes true only when the server's JSON reports "d" as true; every other path returns
        // false.
        boolean success = false;

        if (file == null) {
            L.e("Log file data cannot be null");
            return false;
        }

        File tempFile = null;
        FileInputStream fis = null;
        DefaultHttpClient httpClient = null;

        try {
            // A random UUID gives each call its own temp file name; a null return is logged and
            // nothing is sent.
            tempFile = FileUtils.getFile(mContext, UUID.randomUUID().toString(), false);
            if (tempFile == null) {
                L.e("Unable to create zip file!");
            } else {
                ZipUtils.CreateZip(file, tempFile, "log.txt");
                // The emptiness check applies only to an existing regular file; if the file is
                // missing, the FileInputStream below throws and the catch returns false.
                if (tempFile.isFile() && tempFile.length() == 0) {
                    L.e("Zip file is empty, ZipUtils.CreateZip() has failed!");
                } else {
                    fis = new FileInputStream(tempFile);

                    HttpPost httpPost = new HttpPost(mUploadUrl);
                    // The zip bytes are the whole request body, sent with content type
                    // "binary/octet-stream" and not as a multipart form.
                    FileEntity fileEntity = new FileEntity(tempFile, "binary/octet-stream");
                    httpPost.setEntity(fileEntity);

                    httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(httpPost);
                    // A null response logs nothing and leaves success false.
                    if (response != null) {
                        StatusLine statusLine = response.getStatusLine();
                        // Only an exact 200 counts, so a 201 or 204 falls to the error branch.
                        if (statusLine != null && statusLine.getStatusCode() == 200) {

                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                InputStream is = entity.getContent();

                                String respStr = StreamUtils.readToEnd(is);
                                L.d("sendLogFile() received response from server: %s", respStr);

                                // A body that is not JSON, or that lacks a boolean "d", throws
                                // JSONException, which the catch below turns into a false result.
                                JSONObject respData = new JSONObject(respStr);
                                if (respData.getBoolean("d")) {
                                    success = true;
                                } else {
                                    L.e("Upload failure, server returned: %s", respData.toString());
                                }
                            } else {
                                L.e("Upload failure, response is null!");
                            }
                        } else {
                            L.e("Unable to upload, bad http status code: %d", statusLine.getStatusCode());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            L.e(ex, "Unable to upload log file");
        } finally {
            // Shutting down the connection manager also releases the connection and any unread
            // response content.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }

            // Deletes the temp zip after both success and failure, and ignores the result of the
            // delete.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }

        return success;
    }

}
