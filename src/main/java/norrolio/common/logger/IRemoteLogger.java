/*
 * Contract of a logger whose entries are uploaded through an ISyncLogUploader. activate takes the
 * size and time thresholds and the uploader, log records one entry with optional extras, and
 * dumpNow and dumpDeferred trigger a dump.
 */
package norrolio.common.logger;

import android.app.Application;

import java.util.Map;

public interface IRemoteLogger {
    void activate(Application context, String campaignId, String compilerVersion,
                  int dumpSizeThresholdBytes, int dumpTimeThresholdMs,
                  int fileSizeLimitBytes, int logEntrySizeLimitBytes, ISyncLogUploader uploader);

    void log(RemoteLogger.LogLevel logLevel, String tag, String message, Map<String, String> extraParams, boolean outputToLogcat);

    boolean dumpNow();

    void dumpDeferred();
}
