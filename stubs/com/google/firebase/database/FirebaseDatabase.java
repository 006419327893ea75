// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database is not
// served). The database is the JSON object in filesDir/firebase_database.json of the app that
// FirebaseApp.initializeApp was given, which a run or test may write, e.g.
// {"config": {"version": 1, "language": 2}}.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseDatabase {

    public static FirebaseDatabase getInstance() {
        // This makes a new object on each call, where Firebase returns the same instance for the
        // app.
        return new FirebaseDatabase();
    }

    public DatabaseReference getReference() {
        File dir = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        return new DatabaseReference(new File(dir, "firebase_database.json"), new String[0]);
    }
}
