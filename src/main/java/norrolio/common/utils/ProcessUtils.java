/*
 * Finds which apps from a given game list currently have a running process, by asking
 * ActivityManager for running processes and matching each process name against each game's
 * package.
 */
package norrolio.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import norrolio.gameconsole.core.models.Application;

public class ProcessUtils {

    public static List<ActivityManager.RunningAppProcessInfo> getRunningApps(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getRunningAppProcesses();
    }

    /**
     * Process names must equal packages exactly, so a process named as a package plus a ":" suffix
     * does not match. A game is added once per matching process, and a null process list yields an
     * empty list.
     */
    public static List<Application> getListOfRunningGameConsoleApps(Context ctx, List<Application> listedGames) {
        List<Application> runningPackages = new ArrayList<Application>();
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = getRunningApps(ctx);
        if (runningProcesses == null) {
            return runningPackages;
        }
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
            for (Application application : listedGames) {
                if (runningProcess.processName.equals(application.getPackage())) {
                    runningPackages.add(application);
                }
            }
        }
        return runningPackages;
    }
}
