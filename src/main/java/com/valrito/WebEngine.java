/*
 * Declares how a tab drives an embedded browser: navigation, history checks, pause, resume and
 * teardown. Page title, progress and load start or finish come back through Host.
 */
package com.valrito;

import android.view.View;

/** Browser engine embedded in a tab. */
interface WebEngine {

    /** Page event callbacks. */
    interface Host {
        void title(String t);
        void progress(int p);
        void started(String url);
        void finished(String url);
    }

    View view();
    void load(String url);
    void back();
    void forward();
    boolean canBack();
    boolean canForward();
    void reload();
    void stop();
    void pause();
    void resume();
    String url();
    void destroy();
}
