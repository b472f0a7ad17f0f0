/*
 * Buffers log messages as one JSON object per line in an appendable local file and ships them in
 * batches through an uploader. activate() must come first; until then log() queues up to 30 calls,
 * which are replayed on the first call after it. A task checks the file size every 5 seconds and
 * arms a deferred alarm past the threshold. That alarm, an optional repeating one and direct calls
 * reach dumpNow(), which renames the active file to the shippable one and starts LoggingService,
 * whose worker calls upload(). Upload failures multiply the persisted deferred delay tenfold, up
 * to a day; success resets it.
 */
package norrolio.common.logger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.FileUtils;
import norrolio.common.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogger implements IRemoteLogger
{
    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    public static final String LOG_FILE_NAME = "log.txt";

    // Each time a line is appended to the log file, a delimiter must be written, in order to separate between log messages.
    private static final String LOG_MESSAGE_DELIMITER = "\r\n";
    /**
     * Preference file that keeps the deferred dump delay across process restarts; activate() reads
     * it, and each penalty or reset writes it.
     */
    private static final String SHARED_PREFS = "norrolio.common.logger.RemoteLogger.SHARED_PREFS";
    /**
     * Name of the file handed to the uploader: dumpNow() renames the active log file to it, and
     * upload() deletes it or, in debug mode, renames it aside.
     */
    private static final String SHIPPABLE_LOG_FILENAME = "shippableLog.txt";
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    /**
     * Serves as both the initial delay and the period of the size check started in activate(), so
     * the file size is polled every 5 seconds.
     */
    private static final long SIZE_CHECK_EXECUTOR_DELAY_SECONDS = 5;
    /**
     * Cap on log() calls queued before activate(); when the queue is full, the oldest queued call
     * is dropped to make room for the newest.
     */
    private static final int MAX_LOG_INVOCATIONS_BEFORE_ACTIVATION_QUEUE_SIZE = 30;
    private static final String PREF_DEFERRED_DUMP_DELAY_MS = "deferredDumpDelayMs";
    /**
     * Starting deferred dump delay of 10 s. Each penalty multiplies it by ten: 10 s, 100 s, 1,000
     * s, 10,000 s, then the one-day cap, since 100,000 s exceeds 86,400 s.
     */
    private static final int INITIAL_DEFERRED_DELAY_MS = 10000;
    /**
     * The repeating alarm first fires one minute after scheduling; later firings follow the dump
     * time threshold.
     */
    private static final int INITIAL_REPEATING_DUMP_ALARM_DELAY_MS = 60 * 1000;

    public static final int DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES = 2048;
    public static final int DEFAULT_LOG_ENTRY_SIZE_LIMIT_BYTES = 2048;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. log() stops writing once the active file is larger than
     * the configured limit.
     */
    public static final int DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES = 2 * 1024 * 1024;
    /**
     * activate() compares the time threshold against this value; passing -1 means no repeating
     * dump alarm is scheduled.
     */
    public static final int DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS = -1;

    /**
     * 86,400,000 ms, the upper bound for the penalized deferred delay.
     */
    private static final int DAY_MS = 1000 * 60 * 60 * 24;

    //
    // Log message json keys
    //
    public static final String MESSAGE_KEY = "MS";
    public static final String LOG_LEVEL_KEY = "LL";
    public static final String TIME_STAMP_KEY = "TS";
    public static final String IMSI_KEY = "IM";
    public static final String CAMPAIGN_ID_KEY = "CI";
    public static final String PHONE_MODEL_KEY = "PM";
    public static final String APP_PACKAGE_KEY = "PK";
    public static final String APP_VERSION_KEY = "AV";
    public static final String ANDROID_VERSION_KEY = "OV";
    public static final String COMPILER_VERSION_KEY = "CV";
    public static final String ANDROID_ID_KEY = "AI";

    /**
     * Severity written by name into each JSON line; toAndroidLogLevel() and fromAndroidLogLevel()
     * map it to and from android.util.Log priorities.
     */
    public static enum LogLevel {
        /**
         * VERBOSE.
         */
        VERBOSE,
        /**
         * DEBUG.
         */
        DEBUG,
        /**
         * INFO.
         */
        INFO,
        /**
         * WARNING.
         */
        WARN,
        /**
         * ERROR.
         */
        ERROR,
        /**
         * ASSERT
         */
        ASSERT
    }

    /**
     * INACTIVE before activate() and after deactivate(), ACTIVE while logging, DUMPING while
     * upload() runs. dumpNow() only works in ACTIVE and otherwise marks a dump for later.
     */
    private enum State
    {
        INACTIVE,
        ACTIVE,
        DUMPING;
    }

    /**
     * Eagerly created singleton. All state below belongs to this one instance and is shared by app
     * threads, the size-check executor, the alarm receiver and the LoggingService worker.
     */
    private static RemoteLogger sInstance = new RemoteLogger();

    /**
     * In debug mode, log() also prints to logcat when asked, and upload() keeps each shipped file
     * under a timestamped name instead of deleting it.
     */
    private static boolean sDebug = false;

    public static void setDebug(boolean isDebug)
    {
        // noinspection ConstantConditions
        sDebug = isDebug;
    }

    public static RemoteLogger getInstance()
    {
        return sInstance;
    }

    // ---------------------------------------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------------------------------------

    private State mState = State.INACTIVE;
    private BufferedWriter mWriter;
    private Application mContext;
    private ISyncLogUploader mSyncUploader;
    /**
     * The file log() currently writes to; it is replaced after each successful rename in
     * dumpNow().
     */
    private File mActiveLogFile;
    private File mShippableLogFile;
    private String mCampaignId;
    private String mImsi;
    private String mPhoneModel;
    private String mAppVersion;
    private String mAndroidVersion;
    private String mCompilerVersion;
    private String mAndroidId;
    private String mPackageName;
    private int mDumpSizeThresholdBytes;
    private int mLogEntrySizeLimitBytes;
    private int mFileSizeLimitBytes;
    private int mDumpTimeThresholdMs;
    /**
     * Set when a dump is requested but can't proceed (state not ACTIVE, or a deferred alarm
     * already pending). Only upload() consumes it, arming a deferred dump afterwards.
     */
    private boolean mScheduleDumpForLater = false;
    private FilePref mSharedPrefs;
    /**
     * activate() replaces this with the persisted value, so a penalty survives restarts.
     */
    private int mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;
    /**
     * Public and mutable. activate() appends "_" plus the package name once, and log() uses this
     * tag when it receives an empty one.
     */
    public String TAG = "NorrolioRemoteLogger";
    /**
     * Newest call at the head, oldest at the tail; filled only while INACTIVE.
     */
    private LinkedList<Runnable> mLogInvocationsBeforeActivation = new LinkedList<Runnable>();

    /**
     * Scheduled by activate() every 5 seconds. Its synchronized lock is this Runnable, not the
     * logger, so it only excludes other runs of itself; the dumpDeferred() it calls takes the
     * logger's lock.
     */
    private final Runnable mCheckSizeAndDump = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            if (mWriter != null && mActiveLogFile != null)
            {
                try
                {
                    // Flushes buffered lines first, since length() below only counts bytes already
                    // on disk.
                    mWriter.flush();
                }
                catch (IOException e)
                {
                }

                long size = mActiveLogFile.length();
                if (size > mDumpSizeThresholdBytes)
                {
                    // While a deferred alarm is pending, each check still calls dumpDeferred(),
                    // which then only sets the later-dump flag; this message is printed once per
                    // alarm.
                    if (!mWasDumpDeferred)
                    {
                        L.d("Trigger: size threshold reached! (size: %d bytes, threshold: %d bytes)", size, mDumpSizeThresholdBytes);
                    }
                    dumpDeferred();
                }
            }
        }
    };

    /**
     * True from the moment dumpDeferred() arms an alarm until enableDeferredDump() or deactivate()
     * clears it; while true, no second alarm is armed.
     */
    private boolean mWasDumpDeferred;

    /**
     * Single thread that runs the size check; created in activate() and shut down in deactivate().
     */
    private ScheduledExecutorService mExecutor = null;

    // ---------------------------------------------------------------------------------------------
    // CTors
    // ---------------------------------------------------------------------------------------------

    private RemoteLogger()
    {
        // Singleton
    }

    // ---------------------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public synchronized void activate(Application context, String campaignId, String compilerVersion,
                                      int dumpSizeThresholdBytes, int dumpTimeThresholdMs,
                                      int fileSizeLimitBytes, int logEntrySizeLimitBytes, ISyncLogUploader uploader)
    {
        // This is checked before the arguments, so a second activate() while ACTIVE or DUMPING
        // returns silently and keeps the first configuration.
        if (mState != State.INACTIVE)
        {
            // Already active, nothing to do.
            return;
        }

        if (context == null)
        {
            throw new IllegalArgumentException("context must not be null!");
        }

        if (campaignId == null)
        {
            throw new IllegalArgumentException("campaignId must not be null!");
        }

        if (uploader == null)
        {
            throw new IllegalArgumentException("uploader must not be null!");
        }

        mContext = context;
        mCampaignId = campaignId;
        mCompilerVersion = compilerVersion;
        mDumpSizeThresholdBytes = dumpSizeThresholdBytes;
        mDumpTimeThresholdMs = dumpTimeThresholdMs;
        mFileSizeLimitBytes = fileSizeLimitBytes;
        mLogEntrySizeLimitBytes = logEntrySizeLimitBytes;
        mSyncUploader = uploader;
        mState = State.ACTIVE;

        // The guard keeps the suffix single across deactivate()/activate() cycles, since the
        // singleton keeps TAG: NorrolioRemoteLogger becomes NorrolioRemoteLogger_<package> only
        // once.
        if (!TAG.endsWith("_" + mContext.getPackageName()))
        {
            TAG += "_" + mContext.getPackageName();
        }

        // Only a caller-supplied time threshold arms the repeating alarm; the default -1 leaves
        // shipping to the size check and explicit dumpNow() calls.
        if (dumpTimeThresholdMs != DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS)
        {
            scheduleRepeatingDump();
        }

        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleAtFixedRate(mCheckSizeAndDump, SIZE_CHECK_EXECUTOR_DELAY_SECONDS, SIZE_CHECK_EXECUTOR_DELAY_SECONDS, TimeUnit.SECONDS);

        mImsi = AndroidUtils.getSubscriberId(context);
        if (mImsi == null)
        {
            L.e("IMSI is null!");
            // The empty-string fallbacks keep the identifier keys present in every JSON line even
            // when the lookup fails.
            mImsi = "";
        }

        mAndroidId = AndroidUtils.getAndroidId(mContext);
        if (mAndroidId == null)
        {
            L.e("ANROID_ID is null!");
            mAndroidId = "";
        }

        mSharedPrefs = new FilePref(mContext, SHARED_PREFS);
        // Restores a possibly penalized delay from the last run; defaults to 10 s on first use.
        mDeferredDumpDelayMs = mSharedPrefs.getInt(PREF_DEFERRED_DUMP_DELAY_MS, INITIAL_DEFERRED_DELAY_MS);

        L.d(
                "Log is active! campaignId = %s, dumpSizeThreshold: (%d bytes) dumpTimeThrsehold (%d seconds) fileSizeLimit (%d bytes) logEntryLimit (%d bytes)",
                campaignId, dumpSizeThresholdBytes, dumpTimeThresholdMs / 1000, fileSizeLimitBytes, logEntrySizeLimitBytes
        );

        mActiveLogFile = createActiveLogFileIfMissing();
        mShippableLogFile = FileUtils.getFile(mContext, SHIPPABLE_LOG_FILENAME, false);

        PackageManager manager = mContext.getPackageManager();
        PackageInfo packageInfo;
        try
        {
            packageInfo = manager.getPackageInfo(mContext.getPackageName(), 0);
            if (packageInfo != null)
            {
                mAppVersion = packageInfo.versionName;

                // Standalone SDK use reports the fixed name "dalrodex" instead of the host
                // package.
                if (DalrodexSdk.isStandalone(mContext))
                {
                    mPackageName = "dalrodex";
                }
                else
                {
                    mPackageName = packageInfo.packageName;
                }

            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On failure, mAppVersion and mPackageName stay null, and lines are still written.
            L.e("Error getting package info!", e.getMessage());
        }

        mPhoneModel = android.os.Build.MODEL;
        mAndroidVersion = Build.VERSION.RELEASE;
    }

    public synchronized void deactivate()
    {
        // Unlike activate(), a repeated call throws instead of returning.
        if (mState == State.INACTIVE)
        {
            throw new IllegalStateException("Log is already deactivated!");
        }

        if (mWriter != null)
        {
            try
            {
                mWriter.close();
            }
            catch (IOException e)
            {
            }

            mWriter = null;
        }

        // Switching to INACTIVE makes later log() calls queue again instead of writing.
        mState = State.INACTIVE;
        mActiveLogFile = null;

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel() matches alarms by an equal intent, so rebuilding both
        // PendingIntents is enough to cancel the repeating and the deferred alarm.
        mgr.cancel(getRepeatingScheduledDumpPendingIntent());
        mgr.cancel(getDeferredDumpPendingIntent());
        mWasDumpDeferred = false;
        // Also persists the reset, so the next activation starts from 10 s.
        resetDumpDeferredDelay();

        mExecutor.shutdown();
        mExecutor = null;

        L.d("Log deactivated.");
    }

    @Override
    public synchronized void log(LogLevel logLevel, String tag, String message, Map<String, String> extraParams, boolean outputToLogcat)
    {
        //
        // Check to see if log() was called prior to activate()
        //

        if (mState == State.INACTIVE)
        {
            // log() is being invoked prior to calling activate(), enqueue.

            //
            //  Create a runnable that invokes this method with the exact same parameters and enqueue it
            //

            final LogLevel copyLogLevel = logLevel;
            final String copyTag = tag;
            final String copyMsg = message;
            final boolean copyOutputToLogcat = outputToLogcat;
            // The extra map is copied so that later changes by the caller don't alter the queued
            // entry.
            final HashMap<String, String> copyExtraParams = extraParams != null ? new HashMap<String, String>(extraParams) : null;
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Re-enters log() on the same thread after activation; the monitor is
                    // reentrant.
                    RemoteLogger.this.log(copyLogLevel, copyTag, copyMsg, copyExtraParams, copyOutputToLogcat);
                }
            };

            // With 30 entries queued, the oldest (the tail) is dropped before the new one goes to
            // the head, so the queue keeps the 30 most recent calls.
            if (mLogInvocationsBeforeActivation.size() == MAX_LOG_INVOCATIONS_BEFORE_ACTIVATION_QUEUE_SIZE)
            {
                mLogInvocationsBeforeActivation.removeLast();
            }

            mLogInvocationsBeforeActivation.addFirst(runnable);
        }
        else
        {
            if (mLogInvocationsBeforeActivation.size() > 0)
            {
                // Pending log calls made before activation remain, restore the oldest one.
                L.d("Restoring log() invocations done prior to calling activate() (left to restore: %d)", mLogInvocationsBeforeActivation.size());
                // The replayed call enters log() again and, finding entries left, replays the next
                // tail first, so one call drains the whole queue through nested calls. With queue
                // [c, b, a] (a oldest) and new message x, the file gets c, b, a, then x.
                Runnable runnable = mLogInvocationsBeforeActivation.removeLast();
                if (runnable != null)
                {
                    runnable.run();
                }
            }

            //
            // Regular log() call (i.e called post activate())
            //

            if (message == null)
            {
                L.d("log() Message is null, ignoring.");
                return;
            }

            // Past the limit, messages are dropped until a dump renames the file away and a new
            // one starts; the check sees only flushed bytes.
            if (mActiveLogFile != null && mActiveLogFile.length() > mFileSizeLimitBytes)
            {
                L.e("log() Can't write anymore, file size (%d bytes) has surpassed the limit (%s bytes)",
                    mActiveLogFile.length(), mFileSizeLimitBytes);

                return;
            }

            if (tag == null || tag.length() == 0)
            {
                tag = TAG;
            }

            // Logcat output needs both the caller's flag and debug mode.
            if (outputToLogcat && sDebug)
            {
                Log.println(toAndroidLogLevel(logLevel), tag, message);
            }

            if (mWriter != null)
            {
                // The limit counts chars, not encoded bytes, and the suffix adds 10 chars: with
                // the 2048 default, a 3000-char message is stored as 2058 chars.
                if (message.length() > mLogEntrySizeLimitBytes)
                {
                    L.e("Message is too large (%d bytes), chopping to %d bytes", message.length(), mLogEntrySizeLimitBytes);
                    message = message.substring(0, mLogEntrySizeLimitBytes) + " (chopped)";
                }

                String jsonString = buildLogMessageJson(logLevel, message, extraParams);
                try
                {
                    // Writes go to the 2048-char buffer and reach the file on a flush by the size
                    // check, dumpNow() or forceFlush(), or when the buffer fills.
                    mWriter.write(jsonString);
                    mWriter.write(LOG_MESSAGE_DELIMITER);
                }
                catch (IOException e)
                {
                    L.e("log() Failed to write \"%s\"", jsonString);
                }
            }
            else
            {
                // Reached when opening the log file failed; the message is dropped.
                L.e("log() - mWriter is null!");
            }
        }
    }

    private String buildLogMessageJson(LogLevel logLevel, String message, Map<String, String> extraParams)
    {
        JSONObject messageJson = new JSONObject();

        try
        {
            messageJson.put(MESSAGE_KEY, message);
            messageJson.put(LOG_LEVEL_KEY, logLevel.toString());
            messageJson.put(TIME_STAMP_KEY, System.currentTimeMillis());
            messageJson.put(IMSI_KEY, mImsi);
            messageJson.put(CAMPAIGN_ID_KEY, mCampaignId);
            messageJson.put(PHONE_MODEL_KEY, mPhoneModel);
            messageJson.put(APP_VERSION_KEY, mAppVersion);
            messageJson.put(APP_PACKAGE_KEY, AndroidUtils.getShortenedPackageName(mPackageName));
            messageJson.put(ANDROID_VERSION_KEY, mAndroidVersion);
            messageJson.put(ANDROID_ID_KEY, mAndroidId);
            messageJson.put(COMPILER_VERSION_KEY, mCompilerVersion);

            if (extraParams != null)
            {
                for (Map.Entry<String, String> entry : extraParams.entrySet())
                {
                    // Entries with null values are skipped; an entry whose key equals a built-in
                    // key such as "MS" replaces that field.
                    if (entry.getValue() != null)
                    {
                        messageJson.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // A failing put leaves the fields added before it, and the partial object is still
            // returned.
            L.e(e, "buildLogMessageJson() Json exception!");
        }

        // Undo the escaping of forward slashes done by JSONObject.
        return messageJson.toString().replace("\\/", "/");

    }

    /**
     * Closes any open writer first, then creates the file if it is absent and reopens it for
     * appending. On failure, mWriter stays null and log() drops messages until a later call
     * succeeds.
     */
    private File createActiveLogFileIfMissing()
    {
        File file = FileUtils.getFile(mContext, LOG_FILE_NAME, false);

        if (mWriter != null)
        {
            try
            {
                mWriter.close();
            }
            catch (IOException e)
            {
            }

            mWriter = null;
        }

        if (file != null)
        {
            try
            {
                if (!file.exists())
                {
                    L.d("Creating new log file %s", LOG_FILE_NAME);
                    file.createNewFile();
                }

                mWriter = new BufferedWriter(new FileWriter(file, true), DEFAULT_BUFFER_SIZE);
            }
            catch (IOException e)
            {
                L.e("Failure to create log file! %s", e.getMessage());
            }
        }

        return file;
    }

    /**
     * Attempts to start a dumping session.
     * <p/>
     * The following scenarios are possible:
     * <p/>
     * 1) The active log file is not empty AND there is no left-over shippable file to upload, this could happen if we're
     * in the middle of writing to the active log file at the exact same moment we got disconnected from the internet,
     * so we never started shipping, then got re-connected: rename the active log file to the shippable filename.
     * <p/>
     * 2) There is a pre-existing shippable log file, but there is no internet - deferr shipping.
     *
     * @return true if shipping started from this call, false otherwise.
     */
    @Override
    public synchronized boolean dumpNow()
    {
        boolean shippingStarted = false;

        if (mState == State.ACTIVE)
        {
            L.d("dumpNow() invoked");
            // Flush the current buffer so that any messages that are currently residing in the buffer
            // will be included in the shippable log file.
            if (mWriter != null)
            {
                try
                {
                    // mWriter is a class member that is left open while the application is running.
                    mWriter.flush();
                }
                catch (IOException e)
                {
                    L.e("dumpNow() Failed to flush log file during");
                }
            }

            boolean activeLogFileHasData = (mActiveLogFile != null && mActiveLogFile.length() > 0);
            boolean shippableFileHasData = (mShippableLogFile != null && mShippableLogFile.length() > 0);

            if (!activeLogFileHasData && !shippableFileHasData)
            {
                L.d("dumpNow() active log file is empty and no pending shippable file found, doing nothing.");
            }
            else
            {
                // If both files hold data, only the pending shippable file is sent; the active
                // file keeps growing and is renamed on a later dump, once the shippable file is
                // gone.
                if (activeLogFileHasData && !shippableFileHasData)
                {
                    // First case from the documentation: Rename the active log file to shippable since there's no shippable file, but there
                    // - is data in the active log file.
                    if (mActiveLogFile.renameTo(mShippableLogFile))
                    {
                        // The old writer still points at the renamed file, so a fresh file and
                        // writer take its place and later lines go to the new active file.
                        mActiveLogFile = createActiveLogFileIfMissing();
                        L.d("dumpNow() no shippable file pending, renaming active log file from %s to %s.", mActiveLogFile.getAbsoluteFile(),
                            mShippableLogFile.getAbsoluteFile());
                        shippableFileHasData = true;
                    }
                    else
                    {
                        L.e("Failed renaming %s to %s!!!", mActiveLogFile.getName(), mShippableLogFile.getName());
                    }
                }

                if (shippableFileHasData)
                {
                    // At this point mShippableLogFile should not be empty: either the active log file was just renamed to it,
                    // or there was a pre-existing shippable file.

                    L.d("dumpNow() Found a pending shippable file!");

                    if (shippableFileHasData && AndroidUtils.isConnected(mContext))
                    {
                        Intent intent = new Intent(mContext, LoggingService.class);
                        intent.putExtra(LoggingService.LOG_FILE_NAME_BUNDLED_EXTRA_KEY, LOG_FILE_NAME);
                        L.d("dumpNow(): connected, starting LoggingService.");
                        ComponentName serviceName = mContext.startService(intent);
                        // startService() returns null when no matching service is found, which
                        // counts as not started.
                        shippingStarted = serviceName != null;
                    }
                    else
                    {
                        L.d("dumpNow() Not connected to the internet, deferring dump...");
                        // Arms the deferred alarm unless one is already pending; in that case it
                        // only sets the later-dump flag.
                        dumpDeferred();
                    }
                }

            }
        }
        else
        {
            L.d("dumpNow(): scheduling dump for later (state == %s)", mState.toString());
            // In DUMPING, upload() picks this flag up when it finishes and arms a deferred dump.
            mScheduleDumpForLater = true;
        }

        return shippingStarted;
    }

    /**
     * setRepeating() with the same PendingIntent replaces any earlier repeating alarm, so repeated
     * calls don't stack; the interval is the dump time threshold.
     */
    public void scheduleRepeatingDump()
    {
        L.d("Scheduling repeating dump...");

        PendingIntent pi = getRepeatingScheduledDumpPendingIntent();
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INITIAL_REPEATING_DUMP_ALARM_DELAY_MS,
            mDumpTimeThresholdMs,
            pi
        );

    }

    private PendingIntent getRepeatingScheduledDumpPendingIntent()
    {
        Intent i = new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_REPEATING_DUMP);
        i.setPackage(mContext.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, which
        // lets deactivate() cancel it.
        return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Schedules a future call to upload()
     */
    @Override
    public synchronized void dumpDeferred()
    {
        // Only one deferred alarm is kept at a time: while one is pending, or outside ACTIVE, the
        // request just sets the later-dump flag.
        if (mState == State.ACTIVE && !mWasDumpDeferred)
        {

            L.d("dumpDeferred() starting alarm for future dump in %d seconds", mDeferredDumpDelayMs / 1000);
            PendingIntent pi = getDeferredDumpPendingIntent();
            AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // One-shot alarm that wakes the device. With the delay at 100,000 ms, for example, it
            // fires about 100 s from now and delivers the deferred-dump broadcast.
            mgr.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + mDeferredDumpDelayMs,
                pi
            );

            mWasDumpDeferred = true;
        }
        else
        {
            mScheduleDumpForLater = true;
        }

    }

    private PendingIntent getDeferredDumpPendingIntent()
    {
        Intent i = new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        i.setPackage(mContext.getPackageName());
        // The action differs from the repeating alarm's, so the two stay distinct despite sharing
        // request code 0; FLAG_CANCEL_CURRENT replaces any previous deferred PendingIntent.
        return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    // Guards upload() against concurrent runs.
    private final Object mUploadSync = new Object();

    /**
     * Called on the LoggingService worker thread. It holds mUploadSync rather than the logger's
     * monitor, so log() keeps writing to the active file during the network upload, while
     * dumpNow() sees DUMPING and defers.
     */
    public void upload()
    {
        synchronized (mUploadSync)
        {
            if (mState == State.DUMPING)
            {
                L.e("Cannot upload, busy for now...");
                return;
            }

            try
            {
                mState = State.DUMPING;

                L.d("upload() Uploading file...");
                // The uploader is handed the shippable file directly; a false result leaves the
                // file in place for the next attempt.
                boolean success = mSyncUploader.upload(mShippableLogFile);
                if (success)
                {
                    L.d("upload() Shippable Log Upload done!");
                    if (sDebug)
                    {
                        // Debug mode keeps shipped files as <millis>_shippableLog.txt, so the next
                        // dumpNow() still finds the shippable name free.
                        String newShippableLogFileName = System.currentTimeMillis() + "_" + SHIPPABLE_LOG_FILENAME;
                        if (mShippableLogFile.renameTo(FileUtils.getFile(mContext, newShippableLogFileName, false)))
                        {
                            L.d("upload() debug mode, renaming %s to %s", SHIPPABLE_LOG_FILENAME, newShippableLogFileName);
                        }
                        else
                        {
                            L.e("upload() debug mode, RENAME FAILED %s to %s", SHIPPABLE_LOG_FILENAME, newShippableLogFileName);
                        }
                    }
                    else
                    {
                        mShippableLogFile.delete();
                    }

                    // A success restores the 10 s delay for future deferred dumps.
                    resetDumpDeferredDelay();
                }
                else
                {
                    L.e("upload() Shippable Log Upload FAILED!");

                    // Schedule another dump so that the pending logs are not dropped.
                    mScheduleDumpForLater = true;
                }

                // Back to ACTIVE first: in DUMPING, the dumpDeferred() below would only set the flag again.
                finishDumping();
                // Clears the pending-alarm flag so the dumpDeferred() below can arm a new alarm.
                enableDeferredDump();

                if (mScheduleDumpForLater)
                {
                    mScheduleDumpForLater = false;
                    dumpDeferred();
                }

                if (!success)
                {
                    // Applied after the alarm above is armed, so that alarm uses the old delay and
                    // the tenfold one applies from the next deferred dump; for example, 10 s now,
                    // then 100 s.
                    penalizeDumpDeferredDelay("due to upload failure");
                }
            }
            finally
            {
                // The state returns to ACTIVE even if the uploader throws, unless deactivate() ran meanwhile.
                finishDumping();
            }
        }
    }

    /**
     * Only moves DUMPING back to ACTIVE and leaves an INACTIVE set by deactivate() untouched; on
     * the normal path it runs twice, the second time as a no-op.
     */
    private synchronized void finishDumping()
    {
        if (mState == State.DUMPING)
        {
            mState = State.ACTIVE;
        }
    }

    /**
     * Not synchronized; called from the receiver and from upload(). Trace from 10,000 ms: 100,000,
     * 1,000,000, 10,000,000, then 100,000,000 capped to 86,400,000. The result is persisted, so it
     * outlives the process.
     */
    public void penalizeDumpDeferredDelay(String reason)
    {
        mDeferredDumpDelayMs *= 10;
        if (mDeferredDumpDelayMs >= DAY_MS)
        {
            mDeferredDumpDelayMs = DAY_MS;
        }

        mSharedPrefs.edit().putInt(PREF_DEFERRED_DUMP_DELAY_MS, mDeferredDumpDelayMs).commit();
        L.d("Future deferredDump() call is penalized. Alarm interval will be: %d seconds. (penalty reason: %s)",
                mDeferredDumpDelayMs / 1000, reason);
    }

    /**
     * Persists the reset as well, so a restart does not bring back an earlier penalty.
     */
    public void resetDumpDeferredDelay()
    {
        mDeferredDumpDelayMs = INITIAL_DEFERRED_DELAY_MS;
        mSharedPrefs.edit().putInt(PREF_DEFERRED_DUMP_DELAY_MS, mDeferredDumpDelayMs).commit();
        L.d("Deferred dump delay reset to %d seconds", mDeferredDumpDelayMs / 1000);
    }

    /**
     * Pushes buffered lines to disk without taking the logger lock; flush errors are ignored.
     */
    public void forceFlush()
    {
        if (mWriter != null)
        {
            try
            {
                mWriter.flush();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Unknown priorities fall back to ASSERT.
     */
    public static LogLevel fromAndroidLogLevel(int logLevel)
    {
        LogLevel actualLogLevel;
        switch (logLevel)
        {
            case android.util.Log.VERBOSE:
                actualLogLevel = LogLevel.VERBOSE;

                break;
            case android.util.Log.DEBUG:
                actualLogLevel = LogLevel.DEBUG;
                break;
            case android.util.Log.INFO:
                actualLogLevel = LogLevel.INFO;
                break;
            case android.util.Log.WARN:
                actualLogLevel = LogLevel.WARN;
                break;
            case android.util.Log.ERROR:
                actualLogLevel = LogLevel.ERROR;
                break;
            case android.util.Log.ASSERT:
                actualLogLevel = LogLevel.ASSERT;
                break;
            default:
                actualLogLevel = LogLevel.ASSERT;
                break;
        }
        return actualLogLevel;
    }

    /**
     * ASSERT reaches android.util.Log.ASSERT through the default branch.
     */
    public static int toAndroidLogLevel(LogLevel logLevel)
    {
        int actualLogLevel;
        switch (logLevel)
        {
            case VERBOSE:
                actualLogLevel = android.util.Log.VERBOSE;
                break;
            case DEBUG:
                actualLogLevel = android.util.Log.DEBUG;
                break;
            case INFO:
                actualLogLevel = android.util.Log.INFO;
                break;
            case WARN:
                actualLogLevel = android.util.Log.WARN;
                break;
            case ERROR:
                actualLogLevel = android.util.Log.ERROR;
                break;
            default:
                actualLogLevel = android.util.Log.ASSERT;
                break;
        }
        return actualLogLevel;
    }

    /**
     * Clears the pending-alarm flag so the next dumpDeferred() arms a new alarm; the receiver
     * calls it after a deferred alarm fires, and upload() calls it after each attempt.
     */
    public void enableDeferredDump()
    {
        mWasDumpDeferred = false;
    }
}
