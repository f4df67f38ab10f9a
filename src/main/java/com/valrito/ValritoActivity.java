/*
 * Runs a home screen that stacks a wallpaper image, a top status bar, a left dock of shortcuts, an
 * icon surface, a window layer and a hidden app drawer into one view tree built by buildUi. Dock
 * pins, folder membership, language, clock style and wallpaper choice all live in the
 * SharedPreferences file "valrito", and each setter writes there and then re-applies the affected
 * view. The dock rows, the drawer grid and the top bar label are rebuilt from that stored state
 * plus the live window list in desktop. onCreate must build the views before applyWallpaper and
 * refreshDock touch them. It then starts a self-reposting Runnable that refreshes the clock,
 * network and battery text.
 */
package com.valrito;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Launcher + desktop host. Two layers are stacked over the wallpaper:
 * {@link DesktopSurface}, the icon layer, and the {@link Desktop}, whose
 * windows float on top of it. A dock of shortcuts runs along the left edge.
 */
public class ValritoActivity extends Activity {

    /**
     * Bottom layer; applyWallpaper either sets its bitmap and clears its background, or clears its
     * image and sets a gradient background.
     */
    private ImageView wall;
    DesktopSurface surface;
    Desktop desktop;
    /**
     * Holds the dock rows; refreshDock empties and refills it only when the joined key list
     * differs from dockSig.
     */
    private LinearLayout dockList;
    private String dockSig = ""; // rebuild the rows only when pins change
    /**
     * Maps each key that got a dock row to its indicator bar; it is cleared together with the
     * rows, so refreshDock never toggles views that are no longer shown.
     */
    private final HashMap<String, View> dockInd = new HashMap<>();
    private TextView leftLabel;
    private TextView clock, status;
    /**
     * App drawer; its visibility is the open or closed state tested by the dots button,
     * onBackPressed and showApps callers.
     */
    private View overlay;
    private EditText search;
    /**
     * Keys read or written in this class: lang, dock_pins, h24, wall and wallpath; folder data
     * goes through Folders with the same object.
     */
    SharedPreferences prefs;

    /** Default dock pins. */
    static final String DEFAULT_PINS =
            "app:files|app:browser|app:editor|app:media|app:images|app:camera|app:terminal|app:settings";

    /**
     * Order matters: prefs must exist before the language is read, and buildUi must create wall,
     * dockList and desktop before applyWallpaper and refreshDock use them.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.init(this);
        prefs = getSharedPreferences("valrito", MODE_PRIVATE);
        Tr.init(prefs.getString("lang", "auto"));

        buildUi();
        applyWallpaper();
        refreshDock();

        // On API 23+ asks once at startup for both storage permissions when write access is
        // missing, using request code 1, which has no branch of its own in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        // Runs updateStatus at once; the Runnable then reposts itself every 20000 ms until
        // onDestroy removes it.
        tick.run();
    }

    /**
     * Only one action can wait at a time; a second withPermission call before the result arrives
     * replaces the first, so only the later action can run.
     */
    private Runnable pendingPerm;

    /** Asks for a runtime permission on demand, then runs the action. */
    void withPermission(String perm, Runnable ok) {
        // Below API 23 or with the permission already held, the action runs right away; otherwise
        // it runs later from onRequestPermissionsResult, or not at all if denied.
        if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(perm)
                == PackageManager.PERMISSION_GRANTED) {
            ok.run();
            return;
        }
        pendingPerm = ok;
        requestPermissions(new String[]{perm}, 7);
    }

    /**
     * Takes and clears pendingPerm before checking the code, so an action can run at most once;
     * only res[0] is checked because withPermission asks for a single permission, and an empty
     * result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        Runnable r = pendingPerm;
        pendingPerm = null;
        if (code == 7 && r != null) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                r.run();
            } else {
                Ui.toast(this, Tr.t("Permissão negada"));
            }
            return;
        }
    }

    /**
     * commit writes synchronously, so the new tag is stored before recreate runs onCreate again
     * and reads "lang".
     */
    void setLanguage(String tag) {
        prefs.edit().putString("lang", tag).commit();
        recreate();             // onCreate re-initialises Tr with the new language
    }

    /**
     * Lets the user make this app the default home screen: shows the system
     * picker or the home settings, and otherwise explains the manual steps.
     */
    void chooseLauncher() {
        // Resolves which activity answers a HOME intent with MATCH_DEFAULT_ONLY; pkg stays null
        // when nothing resolves.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo cur = getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        String pkg = (cur != null && cur.activityInfo != null)
                ? cur.activityInfo.packageName : null;

        if (getPackageName().equals(pkg)) {
            Ui.toast(this, Tr.t("O Valrito já é a tela inicial"));
            return;
        }
        // Try the picker, then the home settings; on failure fall back to the
        // manual-steps dialog.
        try {
            if (pkg == null || pkg.equals("android")) {  // no default: Android
                startActivity(home.addFlags(                // shows the picker
                        Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // Reached when some other package is the default home; on API 21+ the system home
            // settings screen lets the user switch.
            if (Build.VERSION.SDK_INT >= 21) {
                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                return;
            }
        } catch (Exception ignored) {   // fall through to the manual dialog
        }
        // Shown when another launcher is default below API 21, or when either startActivity above
        // threw; the button opens the details screen of the current default package.
        new AlertDialog.Builder(this)
                .setMessage(Tr.t("Para trocar a tela inicial: abra as informações do launcher atual, toque em \"Limpar padrões\" e depois no botão Home do aparelho. O Android vai perguntar qual usar; escolha o Valrito."))
                .setPositiveButton(Tr.t("Abrir informações"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                // The details screen may be missing on some devices, so any
                                // failure becomes a toast instead of a crash.
                                try {
                                    startActivity(new Intent(Settings
                                            .ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + pkg)));
                                } catch (Exception e) {
                                    Ui.toast(ValritoActivity.this,
                                            Tr.t("Não disponível neste aparelho"));
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ------------------------------------------------------------------
    // UI
    // ------------------------------------------------------------------

    private void buildUi() {
        // Tree: root frame with wall at the bottom, then a vertical body of top bar and a middle
        // row; the row holds the fixed-width dock and the work frame with surface, desktop and
        // overlay stacked in that order.
        FrameLayout root = new FrameLayout(this);

        wall = new ImageView(this);
        wall.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(wall, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // -1, -1 are MATCH_PARENT for both sides, so the body covers the wallpaper completely.
        root.addView(body, -1, -1);
        body.addView(buildTopBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(28)));

        LinearLayout mid = new LinearLayout(this);
        mid.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 makes the middle row take all height left under the top bar.
        body.addView(mid, new LinearLayout.LayoutParams(-1, 0, 1));

        // Dock: fixed width on the LEFT edge of the desktop.
        mid.addView(buildDock(), new LinearLayout.LayoutParams(Ui.dp(60), -1));

        // The work area: a wrapper frame holding the icon surface UNDER the
        // window layer (surface first → it draws first; windows float on it).
        FrameLayout work = new FrameLayout(this);
        // Width 0 with weight 1 gives the work frame all width right of the dock.
        mid.addView(work, new LinearLayout.LayoutParams(0, -1, 1));

        surface = new DesktopSurface(this);
        work.addView(surface, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        desktop = new Desktop(this);
        work.addView(desktop, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // App drawer over everything.
        overlay = buildOverlay();
        // Added last to work, so the drawer draws above the windows but covers only the work area;
        // the dock and its dots button stay reachable to close it.
        overlay.setVisibility(View.GONE);
        work.addView(overlay, -1, -1);

        setContentView(root);
    }

    /**
     * Three labels with equal weight 1 and width 0 split the bar into thirds: focused app name on
     * the left, centred clock, right-aligned status; refreshDock and updateStatus fill them.
     */
    private View buildTopBar() {
        LinearLayout t = new LinearLayout(this);
        t.setBackgroundColor(Ui.BAR);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        leftLabel = Ui.label(this, "Valrito", 12, Ui.TEXT);   // focused app name
        leftLabel.setSingleLine(true);
        clock = Ui.label(this, "", 12, Ui.TEXT);
        clock.setGravity(Gravity.CENTER);
        status = Ui.label(this, "", 12, Ui.TEXT);
        status.setGravity(Gravity.RIGHT);
        t.addView(leftLabel, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        t.addView(clock, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        t.addView(status, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return t;
    }

    /**
     * The stored value is "|"-separated and split with an escaped pipe regex; empty pieces are
     * dropped, so "app:files||app:media" yields two keys, while duplicates are kept.
     */
    ArrayList<String> pins() {
        String s = prefs.getString("dock_pins", DEFAULT_PINS);
        ArrayList<String> l = new ArrayList<>();
        for (String k : s.split("\\|")) if (k.length() > 0) l.add(k);
        return l;
    }

    /**
     * Joins the list back with "|" and commits; refreshDock then sees a new signature and rebuilds
     * the rows.
     */
    void setPins(ArrayList<String> l) {
        prefs.edit().putString("dock_pins", TextUtils.join("|", l)).commit();
        refreshDock();
    }

    /**
     * Backs the drawer grid; applyFilter notifies it after every change to shown.
     */
    private BaseAdapter gridAd;

    /**
     * A scrolling column of rows with weight 1 sits above a 56-unit dots button, so the button
     * stays at the bottom however long the row list grows.
     */
    private View buildDock() {
        LinearLayout dock = new LinearLayout(this);
        dock.setOrientation(LinearLayout.VERTICAL);
        dock.setBackgroundColor(0xE8101010);

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        dockList = new LinearLayout(this);
        dockList.setOrientation(LinearLayout.VERTICAL);
        dockList.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        sv.addView(dockList, -1, -2);
        dock.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // Apps button at the very bottom — a 3x3 dot grid.
        View dots = new View(this) {
            // Allocated once per view instead of on every draw.
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            protected void onDraw(Canvas c) {
                p.setColor(0xFFFFFFFF);
                // Nine dots at offsets -1, 0, 1 times gap on each axis from the centre; for
                // example the top-left dot sits at cx - gap, cy - gap.
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                float gap = Ui.dp(8);
                for (int i = -1; i <= 1; i++)
                    for (int j = -1; j <= 1; j++)
                        c.drawCircle(cx + i * gap, cy + j * gap, Ui.dp(1.8f), p);
            }
        };
        dots.setClickable(true);
        dots.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (overlay.getVisibility() == View.VISIBLE) hideApps();
                else showApps();
            }
        });
        dock.addView(dots, new LinearLayout.LayoutParams(-1, Ui.dp(56)));
        return dock;
    }

    /** Rebuilds the dock rows when the set of keys changes and updates the open indicators. */
    void refreshDock() {
        // Returns early until buildUi has created both dockList and desktop.
        if (dockList == null || desktop == null) return;

        // Pins come first in stored order; built-in apps with at least one open window are
        // appended after them in Apps.ALL order.
        ArrayList<String> keys = pins();
        // grouping: open apps not yet pinned still get a row
        for (AppDef d : Apps.ALL) {
            String k = Catalog.key(d);
            if (!keys.contains(k) && !desktop.windowsOf(d.id).isEmpty()) keys.add(k);
        }

        // Example: pins "app:files|app:browser" plus an open unpinned editor give
        // "app:files|app:browser|app:editor"; opening or closing an unpinned app changes the
        // signature and rebuilds, while a pinned app only toggles its indicator.
        String sig = TextUtils.join("|", keys);
        if (!sig.equals(dockSig)) {                   // rebuild rows
            dockSig = sig;
            dockList.removeAllViews();
            dockInd.clear();
            for (final String k : keys) {
                // Such keys stay in the pins and in the signature but get no row and no indicator
                // entry.
                if (!Catalog.exists(this, k)) continue;   // hide uninstalled
                dockList.addView(dockItem(k),
                        new LinearLayout.LayoutParams(-1, Ui.dp(52)));
            }
        }
        // update left edge indicators + label from the live state
        for (Map.Entry<String, View> e : dockInd.entrySet()) {
            AppDef d = Catalog.def(e.getKey());
            boolean open = d != null && !desktop.windowsOf(d.id).isEmpty();
            e.getValue().setVisibility(open ? View.VISIBLE : View.GONE);
        }
        // No focused window, or a minimized one, puts the plain name back.
        AppWindow f = desktop.focused;       // top bar shows the active app name
        leftLabel.setText(f == null || f.isMinimized() ? "Valrito" : f.app.title());
    }

    /**
     * A frame with the indicator bar on the left edge and the icon centred; registering the bar in
     * dockInd lets refreshDock toggle it without rebuilding the row.
     */
    private View dockItem(final String key) {
        FrameLayout f = new FrameLayout(this);

        View ind = new View(this);                    // open-window indicator
        ind.setBackgroundDrawable(Ui.rect(Ui.ORANGE, 2));
        ind.setVisibility(View.GONE);
        f.addView(ind, new FrameLayout.LayoutParams(Ui.dp(3), Ui.dp(24),
                Gravity.CENTER_VERTICAL | Gravity.LEFT));
        dockInd.put(key, ind);

        f.addView(Catalog.icon(this, key), new FrameLayout.LayoutParams(
                Ui.dp(44), Ui.dp(44), Gravity.CENTER));
        f.setBackgroundDrawable(Ui.states(
                new ColorDrawable(0x00000000),
                new ColorDrawable(0x33FFFFFF)));
        // Keys with an AppDef go to desktop.dockClick; any other key, such as an installed app,
        // goes to Catalog.launch.
        f.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppDef d = Catalog.def(key);
                if (d != null) desktop.dockClick(d);
                else Catalog.launch(ValritoActivity.this, key);
            }
        });
        // Returning true consumes the long press, so no click follows it.
        f.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { dockMenu(key); return true; }
        });
        return f;
    }

    /**
     * p is a fresh list from pins(); the toggle item edits it and setPins stores it. "Nova janela"
     * always opens another window with no file, and the close-all item is offered only if windows
     * exist when the menu is built.
     */
    private void dockMenu(final String key) {
        final AppDef d = Catalog.def(key);
        final ArrayList<String> p = pins();
        final boolean pinned = p.contains(key);
        Ui.Menu m = new Ui.Menu();
        if (d != null) m.add(Tr.t("Nova janela"), new Runnable() { public void run() {
            launch(d, null);
        }});
        m.add(Tr.t(pinned ? "Desafixar da dock" : "Fixar na dock"), new Runnable() { public void run() {
            if (pinned) p.remove(key); else p.add(key);
            setPins(p);
        }});
        if (d != null && !desktop.windowsOf(d.id).isEmpty()) {
            m.add(Tr.t("Fechar todas as janelas"), new Runnable() { public void run() {
                // windowsOf is read again when the item is chosen, so windows opened or closed
                // while the menu was up are included.
                for (AppWindow w : desktop.windowsOf(d.id)) w.requestClose();
                    }});
        }
        m.show(this, Catalog.label(this, key));
    }

    /** Long-press menu for app entries. */
    void appMenu(final String key, final Runnable after) {
        final ArrayList<String> p = pins();
        final boolean pinned = p.contains(key);
        Ui.Menu m = new Ui.Menu();
        m.add(Tr.t(pinned ? "Desafixar da dock" : "Fixar na dock"), new Runnable() { public void run() {
            if (pinned) p.remove(key); else p.add(key);
            setPins(p);
        }});
        m.add(Tr.t("Adicionar à área de trabalho"), new Runnable() { public void run() {
            surface.addApp(key);
        }});
        m.add(Tr.t("Mover para pasta..."), new Runnable() { public void run() {
            moveToFolder(key, after);
        }});
        // The remove-from-folder item appears only when the key currently belongs to a folder.
        if (Folders.of(prefs, key).length() > 0)
            m.add(Tr.t("Tirar da pasta"), new Runnable() { public void run() {
                Folders.put(prefs, key, "");
                after.run();
                foldersChanged();
            }});
        m.show(this, Catalog.label(this, key));
    }

    /**
     * Each entry from Folders.all is used as an id at index 0 and a display name at index 1; every
     * choice writes the membership, then runs after, then foldersChanged.
     */
    private void moveToFolder(final String key, final Runnable after) {
        Ui.Menu m = new Ui.Menu();
        for (final String[] f : Folders.all(prefs)) {
            m.add(f[1], new Runnable() { public void run() {
                Folders.put(prefs, key, f[0]);
                after.run();
                foldersChanged();
            }});
        }
        m.add(Tr.t("Nova pasta..."), new Runnable() { public void run() {
            Ui.prompt(ValritoActivity.this, Tr.t("Nome da pasta"), "", text -> {
                // An empty name creates no folder and leaves the membership unchanged.
                if (text.length() == 0) return;
                Folders.put(prefs, key, Folders.create(prefs, text));
                after.run();
                foldersChanged();
            });
        }});
        m.add(Tr.t("Menu principal (sem pasta)"), new Runnable() { public void run() {
            Folders.put(prefs, key, "");
            after.run();
            foldersChanged();
        }});
        m.show(this, Tr.t("Mover para pasta"));
    }

    /**
     * Delete is offered only for folders Folders.isSystem rejects; rename ignores an empty name.
     */
    private void folderMenu(final String id) {
        Ui.Menu m = new Ui.Menu();
        m.add(Tr.t("Abrir"), new Runnable() { public void run() { FolderDialog.show(ValritoActivity.this, id); } });
        m.add(Tr.t("Renomear"), new Runnable() { public void run() {
            Ui.prompt(ValritoActivity.this, Tr.t("Renomear"), Folders.name(prefs, id), text -> {
                if (text.length() > 0) {
                    Folders.rename(prefs, id, text);
                    foldersChanged();
                }
            });
        }});
        m.add(Tr.t("Adicionar à área de trabalho"), new Runnable() { public void run() { surface.addFolder(id); } });
        if (!Folders.isSystem(id))
            m.add(Tr.t("Excluir pasta"), new Runnable() { public void run() { Folders.delete(prefs, id); foldersChanged(); } });
        m.show(this, Folders.name(prefs, id));
    }

    /**
     * Refreshes every view that shows folders: the surface, the drawer with the current query, and
     * the dock, whose signature is reset so the rows are rebuilt even though the key list did not
     * change.
     */
    void foldersChanged() {
        surface.refresh();
        applyFilter(search.getText().toString());
        dockSig = "";      // force the dock rows to rebuild
        refreshDock();
    }

    // ------------------------------------------------------------------
    // App drawer
    // ------------------------------------------------------------------

    static final class Entry {
        /**
         * In this class an Entry takes one of three shapes: a built-in app with def set, an
         * installed app with key and icon, or a folder with folder and label.
         */
        AppDef def; Intent launch; String label; Drawable icon;
        String key;                       // catalog key, for long-press menu
        String folder;                    // folder id when this is a folder
    }

    /**
     * all holds built-ins then installed apps; shown is the filtered list behind gridAd; installed
     * keeps the last background query, so reopening the drawer shows the previous list at once.
     */
    private final ArrayList<Entry> all = new ArrayList<>();
    private final ArrayList<Entry> shown = new ArrayList<>();
    private final ArrayList<Entry> installed = new ArrayList<>();

    private View buildOverlay() {
        LinearLayout o = new LinearLayout(this);
        o.setOrientation(LinearLayout.VERTICAL);
        o.setBackgroundColor(0xF2150812);
        o.setPadding(Ui.dp(24), Ui.dp(14), Ui.dp(24), Ui.dp(8));
        o.setClickable(true); // swallow touches so they don't reach the desktop

        search = new EditText(this);
        search.setHint(Tr.t("Pesquisar aplicativos"));
        search.setSingleLine(true);
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.SUB);
        // Filters after each edit; showApps clearing the text also passes through here.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { applyFilter(s.toString()); }
        });
        o.addView(search, new LinearLayout.LayoutParams(-1, -2));

        GridView grid = new GridView(this);
        // autofit rows: as many 96dp columns as fit — stretched evenly so
        // the grid covers the full screen width in any orientation
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Ui.dp(96));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(Ui.dp(14));
        grid.setPadding(0, Ui.dp(14), 0, 0);
        // Builds a new cell on every call without reusing cv; the icon is a FolderIcon for
        // folders, the "ic_" resource for built-ins, or the loaded drawable for installed apps.
        gridAd = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int i) { return shown.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View cv, ViewGroup p) {
                Entry e = shown.get(i);
                LinearLayout l = new LinearLayout(ValritoActivity.this);
                l.setOrientation(LinearLayout.VERTICAL);
                l.setGravity(Gravity.CENTER_HORIZONTAL);
                View ic;
                if (e.folder != null)
                    ic = new FolderIcon(ValritoActivity.this,
                            FolderDialog.icons(ValritoActivity.this, e.folder));
                else if (e.def != null)
                    ic = Ui.img(ValritoActivity.this, "ic_" + e.def.id);
                else ic = Ui.imgD(ValritoActivity.this, e.icon);
                l.addView(ic, new LinearLayout.LayoutParams(Ui.dp(52), Ui.dp(52)));
                TextView t = Ui.label(ValritoActivity.this, e.label, 12, Ui.TEXT);
                t.setGravity(Gravity.CENTER); t.setMaxLines(2);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
                tp.topMargin = Ui.dp(4); l.addView(t, tp);
                return l;
            }
        };
        grid.setAdapter(gridAd);
        // Folders open their dialog and leave the drawer open; apps close the drawer first and
        // then launch by catalog key.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Entry e = shown.get(pos);
                if (e.folder != null) {            // folders open in a dialog
                    FolderDialog.show(ValritoActivity.this, e.folder);
                    return;
                }
                hideApps();
                Catalog.launch(ValritoActivity.this, e.key);
            }
        });
        // The after callback re-applies the current query so moved apps disappear from or reappear
        // in the grid.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                Entry e = shown.get(pos);
                if (e.folder != null) folderMenu(e.folder);
                else appMenu(e.key, new Runnable() { public void run() {
                    applyFilter(search.getText().toString());   // refresh the grid
                }});
                return true;
            }
        });
        o.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        return o;
    }

    /**
     * Clears the query and shows the drawer, fills it from built-ins, folders and the previous
     * installed list, then replaces installed from a fresh background query.
     */
    void showApps() {
        search.setText("");
        overlay.setVisibility(View.VISIBLE);
        rebuildAll();                    // built-ins + folders first, instantly
        // doInBackground only uses the package manager and its own list; installed, all and shown
        // are changed only in onPostExecute on the UI thread. Each call starts a new task, and
        // each finishing task replaces installed again.
        new AsyncTask<Void, Void, ArrayList<Entry>>() {
            protected ArrayList<Entry> doInBackground(Void... p) {
                PackageManager pm = getPackageManager();
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> l = pm.queryIntentActivities(i, 0);
                ArrayList<Entry> out = new ArrayList<>();
                for (ResolveInfo ri : l) {
                    // Skips this app's own launcher entry so the home screen is not listed in its
                    // own drawer.
                    if (ri.activityInfo.packageName.equals(getPackageName()))
                        continue;
                    ComponentName cn = new ComponentName(
                            ri.activityInfo.packageName, ri.activityInfo.name);
                    Entry e = new Entry();
                    e.key = Catalog.key(cn);
                    e.label = String.valueOf(ri.loadLabel(pm));
                    e.icon = ri.loadIcon(pm);
                    out.add(e);
                }
                // Case-insensitive by label, so "camera" and "Calendar" sort together.
                Collections.sort(out, new Comparator<Entry>() {
                    public int compare(Entry a, Entry b) {
                        return a.label.compareToIgnoreCase(b.label);
                    }
                });
                return out;
            }
            protected void onPostExecute(ArrayList<Entry> r) {
                installed.clear();
                installed.addAll(r);
                rebuildAll();
            }
        }.execute();
    }

    /**
     * Built-ins keep Apps.ALL order, unsorted, ahead of the sorted installed apps; labels come
     * from Tr.t on each rebuild.
     */
    private void rebuildAll() {
        all.clear();
        for (AppDef d : Apps.ALL) {    // built-in apps with translated labels
            Entry e = new Entry();
            e.key = Catalog.key(d);
            e.label = Tr.t(d.name);
            e.def = d;
            all.add(e);
        }
        all.addAll(installed);
        applyFilter(search.getText().toString());
    }

    /**
     * Also hides the soft keyboard using the search field's window token.
     */
    void hideApps() {
        overlay.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Both sides are lower-cased with the default locale, so query "MU" matches a label "Music".
     * An empty query shows non-empty folders and then apps outside any folder; any other query
     * matches all apps, foldered ones included, and no folders.
     */
    private void applyFilter(String q) {
        q = q.toLowerCase(Locale.getDefault());
        shown.clear();
        if (q.length() == 0) {
            // Default view: folders first (only the non-empty ones), then
            // the loose apps. With a query it's a flat filter, folders out.
            for (String[] f : Folders.all(prefs)) {
                if (Folders.members(this, prefs, f[0]).isEmpty()) continue;
                Entry e = new Entry();
                e.folder = f[0]; e.label = f[1]; shown.add(e);
            }
            for (Entry e : all)
                if (Folders.of(prefs, e.key).length() == 0) shown.add(e);
        } else {
            for (Entry e : all) {
                if (e.label.toLowerCase(Locale.getDefault()).contains(q)) shown.add(e);
            }
        }
        gridAd.notifyDataSetChanged();
    }

    // ------------------------------------------------------------------
    // Behavior
    // ------------------------------------------------------------------

    void launch(AppDef d, File f) {
        // Each call makes a new app and adds it to desktop before open is called; a null file
        // leaves the window empty.
        DeskApp a = Apps.create(d.id, this);
        desktop.add(a);
        if (f != null) a.open(f);
    }

    /**
     * Always opens a new window; the cast requires Apps.create("browser") to return a BrowserApp,
     * otherwise it throws ClassCastException.
     */
    void openUrl(String url) {
        DeskApp a = Apps.create("browser", this);
        desktop.add(a);
        ((BrowserApp) a).openUrl(url);
    }

    // Picks the app by file extension and opens the file in a new window
    void openFile(File f) {
        // Examples: "photo.webp" opens in images, "data.csv" in sheet, "page.htm" in browser; any
        // extension missing from these lists opens in editor.
        String ext = Fs.ext(f.getName());
        String id;
        if (Fs.in(ext, "png", "jpg", "jpeg", "gif", "bmp", "webp")) id = "images";
        else if (ext.equals("pdf")) id = "pdf";
        else if (Fs.in(ext, "zip", "jar", "apk", "tar", "tgz", "gz")) id = "archive";
        else if (Fs.in(ext, "docx", "odt")) id = "writer";
        else if (Fs.in(ext, "xlsx", "ods", "csv")) id = "sheet";
        else if (Fs.in(ext, "pptx", "odp")) id = "slides";
        else if (Fs.in(ext, "mp3", "m4a", "ogg", "wav", "aac", "flac", "mid", "amr")) id = "music";
        else if (Fs.in(ext, "mp4", "3gp", "mkv", "webm", "avi")) id = "media";
        else if (Fs.in(ext, "html", "htm")) id = "browser";
        else id = "editor"; // everything else opens in the editor
        // launch reads d.id, so Apps.byId must return an AppDef for every id chosen above.
        launch(Apps.byId(id), f);
    }

    /**
     * Keeps the status bar current; onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        public void run() { updateStatus(); Ui.MAIN.postDelayed(this, 20000); }
    };

    /**
     * Shows day, short month and time in 24-hour form unless "h24" is false, which switches to
     * 12-hour time with AM/PM.
     */
    void updateStatus() {
        boolean h24 = prefs.getBoolean("h24", true);
        clock.setText(new SimpleDateFormat(h24 ? "d MMM  HH:mm" : "d MMM  h:mm a",
                Locale.getDefault()).format(new Date()));

        // Wi-Fi or mobile text when a connected network exists; any exception leaves the network
        // part blank.
        String net = Tr.t("Sem rede");
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo n = cm.getActiveNetworkInfo();
            if (n != null && n.isConnected())
                net = n.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : Tr.t("Móvel");
        } catch (Exception e) { net = ""; }

        String bat = "";
        // A null receiver returns the sticky battery intent without registering anything, so
        // nothing needs unregistering.
        Intent b = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b != null) {
            int lv = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int sc = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int st = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean chg = st == BatteryManager.BATTERY_STATUS_CHARGING
                    || st == BatteryManager.BATTERY_STATUS_FULL;
            // Integer percent; level 37 with scale 50 gives 74%, "+" marks charging or full, and a
            // missing level leaves the battery part blank.
            if (lv >= 0 && sc > 0) bat = (chg ? "+" : "") + (lv * 100 / sc) + "%";
        }
        status.setText(net + "   " + bat);
    }

    // ------------------------------------------------------------------
    // Wallpaper
    // ------------------------------------------------------------------

    void applyWallpaper() {
        // Tries three sources: the imported file when "wall" is -1 and a path exists, the bundled
        // bitmap for presets 0 to 3, then a gradient; bitmaps are sized to the longer screen side.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = prefs.getInt("wall", 0);
        String path = prefs.getString("wallpath", null);
        if (w == -1 && path != null) {              // imported picture
            try {
                Bitmap bm = Fs.decode(path,
                        Math.max(dm.widthPixels, dm.heightPixels), true);
                if (bm != null) {
                    wall.setBackgroundDrawable(null);
                    wall.setImageBitmap(bm);
                    return;
                }
            } catch (OutOfMemoryError ignored) { }   // fall through to presets
        }
        // Preset index w picks the bundled resource "wp_" plus the name at that index.
        String[] wn = {"berinjela", "azul", "laranja", "escuro"};
        if (w >= 0 && w < wn.length) {
            try {   // bundled bitmap wallpaper
                Bitmap bm = Ui.bitmapRes(this, "wp_" + wn[w],
                        Math.max(dm.widthPixels, dm.heightPixels), true);
                if (bm != null) {
                    wall.setBackgroundDrawable(null);
                    wall.setImageBitmap(bm);
                    return;
                }
            } catch (OutOfMemoryError ignored) { }
        }
        // radial gradient presets (fallback if an image can't be loaded)
        int[][] pr = {
                {0xFF7A2A6E, 0xFF2C001E}, {0xFF3A3A3A, 0xFF0A0A0A},
                {0xFF2A5298, 0xFF0B1A33}, {0xFFE95420, 0xFF4A1500}};
        // Any index outside the table, including -1 after a failed import, uses gradient 0.
        if (w < 0 || w >= pr.length) w = 0;
        GradientDrawable g = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{pr[w][0], pr[w][1]});
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Radius is 0.75 of the longer screen side; a 1080x1920 screen gives 1440 px.
        g.setGradientRadius(Math.max(dm.widthPixels, dm.heightPixels) * 0.75f);
        g.setGradientCenter(0.5f, 0.5f);
        // Clears the image so the gradient background shows; the bitmap branches clear the
        // background instead.
        wall.setImageDrawable(null);
        wall.setBackgroundDrawable(g);
    }

    /**
     * Stores the preset index and redraws at once.
     */
    void setWallpaper(int preset) {
        prefs.edit().putInt("wall", preset).commit();
        applyWallpaper();
    }

    /** Imported picture: decoded down-sampled, stored by path. */
    void setWallpaperFile(File f) {
        prefs.edit().putInt("wall", -1)
                .putString("wallpath", f.getAbsolutePath()).commit();
        applyWallpaper();
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then gives the focused, non-minimized window's app a
        // chance to consume it.
        if (overlay.getVisibility() == View.VISIBLE) { hideApps(); return; }
        AppWindow f = desktop.focused;
        if (f != null && !f.isMinimized() && f.app.onBack()) return;
        // Home: swallow back so the launcher never closes accidentally.
        moveTaskToBack(true);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Pressing Home while the launcher is already running arrives here, and a HOME intent
        // closes the drawer.
        if (i != null && i.hasCategory(Intent.CATEGORY_HOME)) hideApps();
    }

    /**
     * Pauses every window while the launcher is not in front.
     */
    @Override
    protected void onPause() { super.onPause(); desktop.pauseAll(); }

    @Override
    protected void onResume() {
        super.onResume();
        desktop.resumeAll();
        // Refreshes the status at once instead of waiting up to 20 seconds for the next tick.
        updateStatus();
    }

    @Override
    protected void onDestroy() {
        // Stops the tick first so updateStatus cannot run during teardown, then releases the
        // surface and closes all windows before the activity is destroyed.
        Ui.MAIN.removeCallbacks(tick);
        surface.destroy();
        desktop.closeAll();
        super.onDestroy();
    }
}
