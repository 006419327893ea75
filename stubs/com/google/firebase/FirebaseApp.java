// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served): initializeApp makes the
// one app instance; there is no Firebase service behind it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
