/*
 * Builds the app's dark-themed Android views and dialogs from static helpers that share one colour
 * palette. Every size goes through dp, which uses the density stored by init, so init must run
 * before widgets are built or sizes stay unscaled. Buttons get a rounded background with an orange
 * pressed state, and any button whose label matches a translated ICONS key also gets a drawable
 * looked up by name through icon, res and resId. The dialog helpers return the user's choice
 * through callbacks, and async runs a Job on a new thread and posts its outcome back through MAIN.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Dark, compact widgets sharing one palette. */
final class Ui {
    /**
     * Colours are ARGB ints; MATCH and WRAP are the framework layout constants reused in
     * LayoutParams below.
     */
    static final int BODY = 0xFF2F2F2F, BAR = 0xFF0F0F0F, WIN_ON = 0xFF3C3C3C, WIN_OFF = 0xFF2A2A2A,
            TEXT = 0xFFEEEEEE, SUB = 0xFFAAAAAA, ORANGE = 0xFFE95420,
            MATCH = LayoutParams.MATCH_PARENT, WRAP = LayoutParams.WRAP_CONTENT;
    /**
     * Bound to the main looper, so async can post callbacks onto the UI thread from whatever
     * thread finishes the work.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Stays 1 until init runs, so dp returns unscaled pixel values before then.
     */
    static float density = 1f;

    static void init(Context c) { density = c.getResources().getDisplayMetrics().density; }
    /**
     * Rounds to the nearest pixel, for example with density 2.75, dp(18) is 49.5 + 0.5 = 50.
     */
    static int dp(float v) { return (int) (v * density + .5f); }

    /**
     * The corner radius is given in dp and converted here.
     */
    static GradientDrawable rect(int col, float r) {
        GradientDrawable g = new GradientDrawable(); g.setColor(col); g.setCornerRadius(dp(r)); return g;
    }
    /**
     * A StateListDrawable uses the first entry that matches, and the empty state set matches
     * everything, so the pressed entry must be added first or it would never show.
     */
    static StateListDrawable states(Drawable off, Drawable on) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed}, on);
        s.addState(new int[]{}, off);
        return s;
    }
    /**
     * Resolves a drawable by name at run time and returns 0 when no such resource exists, which
     * res and bitmapRes check for.
     */
    static int resId(Context c, String n) { return c.getResources().getIdentifier(n, "drawable", c.getPackageName()); }
    /**
     * Returns null for an unknown name instead of throwing.
     */
    static Drawable res(Context c, String n) { int id = resId(c, n); return id == 0 ? null : c.getResources().getDrawable(id); }
    static ImageView img(Context c, String n) {
        ImageView v = new ImageView(c); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageDrawable(res(c, n)); return v;
    }

    /** Decodes a drawable resource downsampled by a power of two towards maxDim, optionally as RGB_565. */
    static Bitmap bitmapRes(Context c, String n, int maxDim, boolean rgb565) {
        int id = resId(c, n);
        if (id == 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(c.getResources(), id, o);
        // For example, a 4000 px side with maxDim 1000 gives ss 2 (2000 >= 1000), then 4 (1000 >=
        // 1000), then stops at 8 (500 < 1000), so the decoded side is 1000. An image under twice
        // maxDim keeps ss 1.
        int big = Math.max(o.outWidth, o.outHeight), ss = 1;
        while (big / (ss * 2) >= maxDim) ss *= 2;   // largest pow2 that still fills maxDim
        // Fresh options clear inJustDecodeBounds, so this second decode returns real pixels.
        o = new BitmapFactory.Options(); o.inSampleSize = ss;
        if (rgb565) o.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(c.getResources(), id, o);
    }

    /** Puts drawable tb_<icon>, if present, on the button's left side. */
    static void icon(Button b, String icon) {
        Drawable d = res(b.getContext(), "tb_" + icon);
        if (d == null) return;
        // setCompoundDrawables uses the drawable's own bounds, so they must be set here, to an 18
        // dp square.
        d.setBounds(0, 0, dp(18), dp(18));
        b.setCompoundDrawables(d, null, null, null);
        // The gap is only added while a caption remains, so icon-only buttons stay centred.
        b.setCompoundDrawablePadding(b.getText().length() > 0 ? dp(6) : 0);
    }
    /** Transparent toolbar button background with an orange press state. */
    static void flat(Button b) { b.setBackgroundDrawable(states(rect(0x00000000, 6), rect(ORANGE, 6))); }

    /** Button used through the whole app.  Labels matching a translated
     *  ICONS key get that entry's icon. */
    static Button button(Context c, String text) {
        Button b = new Button(c);
        b.setText(text);
        b.setTextColor(TEXT);
        b.setTextSize(13);
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(36));
        b.setMinWidth(dp(36));
        b.setPadding(dp(10), 0, dp(10), 0);
        // This default look is replaced by flat when the button is placed in a toolbar.
        b.setBackgroundDrawable(states(rect(0xFF474747, 6), rect(ORANGE, 6)));
        for (String[] m : ICONS)                                  // {label key, icon, "t"|""}
            if (Tr.t(m[0]).equals(text)) {
                if (m[2].length() == 0) b.setText("");            // icon-only entries drop the caption
                icon(b, m[1]);
                break;
            }
        return b;
    }
    private static final String[][] ICONS = {                      // {label key, icon asset, keep caption}
        {"<",          "back",   ""}, {">",          "fwd",  ""}, {"+",          "plus", ""},
        {"\u2191",     "up",     ""},
        {"Acima",      "up",     "t"}, {"In\u00edcio",  "home",  "t"},
        {"Raiz /",     "open",   "t"}, {"Nova pasta","newfolder","t"},
        {"Colar",      "paste",  "t"}, {"Atualizar","refresh","t"},
        {"Recarregar", "refresh","t"}, {"Novo",     "new",    "t"},
        {"Abrir",      "open",   "t"}, {"Salvar",   "save",   "t"},
        {"Salvar como","save",   "t"},
        {"Ajustar",    "fit",    "t"}, {"Extrair tudo","extract","t"},
        {"Criar ZIP",  "plus",   "t"},
        {"Abrir em outro app","open", "t"},
        {"Limpar",     "trash",  "t"},
    };

    static TextView label(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        return t;
    }

    /** Rounded colour tile holding a short glyph. */
    static TextView tile(Context c, String s, int color, int px) {
        TextView t = new TextView(c);
        t.setText(s); t.setGravity(Gravity.CENTER); t.setTextColor(0xFFFFFFFF);
        // Glyphs of up to two characters get 0.42 of px as sp, longer ones 0.26, so px 40 gives
        // 16.8 sp or 10.4 sp.
        t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextSize(px * (s.length() > 2 ? .26f : .42f));
        // rect converts the radius as dp, so the corner is 22% of px scaled by density.
        t.setBackgroundDrawable(rect(color, px * .22f));
        return t;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }

    /** Horizontally-scrolling single-row toolbar; Button items get the flat style. */
    static View toolbar(Context c, View... items) {
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setBackgroundColor(0xFF353535);
        LinearLayout l = row(c);
        l.setPadding(dp(4), dp(3), dp(4), dp(3));
        for (View v : items) {
            // Replaces the background set by button with the transparent style; other views keep
            // their own look.
            if (v instanceof Button) flat((Button) v);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP, WRAP);
            p.setMargins(dp(2), 0, dp(2), 0); l.addView(v, p);
        }
        // The scroll view holds the single row, which scrolls when the items are wider than the
        // screen.
        hs.addView(l);
        LinearLayout box = new LinearLayout(c); box.setOrientation(LinearLayout.VERTICAL);
        box.addView(hs, new LinearLayout.LayoutParams(MATCH, WRAP));
        View line = new View(c); line.setBackgroundColor(0xFF1E1E1E);        // 1px divider
        // The height is 1 raw pixel, not dp, so the divider stays a hairline on every density.
        box.addView(line, new LinearLayout.LayoutParams(MATCH, 1));
        return box;
    }

    static ImageView imgD(Context c, Drawable d) {
        ImageView v = new ImageView(c); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageDrawable(d); return v;
    }

    /** 16-colour swatch grid offered by pickColor. */
    static final int[] PALETTE = {
        0xFF000000,0xFF7F7F7F,0xFFFFFFFF,0xFFE53935,0xFFFB8C00,0xFFFDD835,0xFF43A047,0xFF00ACC1,
        0xFF1E88E5,0xFF5E35B1,0xFFD81B60,0xFF6D4C41,0xFFFFCDD2,0xFFFFE0B2,0xFFC8E6C9,0xFFBBDEFB };
    interface Int { void got(int v); }
    static void pickColor(Context c, Int cb) {
        // A one-element array lets the click listeners reach the dialog, which is only assigned
        // after show; taps arrive in later main-thread events, by which time it is set.
        android.app.AlertDialog[] dlg = new android.app.AlertDialog[1];
        LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(10), dp(10), dp(10), dp(10));
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(c);
            for (int k = 0; k < 4; k++) {
                // Row-major indexing, r * 4 + k, covers PALETTE entries 0 to 15 in order.
                final int color = PALETTE[r * 4 + k];
                View v = new View(c);
                v.setBackgroundDrawable(rect(color, 6));
                v.setOnClickListener(new View.OnClickListener() {
                    // Closes the dialog before calling back, so the callback may open another
                    // dialog.
                    @Override public void onClick(View x) { dlg[0].dismiss(); cb.got(color); }});
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44));
                p.setMargins(dp(4), dp(4), dp(4), dp(4));
                row.addView(v, p);
            }
            col.addView(row);
        }
        // There are no buttons; the dialog ends either on a swatch tap or by being cancelled,
        // which never calls cb.
        dlg[0] = new android.app.AlertDialog.Builder(c).setView(col).show();
    }

    static void toast(Context c, String s) { android.widget.Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Labels and actions are parallel lists kept aligned by add, so the index of a tapped item
     * selects its Runnable.
     */
    static final class Menu {
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<Runnable> acts = new ArrayList<Runnable>();
        /**
         * Returns this so calls can be chained before show.
         */
        Menu add(String label, Runnable r) { labels.add(label); acts.add(r); return this; }
        void show(Context c, String title) {
            final AlertDialog.Builder b = new AlertDialog.Builder(c);
            if (title != null) b.setTitle(title);
            b.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                // i is the position in labels at the time show was called.
                @Override public void onClick(DialogInterface d, int i) { acts.get(i).run(); }
            });
            b.show();
        }
    }

    /** One-field prompt; on OK the callback gets the trimmed text. */
    interface Str { void got(String s); }
    static void prompt(Context c, String title, String initial, final Str cb) {
        final EditText e = new EditText(c);
        // Puts the cursor after the initial text.
        e.setText(initial); e.setSingleLine(true); e.setSelection(e.getText().length());
        new AlertDialog.Builder(c).setTitle(title).setView(e)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { cb.got(e.getText().toString().trim()); }})
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    static void confirm(Context c, String msg, final Runnable yes) {
        new AlertDialog.Builder(c).setMessage(msg)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // yes runs only on OK; cancelling does nothing.
                @Override public void onClick(DialogInterface d, int w) { yes.run(); }})
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Run blocking work off the UI thread, land the result back on it. */
    interface Job { void run() throws Exception; }
    /**
     * Starts a new thread on each call. ok is posted only if the Job returns normally. Any
     * Throwable, including Errors, is posted to err instead, so both callbacks run on the main
     * thread and never on the worker.
     */
    static void async(final Job j, final Runnable ok, final Str err) {
        new Thread(new Runnable() {
            @Override public void run() {
                try { j.run(); MAIN.post(ok); }
                catch (final Throwable t) { MAIN.post(new Runnable() {
                    // When the message is null, String.valueOf falls back to the throwable's
                    // toString, so err never receives null.
                    @Override public void run() { err.got(String.valueOf(t.getMessage() != null ? t.getMessage() : t)); }}); }
            }
        }).start();
    }
}
