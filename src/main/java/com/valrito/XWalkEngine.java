/*
 * Wraps a browser view that is created and driven only through reflection, so none of its types
 * are referenced directly. The constructor builds the view, tries to hook downloads, reports full
 * progress and starts a poll that every 400 ms reads the URL and title and passes changes to the
 * host. Navigation and lifecycle calls look up methods by name and argument count and swallow any
 * failure, and destroy stops the poll.
 */
package com.valrito;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.DownloadListener;

import java.lang.reflect.Method;

/**
 * Crosswalk engine, driven entirely through reflection. No page callbacks are hooked,
 * so the URL and title are polled on the UI thread.
 */
final class XWalkEngine implements WebEngine {

    private final ValritoActivity ctx;
    private final Host host;
    /**
     * Held as Object and cast to View once, because every call on it goes through reflection.
     */
    private final Object xwView;       // org.xwalk.core.XWalkView
    private final View webView;

    private boolean alive = true;
    /**
     * Last values seen by the poll; url() returns the polled value, so it can lag a load by up to
     * one poll interval.
     */
    private String lastUrl = "", lastTitle = "";

    XWalkEngine(ValritoActivity ctx, Host host) throws Exception {
        this.ctx = ctx;
        this.host = host;
        Class<?> cls = Class.forName("org.xwalk.core.XWalkView");
        Object v;
        try {
            // The two-argument constructor is tried first; only NoSuchMethodException leads to the
            // one-argument form, and other failures propagate out of the constructor.
            v = cls.getConstructor(Context.class, Activity.class).newInstance(ctx, ctx);
        } catch (NoSuchMethodException e) {
            v = cls.getConstructor(Context.class).newInstance(ctx);
        }
        xwView = v;
        webView = (View) xwView;

        // A missing or failing download hook is ignored, leaving the view without download
        // handling.
        try {
            cls.getMethod("setDownloadListener", DownloadListener.class)
                    .invoke(xwView, (DownloadListener) (url, ua, cd, mime, len) -> Engines.download(ctx, url, ua, cd, mime));
        } catch (Throwable ignored) {
        }

        host.progress(100);
        Ui.MAIN.postDelayed(poll, 400);
    }

    /**
     * Each tick reschedules itself even after an exception until alive is cleared, and finished is
     * reported on every tick with the last known URL.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!alive) return;
            try {
                String url = (String) call(xwView, "getUrl");
                String title = (String) call(xwView, "getTitle");
                // started fires only when the URL changes; a null or unchanged URL is skipped.
                if (url != null && !url.equals(lastUrl)) { lastUrl = url; host.started(url); }
                if (title != null && title.length() > 0 && !title.equals(lastTitle)) {
                    lastTitle = title;
                    host.title(title);
                    Engines.xwalkOk(ctx);
                }
                host.finished(lastUrl);
            } catch (Throwable ignored) {
            }
            Ui.MAIN.postDelayed(this, 400);
        }
    };

    /**
     * Takes the first public method with that name and argument count, without checking parameter
     * types.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                return m.invoke(target, args);
        throw new NoSuchMethodException(name);
    }

    private Object history() throws Exception { return call(xwView, "getNavigationHistory"); }

    private void go(String dir) {
        try {
            Object nav = history();
            for (Method m : nav.getClass().getMethods()) {
                if (!m.getName().equals("navigate")) continue;
                // The direction is matched by the enum constant's name and the step count is 1;
                // any failure, including a first parameter type with no enum constants, is
                // swallowed.
                for (Object c : m.getParameterTypes()[0].getEnumConstants())
                    if (c.toString().equals(dir)) { m.invoke(nav, c, 1); return; }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any failure, including a missing history object, reads as false.
     */
    private boolean can(String m) { try { return (Boolean) call(history(), m); } catch (Throwable e) { return false; } }

    private void safe(String m, Object... a) { try { call(xwView, m, a); } catch (Throwable ignored) {} }

    @Override public View view() { return webView; }
    /**
     * The null fills the second argument, so call picks a two-argument load method.
     */
    @Override public void load(String url) { safe("load", url, null); }
    @Override public String url() { return lastUrl; }
    @Override public boolean canBack() { return can("canGoBack"); }
    @Override public boolean canForward() { return can("canGoForward"); }
    @Override public void back() { go("BACKWARD"); }
    @Override public void forward() { go("FORWARD"); }
    @Override public void reload() { safe("reload", 0); }
    @Override public void stop() { safe("stopLoading"); }
    @Override public void pause() { safe("pauseTimers"); safe("onHide"); }
    @Override public void resume() { safe("resumeTimers"); safe("onShow"); }

    @Override
    public void destroy() {
        alive = false;
        // Clearing alive as well as removing callbacks stops a tick that is already running from
        // rescheduling itself.
        Ui.MAIN.removeCallbacks(poll);
        safe("onDestroy");
    }
}
