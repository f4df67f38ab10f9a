/*
 * Holds app windows stacked on a FrameLayout and mirrors their z-order in wins, whose last element
 * is the topmost window. add sizes and cascades a new window, then focuses it. focus moves a
 * window to the end of wins and to the front of the view, marks only it active and refreshes the
 * dock. remove and changed fall back to focusTop, which picks the highest non-minimized window or
 * clears focus.
 */
package com.valrito;

import android.widget.FrameLayout;

import java.util.ArrayList;

/** The desktop: a FrameLayout that holds the app windows. */
class Desktop extends FrameLayout {
    final ValritoActivity act;
    final ArrayList<AppWindow> wins = new ArrayList<>();
    AppWindow focused;
    /**
     * Never reset, so new windows cycle through eight offsets; the ninth lands back at offset 0.
     */
    private int cascade;

    Desktop(ValritoActivity a) { super(a); act = a; }

    AppWindow add(DeskApp app) {
        AppWindow w = new AppWindow(this, app);
        // Before the first layout the view size is 0, so the screen size is used instead.
        int dw = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int dh = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        // Leaves a 16 dp margin; e.g. defW 420 on a 360 dp-wide desktop gives a 344 dp window.
        int ww = Math.min(Ui.dp(app.defW()), dw - Ui.dp(16));
        int wh = Math.min(Ui.dp(app.defH()), dh - Ui.dp(16));
        int off = Ui.dp(26) * (cascade++ % 8);

        LayoutParams lp = new LayoutParams(ww, wh);
        // Clamps the cascade so the window stays inside the desktop; max(0, ...) stops a negative
        // margin when the window fills it.
        lp.leftMargin = Math.min(Ui.dp(20) + off, Math.max(0, dw - ww));
        lp.topMargin = Math.min(Ui.dp(12) + off, Math.max(0, dh - wh));
        addView(w, lp);
        wins.add(w);
        // on narrow screens, maximize new windows
        if (dw < Ui.dp(700)) w.toggleMaximize();
        focus(w);
        return w;
    }

    void focus(AppWindow w) {
        // Only skips work when the window is both focused and already last in wins.
        if (w == focused && wins.indexOf(w) == wins.size() - 1) return;
        wins.remove(w); wins.add(w);
        w.bringToFront();
        focused = w;
        for (AppWindow x : wins) x.setActive(x == w);
        act.refreshDock();
    }

    void focusTop() {
        for (int i = wins.size() - 1; i >= 0; i--) {
            if (!wins.get(i).isMinimized()) { focus(wins.get(i)); return; }
        }
        focused = null;
        for (AppWindow x : wins) x.setActive(false);
        act.refreshDock();
    }

    void remove(AppWindow w) {
        removeView(w);
        wins.remove(w);
        if (focused == w) { focused = null; focusTop(); } else act.refreshDock();
    }

    void changed(AppWindow w) {
        // Clearing focused first lets focusTop refocus this same window, if it is still the top
        // visible one, without focus() returning early.
        if (focused == w) { focused = null; focusTop(); } else act.refreshDock();
    }

    ArrayList<AppWindow> windowsOf(String appId) {
        ArrayList<AppWindow> l = new ArrayList<>();
        for (AppWindow w : wins) if (w.app.id.equals(appId)) l.add(w);
        return l;
    }

    /** click in dock: launches the app if it has no window; else restores, minimizes or focuses its top window */
    void dockClick(AppDef d) {
        ArrayList<AppWindow> mine = windowsOf(d.id);
        if (mine.isEmpty()) { act.launch(d, null); return; }
        // wins is in z-order, so the last match is this app's topmost window.
        AppWindow top = mine.get(mine.size() - 1);
        if (top.isMinimized()) top.restore();
        else if (top == focused) top.minimize();
        else focus(top);
    }

    /** pauses all opened apps */
    void pauseAll() {
        // Iterates a copy so an app callback that changes wins does not disturb the loop.
        for (AppWindow w : new ArrayList<>(wins)) w.app.onPause();
    }

    /** resumes all opened apps */
    void resumeAll() {
        for (AppWindow w : new ArrayList<>(wins)) w.app.onResume();
    }

    void closeAll() {
        for (AppWindow w : new ArrayList<>(wins)) w.app.onClose();
        // Clears everything directly rather than through remove, so no refocus or dock refresh
        // runs.
        wins.clear(); removeAllViews(); focused = null;
    }
}
