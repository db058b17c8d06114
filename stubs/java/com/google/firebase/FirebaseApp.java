// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which no reachable
// registry serves. It only records that the app was initialised; nothing is sent anywhere.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
