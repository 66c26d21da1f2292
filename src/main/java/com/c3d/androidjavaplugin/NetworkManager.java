/*
 * Sends one JSON POST per call, then decides from the status whether to keep that request for a
 * later retry. sendRequest opens an HttpURLConnection, writes the body as UTF-8 with the
 * application key in the Authorization header, and blocks until a status arrives or an I/O error
 * occurs. POSTResponseCallback takes that code and, for 0, 307 or any 5xx, appends the request
 * through FileManager.
 */
package com.c3d.androidjavaplugin;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the serialized JSON to the data server.
 */
public class NetworkManager {
    private static final String TAG = "Cognitive3D";
    /**
     * Used for both connecting and reading, so an unresponsive server can hold a send for about 10
     * s to connect plus 10 s waiting for the reply.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sends synchronously. Returns the HTTP status code, or 0 when no answer came (bad URL,
     * refused connection, time-out).
     */
    protected static int sendRequest(String url, String applicationKey, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The key is the whole header value, with no scheme prefix.
            connection.setRequestProperty("Authorization", applicationKey);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection gives -1 here for a reply that is not valid HTTP, a value
            // POSTResponseCallback does not store.
            return connection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, "Request to " + url + " got no answer: " + e);
            return 0;
        } finally {
            // Runs on every path, including after an IOException, so the connection is always
            // released; it is null only when the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * content is the URL line and the body. A request that may succeed later (5xx, 307 or no
     * answer) is appended to the write-data file, so the app can send it again on a later launch.
     */
    protected static void POSTResponseCallback(String writeDataFilePath, int responseCode, String content) {
        Log.d(TAG, "Response code: " + responseCode);
        // 503 passes the first test, while 307 and 0 match exactly; 200, 204, 400 and 404 fall
        // through, and nothing is written for them.
        if (responseCode >= 500 || responseCode == 307 || responseCode == 0) {
            // With content "URL\nBODY", the trailing newline makes the file grow by one URL line
            // and one body line per kept request, which is how they are read back in pairs.
            FileManager.writeIntoLogFile(writeDataFilePath, content + "\n", true);
        }
    }
}
