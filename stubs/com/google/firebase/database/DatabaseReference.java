// Stand-in for Firebase Realtime Database: a path in the JSON tree of the file that the system
// property "newswrap.database" names, read anew at each single-value read.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    // Like the real SDK, the listener is called on the main thread
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("newswrap.database")))) {
            JsonElement node = JsonParser.parseReader(reader);
            for (String key : path.split("/")) {
                if (!key.isEmpty()) {
                    node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
                }
            }
            DataSnapshot snapshot = new DataSnapshot(node);
            mainThread.post(() -> listener.onDataChange(snapshot));
        } catch (Exception e) {
            System.err.println("Database stand-in: " + e);
            mainThread.post(() -> listener.onCancelled(new DatabaseError()));
        }
    }
}
