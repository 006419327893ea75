// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served): initializeApp makes the
// app instance, which keeps the application context of the latest call for the database
// stand-in; there is no Firebase service behind it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // Before initializeApp this gives null, where Firebase throws IllegalStateException.
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
