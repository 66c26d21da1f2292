/*
 * Builds JSON request bodies for custom events and session properties, posts them through
 * NetworkManager with the stored application key, and usually passes the URL and body on to
 * NetworkManager.POSTResponseCallback. setSessionData must run before the overloads without ids,
 * because those read the stored session and URLs; the overloads with ids take them as arguments
 * instead. Event bodies share eventRequestBuilder and property bodies share gazeRequestBuilder;
 * each call clears its builder first, then fills and sends it. Each body carries a part number
 * from a counter for its kind, which rises by one per build. The end-of-session path reads the
 * app's last recorded exit and sends it as a c3d.sessionEnd event.
 */
package com.c3d.androidjavaplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serialization {
    /**
     * Passed as the key argument of every NetworkManager.sendRequest call here, and set in this
     * class only by setSessionData.
     */
    protected static String ApplicationKey;
    /**
     * Targets of the overloads without ids; the overloads with ids post to the URL they are given
     * and ignore these.
     */
    private static String CURRENT_EVENT_URL;
    private static String CURRENT_GAZE_URL;
    /**
     * Source of userid, timestamp and sessionid for the overloads without ids; while it is null
     * those overloads throw NullPointerException, which the JSONException handler does not catch.
     */
    private static SessionData sessionData;
    /**
     * Key written as true into every body.
     */
    static final String FLAG = "isFromAndroidPlugin";
    /**
     * Part counters start at 1 and rise once per body built, with events and properties counted
     * apart; no method here resets them, so numbering continues across session changes.
     */
    static int eventJsonPart = 1;
    static int gazeJsonPart = 1;
    /**
     * Reused across calls: serializeEndSessionEvents reads eventRequestBuilder after
     * serializeCustomEvents returns, to log the body that was sent.
     */
    private static final StringBuilder eventRequestBuilder = new StringBuilder();
    private static final StringBuilder gazeRequestBuilder = new StringBuilder();

    /**
     * Sets the key, both URLs and the session, and must come before any overload that reads stored
     * state.
     */
    protected static void setSessionData(String applicationKey, String eventURL, String gazeURL, SessionData sessiondata) {
        ApplicationKey = applicationKey;
        CURRENT_EVENT_URL = eventURL;
        CURRENT_GAZE_URL = gazeURL;
        sessionData = sessiondata;
    }

    /**
     * Swaps the URLs and the session but keeps ApplicationKey and the part counters as they are.
     */
    protected static void updateSessionData(String eventURL, String gazeURL, SessionData sessiondata) {
        CURRENT_EVENT_URL = eventURL;
        CURRENT_GAZE_URL = gazeURL;
        sessionData = sessiondata;
    }

    /**
     * Builds one event at the origin point, stamped with the current time, for the stored session,
     * then posts it and logs the response. Returns -1, unsent, when the body can't be built.
     */
    protected static int serializeCustomEvents(String category, List<KeyValuePair<String, Object>> properties) {
        // Clear the shared request builder
        eventRequestBuilder.setLength(0);

        try {
            JSONObject eventSessionData = new JSONObject();
            eventSessionData.put("userid", sessionData.DeviceId);
            eventSessionData.put("timestamp", sessionData.SessionTimestamp);
            eventSessionData.put("sessionid", sessionData.SessionId);
            eventSessionData.put(FLAG, true);
            eventSessionData.put("part", eventJsonPart);
            // The counter advances as soon as it is read, so a body that later fails to build
            // still uses up its part number.
            eventJsonPart++;

            JSONArray eventDataArray = new JSONArray();
            JSONObject eventData = new JSONObject();
            eventData.put("name", category);
            // Whole seconds, truncated: 1,700,000,000,999 ms gives 1,700,000,000.
            eventData.put("time", System.currentTimeMillis() / 1000L);

            // Fixed origin point [0, 0, 0]; events sent here carry no position.
            JSONArray point = new JSONArray();
            point.put(0.0);
            point.put(0.0);
            point.put(0.0);
            eventData.put("point", point);

            JSONObject eventProperties = new JSONObject();
            for (KeyValuePair<String, Object> property : properties) {
                String key = property.getKey();
                Object value = property.getValue();

                // Each value is normalized by type: floats widen to double (0.1f becomes
                // 0.10000000149011612), ints widen to long, and null becomes JSON null so the key
                // is kept.
                if (value instanceof String) {
                    eventProperties.put(key, value);
                } else if (value instanceof Float || value instanceof Double) {
                    eventProperties.put(key, ((Number) value).doubleValue());
                 } else if (value instanceof Integer || value instanceof Long) {
                    eventProperties.put(key, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    eventProperties.put(key, value);
                } else if (value == null) {
                    eventProperties.put(key, JSONObject.NULL);
                } else {
                    // Covers types such as Short or a list; a Short 5 goes out as the string "5".
                    eventProperties.put(key, value.toString()); // Fallback to string representation
                }
            }
            eventData.put("properties", eventProperties);
            eventDataArray.put(eventData);

            eventSessionData.put("data", eventDataArray);
            // The body is written to the builder only after every put succeeds, so after a failure
            // the builder stays empty.
            eventRequestBuilder.append(eventSessionData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing is sent when the body can't be built, e.g. for a NaN or infinite number.
            return -1;
        }

        // The status code is returned as is; the callback gets Plugin.writeDataFilePath, the code,
        // and the URL and body joined by a newline.
        int code = NetworkManager.sendRequest(CURRENT_EVENT_URL, ApplicationKey, eventRequestBuilder.toString());
        NetworkManager.POSTResponseCallback(Plugin.writeDataFilePath, code, CURRENT_EVENT_URL + "\n" + eventRequestBuilder.toString());
        return code;
    }

    /**
     * Same payload as above, but with caller-supplied ids and timestamps and its own URL. It
     * returns the status code without logging the response, or -1 when the body can't be built.
     */
    protected static int serializeCustomEvents(String category, List<KeyValuePair<String, Object>> properties, String sessionID, String userID, double sessionTimestamp, double eventTimeStamp, String eventURL) {
        // Clear the shared request builder
        eventRequestBuilder.setLength(0);

        try {
            JSONObject eventSessionData = new JSONObject();
            eventSessionData.put("userid", userID);
            eventSessionData.put("timestamp", sessionTimestamp);
            eventSessionData.put("sessionid", sessionID);
            eventSessionData.put(FLAG, true);
            // Shares eventJsonPart with the other event overload, so both draw from one sequence.
            eventSessionData.put("part", eventJsonPart);
            eventJsonPart++;

            JSONArray eventDataArray = new JSONArray();
            JSONObject eventData = new JSONObject();
            eventData.put("name", category);
            // The caller's value is used as given, not the clock, and it may keep fractions of a
            // second.
            eventData.put("time", eventTimeStamp);

            JSONArray point = new JSONArray();
            point.put(0.0);
            point.put(0.0);
            point.put(0.0);
            eventData.put("point", point);

            JSONObject eventProperties = new JSONObject();
            for (KeyValuePair<String, Object> property : properties) {
                String key = property.getKey();
                Object value = property.getValue();

                if (value instanceof String) {
                    eventProperties.put(key, value);
                } else if (value instanceof Float || value instanceof Double) {
                    eventProperties.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Integer || value instanceof Long) {
                    eventProperties.put(key, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    eventProperties.put(key, value);
                } else if (value == null) {
                    eventProperties.put(key, JSONObject.NULL);
                } else {
                    eventProperties.put(key, value.toString()); // Fallback to string representation
                }
            }
            eventData.put("properties", eventProperties);
            eventDataArray.put(eventData);

            eventSessionData.put("data", eventDataArray);
            eventRequestBuilder.append(eventSessionData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing is sent when the body can't be built, e.g. for a NaN or infinite number.
            return -1;
        }

        // There is no callback here; serializeEndSessionEvents logs the response itself from the
        // filled builder.
        return NetworkManager.sendRequest(eventURL, ApplicationKey, eventRequestBuilder.toString());
    }

    /**
     * Posts one body of session-level properties, with no data array or point, to the stored
     * property URL and then logs the response; if the body can't be built it returns without
     * sending.
     */
    protected static void serializeSessionProperties(List<KeyValuePair<String, Object>> properties) {
        // Clear the shared request builder
        gazeRequestBuilder.setLength(0);

        try {
            JSONObject gazeSessionData = new JSONObject();
            gazeSessionData.put("userid", sessionData.DeviceId);
            gazeSessionData.put("timestamp", sessionData.SessionTimestamp);
            gazeSessionData.put("sessionid", sessionData.SessionId);
            gazeSessionData.put(FLAG, true);
            // Uses gazeJsonPart, which is numbered apart from events.
            gazeSessionData.put("part", gazeJsonPart);
            gazeJsonPart++;

            JSONObject gazeProperties = new JSONObject();
            for (KeyValuePair<String, Object> property : properties) {
                String key = property.getKey();
                Object value = property.getValue();

                if (value instanceof String) {
                    gazeProperties.put(key, value);
                } else if (value instanceof Float || value instanceof Double) {
                    gazeProperties.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Integer || value instanceof Long) {
                    gazeProperties.put(key, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    gazeProperties.put(key, value);
                } else if (value == null) {
                    gazeProperties.put(key, JSONObject.NULL);
                } else {
                    gazeProperties.put(key, value.toString()); // Fallback to string representation
                }
            }
            gazeSessionData.put("properties", gazeProperties);
            gazeRequestBuilder.append(gazeSessionData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing is sent when the body can't be built, e.g. for a NaN or infinite number.
            return;
        }

        int code = NetworkManager.sendRequest(CURRENT_GAZE_URL, ApplicationKey, gazeRequestBuilder.toString());
        NetworkManager.POSTResponseCallback(Plugin.writeDataFilePath, code, CURRENT_GAZE_URL + "\n" + gazeRequestBuilder);
    }

    /**
     * Same as above, but with caller-supplied ids, timestamp and URL; unlike its event
     * counterpart, it still logs the response.
     */
    protected static void serializeSessionProperties(List<KeyValuePair<String, Object>> properties, String sessionID, String userID, double sessionTimestamp, String gazeURL) {
        // Clear the shared request builder
        gazeRequestBuilder.setLength(0);

        try {
            JSONObject gazeSessionData = new JSONObject();
            gazeSessionData.put("userid", userID);
            gazeSessionData.put("timestamp", sessionTimestamp);
            gazeSessionData.put("sessionid", sessionID);
            gazeSessionData.put(FLAG, true);
            gazeSessionData.put("part", gazeJsonPart);
            gazeJsonPart++;

            JSONObject gazeProperties = new JSONObject();
            for (KeyValuePair<String, Object> property : properties) {
                String key = property.getKey();
                Object value = property.getValue();

                if (value instanceof String) {
                    gazeProperties.put(key, value);
                } else if (value instanceof Float || value instanceof Double) {
                    gazeProperties.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Integer || value instanceof Long) {
                    gazeProperties.put(key, ((Number) value).longValue());
                } else if (value instanceof Boolean) {
                    gazeProperties.put(key, value);
                } else if (value == null) {
                    gazeProperties.put(key, JSONObject.NULL);
                } else {
                    gazeProperties.put(key, value.toString()); // Fallback to string representation
                }
            }
            gazeSessionData.put("properties", gazeProperties);
            gazeRequestBuilder.append(gazeSessionData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing is sent when the body can't be built, e.g. for a NaN or infinite number.
            return;
        }

        int code = NetworkManager.sendRequest(gazeURL, ApplicationKey, gazeRequestBuilder.toString());
        NetworkManager.POSTResponseCallback(Plugin.writeDataFilePath, code, gazeURL + "\n" + gazeRequestBuilder);
    }

    /**
     * Sends one c3d.sessionEnd event describing the app's most recent recorded exit; below API
     * level 30, without an ActivityManager, or with no recorded exit, nothing is sent.
     */
    protected static void serializeEndSessionEvents(String sessionID, String userID, String sessionTimestamp, String eventURL, Activity activity) {
        // Clear the shared request builder
        eventRequestBuilder.setLength(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                // Process id 0 matches all processes of the package, and a maximum count of 1
                // keeps only the newest record.
                List<ApplicationExitInfo> exitInfoList = activityManager.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 1);
                if (!exitInfoList.isEmpty()) {
                    ApplicationExitInfo lastExitInfo = exitInfoList.get(0);
                    // The raw reason code goes out as text under ExitCode; the Plugin lookup
                    // supplies the Reason text.
                    String exitCode = String.valueOf(lastExitInfo.getReason());
                    String exitReason = Plugin.getExitReason(lastExitInfo.getReason());

                    // The exit time is in milliseconds, so dividing by 1000 gives seconds, which
                    // are then trimmed to 13 significant digits.
                    double eventTimestamp = Util.formatTimestamp(lastExitInfo.getTimestamp() / 1000.0);
                    // sessionTimestamp must parse as a number in the same seconds unit; a
                    // non-numeric string throws NumberFormatException out of this method.
                    double duration = eventTimestamp - Double.parseDouble(sessionTimestamp);
                    // Rounds to milliseconds: a gap of 12.34567 s gives round(12345.67) = 12346,
                    // so 12.346; serialization widens the float back to double, so the sent value
                    // is the nearest float, slightly off that figure.
                    float roundedDuration = (float) (Math.round(duration * 1000.0) / 1000.0);

                    List<KeyValuePair<String, Object>> properties = Arrays.asList(
                            new KeyValuePair<>("sessionlength", roundedDuration),
                            new KeyValuePair<>("ExitCode", exitCode),
                            new KeyValuePair<>("Reason", exitReason)
                    );
                    // Sends the event and fills eventRequestBuilder as a side effect; the line
                    // below reads that same shared builder.
                    int code = serializeCustomEvents("c3d.sessionEnd", properties, sessionID, userID, Double.parseDouble(sessionTimestamp), eventTimestamp, eventURL);
                    // code is -1 when the body failed to build, and the builder is then empty, so
                    // only the URL and newline are logged.
                    NetworkManager.POSTResponseCallback(Plugin.writeDataFilePath, code, eventURL + "\n" + eventRequestBuilder.toString());
                }
            }
        }
    }
}
