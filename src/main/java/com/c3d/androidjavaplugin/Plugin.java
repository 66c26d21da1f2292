/*
 * Connects a host Activity to session analytics through one shared instance: initialize posts to
 * the main looper, which creates the instance through getInstance and runs initAndroidPlugin to
 * install a crash handler, store the log paths, start capturing the logcat crash buffer and
 * register memory and lifecycle callbacks. Events and session properties are built as KeyValuePair
 * lists and handed to Serialization. Session state lives in sessionData, which the log-writing,
 * scene-change, crash and end-session methods all read, so initSessionData has to run before any
 * of them, including the log write inside initAndroidPlugin.
 */
package com.c3d.androidjavaplugin;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Plugin {

    /**
     * Created once by getInstance under the class lock and then kept for the life of the process.
     */
    private static Plugin instance;
    private Activity activity;
    private static final String PLUGIN_VERSION = "UE-2.0.4";
    private String logFilePath;

    protected static final String TAG = "Cognitive3D";
    /**
     * Last trim level reported by the memory callback; starts at 0, so the first RUNNING_LOW or
     * RUNNING_CRITICAL level is always sent. It is read and written only while holding the lock on
     * this instance.
     */
    int lastMemoryLevel;
    SessionData sessionData;
    private String previousSessionLogFilePath;
    /**
     * Static so code outside an instance can reach the path; initAndroidPlugin overwrites it on
     * every call.
     */
    protected static String writeDataFilePath;

    private Plugin(Activity unityActivity) {
        this.activity = unityActivity;
    }

    /**
     * Only the first call uses the argument: a non-null Activity creates the instance, and a null
     * one throws. Later calls return the existing instance even when passed null or a different
     * Activity.
     */
    public static synchronized Plugin getInstance(Activity unityActivity) {
        if (instance == null) {
            if (unityActivity == null) {
                throw new IllegalStateException("Cannot initialize Plugin with a null Activity");
            }
            instance = new Plugin(unityActivity);
        }
        return instance;
    }
    /**
     * Returns at once; getInstance and initAndroidPlugin run later on the main thread, so callers
     * cannot rely on initialization being finished when this returns.
     */
    public static void initialize(Activity unityActivity, String logFilePath, String previousSessionLogFilePath,String writeDataFilePath){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Plugin plugin = Plugin.getInstance(unityActivity);
                plugin.initAndroidPlugin( logFilePath,  previousSessionLogFilePath,writeDataFilePath);
            }
        });

    }

    private static String getAndroidPluginVersionInfo() {
        return PLUGIN_VERSION;
    }

    /**
     * The paths must be stored before redirectCrashLogs, which opens logFilePath, and before
     * checkAppActivity, which needs the non-null activity to reach the Application.
     */
    public void initAndroidPlugin(String logFilePath, String previousSessionLogFilePath,String writeDataFilePath) {
        Log.d(TAG, "initCognitive3D Java!");

        if (this.activity != null) {
            Log.d(TAG, "Unity activity is set up");
            UncaughtExceptionHandler(this.activity);
        } else {
            Log.w(TAG, "Unity activity is not set up");
        }

        this.logFilePath = logFilePath;
        this.previousSessionLogFilePath = previousSessionLogFilePath;
        Plugin.writeDataFilePath= writeDataFilePath;
        redirectCrashLogs();
        checkAppActivity();
    }

    private void initSessionData(String apiKey, String hmdType, double sessionTimestamp, String sessionId, String sceneId,int sceneVersion, String path, String gazePath) {
        // Later scene changes mutate this same object in place, so Serialization keeps seeing the
        // current scene.
        sessionData = new SessionData(sessionTimestamp, hmdType, sessionId, sceneId, sceneVersion);
        Serialization.setSessionData(apiKey, path, gazePath, sessionData);
        Log.i(TAG, "Session Data is initialized.");
    }

    /**
     * Both log files are rewritten, not appended, so the scene id and version in their header
     * match the new scene.
     */
    private void onTrackingSceneChanged(String newSceneId, int newSceneVersion, String path, String gazePath) {
        sessionData.SceneId = newSceneId;
        sessionData.SceneVersion = newSceneVersion;
        Serialization.updateSessionData(path, gazePath, sessionData);
        writeSessionDataIntoLogFile(logFilePath,false);
        writeSessionDataIntoLogFile(previousSessionLogFilePath,false);
    }

    public int getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing, so nothing has to be unregistered.
        Intent batteryStatus = activity.registerReceiver(null, ifilter);

        int level = -1;
        int scale = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // Level 45 on scale 50 gives (45 / 50.0) * 100 = 90; a missing extra leaves -1, and the
        // method then returns -1.
        return (level >= 0 && scale > 0) ? (int) ((level / (float) scale) * 100) : -1;
    }

    public boolean isDeviceCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = activity.registerReceiver(null, ifilter);

        int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        if (batteryStatus != null) {
            // A missing extra yields -1, which matches neither charging nor full, so the method
            // returns false.
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }

        return (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * Only StackOverflowError is caught here; any exception thrown by Serialization reaches the
     * caller.
     */
    protected void sendSessionProperty(String property, Object value) {
        try {
            List<KeyValuePair<String, Object>> list = new ArrayList<>();
            list.add(new KeyValuePair<>(property, value));
            Serialization.serializeSessionProperties(list);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    protected void sendSessionProperties(List<KeyValuePair<String, Object>> list) {
        try {
            Serialization.serializeSessionProperties(list);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    protected void sendCustomEvent(String event, String property, Object value) {
        try {
            List<KeyValuePair<String, Object>> list = new ArrayList<>();
            list.add(new KeyValuePair<>(property, value));
            Serialization.serializeCustomEvents(event, list);
        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    protected void sendCustomEvent(String event, List<KeyValuePair<String, Object>> list) {
        try {
            Serialization.serializeCustomEvents(event, list);
        } catch (StackOverflowError e) {
            e.printStackTrace();

        }
    }

    /**
     * The boolean is boxed into the Object value of a single-pair list.
     */
    private void sendPauseEvent(boolean paused) {
        sendCustomEvent("c3d.pause", "ispaused", paused);
    }

    /**
     * Replaces the default handler for every thread in the process. On an uncaught throwable it
     * sends the crash event and crash tag from the failing thread, joining frames one per line,
     * then finishes the task on the UI thread and exits with status 2.
     */
    private void UncaughtExceptionHandler(Activity activity) {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            StringBuilder stacktraceBuilder = new StringBuilder();
            for (StackTraceElement element : throwable.getStackTrace()) {
                stacktraceBuilder.append(element).append("\n");
            }
            sendCrashEvents(throwable.toString(), stacktraceBuilder.toString());
            sendSessionProperty("c3d.session_tag.Crash", true);

            // Finish the activity and exit on the main thread
            activity.runOnUiThread(() -> {
                activity.finish();
                activity.finishAffinity();
                System.exit(2);
            });
        });
    }

    /**
     * Writes the session header over the log file, then clears logcat and waits for that to end
     * before starting a background logcat that writes only the crash buffer, at error priority and
     * above, with epoch timestamps, to the same file. The second process is not waited on.
     */
    private void redirectCrashLogs() {
        try {
            File logFile = new File(logFilePath);
            writeSessionDataIntoLogFile(logFilePath,false);
            Process clearProcess = Runtime.getRuntime().exec("logcat -c");
            clearProcess.waitFor();
            Runtime.getRuntime().exec("logcat -f " + logFile + " -b crash -v epoch *:E");
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void sendCrashEvents(String reason, String stackTrace) {
        try {
            sendCustomEvent("c3d.event.app_crashed", Arrays.asList(
                    new KeyValuePair<>("Reason", reason),
                    new KeyValuePair<>("Stack Trace", stackTrace)
            ));

            // The session end event is sent here only below API 30. From API 30 on,
            // sendEndSessionEvents handles it.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Seconds since session start: now 1010.5 s with a start of 1000.25 s gives 10.25.
            // Rounding to three decimals turns 10.25049 into round(10250.49) / 1000 = 10.25.
            double sessionLength = ((System.currentTimeMillis() / 1000.000) - sessionData.SessionTimestamp);
            float roundSessionLength = (float) (Math.round(sessionLength * 1000) / 1000.000);
            sendCustomEvent("c3d.sessionEnd", Arrays.asList(
                    new KeyValuePair<>("sessionlength", roundSessionLength),
                    new KeyValuePair<>("Reason", "Crash")
            ));}

        } catch (StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Timestamps arrive as strings and are parsed with Double.parseDouble, so a non-numeric value
     * throws NumberFormatException before anything is sent.
     */
    private void sendCrashEvents(String sceneID, String appKey, String sessionTimestamp, String timestamp, String path, String data, String logPath) {
        int responseCode = Serialization.serializeCustomEvents("c3d.event.app_crashed", Collections.singletonList(new KeyValuePair<>("Stack Trace", data)), sceneID, appKey, Double.parseDouble(sessionTimestamp), Double.parseDouble(timestamp), path);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        double sessionLength = (Double.parseDouble(timestamp) - Double.parseDouble(sessionTimestamp));
        float roundSessionLength = (float) (Math.round(sessionLength * 1000) / 1000.000);
        sendCustomEvent("c3d.sessionEnd", Arrays.asList(
                new KeyValuePair<>("sessionlength", roundSessionLength),
                new KeyValuePair<>("Reason", "Native Crash")
        ));}
        // The response code decides whether the log file is kept. 200 and any other code below
        // 500, apart from 307 and 0, delete it, so 404 deletes it while 503, 307 or 0 leave it in
        // place.
        if (responseCode == 200) deleteLogFile(logPath);
        else if (responseCode >= 500 || responseCode == 307 || responseCode == 0)
            return;
        else deleteLogFile(logPath);
    }

    private void sendCrashGaze() {
        sendSessionProperty("c3d.session_tag.Crash", true);
    }

    /**
     * Sends the crash tag for an explicitly named session through the parameterized Serialization
     * call, not the current sessionData.
     */
    private void sendCrashGaze(String objectId, String appKey, String sessionTimestamp, String url) {
        Serialization.serializeSessionProperties(Collections.singletonList(new KeyValuePair<>("c3d.session_tag.Crash", true)), objectId, appKey, Double.parseDouble(sessionTimestamp), url);
    }

    /**
     * Any level is sent, even one the switch does not name; the raw value goes out with the status
     * text.
     */
    public void sendLowMemoryEvents(int level) {
        String status;
        // Any other level is sent as "Unknown".
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                status = "Memory running moderate";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                status = "Memory running low";
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                status = "Memory running critical";
                break;
            default:
                status = "Unknown";
                break;
        }

        sendCustomEvent("c3d.event.app_low_memory", Arrays.asList(
                new KeyValuePair<>("Level", level),
                new KeyValuePair<>("Status", status)
        ));
    }

    private void sendLowMemoryGaze() {
        sendSessionProperty("c3d.session_tag.LowMemory", true);
    }

    // Sends the session end event for a quit from within the app
    private void sendEndSessionEvents() {
        double sessionLength = ((System.currentTimeMillis() / 1000.000) - sessionData.SessionTimestamp);
        float roundSessionLength = (float) (Math.round(sessionLength * 1000) / 1000.000);
        sendCustomEvent("c3d.sessionEnd", Arrays.asList(
                new KeyValuePair<>("sessionlength", roundSessionLength),
                new KeyValuePair<>("ExitCode", ApplicationExitInfo.REASON_SIGNALED),
                new KeyValuePair<>("Reason", "Signaled (Quit from within app)")
        ));
        // Removes the previous-session log, since this session ended through its own quit path.
        FileManager.deleteLogFile(previousSessionLogFilePath);
    }

    /**
     * Does nothing below API 30. From API 30 on, the previous-session log is cleared and then
     * rewritten with the current sessionData, so the next launch reads this session's header.
     */
    private void sendEndSessionEvents(String sessionId, String appKey, String sessionTimestamp, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Serialization.serializeEndSessionEvents(sessionId, appKey, sessionTimestamp, url,activity);
            FileManager.deleteLogFile(previousSessionLogFilePath);
            writeSessionDataIntoLogFile(previousSessionLogFilePath,false);
        }
    }

    /**
     * Any other reason code maps to "Other".
     */
    protected static String getExitReason(int reasonCode) {
        // The codes are ApplicationExitInfo constants, which only exist from API 30; the method
        // just maps ints, so it can be called on any level.
        switch (reasonCode) {
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "Unknown";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "Self Exit";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "Signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "Low Memory";
            case ApplicationExitInfo.REASON_CRASH:
                return "Crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "Native Crash";
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "Initialization Failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "Permission Change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "Excessive Resource Usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "User Requested";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "User Stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "Dependency Died";
            default:
                return "Other";
        }
    }

    public int getWifiSignalStrength() {
        // Returns the RSSI of the current connection in dBm, or 0 when no WifiManager is
        // available.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getRssi();
        }

        return 0;
    }

    public String getWifiSSID() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getSSID();
    }

    private void writeSessionDataIntoLogFile(String path, boolean append){
                // Locale.US keeps a dot as the decimal separator, and 17 significant digits are
                // enough for the double to read back exactly. The header is five lines: session
                // id, device id, timestamp, scene id and scene version.
                String safeNumber = String.format(Locale.US, "%.17g", sessionData.SessionTimestamp);
                FileManager.writeIntoLogFile(path, sessionData.SessionId + "\n" + sessionData.DeviceId + "\n" + safeNumber + "\n" + sessionData.SceneId + "\n" + sessionData.SceneVersion + "\n",append);

    }
    public void deleteLogFile(String path) {
        FileManager.deleteLogFile(path);
    }

    public String getHostName() {
        try {
            // Build.HOST is a static build field, so the catch returns "Unknown" only if reading
            // it throws.
            return Build.HOST;
        } catch (Exception e) {
            return "Unknown";
        }
    }

    public String getNetworkHostName() {
        try {
            // Can resolve the local host name through the network stack, so it may block.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "Unknown Hostname";
        }
    }
    /**
     * Both callbacks are registered on the Application, so they outlive the activity and run once
     * for each registration.
     */
    private void checkAppActivity(){
        Application application = activity.getApplication();
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(final int level) {
                Log.d(TAG, "On trim memory!");
                // A new thread is started for each trim callback so that sending events does not
                // block the thread that delivers it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only RUNNING_LOW (10) and RUNNING_CRITICAL (15) are reported, and the
                        // same level is not sent twice in a row. A repeat of 15 is skipped, but 15
                        // then 10 then 15 sends three events. The lock keeps threads of callbacks
                        // that arrive together from both sending the same level.
                        synchronized (Plugin.this) {
                        if (level != lastMemoryLevel && (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)) {
                            sendLowMemoryEvents(level);
                            sendLowMemoryGaze();
                            lastMemoryLevel = level;
                        }
                        }
                    }
                }).start();

            }
            @Override
            public void onConfigurationChanged(Configuration newConfig) {}

            @Override
            public void onLowMemory() {
                Log.d(TAG, "Low memory warning received");
            }
        });
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {


            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the stored activity is cleared; destroying any other activity leaves the
                // reference unchanged.
                if (activity == Plugin.this.activity) {
                    Plugin.this.activity = null;
                }
            }


        });
    }
}
