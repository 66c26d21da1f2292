/*
 * Each test builds a fresh Plugin on a new Robolectric Activity and points it at an in-process
 * HttpServer that records every POST and replies with whatever code answer holds. It then checks
 * what came over the wire and what landed in the temporary log files. setUp clears Plugin's static
 * instance first, so no state crosses tests. Most tests run start, which hands over session data
 * and file paths and drains the main looper before anything is sent. Direct calls are asserted on
 * as soon as they return, while sends begun by Android callbacks run on new threads that
 * trimMemory joins.
 */
package com.c3d.androidjavaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Calls Plugin as Unity does, by name through reflection, against a data server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Has a fractional part on purpose: the log header is expected to print it with seven decimals
     * as 1700000000.5000000, and event bodies return it as the double timestamp.
     */
    private static final double SESSION_TIMESTAMP = 1700000000.5;

    /**
     * A new empty folder per test, deleted afterwards, so none of the three log files exists
     * before the plug-in writes it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One recorded POST: the URL path, the raw Authorization and Content-Type header values, and
     * the parsed body.
     */
    private record Request(String path, String key, String type, JSONObject body) {
        JSONObject properties() throws Exception {
            // Event posts wrap their entries in a data array, while session-property posts put
            // properties at the top level. This reads the first entry's properties or the
            // top-level ones, so it serves both shapes.
            return body.has("data") ? body.getJSONArray("data").getJSONObject(0).getJSONObject("properties") : body.getJSONObject("properties");
        }

        String eventName() throws Exception {
            // Only for event posts; on a session-property body getJSONArray throws JSONException
            // because there is no data array.
            return body.getJSONArray("data").getJSONObject(0).getString("name");
        }
    }

    /**
     * Written on the server's dispatch thread and read on the test thread, hence the synchronized
     * list; the order is arrival order.
     */
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Status for every reply; tests change it between calls, and volatile makes the new value
     * visible to the server thread.
     */
    private volatile int answer = 200;
    private HttpServer server;
    private String url;
    private ActivityController<Activity> controller;
    private Activity activity;
    private Plugin plugin;
    private File logFile;
    private File previousLogFile;
    private File writeDataFile;
    /**
     * start installs Plugin's own default uncaught-exception handler; the one saved here is put
     * back in tearDown so it cannot carry into later tests.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build url; backlog 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before replying so the client's write completes.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                received.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), new JSONObject(body)));
            } catch (Exception e) {
                // The handler may only throw IOException, so the JSONException from a body that is
                // not a JSON object is wrapped. Such a request is not recorded and gets no status.
                throw new IllegalStateException(e);
            }
            // -1 as the length means the reply has no body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        // The context is "/", so every path the plug-in builds on this base, such as url +
        // "/events", is answered by the same handler.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        logFile = new File(tmp.getRoot(), "session.log");
        previousLogFile = new File(tmp.getRoot(), "previous.log");
        writeDataFile = new File(tmp.getRoot(), "writeData.log");

        // Plugin keeps one instance per process, so each test starts from none.
        Field instance = Plugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // After the reset, getInstance builds a new Plugin bound to this test's Activity.
        plugin = Plugin.getInstance(activity);
        // Saved after Plugin is built but before start, which is the step that replaces the
        // handler.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        server.stop(0);
    }

    /**
     * Finds the first declared method with that name and argument count, whatever its access, and
     * invokes it on this test's Plugin; a static method ignores the target. Overloads with the
     * same count are not told apart, and primitives are boxed and then unboxed by invoke.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : Plugin.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so a test fails with Plugin's own exception, not the reflection
                    // wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void start() throws Exception {
        // Session data goes in before initialize. These values reappear as the five header lines
        // (session, device, timestamp, scene, 3) and as the two post URLs.
        call("initSessionData", "key", "device1", SESSION_TIMESTAMP, "session1", "scene1", 3, url + "/events", url + "/gaze");
        // The three paths are the current log, the previous log, and the write-data file where
        // requests worth retrying are appended.
        Plugin.initialize(activity, logFile.getPath(), previousLogFile.getPath(), writeDataFile.getPath());
        // Robolectric's main looper runs posted work only when idled, so this finishes whatever
        // initialize posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    /**
     * What start leaves in the log file: one value per line, with the timestamp formatted to seven
     * decimals.
     */
    private static final List<String> HEADER = Arrays.asList("session1", "device1", "1700000000.5000000", "scene1", "3");

    // Sends the trim-memory callback and waits for the sending threads that it started.
    private void trimMemory(int level) throws Exception {
        // Snapshot of live threads, so any thread that appears afterwards was started by the
        // callback.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.getApplication().onTrimMemory(level);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads carrying the default name of an unnamed Java thread are joined,
            // which skips threads that Robolectric or the server start.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
    }

    @Test
    public void startWritesHeaderAndRegistersCallbacks() throws Exception {
        start();
        assertEquals(HEADER, lines(logFile));
        // start replaced the default uncaught-exception handler.
        assertNotSame(savedHandler, Thread.getDefaultUncaughtExceptionHandler());

        // The activity callbacks drop the destroyed activity.
        controller.destroy();
        Field held = Plugin.class.getDeclaredField("activity");
        held.setAccessible(true);
        // null shows that the destroy callback reached Plugin and it no longer holds the finished
        // Activity.
        assertNull(held.get(plugin));
    }

    @Test
    public void sceneChangeRewritesBothLogsAndMovesUrls() throws Exception {
        start();
        // The arguments are the new scene, its number, and the new events and gaze URLs.
        call("onTrackingSceneChanged", "scene2", 4, url + "/events2", url + "/gaze2");
        List<String> header = Arrays.asList("session1", "device1", "1700000000.5000000", "scene2", "4");
        assertEquals(header, lines(logFile));
        // start leaves no previous log (the quit test can create one afresh after start), so its
        // presence shows the scene change writes it as well.
        assertEquals(header, lines(previousLogFile));

        call("sendCustomEvent", "c3d.e", "p", 1);
        call("sendSessionProperty", "p", 1);
        // Custom events go to the events URL and session properties to the gaze URL, so these two
        // paths show that both URLs moved with the scene.
        assertEquals("/events2", received.get(0).path());
        assertEquals("/gaze2", received.get(1).path());
    }

    @Test
    public void customEventsPostTypedPropertiesWithCountingParts() throws Exception {
        start();
        // 2.5f is exact in binary, so after conversion it compares equal to the double 2.5.
        call("sendCustomEvent", "c3d.one", "score", 2.5f);
        call("sendCustomEvent", "c3d.list", Arrays.asList(new KeyValuePair<>("count", 7), new KeyValuePair<>("text", "x"),
                new KeyValuePair<>("flag", true), new KeyValuePair<>("none", null), new KeyValuePair<>("small", (short) 3)));
        call("sendPauseEvent", true);

        assertEquals(3, received.size());
        Request one = received.get(0);
        assertEquals("/events", one.path());
        assertEquals("key", one.key());
        assertEquals("application/json", one.type());
        assertEquals("device1", one.body().getString("userid"));
        assertEquals("session1", one.body().getString("sessionid"));
        // A delta of 0: the session timestamp must come back unchanged.
        assertEquals(SESSION_TIMESTAMP, one.body().getDouble("timestamp"), 0);
        assertTrue(one.body().getBoolean("isFromAndroidPlugin"));
        assertEquals("c3d.one", one.eventName());
        assertEquals(2.5, one.properties().get("score"));

        JSONObject list = received.get(1).properties();
        assertEquals(7, list.get("count"));
        assertEquals("x", list.get("text"));
        assertEquals(true, list.get("flag"));
        // A null value is sent as JSON null, not dropped.
        assertEquals(JSONObject.NULL, list.get("none"));
        // A Short is not sent as a number but as its text "3", while Integer, String and Boolean
        // keep their JSON types.
        assertEquals("3", list.get("small"));

        assertEquals("c3d.pause", received.get(2).eventName());
        assertEquals(true, received.get(2).properties().get("ispaused"));
        // part is not fixed at start; each post raises it by one whatever the event, so only the
        // differences are checked.
        int part = one.body().getInt("part");
        assertEquals(part + 1, received.get(1).body().getInt("part"));
        assertEquals(part + 2, received.get(2).body().getInt("part"));
    }

    @Test
    public void unansweredSendIsKeptForLaterAndAnsweredOnesAreNot() throws Exception {
        start();
        // 400 is an answer that a resend cannot change, so this event is not kept.
        answer = 400;
        call("sendCustomEvent", "c3d.refused", "p", 1);
        answer = 200;
        call("sendSessionProperty", "p", 1);
        // Neither the 400 nor the 200 is stored, so the file is never even created.
        assertFalse(writeDataFile.exists());

        // With the server stopped, the connection is refused and the send gives 0, the one case in
        // this test that is kept.
        server.stop(0);
        call("sendCustomEvent", "c3d.lost", "p", 1);
        List<String> stored = lines(writeDataFile);
        // One kept request is two lines: the URL, then the JSON body on a single line.
        assertEquals(2, stored.size());
        assertEquals(url + "/events", stored.get(0));
        assertEquals("c3d.lost", new JSONObject(stored.get(1)).getJSONArray("data").getJSONObject(0).getString("name"));
    }

    @Test
    public void onlyCodesWorthRetryingAreStored() throws Exception {
        for (int code : new int[] {200, 204, 400, 404, 500, 503, 307, 0}) {
            // Content "url\nCODE" plus the appended newline gives two lines per kept code, in call
            // order: 500, 503, 307 and 0 are kept, while 200, 204, 400 and 404 are not.
            NetworkManager.POSTResponseCallback(writeDataFile.getPath(), code, "url\n" + code);
        }
        assertEquals(Arrays.asList("url", "500", "url", "503", "url", "307", "url", "0"), lines(writeDataFile));
    }

    @Test
    public void sessionPropertiesGoToGazeUrl() throws Exception {
        start();
        call("sendSessionProperty", "c3d.name", "v");
        // The Long 5 is written as a plain 5, which org.json reads back as an Integer, hence the
        // comparison with int 5.
        call("sendSessionProperties", Arrays.asList(new KeyValuePair<>("c3d.long", 5L), new KeyValuePair<>("c3d.ratio", 0.5)));
        call("sendCrashGaze");
        call("sendLowMemoryGaze");

        assertEquals(4, received.size());
        for (Request request : received) {
            assertEquals("/gaze", request.path());
            // These posts carry properties at the top level and never a data array.
            assertFalse(request.body().has("data"));
        }
        assertEquals("v", received.get(0).properties().get("c3d.name"));
        assertEquals(5, received.get(1).properties().get("c3d.long"));
        assertEquals(0.5, received.get(1).properties().get("c3d.ratio"));
        assertEquals(true, received.get(2).properties().get("c3d.session_tag.Crash"));
        assertEquals(true, received.get(3).properties().get("c3d.session_tag.LowMemory"));
        // Four posts, each one part higher than the last: the first part plus 3 gives the fourth.
        assertEquals(received.get(0).body().getInt("part") + 3, received.get(3).body().getInt("part"));
    }

    @Test
    public void uncaughtExceptionSendsCrashEventAndTag() throws Exception {
        start();
        // The handler runs on this thread; its exit is posted to the main looper, which is left unrun.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // The exception escapes run, so the handler that start installed runs on that thread, and
        // its posts finish before join returns.
        crashing.start();
        crashing.join();

        assertEquals(2, received.size());
        assertEquals("c3d.event.app_crashed", received.get(0).eventName());
        // Reason is Throwable.toString: the class name, a colon and the message.
        assertEquals("java.lang.IllegalStateException: boom", received.get(0).properties().get("Reason"));
        // The trace is taken from the lambda inside this class, so its text names PluginTest.
        assertTrue(received.get(0).properties().getString("Stack Trace").contains("PluginTest"));
        assertEquals("/gaze", received.get(1).path());
        assertEquals(true, received.get(1).properties().get("c3d.session_tag.Crash"));
    }

    @Test
    public void lastSessionCrashIsSentAndItsLogKeptOnlyForRetry() throws Exception {
        start();
        // An empty file is enough to stand for the last session's crash log, since only its
        // existence is checked.
        File crashLog = tmp.newFile("crash.log");
        answer = 500;
        call("sendCrashEvents", "oldSession", "oldDevice", "1600000000", "1600000100", url + "/old", "trace", crashLog.getPath());
        call("sendCrashEvents", "oldSession", "oldDevice", "1600000000", "1600000100", "not a url", "trace", crashLog.getPath());
        // Neither the 500 nor the bad URL (which gives 0) removes the log, so the same crash can
        // be sent again later.
        assertTrue(crashLog.exists());
        answer = 404;
        call("sendCrashEvents", "oldSession", "oldDevice", "1600000000", "1600000100", url + "/old", "trace", crashLog.getPath());
        // 404 is final: the log is deleted even though the send failed.
        assertFalse(crashLog.exists());
        // Recreated so the 200 case starts with a file to delete.
        assertTrue(crashLog.createNewFile());
        answer = 200;
        call("sendCrashEvents", "oldSession", "oldDevice", "1600000000", "1600000100", url + "/old", "trace", crashLog.getPath());
        assertFalse(crashLog.exists());

        // Index 0 is the first attempt, answered with 500. The bad URL never reached the server,
        // so the 404 and 200 posts are 1 and 2, and the crash gaze below is 3.
        Request crash = received.get(0);
        assertEquals("/old", crash.path());
        assertEquals("oldSession", crash.body().getString("sessionid"));
        assertEquals("oldDevice", crash.body().getString("userid"));
        // Times passed as strings come back as numbers: the session start as timestamp and the
        // crash time as the event's time.
        assertEquals(1600000000, crash.body().getDouble("timestamp"), 0);
        assertEquals(1600000100, crash.body().getJSONArray("data").getJSONObject(0).getDouble("time"), 0);
        assertEquals("c3d.event.app_crashed", crash.eventName());
        assertEquals("trace", crash.properties().get("Stack Trace"));

        call("sendCrashGaze", "oldSession", "oldDevice", "1600000000", url + "/oldGaze");
        Request gaze = received.get(3);
        assertEquals("/oldGaze", gaze.path());
        assertEquals("oldSession", gaze.body().getString("sessionid"));
        assertEquals(true, gaze.properties().get("c3d.session_tag.Crash"));
    }

    @Test
    public void trimMemoryReportsLowAndCriticalOncePerLevel() throws Exception {
        start();
        // 10, 5 and 15 are ComponentCallbacks2 TRIM_MEMORY_RUNNING_LOW, RUNNING_MODERATE and
        // RUNNING_CRITICAL.
        trimMemory(10);
        trimMemory(10);
        trimMemory(5);
        // Only two posts, the event and the LowMemory tag: the repeated 10 is ignored and 5 sends
        // nothing through the callback.
        assertEquals(2, received.size());
        assertEquals("c3d.event.app_low_memory", received.get(0).eventName());
        assertEquals(10, received.get(0).properties().get("Level"));
        assertEquals("Memory running low", received.get(0).properties().get("Status"));
        assertEquals(true, received.get(1).properties().get("c3d.session_tag.LowMemory"));
        trimMemory(15);
        // A new level, 15, sends another pair, which makes four.
        assertEquals(4, received.size());
        assertEquals("Memory running critical", received.get(2).properties().get("Status"));

        received.clear();
        for (int level : new int[] {5, 10, 15, 20}) {
            // Called directly, every level posts with no once-per-level check, and there is
            // exactly one post each: a tag post would lack Status and make get throw. 20 is
            // TRIM_MEMORY_UI_HIDDEN, which is mapped to Unknown.
            plugin.sendLowMemoryEvents(level);
        }
        List<Object> statuses = new ArrayList<>();
        for (Request request : received) {
            statuses.add(request.properties().get("Status"));
        }
        assertEquals(Arrays.asList("Memory running moderate", "Memory running low", "Memory running critical", "Unknown"), statuses);
    }

    @Test
    public void quitSendsSessionEndAndDeletesPreviousLog() throws Exception {
        start();
        // start leaves no previous log, so createNewFile returns true; the quit must then remove
        // it.
        assertTrue(previousLogFile.createNewFile());
        call("sendEndSessionEvents");

        assertEquals(1, received.size());
        assertEquals("c3d.sessionEnd", received.get(0).eventName());
        JSONObject properties = received.get(0).properties();
        // sessionlength is now minus the session start, in seconds; the 60 s delta allows for the
        // time the test takes.
        assertEquals(System.currentTimeMillis() / 1000.0 - SESSION_TIMESTAMP, properties.getDouble("sessionlength"), 60);
        // The exit code is the number 2 here, unlike the string "4" sent for a recorded exit
        // reason.
        assertEquals(2, properties.get("ExitCode"));
        assertEquals("Signaled (Quit from within app)", properties.get("Reason"));
        assertFalse(previousLogFile.exists());
    }

    @Test
    public void lastExitSendsRecordedReasonOnceAndRewritesPreviousLog() throws Exception {
        start();
        // Robolectric's ActivityManager shadow now reports this record as the last exit: reason
        // REASON_CRASH (4) at 1600000090000 ms.
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(1600000090000L).build());
        call("sendEndSessionEvents", "oldSession", "oldDevice", "1600000000", url + "/old");

        assertEquals(1, received.size());
        assertEquals("/old", received.get(0).path());
        assertEquals("c3d.sessionEnd", received.get(0).eventName());
        JSONObject properties = received.get(0).properties();
        // 90 = 1600000090000 ms / 1000 - 1600000000, the recorded exit time minus the old
        // session's start.
        assertEquals(90, properties.getDouble("sessionlength"), 0);
        assertEquals("4", properties.get("ExitCode"));
        assertEquals("Crash", properties.get("Reason"));
        // The previous log is expected to hold the current session's header after the old
        // session's end is sent.
        assertEquals(HEADER, lines(previousLogFile));
    }

    @Test
    public void deviceStatusReads() throws Exception {
        // Before any battery broadcast, the level reads -1 and charging reads false.
        assertEquals(-1, plugin.getBatteryLevel());
        assertFalse(plugin.isDeviceCharging());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // 45 of a scale of 50 gives 90 percent, and BATTERY_STATUS_FULL counts as charging.
        assertEquals(90, plugin.getBatteryLevel());
        assertTrue(plugin.isDeviceCharging());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 0).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // A scale of 0 gives -1 instead of dividing by zero.
        assertEquals(-1, plugin.getBatteryLevel());
        assertFalse(plugin.isDeviceCharging());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("lab");
        shadowOf(info).setRssi(-55);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals(-55, plugin.getWifiSignalStrength());
        // The SSID is expected in double quotes, the form WifiInfo.getSSID uses for a UTF-8 name.
        assertEquals("\"lab\"", plugin.getWifiSSID());

        assertEquals(android.os.Build.HOST, plugin.getHostName());
        assertEquals(InetAddress.getLocalHost().getHostName(), plugin.getNetworkHostName());
        assertEquals("UE-2.0.4", call("getAndroidPluginVersionInfo"));
        // These are ApplicationExitInfo REASON_ values: 4 is REASON_CRASH, 12 is
        // REASON_DEPENDENCY_DIED and 13 is REASON_OTHER.
        assertEquals("Crash", Plugin.getExitReason(4));
        assertEquals("Dependency Died", Plugin.getExitReason(12));
        assertEquals("Other", Plugin.getExitReason(13));
    }

    @Test
    public void deleteLogFileRemovesFileAndFileErrorsAreNotThrown() throws Exception {
        File file = tmp.newFile("old.log");
        plugin.deleteLogFile(file.getPath());
        assertFalse(file.exists());
        // A second delete of the now missing file must not throw.
        plugin.deleteLogFile(file.getPath());
        // A path under a regular file cannot be opened, so the write must only log.
        FileManager.writeIntoLogFile(new File(file, "inside").getPath(), "x", false);
    }
}
