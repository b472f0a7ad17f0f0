/*
 * Handles exceptions that no thread caught: it logs the throwable locally and through the remote
 * logger, tells a registered lifecycle listener about the crash, then shuts down the LorlaTro_2
 * instance if one exists. The flag lets only the first call log and notify. Later calls return at
 * once, but their finally block still runs the shutdown.
 */
package platforms.Android;

import LorlaTro.tools.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.DalrodexSdk;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.utils.AndroidUtils;

public class SimpleExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private boolean mCrashing;
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        try
        {
            if (mCrashing) 
                return; // avoid recursive calls
            mCrashing = true;
    
            printAssert(ex);
    
            DalrodexSdk.LifecycleListener listener = DalrodexSdk.getLifecycleListener();
            if (listener != null)
                listener.onCrash();
        }
        catch (Throwable t)
        {
            // Errors raised while reporting are logged and swallowed, so the shutdown in the
            // finally block still runs.
            try
            {
                Log.e("CRASH - Unexpected error in MyExceptionHandler!", t);
            }
            catch (Throwable ignored)
            {
                // nothing more can be done if logging fails
            }
        }
        finally
        {
            if (LorlaTro_2.Instance != null)
                LorlaTro_2.Instance.shutdown();
        }
    }
    
    private void printAssert(Throwable ex)
    {
        android.util.Log.e("LorlaTro", "CRASH - UNHANDLED EXCEPTION", ex);
        
        // Renders the full stack trace into a string so it can go out in one remote log message
        // together with the exception's message.
        Writer out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        ex.printStackTrace(writer);
        String stacktrace = out.toString();
        writer.close();

        String msg = AndroidUtils.usFormat("CRASH - UNCAUGHT EXCEPTION message = %s, stacktrace = %s",
                        ex.getMessage(), stacktrace);
        RemoteLogger.getInstance().log(RemoteLogger.LogLevel.ERROR, null, msg, null, false);
    }
}
