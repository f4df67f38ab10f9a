/*
 * Builds a tabbed browser window: a scrollable strip of tab chips with a "+" button, a toolbar
 * with back, forward, address field and reload, a thin progress bar, and a frame that stacks every
 * tab's engine view. Each tab owns a WebEngine whose Host callbacks update the shared toolbar,
 * progress bar and window title only while that tab is cur, though title changes always refresh
 * the tab's own chip. select shows one engine view and hides the rest, closeTab falls back to the
 * left neighbour or a fresh blank tab, and the lifecycle hooks pause, resume or destroy every
 * engine. createView must run before any tab is opened, because newTab uses chips, frame and addr.
 */
package com.valrito;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Browser: multiple tabs, each with its own web engine, plus a tab strip
 * and a navigation bar (back/forward/reload, address field).
 */
class BrowserApp extends DeskApp {
    /**
     * Prefix for search queries; go appends the URL-encoded input, so "cat pics" is sent as the
     * query "cat+pics".
     */
    private static final String SEARCH = "https://duckduckgo.com/html/?q=";

    /**
     * Tabs in chip order; closeTab uses a tab's index here to pick its neighbour, and newTab
     * refuses to grow this past 8.
     */
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private LinearLayout chips;
    private FrameLayout frame;
    private EditText addr;
    private Button back, fwd;
    private ProgressBar bar;
    /**
     * Selected tab, set only by select; toolbar handlers act on it and engine callbacks compare
     * against it to tell whether they belong to the visible tab.
     */
    private Tab cur;

    /**
     * Per-tab state: its engine, last page title, its chip in the strip and the chip label that
     * title callbacks rewrite.
     */
    private static final class Tab {
        WebEngine engine;
        String title = Tr.t("Nova aba");
        View chip;
        TextView label;
    }

    BrowserApp(ValritoActivity c) { super(c, "browser"); }
    @Override String title() { return Tr.t("Navegador"); }
    @Override int defW() { return 820; }
    @Override int defH() { return 560; }

    @Override
    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setBackgroundColor(0xFF222222);
        LinearLayout strip = Ui.row(ctx);
        chips = Ui.row(ctx);
        Button plus = Ui.button(ctx, "+");
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { newTab(null); }
        });
        strip.addView(chips);
        strip.addView(plus);
        hs.addView(strip);
        col.addView(hs, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tb = Ui.row(ctx);
        tb.setBackgroundColor(0xFF383838);
        tb.setPadding(dp(4), dp(2), dp(4), dp(2));
        back = Ui.button(ctx, "<"); fwd = Ui.button(ctx, ">");
        Button rl = Ui.button(ctx, Tr.t("Recarregar"));
        Ui.flat(back); Ui.flat(fwd); Ui.flat(rl); Ui.flat(plus);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (cur.engine.canBack()) cur.engine.back(); } });
        fwd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { if (cur.engine.canForward()) cur.engine.forward(); } });
        rl.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { cur.engine.reload(); } });
        addr = new EditText(ctx);
        addr.setSingleLine(true);
        addr.setTextSize(14);
        addr.setHint(Tr.t("Pesquisar ou digitar endereço"));
        addr.setHintTextColor(Ui.SUB);
        addr.setTextColor(Ui.TEXT);
        addr.setBackgroundDrawable(Ui.rect(0xFF1E1E1E, 16));
        addr.setPadding(dp(14), dp(6), dp(14), dp(6));
        addr.setSelectAllOnFocus(true);
        addr.setImeOptions(EditorInfo.IME_ACTION_GO);
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The IME "Go" action arrives here; the key listener below covers a hardware Enter and
        // reacts to ACTION_DOWN only, so one press loads once rather than again on key-up.
        addr.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                go(addr.getText().toString());
                return true;
            }
        });
        addr.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int k, KeyEvent e) {
                if (k == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN) {
                    go(addr.getText().toString());
                    return true;
                }
                return false;
            }
        });
        tb.addView(back); tb.addView(fwd);
        // Width 0 with weight 1 makes the address field take all space between the back/forward
        // buttons and reload.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, -2, 1f);
        ap.setMargins(dp(6), dp(3), dp(6), dp(3));
        tb.addView(addr, ap);
        tb.addView(rl);
        col.addView(tb, new LinearLayout.LayoutParams(-1, -2));

        // Fed 0..100 by the progress callback and hidden once it reaches 100.
        bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        col.addView(bar, new LinearLayout.LayoutParams(-1, dp(3)));

        frame = new FrameLayout(ctx);
        // Height 0 with weight 1 lets the engine frame fill all height left below the bars.
        col.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1f));

        newTab(null);
        return col;
    }

    // Tab chip background with rounded top corners; lighter when active.
    private static GradientDrawable tabBg(boolean on) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(on ? 0xFF3C3C3C : 0xFF2A2A2A);
        float r = Ui.dp(8);
        // Radii are x/y pairs for top-left, top-right, bottom-right, bottom-left, so only the top
        // corners are rounded.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return g;
    }

    /**
     * At 8 tabs a toast is shown and cur is returned with nothing created; otherwise the engine,
     * chip and view are built, the tab is selected, then its page is loaded.
     */
    private Tab newTab(String url) {
        if (tabs.size() >= 8) {
            Ui.toast(ctx, Tr.t("Limite de 8 abas (memória)"));
            return cur;
        }
        final Tab t = new Tab();
        // Every callback checks t == cur so a background tab's loading never overwrites the
        // address, progress or button state of the visible tab.
        t.engine = Engines.create(ctx, new WebEngine.Host() {
            public void started(String u) {
                if (t == cur) { addr.setText(shown(u)); nav(); }
            }
            public void finished(String u) {
                if (t == cur) nav();
            }
            public void progress(int p) {
                if (t == cur) { bar.setProgress(p); bar.setVisibility(p < 100 ? View.VISIBLE : View.INVISIBLE); }
            }
            public void title(String s) {
                t.title = (s == null || s.length() == 0) ? Tr.t("Sem título") : s;
                t.label.setText(t.title);
                if (t == cur) setTitle(Tr.t("Navegador — ") + t.title);
            }
        });

        LinearLayout chip = Ui.row(ctx);
        t.chip = chip;
        t.label = Ui.label(ctx, t.title, 12, Ui.TEXT);
        t.label.setSingleLine(true);
        t.label.setEllipsize(TextUtils.TruncateAt.END);
        t.label.setMaxWidth(dp(140));
        t.label.setPadding(dp(10), dp(8), dp(6), dp(8));
        TextView x = Ui.label(ctx, "\u00D7", 16, Ui.SUB);
        x.setPadding(dp(6), dp(4), dp(10), dp(4));
        chip.addView(t.label); chip.addView(x);
        t.label.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { select(t); }
        });
        x.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { closeTab(t); }
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.setMargins(dp(3), dp(5), 0, 0);
        chips.addView(chip, cp);

        // Views stay in the frame and are only set GONE by select, so background pages keep their
        // state instead of being rebuilt.
        frame.addView(t.engine.view(), new FrameLayout.LayoutParams(-1, -1));
        tabs.add(t);
        select(t);
        // A null url loads about:blank, which shown() renders as an empty field, and focus moves
        // to the address so the user can type at once.
        t.engine.load(url == null ? "about:blank" : url);
        if (url == null) addr.requestFocus();
        return t;
    }

    /**
     * Walks all tabs so exactly the chosen engine view is visible and only its chip uses the
     * lighter background, then syncs address, title and buttons.
     */
    private void select(Tab t) {
        cur = t;
        for (Tab o : tabs) {
            o.engine.view().setVisibility(o == t ? View.VISIBLE : View.GONE);
            o.chip.setBackgroundDrawable(tabBg(o == t));
        }
        addr.setText(shown(t.engine.url()));
        setTitle(Tr.t("Navegador — ") + t.title);
        nav();
    }

    private void closeTab(Tab t) {
        // Index is taken before removal so i - 1 names the left neighbour: closing index 2 of
        // [A,B,C] selects B, closing index 0 selects max(0,-1) = 0, now B. Closing a background
        // tab also moves selection this way.
        int i = tabs.indexOf(t);
        tabs.remove(t);
        chips.removeView(t.chip);
        frame.removeView(t.engine.view());
        // The view leaves the frame first, then the engine is stopped and destroyed.
        t.engine.stop();
        t.engine.destroy();
        // Closing the last tab opens a blank one so cur never stays on a destroyed engine.
        if (tabs.isEmpty()) newTab(null);
        else select(tabs.get(Math.max(0, i - 1)));
    }

    /**
     * Enables back/forward from the current tab's history and dims unavailable buttons to alpha
     * 0.4.
     */
    private void nav() {
        boolean b = cur.engine.canBack(), f = cur.engine.canForward();
        back.setEnabled(b); back.setAlpha(b ? 1f : 0.4f);
        fwd.setEnabled(f); fwd.setAlpha(f ? 1f : 0.4f);
    }

    /**
     * Null and about: URLs display as empty so a blank tab shows the hint text.
     */
    private static String shown(String u) {
        return (u == null || u.startsWith("about:")) ? "" : u;
    }

    private void go(String in) {
        String s = in.trim();
        if (s.length() == 0) return;
        String u;
        try {
            if (s.startsWith("/")) {
                u = Uri.fromFile(new File(s)).toString();
            } else if (s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:(?![0-9]).*")) {   // "host:8080" is no scheme
                u = s;
            } else if (s.contains(" ") || !s.contains(".")) {
                u = SEARCH + URLEncoder.encode(s, "UTF-8");
            } else {
                u = (Build.VERSION.SDK_INT >= 19 ? "https://" : "http://") + s;
            }
        } catch (Exception e) { return; }
        cur.engine.load(u);
        // Hides the soft keyboard after navigation starts.
        InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(addr.getWindowToken(), 0);
    }

    /** Opens a URL, reusing the only tab if it is still blank. */
    void openUrl(String u) {
        // Reuses the tab only when it is the sole tab and its URL shows empty (null or about:);
        // otherwise a new tab opens, subject to the 8-tab limit.
        if (tabs.size() == 1 && shown(cur.engine.url()).length() == 0) cur.engine.load(u);
        else newTab(u);
    }
    @Override void open(File f) { newTab(Uri.fromFile(f).toString()); }

    @Override
    boolean onBack() {
        // Consumes the back key only when the current tab has history; false lets the caller
        // handle it.
        if (cur != null && cur.engine.canBack()) { cur.engine.back(); return true; }
        return false;
    }
    /**
     * Pauses every engine, including hidden tabs.
     */
    @Override void onHide() { for (Tab t : tabs) t.engine.pause(); }
    @Override void onShow() { for (Tab t : tabs) t.engine.resume(); }
    @Override void onPause() { onHide(); }
    /**
     * Resumes only when the window exists and is not minimized, so a minimized browser stays
     * paused after the app returns.
     */
    @Override void onResume() { if (win != null && !win.isMinimized()) onShow(); }
    @Override void onClose() {
        // Views are removed, then every engine is stopped and destroyed and the list emptied.
        frame.removeAllViews();
        for (Tab t : tabs) { t.engine.stop(); t.engine.destroy(); }
        tabs.clear();
    }
}
