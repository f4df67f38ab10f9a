package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
        for (WebView w : Drive.all(v, WebView.class)) if (w.getVisibility() == View.VISIBLE) return w;
        throw new AssertionError("no visible tab");
    }

    static String url(View v) { return shadowOf(shown(v)).getLastLoadedUrl(); }

    static void go(View v, String text) throws Exception {
        EditText addr = Drive.all(v, EditText.class).get(0);
        addr.setText(text);
        addr.onEditorAction(EditorInfo.IME_ACTION_GO);
        Start.settle();
    }

    /** The tab strip's labels, then its close marks. */
    static ArrayList<TextView> chips(View v, String text) {
        ArrayList<TextView> r = new ArrayList<>();
        for (TextView t : Drive.all(v, TextView.class)) if (text.contentEquals(t.getText()) && !(t instanceof Button)) r.add(t);
        return r;
    }

    @Test
    public void tabsAddressNavigationFileAndDownload() throws Exception {
        ValritoActivity a = Start.start();
        BrowserApp app = Drive.open(a, "browser");
        View v = Drive.view(app);
        assertEquals("about:blank", url(v));
        go(v, "example.com");
        assertEquals("https://example.com", url(v));
        Drive.all(v, Button.class).get(0).performClick();   // +
        Start.settle();
        assertEquals(2, Drive.all(v, WebView.class).size());
        assertEquals("about:blank", url(v));
        chips(v, Tr.t("Nova aba")).get(0).performClick();
        assertEquals("https://example.com", url(v));
        assertEquals("https://example.com", Drive.all(v, EditText.class).get(0).getText().toString());
        WebView wv = shown(v);
        ShadowWebView w = shadowOf(wv);
        w.pushEntryToHistory("https://a.org/");
        w.pushEntryToHistory("https://b.org/");
        Drive.all(v, Button.class).get(1).performClick();   // <
        assertEquals("https://a.org/", wv.getUrl());
        Drive.all(v, Button.class).get(2).performClick();   // >
        assertEquals("https://b.org/", wv.getUrl());
        Drive.tap(v, "Recarregar");
        assertEquals(1, w.getReloadInvocations());
        chips(v, "\u00D7").get(1).performClick();
        assertEquals(1, Drive.all(v, WebView.class).size());
        w.getDownloadListener().onDownloadStart("https://example.com/f.zip", "UA", null, "application/zip", 3);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Tr.t("Baixando para Downloads..."), ShadowToast.getTextOfLatestToast());
        w.getDownloadListener().onDownloadStart("ftp://example.com/f.zip", "UA", null, "application/zip", 3);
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
        // Three tabs: closing the middle one selects its left neighbour, closing the first the next one.
        go(v, "one.org");
        Drive.all(v, Button.class).get(0).performClick();
        go(v, "two.org");
        Drive.all(v, Button.class).get(0).performClick();
        go(v, "three.org");
        chips(v, Tr.t("Nova aba")).get(1).performClick();
        chips(v, "\u00D7").get(1).performClick();
        assertEquals("https://one.org", url(v));
        chips(v, "\u00D7").get(0).performClick();
        assertEquals("https://three.org", url(v));
        chips(v, "\u00D7").get(0).performClick();
        assertEquals(1, Drive.all(v, WebView.class).size());
        assertEquals("about:blank", url(v));
    }
}
