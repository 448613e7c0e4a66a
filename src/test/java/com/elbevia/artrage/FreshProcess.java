package com.elbevia.artrage;

/** The app's statics outlive a test under Robolectric: this sets them as a new process has them. */
final class FreshProcess {
    private FreshProcess() {
    }

    static void reset() {
        AppGlobals.prefs = null;
        AppGlobals.verbose = false;
        AppGlobals.defaultEnabled = true;
        MainActivity.started = false;
        MainActivity.mainView = null;
        MainActivity.smallScreen = false;
    }
}
