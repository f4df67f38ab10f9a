/*
 * Stores a list of JSON descriptors in preferences under "desk_items" and builds one child view
 * for each. Descriptors for apps, app folders, paths and URLs become icons on a grid, and those
 * whose type starts with "w_" become widgets that can be moved and resized freely. Each descriptor
 * object is shared by the items list, its view and that view's touch handlers, so handlers edit
 * the JSON in place and then call save, or saveSoon while a note is being typed. Icons keep a grid
 * col/row and snap to a free cell when released, while widgets keep x, y, w and h in dp. One
 * ticker on Ui.MAIN runs the clock and monitor updaters every two seconds, and destroy stops it
 * and writes any pending changes.
 */
package com.valrito;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Área de trabalho móvel: ícones/pastas de app posicionáveis, atalhos e widgets
 *  (notas, relógio, monitor). */
class DesktopSurface extends FrameLayout {
    /**
     * Note backgrounds are picked by the note's "color" field modulo this length, so the stored
     * index cycles through these five entries.
     */
    private static final int[] NOTE_COLORS = {0xFFFFF59D, 0xFFA5D6A7, 0xFF90CAF9, 0xFFF8BBD0, 0xFFFFCC80};

    /**
     * Descriptors in display order; listeners change these objects in place and save serializes
     * the whole list.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Update callbacks for live widgets; refresh clears the list, and each callback removes itself
     * once its widget is detached.
     */
    private final ArrayList<Runnable> ticks = new ArrayList<>();
    /**
     * Icon cell width, cell height and outer margin in pixels; column 2 starts at pad + 2 * cw.
     */
    private final int cw = Ui.dp(88), ch = Ui.dp(96), pad = Ui.dp(10);
    private final ValritoActivity activity;
    private final GestureDetector gd;

    /**
     * Loads the saved descriptors, builds the views and starts the ticker; if the JSON is
     * malformed, the objects parsed before the failure are still kept.
     */
    DesktopSurface(final ValritoActivity act) {
        super(act);
        activity = act;
        // onDown must return true so the detector keeps receiving the gesture and can report a
        // long press, which opens the background menu.
        gd = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) { return true; }
            public void onLongPress(MotionEvent e) { emptyMenu(); }
        });
        setClickable(true);
        try {
            JSONArray arr = new JSONArray(act.prefs.getString("desk_items", "[]"));
            for (int i = 0; i < arr.length(); i++) items.add(arr.getJSONObject(i));
        } catch (JSONException ignored) {}
        refresh();
        // First tick after one second; the ticker then reschedules itself every two seconds.
        Ui.MAIN.postDelayed(ticker, 1000);
    }

    /**
     * Consumes every touch that reaches the background so the detector sees whole gestures; icons
     * and widget strips handle their own touches first.
     */
    @Override public boolean onTouchEvent(MotionEvent e) { gd.onTouchEvent(e); return true; }

    /**
     * Removes both pending callbacks and then saves at once, so a debounced note save that was
     * still waiting is written now.
     */
    void destroy() {
        Ui.MAIN.removeCallbacks(ticker);
        Ui.MAIN.removeCallbacks(saver);
        save();
    }

    /**
     * Rebuilds from scratch; ticks is cleared because the old widget views are discarded and the
     * new ones register again through live.
     */
    void refresh() {
        removeAllViews();
        ticks.clear();
        // Descriptors whose app or folder no longer resolves stay in items but get no view.
        for (JSONObject o : items) {
            View v = build(o);
            if (v != null) addView(v);
        }
    }

    void save() {
        JSONArray arr = new JSONArray();
        for (JSONObject o : items) arr.put(o);
        // commit writes synchronously on the calling thread.
        activity.prefs.edit().putString("desk_items", arr.toString()).commit();
    }

    private final Runnable saver = new Runnable() { public void run() { save(); } };
    /**
     * Debounce: each call restarts a 700 ms timer, so a burst of keystrokes produces one write 700
     * ms after the last one.
     */
    private void saveSoon() {
        Ui.MAIN.removeCallbacks(saver);
        Ui.MAIN.postDelayed(saver, 700);
    }

    private final Runnable ticker = new Runnable() {
        public void run() {
            // Iterates over a copy because a callback may remove itself from ticks while this loop
            // runs.
            for (Runnable r : new ArrayList<>(ticks)) r.run();
            Ui.MAIN.postDelayed(this, 2000);
        }
    };

    /**
     * Lets callers set keys without a try block; a JSONException from put is dropped and the key
     * is left unset.
     */
    private static void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (JSONException ignored) {} }
    /**
     * Converts pixels back to dp for storage; for example, 300 px at density 2.0 is stored as 150.
     */
    private int dpOf(int px) { return Math.round(px / Ui.density); }

    /**
     * Returns null for an app key or folder id that no longer exists, and refresh and place skip
     * null. Every other type without the w_ prefix, including "url" and "path", becomes an icon.
     */
    private View build(JSONObject o) {
        String t = o.optString("type");
        if (t.equals("app") && !Catalog.exists(activity, o.optString("key"))) return null;
        if (t.equals("folder") && !Folders.exists(activity.prefs, o.optString("id"))) return null;
        return t.startsWith("w_") ? widget(o) : icon(o);
    }

    private String labelOf(JSONObject o) {
        // A custom name set through Rename takes priority over the derived label.
        String n = o.optString("name", "");
        if (n.length() > 0) return n;
        String t = o.optString("type");
        if (t.equals("app")) return Catalog.label(activity, o.optString("key"));
        if (t.equals("folder")) return Folders.name(activity.prefs, o.optString("id"));
        if (t.equals("url")) return o.optString("url").replaceFirst("^https?://", "");
        // Paths and any other type fall through here; the root path has an empty file name and is
        // shown as "/".
        String nm = new File(o.optString("path")).getName();
        return nm.length() == 0 ? "/" : nm;
    }

    private View iconView(JSONObject o) {
        String t = o.optString("type");
        if (t.equals("app")) return Catalog.icon(activity, o.optString("key"));
        if (t.equals("folder")) {
            return new FolderIcon(activity, FolderDialog.icons(activity, o.optString("id")));
        }
        if (t.equals("url")) return Ui.img(activity, "ic_browser");
        return Ui.img(activity, FileManagerApp.iconFor(new File(o.optString("path"))));
    }

    private View icon(final JSONObject o) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), Ui.dp(4));
        l.addView(iconView(o), new LinearLayout.LayoutParams(Ui.dp(48), Ui.dp(48)));
        TextView t = Ui.label(activity, labelOf(o), 11, 0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setShadowLayer(3, 0, 1, 0xFF000000);
        l.addView(t, new LinearLayout.LayoutParams(-1, -2));
        // Fixed cell width with wrapped height; the margins place the icon at its stored grid
        // cell.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(cw, -2);
        p.leftMargin = pad + o.optInt("col") * cw;
        p.topMargin = pad + o.optInt("row") * ch;
        l.setLayoutParams(p);

        // A single handler tells three gestures apart: a drag past the threshold, a hold of 600 ms
        // without moving, or a plain tap.
        l.setOnTouchListener(new View.OnTouchListener() {
            // Per-icon gesture state: the raw start point, the margins when the touch began,
            // whether the drag threshold was passed, and whether the long-press menu has already
            // opened.
            float sx, sy; int ox, oy; boolean moved, longed;
            final Runnable lp = new Runnable() {
                // Runs 600 ms after the finger goes down unless a drag has started; it sets longed
                // so that the later UP does not also open the item.
                public void run() { if (!moved) { longed = true; iconMenu(o); } }
            };
            public boolean onTouch(View v, MotionEvent e) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used so that moving the view does not shift
                        // the reference point of the deltas.
                        sx = e.getRawX(); sy = e.getRawY(); ox = p.leftMargin; oy = p.topMargin;
                        moved = false; longed = false;
                        Ui.MAIN.postDelayed(lp, 600);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                        // A Manhattan distance above 10 dp starts a drag and cancels the long
                        // press; for example, 6 dp across plus 5 dp down is 11 dp, which counts as
                        // a drag.
                        if (!moved && Math.abs(dx) + Math.abs(dy) > Ui.dp(10)) { moved = true; Ui.MAIN.removeCallbacks(lp); }
                        if (moved) {
                            // Margins are only kept non-negative here; snap later limits them to
                            // the grid.
                            p.leftMargin = Math.max(0, ox + (int) dx);
                            p.topMargin = Math.max(0, oy + (int) dy);
                            v.setLayoutParams(p);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Ui.MAIN.removeCallbacks(lp);
                        // A drag ends with a snap, and a tap opens the item only when the
                        // long-press menu has not already appeared.
                        if (moved) snap(o, v);
                        else if (!longed) open(o);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture snaps if it was a drag but never opens the item.
                        Ui.MAIN.removeCallbacks(lp);
                        if (moved) snap(o, v);
                        return true;
                }
                return true;
            }
        });
        return l;
    }

    /**
     * Number of rows that fit the height, at least 1 even before layout while the height is still
     * 0.
     */
    private int rows() { return Math.max(1, (getHeight() - pad) / ch); }

    private boolean taken(int col, int row, JSONObject except) {
        for (JSONObject o : items) {
            // Skips the icon being placed and descriptors without a grid position, such as
            // widgets.
            if (o == except || !o.has("col")) continue;
            if (o.optInt("col") == col && o.optInt("row") == row) return true;
        }
        return false;
    }

    /** Primeiro slot livre, em ordem coluna-major a partir de {@code start}. */
    private int[] free(int start, JSONObject except) {
        // Slot n maps to col = n / r and row = n % r; with 5 rows, n = 7 gives column 1, row 2.
        // The loop has no bound but ends, because only a finite number of items can fill slots.
        int r = rows();
        for (int n = Math.max(0, start); ; n++) {
            int col = n / r, row = n % r;
            if (!taken(col, row, except)) return new int[]{col, row};
        }
    }

    private void snap(JSONObject o, View v) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Number of columns that fit the width, at least 1.
        int r = rows(), cols = Math.max(1, (getWidth() - pad) / cw);
        // Rounds to the nearest column and clamps it to 0..cols-1; with pad 20 and cw 176, a
        // leftMargin of 300 gives 280 / 176 ≈ 1.59, which rounds to column 2.
        int col = Math.max(0, Math.min(cols - 1, Math.round((p.leftMargin - pad) / (float) cw)));
        int row = Math.max(0, Math.min(r - 1, Math.round((p.topMargin - pad) / (float) ch)));
        // If another icon holds that cell, the search continues forward in column-major order from
        // it, and the result is not clamped to cols.
        int[] c = taken(col, row, o) ? free(col * r + row, o) : new int[]{col, row};
        put(o, "col", c[0]); put(o, "row", c[1]);
        p.leftMargin = pad + c[0] * cw;
        p.topMargin = pad + c[1] * ch;
        v.setLayoutParams(p);
        // Saves synchronously after every drop.
        save();
    }

    private void open(JSONObject o) {
        String t = o.optString("type");
        if (t.equals("app")) {
            Catalog.launch(activity, o.optString("key"));
        } else if (t.equals("folder")) {
            FolderDialog.show(activity, o.optString("id"));
        } else if (t.equals("url")) {
            activity.openUrl(o.optString("url"));
        } else {
            File f = new File(o.optString("path"));
            // A directory opens in the files app with that directory passed in; anything else goes
            // to openFile.
            if (f.isDirectory()) activity.launch(Apps.byId("files"), f);
            else activity.openFile(f);
        }
    }

    private void iconMenu(final JSONObject o) {
        new Ui.Menu()
                .add(Tr.t("Abrir"), () -> open(o))
                .add(Tr.t("Renomear"), () ->
                        Ui.prompt(activity, Tr.t("Renomear"), labelOf(o), name -> {
                            // An empty name leaves the label unchanged; refresh rebuilds every
                            // view to show the new label.
                            if (name.length() > 0) { put(o, "name", name); save(); refresh(); }
                        }))
                .add(Tr.t("Remover da área de trabalho"), () -> {
                    // Removes only the shortcut descriptor and does not affect the app, folder or
                    // file it points to.
                    items.remove(o); save(); refresh();
                })
                .show(activity, labelOf(o));
    }

    /** Ocupa o primeiro slot livre a partir do (0,0). */
    private void place(JSONObject o) {
        // Passing null as except makes every placed icon count as occupied.
        int[] c = free(0, null);
        put(o, "col", c[0]); put(o, "row", c[1]);
        items.add(o);
        // The descriptor is stored even when build returns null, so it is kept but not shown.
        View v = build(o);
        if (v != null) addView(v);
        save();
    }

    void addApp(String key) {
        final JSONObject o = new JSONObject();
        put(o, "type", "app");
        put(o, "key", key);
        place(o);
    }

    void addFolder(String id) {
        final JSONObject o = new JSONObject();
        put(o, "type", "folder");
        put(o, "id", id);
        place(o);
    }

    private void addPath(String p) {
        final JSONObject o = new JSONObject();
        put(o, "type", "path");
        put(o, "path", p);
        place(o);
    }

    /** Atalho para uma URL; acrescenta http:// se não houver esquema (site). */
    private void addUrl(String u) {
        // A digit after the colon makes it a host and port ("host:8080"), not a scheme.
        String s = u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:(?![0-9]).*") ? u : "http://" + u;
        final JSONObject o = new JSONObject();
        put(o, "type", "url");
        put(o, "url", s);
        place(o);
    }

    /**
     * Each new widget is offset by the count of existing widgets; with n widgets, x = y = 40 + (n
     * % 6) * 24 dp, so the seventh one (n = 6) lands back at 40, 40. Sizes are given in dp.
     */
    private void addWidget(String type, int w, int h) {
        int n = 0; for (JSONObject j : items) if (j.optString("type").startsWith("w_")) n++;
        final JSONObject o = new JSONObject();
        put(o, "type", type);
        put(o, "x", 40 + (n % 6) * 24); put(o, "y", 40 + (n % 6) * 24);
        put(o, "w", w); put(o, "h", h);
        items.add(o);
        // Calls widget directly because widget types have no existence check in build.
        addView(widget(o));
        save();
    }

    private void emptyMenu() {
        new Ui.Menu()
                .add(Tr.t("Adicionar atalho"), () -> shortcutMenu())
                .add(Tr.t("Adicionar widget"), () ->
                        new Ui.Menu()
                                .add(Tr.t("Notas adesivas"), () -> addWidget("w_note", 190, 170))
                                .add(Tr.t("Relógio"), () -> addWidget("w_clock", 200, 96))
                                .add(Tr.t("Monitor"), () -> addWidget("w_mon", 220, 110))
                                .show(activity, Tr.t("Adicionar widget")))
                .add(Tr.t("Nova pasta de apps"), () ->
                        Ui.prompt(activity, Tr.t("Nome da pasta"), "", n -> {
                            // An empty name cancels without creating a folder.
                            if (n.length() == 0) return;
                            // The id returned by Folders.create becomes the id of the new folder
                            // shortcut.
                            addFolder(Folders.create(activity.prefs, n));
                            Ui.toast(activity, Tr.t("Pasta criada. Use \"Mover para pasta\" "
                                    + "no menu de um app (toque longo) para colocar apps nela."));
                        }))
                .add(Tr.t("Papel de parede e configurações"),
                        () -> activity.launch(Apps.byId("settings"), null))
                .show(activity, null);
    }

    /** Constrói um atalho: aplicativo, pasta de apps, arquivo, pasta ou site (URL). */
    private void shortcutMenu() {
        new Ui.Menu()
                .add(Tr.t("Aplicativo do Valrito..."), () -> {
                    // One entry for each app definition, with the shortcut key taken from
                    // Catalog.key.
                    Ui.Menu m = new Ui.Menu();
                    for (AppDef d : Apps.ALL)
                        m.add(Tr.t(d.name), () -> addApp(Catalog.key(d)));
                    m.show(activity, Tr.t("Aplicativo do Valrito..."));
                })
                .add(Tr.t("Pasta de apps..."), () -> {
                    Ui.Menu m = new Ui.Menu();
                    // Each entry is a pair where index 0 is the folder id and index 1 is the name
                    // shown.
                    for (String[] f : Folders.all(activity.prefs))
                        m.add(f[1], () -> addFolder(f[0]));
                    m.show(activity, Tr.t("Pasta de apps..."));
                })
                .add(Tr.t("Arquivo..."), () -> Pick.file(activity, null, null,
                        f -> addPath(f.getAbsolutePath())))
                .add(Tr.t("Pasta do aparelho..."), () -> Pick.dir(activity, null,
                        f -> addPath(f.getAbsolutePath())))
                .add(Tr.t("Site (endereço)..."), () ->
                        Ui.prompt(activity, Tr.t("Endereço do site"), "http://", u -> {
                            if (u.length() > 0) addUrl(u);
                        }))
                .show(activity, Tr.t("Adicionar atalho"));
    }

    // --- widgets ---
    private View widget(final JSONObject o) {
        // Builds a box with a title strip for dragging, a close control, a color dot on notes
        // only, the content area and a resize grip in the corner.
        final String t = o.optString("type");
        boolean note = t.equals("w_note");
        final FrameLayout box = new FrameLayout(activity);
        // Notes take their color from the palette, while the clock and monitor share one
        // translucent dark background.
        int col = note ? NOTE_COLORS[o.optInt("color") % NOTE_COLORS.length] : 0xD0202020;
        box.setBackgroundDrawable(Ui.rect(col, 6));
        // Dark ink on the light note colors and the theme text color on the dark widgets.
        final int ink = note ? 0xFF3A3000 : Ui.TEXT;

        LinearLayout strip = Ui.row(activity);
        strip.setBackgroundDrawable(Ui.rect(0x33000000, 6));
        strip.setPadding(Ui.dp(8), 0, Ui.dp(2), 0);
        TextView title = Ui.label(activity, Tr.t(note ? "Notas adesivas"
                : t.equals("w_clock") ? "Relógio" : "Monitor"), 11, ink);
        title.setSingleLine(true);
        strip.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        if (note) {
            View dot = new View(activity);
            dot.setBackgroundDrawable(Ui.rect(0x66000000, 7));
            dot.setOnClickListener(v -> {
                // Steps to the next color and wraps around; with five colors, index 4 becomes 0.
                put(o, "color", (o.optInt("color") + 1) % NOTE_COLORS.length);
                save();
                box.setBackgroundDrawable(Ui.rect(
                        NOTE_COLORS[o.optInt("color")], 6));
            });
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(Ui.dp(14), Ui.dp(14));
            dotParams.setMargins(Ui.dp(8), 0, Ui.dp(8), 0);
            strip.addView(dot, dotParams);
        }
        TextView x = Ui.label(activity, "×", 18, ink);
        x.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
        // Removal asks for confirmation first; refresh then discards the view, and its ticker
        // entry removes itself.
        x.setOnClickListener(v -> Ui.confirm(activity, Tr.t("Remover este widget?"), () -> {
            items.remove(o); save(); refresh();
        }));
        strip.addView(x);
        box.addView(strip, new FrameLayout.LayoutParams(-1, Ui.dp(26)));

        View content;
        if (note) content = noteContent(o, ink);
        else if (t.equals("w_clock")) content = clockContent(box, ink);
        else content = monitorContent(box, ink);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -1);
        // Places the content below the 26 dp title strip.
        cp.topMargin = Ui.dp(26);
        box.addView(content, cp);

        // Draws three short diagonal strokes in the bottom-right corner as the resize handle.
        View grip = new View(activity) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                p.setColor(ink);
                p.setAlpha(150);
                p.setStrokeWidth(Ui.dp(1.5f));
                int w = getWidth(), h = getHeight();
                for (int i = 1; i <= 3; i++)
                    c.drawLine(w - Ui.dp(4) * i, h - Ui.dp(3), w - Ui.dp(3), h - Ui.dp(4) * i, p);
            }
        };
        box.addView(grip, new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.BOTTOM | Gravity.RIGHT));

        // Stored dp values are converted to pixels, with defaults when the keys are missing.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Ui.dp(o.optInt("w", 200)), Ui.dp(o.optInt("h", 120)));
        p.leftMargin = Ui.dp(o.optInt("x", 40));
        p.topMargin = Ui.dp(o.optInt("y", 40));
        box.setLayoutParams(p);

        strip.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int ox, oy;
            public boolean onTouch(View v, MotionEvent e) {
                // Dragging the strip moves the whole box, and the box's layout params are read
                // fresh on each event.
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) box.getLayoutParams();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY(); ox = p.leftMargin; oy = p.topMargin;
                        // Brings the touched widget above its siblings; this child order lasts
                        // until the next refresh.
                        box.bringToFront();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        p.leftMargin = Math.max(0, ox + (int) (e.getRawX() - sx));
                        p.topMargin = Math.max(0, oy + (int) (e.getRawY() - sy));
                        box.setLayoutParams(p);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Converts the final margins back to dp and saves them, on cancel as well,
                        // so the position at the end of the gesture is kept.
                        put(o, "x", dpOf(p.leftMargin)); put(o, "y", dpOf(p.topMargin));
                        save();
                        return true;
                }
                return true;
            }
        });
        grip.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int sw, sh;
            public boolean onTouch(View v, MotionEvent e) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) box.getLayoutParams();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Resizing starts from the measured size, not the stored dp values.
                        sx = e.getRawX(); sy = e.getRawY(); sw = box.getWidth(); sh = box.getHeight();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The size is kept at no less than 120 by 80 dp.
                        p.width = Math.max(Ui.dp(120), sw + (int) (e.getRawX() - sx));
                        p.height = Math.max(Ui.dp(80), sh + (int) (e.getRawY() - sy));
                        box.setLayoutParams(p);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The final pixel size is stored as dp.
                        put(o, "w", dpOf(p.width)); put(o, "h", dpOf(p.height));
                        save();
                        return true;
                }
                return true;
            }
        });
        return box;
    }

    private View noteContent(final JSONObject o, int ink) {
        EditText et = new EditText(activity);
        et.setBackgroundDrawable(null);
        et.setTextColor(ink);
        et.setHintTextColor(0x66000000);
        et.setHint(Tr.t("Anote aqui..."));
        et.setTextSize(14);
        et.setGravity(Gravity.TOP | Gravity.LEFT);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(8), Ui.dp(4));
        // The saved text is set before the watcher is attached, so loading it does not trigger a
        // save.
        et.setText(o.optString("text", ""));
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit updates the descriptor at once, while the preference write is debounced.
            public void afterTextChanged(Editable e) { put(o, "text", e.toString()); saveSoon(); }
        });
        return et;
    }

    /**
     * Runs the update once so the content is not blank before the first tick, then registers a
     * tick that removes itself once the owner has no parent.
     */
    private void live(final View owner, final Runnable update) {
        update.run();
        ticks.add(new Runnable() {
            public void run() {
                if (owner.getParent() == null) { ticks.remove(this); return; }
                update.run();
            }
        });
    }

    private View clockContent(final View owner, int ink) {
        final TextView t = Ui.label(activity, "", 26, ink);
        t.setGravity(Gravity.CENTER);
        live(owner, () -> {
            Date d = new Date();
            // The preference is read on every tick, so a change to 12/24-hour time shows on the
            // next tick.
            boolean h24 = activity.prefs.getBoolean("h24", true);
            // Time on the first line and the locale's medium date on the second.
            t.setText(new SimpleDateFormat(h24 ? "HH:mm" : "h:mm a", Locale.getDefault()).format(d)
                    + "\n" + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(d));
        });
        return t;
    }

    private View monitorContent(final View owner, int ink) {
        final TextView t = Ui.label(activity, "", 13, ink);
        t.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(6));
        live(owner, () -> {
            long[] m = MonitorApp.meminfo();
            // Percent of m[0] left after subtracting m[1] to m[3]; for example, 4000, 1000, 500
            // and 500 give 50. A zero total shows 0.
            int ram = m[0] > 0 ? (int) ((m[0] - m[1] - m[2] - m[3]) * 100 / m[0]) : 0;
            int bat = 0;
            // Registering with a null receiver only returns the last sticky battery broadcast, or
            // null if there is none.
            Intent b = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Level is scaled to a percentage, and a scale of 0 is treated as 1; for example,
            // level 45 at scale 100 gives 45.
            if (b != null) bat = b.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / Math.max(1, b.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            int sto = 0;
            try {
                StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // The cast to long comes before the multiply, so a large volume does not overflow
                // int.
                long tot = (long) s.getBlockSize() * s.getBlockCount();
                long fr = (long) s.getBlockSize() * s.getAvailableBlocks();
                // Used space as a percentage; any exception from StatFs leaves it at 0.
                sto = tot > 0 ? (int) ((tot - fr) * 100 / tot) : 0;
            } catch (Exception ignored) {}
            t.setText("RAM  " + ram + "%\n" + Tr.t("Bateria") + "  " + bat + "%\n"
                    + Tr.t("Armazenamento") + "  " + sto + "%");
        });
        return t;
    }
}
