/*
 * Robolectric tests of the Valrito desktop on a landscape 1280x800dp screen. Each test builds the
 * activity with Start.start and acts through views as a user would, calling Start.settle after
 * each action so posted work finishes before the asserts. The static helpers depend on the view
 * tree's order. The first ScrollView holds the dock, and its parent's second child is the drawer
 * button. The first TextViews are the top bar, and the first GridView is the drawer grid.
 * Preferences outlive one activity, so a second Start.start in the same test sees what the first
 * one saved.
 */
package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Desktop jobs 1-5 and 7: top bar, dock, drawer, folders, windows, opening files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DesktopTest {
    static View content(ValritoActivity a) { return a.findViewById(android.R.id.content); }
    /**
     * The dock's rows are the children of the ScrollView's single child, so the count of rows is
     * the count of dock entries.
     */
    static ViewGroup dock(ValritoActivity a) {
        return (ViewGroup) Drive.all(content(a), ScrollView.class).get(0).getChildAt(0);
    }
    /**
     * The drawer button is found by position: it is the second child of the ScrollView's parent,
     * right after the dock.
     */
    static View dots(ValritoActivity a) {
        return ((ViewGroup) Drive.all(content(a), ScrollView.class).get(0).getParent()).getChildAt(1);
    }
    /** Top bar: focused app name, clock, status. */
    static TextView bar(ValritoActivity a, int i) { return Drive.all(content(a), TextView.class).get(i); }

    /** Sends one touch to the window at the view's (x, y). */
    static void touch(View v, int action, float x, float y) {
        // getLocationInWindow turns the view-relative (x, y) into window coordinates, because the
        // event is sent to the root view and must land where the view actually is.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; a metaState of 0 means no modifier keys
        // are held.
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
        // The event goes to the root and not to v, so hit testing, title-bar drags, resize grips
        // and focus changes all run as they would for real input.
        v.getRootView().dispatchTouchEvent(e);
        // The event comes from MotionEvent's pool, so it is handed back once dispatch is done.
        e.recycle();
    }
    /**
     * A drag is a down, a move to the halfway point, a move to the end and an up at the end. With
     * dx = 100 the moves land at x + 50 and x + 100, so both the start of the move and its end are
     * seen.
     */
    static void drag(View v, float x, float y, float dx, float dy) throws InterruptedException {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        Start.settle();
    }

    /** Items of the newest list dialog. */
    static ArrayList<String> items() {
        // Only the first ListView in the newest dialog's decor is read; each item is turned into
        // text with String.valueOf.
        ListView lv = Drive.all(Drive.dialog().getWindow().getDecorView(), ListView.class).get(0);
        ArrayList<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(String.valueOf(lv.getAdapter().getItem(i)));
        return l;
    }
    static GridView grid(ValritoActivity a) { return Drive.all(content(a), GridView.class).get(0); }
    /**
     * Labels are compared after Tr.t, so tests pass the untranslated label. The result is the
     * adapter position, with -1 when no entry matches; position 0 is the first cell.
     */
    static int cell(GridView g, String label) {
        for (int i = 0; i < g.getAdapter().getCount(); i++)
            if (((ValritoActivity.Entry) g.getAdapter().getItem(i)).label.equals(Tr.t(label))) return i;
        return -1;
    }
    static void longPress(GridView g, String label) throws InterruptedException {
        int i = cell(g, label);
        // The long-click listener is called directly with the cell's position as both position and
        // id, so the cell does not have to be laid out and hit by a touch.
        g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(i), i, i);
        Start.settle();
    }
    /**
     * A launcher activity is registered with Robolectric's package manager for the MAIN/LAUNCHER
     * query. It then appears as an installed Android app with the label "Notes" and the component
     * org.example.notes/.Main.
     */
    static void installNotes() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "org.example.notes";
        ri.activityInfo.name = "org.example.notes.Main";
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = "org.example.notes";
        ri.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    @Test
    public void startShowsWallpaperClockNetworkAndBattery() throws Exception {
        // The battery broadcast is sticky and is sent before start, so the activity reads it when
        // it registers. A level of 45 on a scale of 50 is 90 percent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ValritoActivity a = Start.start();
        assertEquals("Valrito", bar(a, 0).getText().toString());
        // The default clock is 24-hour, as the two-digit "HH:MM" ending shows.
        assertTrue(bar(a, 1).getText().toString().matches(".*\\d\\d:\\d\\d"));
        // 45 of 50 gives 90, and the charging status adds the "+" that the expected text holds.
        assertEquals("Mobile   +90%", bar(a, 2).getText().toString());
        SettingsApp s = Drive.open(a, "settings");
        assertEquals(Tr.t("Configurações"), bar(a, 0).getText().toString());
        Drive.find(Drive.view(s), "Relógio de 24 horas").performClick();
        // After the toggle, the clock ends in a 12-hour form with AM or PM.
        assertTrue(bar(a, 1).getText().toString().matches(".*\\d:\\d\\d [AP]M"));
        // an imported picture as wallpaper, kept for the next start
        File pic = new File(Environment.getExternalStorageDirectory(), "wall.png");
        FileOutputStream out = new FileOutputStream(pic);
        // A 64 by 40 PNG is written to external storage so that the picker has a real image to
        // import.
        Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Drive.tap(Drive.view(s), "Usar uma imagem como papel de parede...");
        Drive.pick(pic);
        // A second activity is built to check that the wallpaper and the 12-hour setting were
        // saved and are read back at start.
        ValritoActivity b = Start.start();
        ImageView wall = Drive.all(content(b), ImageView.class).get(0);
        // The width of 64 shows that the wallpaper is the imported picture and not a default
        // image.
        assertEquals(64, ((BitmapDrawable) wall.getDrawable()).getBitmap().getWidth());
        assertTrue(bar(b, 1).getText().toString().endsWith("M"));
    }

    @Test
    public void dockLaunchesPinsAndShowsOpenApps() throws Exception {
        ValritoActivity a = Start.start();
        ViewGroup d = dock(a);
        // Eight pinned entries at start; the order of the first three is given in the comment
        // below.
        assertEquals(8, d.getChildCount());
        View editor = d.getChildAt(2);                       // files, browser, editor, ...
        // The first child of a dock row is its open-app marker. It is GONE while the app has no
        // window and turns VISIBLE once the app opens.
        assertEquals(View.GONE, ((ViewGroup) editor).getChildAt(0).getVisibility());
        editor.performClick();
        Start.settle();
        assertEquals("editor", a.desktop.focused.app.id);
        assertEquals(View.VISIBLE, ((ViewGroup) editor).getChildAt(0).getVisibility());
        editor.performLongClick();
        Drive.choose("Nova janela");
        // "Nova janela" from the row's menu adds a second window to the one the tap opened.
        assertEquals(2, a.desktop.windowsOf("editor").size());
        // The text goes into the focused window, which is the newer one, so only that window has
        // unsaved work.
        Drive.all(a.desktop.focused, EditText.class).get(0).setText("unsaved");
        editor.performLongClick();
        Drive.choose("Fechar todas as janelas");
        // The window without changes closes at once, which leaves exactly one window waiting for
        // its answer.
        assertEquals(1, a.desktop.windowsOf("editor").size());   // the one with unsaved work asks
        // The negative answer discards the work, so the last window closes too.
        Drive.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.desktop.windowsOf("editor").isEmpty());
        editor.performLongClick();
        Drive.choose("Desafixar da dock");
        // Unpinning removes the row, since the editor has no window left to keep it.
        assertEquals(7, dock(a).getChildCount());
        assertFalse(a.pins().contains("app:editor"));
        // an open app that is not pinned still gets a row, which can pin it
        Drive.open(a, "calc");
        // Calc is not pinned but is open, so it gets a row added after the seven pins, at index 7.
        assertEquals(8, dock(a).getChildCount());
        dock(a).getChildAt(7).performLongClick();
        Drive.choose("Fixar na dock");
        // Pinning from that row appends the key "app:calc" at index 7 of the pin list.
        assertEquals("app:calc", a.pins().get(7));
    }

    @Test
    public void drawerListsSearchesLaunchesAndFiles() throws Exception {
        installNotes();
        ValritoActivity a = Start.start();
        dots(a).performClick();
        Start.settle();
        GridView g = grid(a);
        assertTrue(g.isShown());
        // Position 0 of the drawer is the Escritório folder. The installed Notes app and the
        // built-in Files app come after it.
        assertTrue(cell(g, "Notes") > 0 && cell(g, "Arquivos") > 0 && cell(g, "Escritório") == 0);
        Drive.all(content(a), EditText.class).get(0).setText("NOT");
        // The search "NOT" is upper case and still finds Notes, and it leaves exactly one cell.
        assertEquals(1, g.getAdapter().getCount());
        shadowOf(g).performItemClick(0);
        Start.settle();
        // Launching an app from the drawer hides the drawer. For an Android app the launch is an
        // intent to its component.
        assertFalse(g.isShown());
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"),
                shadowOf(a).getNextStartedActivity().getComponent());
        dots(a).performClick();
        Start.settle();
        longPress(g, "Relógio");
        Drive.choose("Fixar na dock");
        assertTrue(a.pins().contains("app:clock"));
        longPress(g, "Relógio");
        Drive.choose("Adicionar à área de trabalho");
        assertTrue(a.prefs.getString("desk_items", "").contains("app:clock"));
        longPress(g, "Relógio");
        Drive.choose("Mover para pasta...");
        Drive.choose("Jogos");
        // Once Relógio is moved into the Jogos folder, it no longer has a cell at the top level of
        // the drawer.
        assertEquals(-1, cell(g, "Relógio"));
        assertTrue(Folders.members(a, a.prefs, "games").contains("app:clock"));
        // A three-letter slice of the translated label is used as the search. The long press on
        // the next line finds Relógio even though it sits in a folder, so search also reaches
        // folder members.
        Drive.all(content(a), EditText.class).get(0).setText(Tr.t("Relógio").substring(1, 4));
        longPress(g, "Relógio");
        Drive.choose("Tirar da pasta");
        Drive.all(content(a), EditText.class).get(0).setText("");
        // With the search cleared and the app taken out of its folder, Relógio is back at the top
        // level after the folder at position 0.
        assertTrue(cell(g, "Relógio") > 0);
    }

    @Test
    public void foldersCreateRenameOpenDelete() throws Exception {
        ValritoActivity a = Start.start();
        dots(a).performClick();
        Start.settle();
        GridView g = grid(a);
        longPress(g, "Escritório");
        // The built-in Escritório folder offers no delete item.
        assertFalse(items().contains(Tr.t("Excluir pasta")));
        Drive.choose("Renomear");
        Drive.type("Work");
        // The renamed folder keeps position 0.
        assertEquals(0, cell(g, "Work"));
        shadowOf(g).performItemClick(0);
        GridView fg = Drive.all(Drive.dialog().getWindow().getDecorView(), GridView.class).get(0);
        // The folder opens as a dialog with its own grid of 7 entries, and item 0 is the key of
        // the first entry by label.
        assertEquals(7, fg.getAdapter().getCount());
        assertEquals("app:calc", fg.getAdapter().getItem(0));    // sorted by label
        shadowOf(fg).performItemClick(0);
        Start.settle();
        // Tapping an entry in the folder launches it and focuses its window.
        assertEquals("calc", a.desktop.focused.app.id);
        dots(a).performClick();
        Start.settle();
        longPress(g, "Paint");
        Drive.choose("Mover para pasta...");
        Drive.choose("Nova pasta...");
        Drive.type("Mine");
        // A new folder created from the move menu takes Paint out of the top level.
        assertEquals(-1, cell(g, "Paint"));
        longPress(g, "Mine");
        // A user folder, unlike the built-in one, offers "Excluir pasta".
        assertTrue(items().contains(Tr.t("Excluir pasta")));
        Drive.choose("Excluir pasta");
        assertEquals(-1, cell(g, "Mine"));
        // Deleting the folder frees its member, so Paint returns as a top-level cell.
        assertTrue(cell(g, "Paint") > 0);
    }

    @Test
    public void windowsMinimiseMaximiseMoveResizeCloseAndBack() throws Exception {
        ValritoActivity a = Start.start();
        TextEditorApp ed = Drive.open(a, "editor");
        AppWindow w = ed.win;
        // The window's glyph buttons are taken in depth-first order. In this test, 0 minimises, 1
        // toggles maximise and 2 closes.
        ArrayList<GlyphButton> b = Drive.all(w, GlyphButton.class);
        b.get(0).performClick();
        assertTrue(w.isMinimized());
        // A minimised window loses focus, and the top bar falls back to "Valrito".
        assertNull(a.desktop.focused);
        assertEquals("Valrito", bar(a, 0).getText().toString());
        a.desktop.dockClick(Apps.byId("editor"));
        assertFalse(w.isMinimized());
        Start.settle();
        // Width and left margin are read after settle, so they are the laid-out values that the
        // maximise toggle must restore.
        int width = w.getWidth(), left = ((FrameLayout.LayoutParams) w.getLayoutParams()).leftMargin;
        b.get(1).performClick();
        Start.settle();
        // When maximised, the window is as wide as the desktop.
        assertEquals(a.desktop.getWidth(), w.getWidth());
        b.get(1).performClick();
        Start.settle();
        // The second toggle returns the window to the width it had before.
        assertEquals(width, w.getWidth());
        drag(w, 200, 15, 100, 50);                            // title bar
        // The press at (200, 15) lands in the title bar, so a dx of 100 moves the window 100
        // pixels right.
        assertEquals(left + 100, w.getLeft());
        drag(w, w.getWidth() - 6, w.getHeight() - 6, 80, 30); // grip
        // The press 6 pixels inside the bottom-right corner hits the grip, so a dx of 80 widens
        // the window by 80.
        assertEquals(width + 80, w.getWidth());
        CalculatorApp calc = Drive.open(a, "calc");
        touch(w, MotionEvent.ACTION_DOWN, 500, 200);          // inside the editor's text
        touch(w, MotionEvent.ACTION_UP, 500, 200);
        // Calc took focus when it opened. A plain tap inside the editor's text brings focus back
        // to the editor window.
        assertSame(w, a.desktop.focused);
        Drive.all(w, EditText.class).get(0).setText("unsaved");
        b.get(2).performClick();
        Start.settle();
        // With unsaved text, the close button only asks; the window stays until there is an
        // answer.
        assertTrue(a.desktop.wins.contains(w));
        Drive.answer(DialogInterface.BUTTON_NEGATIVE);        // discard
        assertFalse(a.desktop.wins.contains(w));
        // Once the editor is closed, focus passes to the calc window that is still open.
        assertSame(calc.win, a.desktop.focused);
        SlidesApp sl = Drive.open(a, "slides");
        Drive.tap(Drive.view(sl), "Apresentar");
        // Presenting hides the slide app's own controls, including the "Apresentar" button.
        assertFalse(Drive.find(Drive.view(sl), "Apresentar").isShown());
        a.onBackPressed();
        // Back leaves the presentation, so the button shows again.
        assertTrue(Drive.find(Drive.view(sl), "Apresentar").isShown());
    }

    @Test
    public void openFileUsesTheAppOfItsExtension() throws Exception {
        ValritoActivity a = Start.start();
        File f = new File(Environment.getExternalStorageDirectory(), "hello.txt");
        Fs.writeText(f, "hello there");
        TextEditorApp ed = Drive.openFile(a, f);
        assertEquals("hello there", Drive.all(Drive.view(ed), EditText.class).get(0).getText().toString());
    }

    // ---- rules ----

    @Test
    public void openFileRoutesEveryKnownExtension() throws Exception {
        ValritoActivity a = Start.start();
        // Each pair is a file name and the id of the app expected to take it. "a.PNG" checks that
        // the case of the extension does not matter, and "j.log" and "noext" check the fallback to
        // the editor.
        String[][] cases = {{"a.PNG", "images"}, {"b.pdf", "pdf"}, {"c.tgz", "archive"}, {"d.odt", "writer"},
                {"e.csv", "sheet"}, {"f.pptx", "slides"}, {"g.mp3", "music"}, {"h.webm", "media"},
                {"i.htm", "browser"}, {"j.log", "editor"}, {"noext", "editor"}};
        for (String[] c : cases) {
            File f = new File(Environment.getExternalStorageDirectory(), c[0]);
            Fs.writeText(f, "");
            a.openFile(f);
            Start.settle();
            // Every file is empty, so the app chosen can depend only on the name. c[0] is the
            // assert message and names the case that fails.
            assertEquals(c[0], c[1], a.desktop.focused.app.id);
        }
    }

    @Test
    public void dockClickLaunchesMinimisesRestoresOrFocuses() throws Exception {
        ValritoActivity a = Start.start();
        AppDef ed = Apps.byId("editor");
        a.desktop.dockClick(ed);                              // launch
        AppWindow w = a.desktop.focused;
        a.launch(Apps.byId("calc"), null);
        // When the clicked app has a window that is not focused, a dock click focuses that window
        // and does not minimise it.
        a.desktop.dockClick(ed);                              // focus, not minimise
        assertSame(w, a.desktop.focused);
        assertFalse(w.isMinimized());
        // Only when the app's window is already focused does the click minimise it, and focus then
        // moves to calc.
        a.desktop.dockClick(ed);                              // minimise the focused one
        assertTrue(w.isMinimized());
        assertEquals("calc", a.desktop.focused.app.id);
        a.desktop.dockClick(ed);                              // restore
        assertSame(w, a.desktop.focused);
        assertEquals(View.VISIBLE, w.getVisibility());
        // Four dock clicks open only one editor window.
        assertEquals(1, a.desktop.windowsOf("editor").size());
    }

    @Test
    public void catalogKeysAndFolderMembership() throws Exception {
        installNotes();
        ValritoActivity a = Start.start();
        ComponentName cn = new ComponentName("org.example.notes", "org.example.notes.Main");
        String k = Catalog.key(cn);
        // The key is "and:" plus the short component form, in which the class name drops its
        // package prefix.
        assertEquals("and:org.example.notes/.Main", k);
        assertEquals(cn, Catalog.comp(k));
        // A key for an Android app has no built-in definition.
        assertNull(Catalog.def(k));
        assertSame(Apps.byId("files"), Catalog.def(Catalog.key(Apps.byId("files"))));
        assertFalse(Catalog.exists(a, "and:org.none/.X"));
        // A key that is not installed is reported as missing and gets the label "?".
        assertEquals("?", Catalog.label(a, "and:org.none/.X"));
        Catalog.launch(a, "app:clock");
        assertEquals("clock", a.desktop.focused.app.id);
        // membership: catalog group, explicit choice, installed apps
        assertEquals(5, Folders.members(a, a.prefs, "games").size());
        assertEquals(4, FolderDialog.icons(a, "games").size());
        Folders.put(a.prefs, "app:mines", "");
        Folders.put(a.prefs, k, "games");
        Folders.put(a.prefs, "and:org.none/.X", "games");     // uninstalled: left out
        ArrayList<String> m = Folders.members(a, a.prefs, "games");
        assertFalse(m.contains("app:mines"));
        assertTrue(m.contains(k));
        // Taking out mines and adding Notes leaves the count at 5 - 1 + 1 = 5. The uninstalled key
        // is put in the folder but does not count.
        assertEquals(5, m.size());
        // user folders: created, renamed, deleted with their members set free; system ones stay
        String id = Folders.create(a.prefs, "Mine");
        Folders.put(a.prefs, "app:paint", id);
        Folders.rename(a.prefs, id, "Ours");
        assertEquals("Ours", Folders.name(a.prefs, id));
        Folders.delete(a.prefs, id);
        assertFalse(Folders.exists(a.prefs, id));
        // After the delete, the member's folder is the empty string, so it is no longer in any
        // folder.
        assertEquals("", Folders.of(a.prefs, "app:paint"));
        Folders.delete(a.prefs, "games");
        // Deleting a built-in folder such as games has no effect.
        assertTrue(Folders.exists(a.prefs, "games"));
    }
}
