// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no
// registry here serves. Breadcrumbs are dropped; nothing is sent anywhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }
}
