// Stand-in for the Unity player that loads the plug-in: it makes the plug-in's calls as Unity's C#
// does through JNI, and plays the Android host's events, under Robolectric.
// Run: PATH=$PWD/stubs:$PATH mvn -q test -Dtest=UnityHost -Dcalls=FILE
// FILE holds one call a line, fields separated by '|', lines starting with '#' skipped:
//   a Plugin method's name and its arguments (an Activity parameter takes no field), or a host
//   event: @trimMemory|LEVEL, @battery|LEVEL|SCALE|STATUS, @wifi|SSID|RSSI,
//   @exitInfo|REASON|TIMESTAMP_MS, @destroy, @crash|MESSAGE.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.c3d.androidjavaplugin.KeyValuePair;
import com.c3d.androidjavaplugin.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private ActivityController<Activity> controller;
    private Activity activity;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            // On a device, the main looper and the sending threads run alongside Unity's calls;
            // here each line runs to completion, including its posted work and new threads, before
            // the next line starts.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            if (fields[0].startsWith("@")) {
                hostEvent(fields);
            } else {
                callPlugin(fields);
            }
            // initialize posts its setup, and the crash handler its exit, to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join();
                }
            }
        }
    }

    private void callPlugin(String[] fields) throws Exception {
        String name = fields[0];
        // Takes the first declared method whose name and count of non-Activity parameters fit, and
        // getDeclaredMethods gives no set order among such overloads. Unity's JNI calls instead
        // resolve a method by the signature built from the C# argument types.
        for (Method method : Plugin.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            long fieldCount = Arrays.stream(types).filter(type -> type != Activity.class).count();
            if (!method.getName().equals(name) || fieldCount != fields.length - 1) {
                continue;
            }
            List<Object> args = new ArrayList<>();
            int field = 1;
            for (Class<?> type : types) {
                args.add(type == Activity.class ? activity : convert(type, fields[field++]));
            }
            method.setAccessible(true);
            Object target = Modifier.isStatic(method.getModifiers()) ? null : Plugin.getInstance(activity);
            try {
                Object result = method.invoke(target, args.toArray());
                if (method.getReturnType() != void.class) {
                    System.out.println(name + " -> " + result);
                }
            } catch (InvocationTargetException e) {
                System.out.println(name + " threw " + e.getCause());
            }
            return;
        }
        throw new NoSuchMethodException("Plugin." + name + " with " + (fields.length - 1) + " arguments");
    }

    private static Object convert(Class<?> type, String field) {
        if (type == int.class) {
            return Integer.parseInt(field);
        } else if (type == double.class) {
            return Double.parseDouble(field);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(field);
        } else if (type == Object.class) {
            return value(field);
        } else if (type == List.class) {
            List<KeyValuePair<String, Object>> list = new ArrayList<>();
            for (String pair : field.split(",")) {
                String[] keyValue = pair.split("=", 2);
                list.add(new KeyValuePair<>(keyValue[0], value(keyValue[1])));
            }
            return list;
        }
        return field;
    }

    // Boolean for true/false, else Integer, else Double, else String.
    private static Object value(String field) {
        if (field.equals("true") || field.equals("false")) {
            return Boolean.parseBoolean(field);
        }
        try {
            return Integer.parseInt(field);
        } catch (NumberFormatException notInt) {
            try {
                return Double.parseDouble(field);
            } catch (NumberFormatException notDouble) {
                return field;
            }
        }
    }

    private void hostEvent(String[] fields) throws Exception {
        switch (fields[0]) {
            case "@trimMemory":
                activity.getApplication().onTrimMemory(Integer.parseInt(fields[1]));
                break;
            case "@battery":
                activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(fields[1]))
                        .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(fields[2]))
                        .putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(fields[3])));
                break;
            case "@wifi":
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(fields[1]);
                shadowOf(info).setRssi(Integer.parseInt(fields[2]));
                shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
                break;
            case "@exitInfo":
                shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                        .setReason(Integer.parseInt(fields[1])).setTimestamp(Long.parseLong(fields[2])).build());
                break;
            case "@destroy":
                controller.destroy();
                break;
            case "@crash":
                Thread crashing = new Thread(() -> {
                    throw new RuntimeException(fields[1]);
                });
                crashing.start();
                crashing.join();
                break;
            default:
                throw new IllegalArgumentException("Unknown host event " + fields[0]);
        }
    }
}
