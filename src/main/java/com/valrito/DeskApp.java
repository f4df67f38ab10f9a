package com.valrito;

import android.view.View;

import java.io.File;

/** Base for every Valrito application. */
abstract class DeskApp {
    final ValritoActivity ctx;
    final String id;
    AppWindow win;

    DeskApp(ValritoActivity c, String id) { this.ctx = c; this.id = id; }

    abstract String title();
    /** view shown inside the window. */
    abstract View createView();
    /**
     * Default window size in dp; Desktop converts it to pixels and caps it to the screen.
     */
    int defW() { return 640; }
    int defH() { return 420; }
    void open(File f) {}
    void onClose() {}
    void onHide() {}
    void onShow() {}
    void onPause() {}
    void onResume() {}
    /** app's behavior when the phone's Back button is pressed.
     *  Return true if App consumed the event. */
    boolean onBack() { return false; }
    /** Return true if the app handles closing itself and will run proceed later. */
    boolean askBeforeClose(Runnable proceed) { return false; }
    int dp(float d) { return Ui.dp(d); }
    /**
     * Does nothing until the app is placed in a window.
     */
    void setTitle(String t) { if (win != null) win.setTitle(t); }
}
