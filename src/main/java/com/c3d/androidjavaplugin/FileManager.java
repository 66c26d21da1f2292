/*
 * Writes text to a file in UTF-8, either appending or replacing its contents, and deletes files.
 * Neither helper returns a result, so a caller cannot tell whether the file changed;
 * NetworkManager appends its retry lines through writeIntoLogFile.
 */
package com.c3d.androidjavaplugin;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes and deletes the plug-in's log files. Errors are logged, never thrown to Unity.
 */
public class FileManager {
    private static final String TAG = "Cognitive3D";

    /**
     * append=false replaces whatever the file held.
     */
    protected static void writeIntoLogFile(String path, String content, boolean append) {
        // Try-with-resources closes the writer, and the stream under it, even when write fails. A
        // missing parent directory makes the FileOutputStream constructor throw
        // FileNotFoundException, which is an IOException and so is caught here.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException e) {
            Log.e(TAG, "Could not write to " + path + ": " + e.getMessage());
        }
    }

    protected static void deleteLogFile(String path) {
        // File.delete returns false instead of throwing when the file is absent, so deleting the
        // same path twice only logs a warning.
        if (!new File(path).delete()) {
            Log.w(TAG, "Could not delete " + path);
        }
    }
}
