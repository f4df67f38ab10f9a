/*
 * Robolectric tests that drive the browser app through its address field, toolbar buttons and tab
 * strip, reading results from the shadow of whichever WebView is visible. go sets the first
 * EditText and fires the GO editor action. chip clicks the i-th text whose label matches, and
 * button clicks a Button by index. The tests cover turning typed text into URLs or searches, back
 * and forward through pushed history, reload, accepted and rejected downloads, opening a local
 * HTML file, and which tab shows after a close.
 */
package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class BrowserTest {
    static WebView shown(View v) {
        // Each tab is its own WebView, and only the selected one is VISIBLE.
        for (WebView w : Drive.all(v, WebView.class)) if (w.getVisibility() == View.VISIBLE) return w;
        throw new AssertionError("no visible tab");
    }

    /**
     * Reads the last URL passed to loadUrl, as recorded by the shadow.
     */
    static String url(View v) { return shadowOf(shown(v)).getLastLoadedUrl(); }

    static void go(View v, String text) throws Exception {
        EditText addr = Drive.all(v, EditText.class).get(0);
        addr.setText(text);
        addr.onEditorAction(EditorInfo.IME_ACTION_GO);
        Start.settle();
    }

    /** The i-th tab label (Nova aba) or close mark (×) of the strip. */
    static void chip(View v, String text, int i) {
        ArrayList<TextView> r = new ArrayList<>();
        // contentEquals is used because getText returns a CharSequence, which equals would not
        // match against a String.
        for (TextView t : Drive.all(v, TextView.class)) if (text.contentEquals(t.getText())) r.add(t);
        r.get(i).performClick();
    }

    /**
     * In these tests, index 0 is the new-tab button, 1 is back and 2 is forward.
     */
    static void button(View v, int i) throws Exception { Drive.all(v, Button.class).get(i).performClick(); Start.settle(); }

    @Test
    public void tabsAddressNavigationFileAndDownload() throws Exception {
        ValritoActivity a = Start.start();
        BrowserApp app = Drive.open(a, "browser");
        View v = Drive.view(app);
        assertEquals("about:blank", url(v));
        go(v, "e.org");
        assertEquals("https://e.org", url(v));
        button(v, 0);   // +
        assertEquals(2, Drive.all(v, WebView.class).size());
        assertEquals("about:blank", url(v));
        // Selecting the first tab brings back both its URL and the address text.
        chip(v, Tr.t("Nova aba"), 0);
        assertEquals("https://e.org", url(v));
        assertEquals("https://e.org", Drive.all(v, EditText.class).get(0).getText().toString());
        WebView wv = shown(v);
        ShadowWebView w = shadowOf(wv);
        w.pushEntryToHistory("https://a.org/");
        w.pushEntryToHistory("https://b.org/");
        // Two history entries are pushed, so back lands on a.org and forward returns to b.org.
        button(v, 1);   // <
        assertEquals("https://a.org/", wv.getUrl());
        button(v, 2);   // >
        assertEquals("https://b.org/", wv.getUrl());
        Drive.tap(v, "Recarregar");
        assertEquals(1, w.getReloadInvocations());
        // Closes the second tab. w still refers to the first tab's shadow, so its download
        // listener is tested next.
        chip(v, "×", 1);
        assertEquals(1, Drive.all(v, WebView.class).size());
        DownloadListener dl = w.getDownloadListener();
        // An https download enqueues one DownloadManager request. The ftp URL is refused with a
        // failure toast.
        dl.onDownloadStart("https://e.org/f.zip", "UA", null, "a/b", 3);
        assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(Tr.t("Baixando para Downloads..."), ShadowToast.getTextOfLatestToast());
        dl.onDownloadStart("ftp://e.org/f.zip", "UA", null, "a/b", 3);
        assertEquals(Tr.t("Não foi possível baixar"), ShadowToast.getTextOfLatestToast());
        File html = new File(Environment.getExternalStorageDirectory(), "p.html");
        Fs.writeText(html, "<h1>Hi</h1>");
        View v2 = Drive.view(Drive.openFile(a, html));
        assertEquals("file://" + html.getAbsolutePath(), url(v2));
    }

    @Test
    public void addressOrSearchAndTabClose() throws Exception {
        ValritoActivity a = Start.start();
        View v = Drive.view(Drive.open(a, "browser"));
        String q = "https://duckduckgo.com/html/?q=";
        String[][] cases = {{"two words", q + "two+words"}, {"nodot", q + "nodot"}, {"a.org/x?y=1", "https://a.org/x?y=1"},
                {"/sdcard/p.html", "file:///sdcard/p.html"}, {"mailto:x@y.z", "mailto:x@y.z"}, {"  ", "mailto:x@y.z"}};
        for (String[] c : cases) {
            go(v, c[0]);
            assertEquals(c[0], c[1], url(v));
        }
        // Closing a tab selects its left neighbour, or the next one.
        go(v, "one.org");
        button(v, 0);
        go(v, "two.org");
        button(v, 0);
        go(v, "three.org");
        // Tabs are one, two and three, with three selected. The second label selects tab two.
        chip(v, Tr.t("Nova aba"), 1);
        // Closing tab two shows its left neighbour, one.
        chip(v, "×", 1);
        assertEquals("https://one.org", url(v));
        // Tab one has no left neighbour, so the next tab, three, shows.
        chip(v, "×", 0);
        assertEquals("https://three.org", url(v));
        chip(v, "×", 0);
        // Closing the last tab leaves a single fresh blank tab.
        assertEquals(1, Drive.all(v, WebView.class).size());
        assertEquals("about:blank", url(v));
    }
}
