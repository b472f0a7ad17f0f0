package norrolio.common.logger;

import java.io.File;

public interface ISyncLogUploader {
    /** Sends the log file to the server; true when the server accepted it. */
    boolean upload(File file);
}
