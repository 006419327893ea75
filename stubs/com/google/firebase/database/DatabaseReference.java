// Stand-in for com.google.firebase.database.DatabaseReference: a path in the JSON file that
// FirebaseDatabase names. A read parses the file anew and answers on the main thread, as the real
// client does; a missing file or path gives a snapshot whose value is null, an unreadable file
// calls onCancelled.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Scanner;

public class DatabaseReference {

    private final File file;
    private final String[] path;

    DatabaseReference(File file, String[] path) {
        this.file = file;
        this.path = path;
    }

    /**
     * The key becomes one path segment with no check, whereas Firebase splits it on slashes and
     * throws DatabaseException for characters such as . # $ [ ].
     */
    public DatabaseReference child(String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(file, childPath);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DataSnapshot snapshot = new DataSnapshot(null);
                if (file.exists()) {
                    try (Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8")) {
                        snapshot = new DataSnapshot(new JSONObject(scanner.useDelimiter("\\A").next()));
                    } catch (Exception e) {
                        listener.onCancelled(new DatabaseError());
                        return;
                    }
                }
                for (String key : path) {
                    snapshot = snapshot.child(key);
                }
                listener.onDataChange(snapshot);
            }
        });
    }
}
