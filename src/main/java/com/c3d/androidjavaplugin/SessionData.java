/*
 * Holds one session's identity: a fixed start timestamp plus device, session and scene fields that
 * stay publicly writable. Serialization reads DeviceId, SessionId and SessionTimestamp from it.
 */
package com.c3d.androidjavaplugin;

import android.util.Log;

public class SessionData {
    private static final String TAG = "Cognitive3D";

    public final double SessionTimestamp;
    public String DeviceId;
    public String SessionId;
    public String SceneId;
    public int SceneVersion;

    public SessionData(double sessionTimestamp, String deviceId, String sessionId, String sceneId, int sceneVersion) {
        this.SessionTimestamp = sessionTimestamp;
        this.DeviceId = deviceId;
        this.SessionId = sessionId;
        this.SceneId = sceneId;
        this.SceneVersion = sceneVersion;

        Log.d(TAG, "Session data is set!");
    }
}
