/*
 * Exercises the desktop surface that holds icons and widgets: adding them from the long-press
 * menu, opening what they point at, grid snapping, widget move and resize, and what survives a
 * restart. The helpers make a long press by advancing the main looper 800 ms between down and up,
 * find items by their first TextView and read the JSON kept under the desk_items preference. Each
 * test builds the activity through an ActivityController so that recreate can restart it and the
 * asserts can check what was restored from that saved state.
 */
package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** Desktop job 6: the icon and widget surface, its snapping and what it keeps across restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SurfaceTest {
    /**
     * Holds the press for 800 ms of looper time, long enough to count as a long press, and settle
     * then lets the menu or dialog appear.
     */
    static void hold(View v, float x, float y) throws InterruptedException {
        DesktopTest.touch(v, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        DesktopTest.touch(v, MotionEvent.ACTION_UP, x, y);
        Start.settle();
    }
    /** Long press on empty desktop space, then the menu path. */
    static void menu(ValritoActivity a, String... path) throws InterruptedException {
        // 900,600 is taken as empty desktop space; each path entry is then chosen from the menu
        // that opens.
        hold(a.surface, 900, 600);
        for (String p : path) Drive.choose(p);
    }
    /** The surface child whose first text is label. */
    static View item(ValritoActivity a, String label) {
        // Compares the translated label with the first TextView of each child, so every child must
        // contain one; gives null when none match.
        for (int i = 0; i < a.surface.getChildCount(); i++) {
            View c = a.surface.getChildAt(i);
            if (Drive.all(c, TextView.class).get(0).getText().toString().equals(Tr.t(label))) return c;
        }
        return null;
    }
    static FrameLayout.LayoutParams lp(View v) { return (FrameLayout.LayoutParams) v.getLayoutParams(); }
    /**
     * The saved surface state as a JSON array, or an empty string when nothing was stored.
     */
    static String saved(ValritoActivity a) { return a.prefs.getString("desk_items", ""); }

    @Test
    public void longPressAddsShortcutsWidgetsAndFoldersKeptAcrossRestart() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "docs");
        File txt = new File(dir, "list.txt");
        // A real file and its folder, for the Arquivo and Pasta do aparelho shortcuts.
        Fs.writeText(txt, "eggs");
        ActivityController<ValritoActivity> c = Robolectric.buildActivity(ValritoActivity.class).setup();
        ValritoActivity a = c.get();
        Start.settle();
        menu(a, "Adicionar atalho", "Aplicativo do Valrito...", "Calculadora");
        menu(a, "Adicionar atalho", "Pasta de apps...", "Jogos");
        menu(a, "Adicionar atalho", "Arquivo...");
        Drive.pick(txt);
        menu(a, "Adicionar atalho", "Pasta do aparelho...");
        Drive.pick(dir);
        menu(a, "Adicionar atalho", "Site (endereço)...");
        Drive.type("example.org");
        menu(a, "Nova pasta de apps");
        Drive.type("Mine");
        menu(a, "Adicionar widget", "Notas adesivas");
        menu(a, "Adicionar widget", "Relógio");
        menu(a, "Adicionar widget", "Monitor");
        // Five shortcuts, one app folder and three widgets.
        assertEquals(9, a.surface.getChildCount());
        Drive.all(item(a, "Notas adesivas"), EditText.class).get(0).setText("buy milk");
        assertTrue(Drive.all(item(a, "Monitor"), TextView.class).get(2).getText().toString().startsWith("RAM"));
        // icons open what they point at
        View calc = item(a, "Calculadora");
        // A plain tap, down then up with no wait, opens the item, whereas hold opens its menu.
        DesktopTest.touch(calc, MotionEvent.ACTION_DOWN, 20, 20);
        DesktopTest.touch(calc, MotionEvent.ACTION_UP, 20, 20);
        Start.settle();
        assertEquals("calc", a.desktop.focused.app.id);
        a.desktop.closeAll();
        View list = item(a, "list.txt");
        DesktopTest.touch(list, MotionEvent.ACTION_DOWN, 20, 20);
        DesktopTest.touch(list, MotionEvent.ACTION_UP, 20, 20);
        Start.settle();
        assertEquals("editor", a.desktop.focused.app.id);
        a.desktop.closeAll();
        // The folder shortcut is opened through its long-press menu.
        hold(item(a, "docs"), 20, 20);
        Drive.choose("Abrir");
        assertEquals("files", a.desktop.focused.app.id);
        // The site shortcut is renamed, so after the restart it is found as Example.
        hold(item(a, "example.org"), 20, 20);
        Drive.choose("Renomear");
        Drive.type("Example");
        hold(item(a, "Mine"), 20, 20);
        Drive.choose("Remover da área de trabalho");
        assertNull(item(a, "Mine"));
        menu(a, "Papel de parede e configurações");
        assertEquals("settings", a.desktop.focused.app.id);

        // After the restart one item is gone, leaving eight, and the note text and the renamed
        // site must come back.
        c.recreate();
        ValritoActivity b = c.get();
        Start.settle();
        assertEquals(8, b.surface.getChildCount());
        for (String l : new String[]{"Calculadora", "Jogos", "list.txt", "docs", "Example", "Relógio", "Monitor"})
            assertNotNull(l, item(b, l));
        assertEquals("buy milk", Drive.all(item(b, "Notas adesivas"), EditText.class).get(0).getText().toString());
        assertTrue(saved(b).contains("http:\\/\\/example.org"));
    }

    // ---- rules ----

    @Test
    public void iconsSnapToFreeCellsAndWidgetsKeepTheirGeometry() throws Exception {
        ActivityController<ValritoActivity> c = Robolectric.buildActivity(ValritoActivity.class).setup();
        ValritoActivity a = c.get();
        Start.settle();
        a.surface.addApp("app:calc");                          // (0,0)
        a.surface.addApp("app:clock");                         // (0,1)
        Start.settle();
        // Icon cells are 88 x 96 dp behind a 10 dp pad, so a cell at col, row has margins pad +
        // col * cw and pad + row * ch.
        int cw = Ui.dp(88), ch = Ui.dp(96), pad = Ui.dp(10);
        View calc = item(a, "Calculadora"), clock = item(a, "Relógio");
        assertEquals(pad + ch, lp(clock).topMargin);
        // 1.6 cells across rounds to column 2 and 0.3 down rounds to row 0.
        DesktopTest.drag(calc, 20, 20, cw * 1.6f, ch * 0.3f);  // nearest cell: (2,0)
        assertEquals(pad + 2 * cw, lp(calc).leftMargin);
        assertEquals(pad, lp(calc).topMargin);
        DesktopTest.drag(clock, 20, 20, 2 * cw, -ch);          // onto calc: next free cell down
        assertEquals(pad + 2 * cw, lp(clock).leftMargin);
        assertEquals(pad + ch, lp(clock).topMargin);
        DesktopTest.drag(calc, 20, 20, -5 * cw, -3 * ch);      // clamped to (0,0)
        assertEquals(pad, lp(calc).leftMargin);
        // Items are saved in the order they were added: calc at index 0, clock at index 1, now at
        // column 2, row 1.
        JSONArray s = new JSONArray(saved(a));
        assertEquals(0, s.getJSONObject(0).getInt("col"));
        assertEquals(2, s.getJSONObject(1).getInt("col"));
        assertEquals(1, s.getJSONObject(1).getInt("row"));
        // widgets: move by the strip, resize by the grip, note colour, removal
        menu(a, "Adicionar widget", "Notas adesivas");
        menu(a, "Adicionar widget", "Monitor");
        Start.settle();
        View note = item(a, "Notas adesivas");
        // Grabbing the top strip at 60,10 moves the note and grabbing 5 px inside its bottom-right
        // corner resizes it. Widgets are not snapped: the restored 90,70 dp and 230 x 190 dp put
        // its start at 40,40 dp and 190 x 170 dp.
        DesktopTest.drag(note, 60, 10, Ui.dp(50), Ui.dp(30));
        DesktopTest.drag(note, note.getWidth() - 5, note.getHeight() - 5, Ui.dp(40), Ui.dp(20));
        // The strip's second child is the colour dot on the note and the close button on the
        // monitor; closing asks for confirmation.
        ViewGroup strip = (ViewGroup) ((ViewGroup) note).getChildAt(0);
        strip.getChildAt(1).performClick();                   // colour dot
        strip = (ViewGroup) ((ViewGroup) item(a, "Monitor")).getChildAt(0);
        strip.getChildAt(1).performClick();                   // ×
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(item(a, "Monitor"));

        c.recreate();
        ValritoActivity b = c.get();
        Start.settle();
        assertNull(item(b, "Monitor"));
        note = item(b, "Notas adesivas");
        assertEquals(Ui.dp(90), lp(note).leftMargin);
        assertEquals(Ui.dp(70), lp(note).topMargin);
        assertEquals(Ui.dp(230), lp(note).width);
        assertEquals(Ui.dp(190), lp(note).height);
        // With the monitor removed, the note is the third saved item, and one click on the dot
        // left colour 1.
        assertEquals(1, new JSONArray(saved(b)).getJSONObject(2).getInt("color"));
        // The icon cells come back unchanged too.
        assertEquals(pad, lp(item(b, "Calculadora")).leftMargin);
        assertEquals(pad + ch, lp(item(b, "Relógio")).topMargin);
    }
}
