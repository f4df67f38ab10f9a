/*
 * Drives Paint and Settings through their desktop windows with native graphics, so colours are
 * read back from real pixels. at maps a point on the 800 x 600 paint bitmap into the view by a
 * letterboxed fit, seen renders the view into a bitmap and samples that point, and drag sends a
 * one-move stroke between two bitmap points. The paint test chains tools so each step builds on
 * the canvas the last one left. The settings test changes options and checks prefs, started
 * intents and toasts.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Paint and Settings, used from the desktop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintSettingsTest {
    /**
     * These are the opaque ARGB values expected from the red and blue swatches and the blank
     * canvas. Comparisons are exact, so any blending at a sampled pixel fails.
     */
    private static final int RED = 0xFFE53935, BLUE = 0xFF1E88E5, WHITE = 0xFFFFFFFF;

    /** Where bitmap point (bx, by) of the 800 x 600 canvas lies in the drawing view. */
    private static float[] at(View pv, float bx, float by) {
        // s is the uniform scale that fits 800 x 600 inside the view, and the leftover space is
        // split evenly on both sides. For example, a 1000 x 600 view gives s = 1 and an x offset
        // of 100, so bitmap (200, 150) lands at view (300, 150).
        float s = Math.min(pv.getWidth() / 800f, pv.getHeight() / 600f);
        return new float[]{(pv.getWidth() - 800 * s) / 2 + bx * s, (pv.getHeight() - 600 * s) / 2 + by * s};
    }
    /** Draws the view as the screen would and reads the colour shown at bitmap point (bx, by). */
    private static int seen(View pv, float bx, float by) {
        Bitmap b = Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888);
        pv.draw(new Canvas(b));
        float[] p = at(pv, bx, by);
        // Truncating to int picks the pixel that contains the point.
        return b.getPixel((int) p[0], (int) p[1]);
    }
    private static void drag(View pv, float x1, float y1, float x2, float y2) {
        // The sampled colour is discarded; the call only draws the view once before the touches
        // arrive.
        seen(pv, 0, 0);
        float[] a = at(pv, x1, y1), b = at(pv, x2, y2);
        // MOVE and UP share the end point. A drag from a point to itself therefore acts as a tap,
        // which is how the bucket and the eyedropper are used.
        pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
        pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, b[0], b[1], 0));
    }

    @Test
    public void paintDrawsFillsPicksUndoesAndSavesAndOpens() throws Exception {
        ValritoActivity a = Start.start();
        DeskApp p = Drive.open(a, "paint");
        View pv = Drive.all(p.win, View.class).stream().filter(v -> v.getClass().getSimpleName().equals("PView")).findFirst().get();
        LinearLayout pal = (LinearLayout) Drive.all(p.win, android.widget.SeekBar.class).get(0).getParent();
        // The offset of 1 skips the palette row's first child, so the index counts swatches from
        // 0.
        pal.getChildAt(1 + 3).performClick();                        // red swatch
        Drive.tap(p.win, "Retângulo");
        Drive.tap(p.win, "Contorno");
        drag(pv, 100, 100, 300, 200);
        // The centre of the dragged rectangle reads red, while a point well outside it stays
        // white.
        assertEquals(RED, seen(pv, 200, 150));
        assertEquals(WHITE, seen(pv, 500, 400));

        pal.getChildAt(1 + 8).performClick();                        // blue swatch
        Drive.tap(p.win, "Balde");
        // The bucket lands at (500, 400), outside the rectangle, so the white area up to the
        // corner turns blue and the red is kept.
        drag(pv, 500, 400, 500, 400);
        assertEquals(BLUE, seen(pv, 20, 20));
        assertEquals(RED, seen(pv, 200, 150));
        // Undo and redo each step over the whole fill.
        Drive.tap(p.win, "Desfazer");
        assertEquals(WHITE, seen(pv, 20, 20));
        Drive.tap(p.win, "Refazer");
        assertEquals(BLUE, seen(pv, 20, 20));

        Drive.tap(p.win, "Conta-gotas");
        // The eyedropper takes red from inside the rectangle, which is why the pencil line that
        // follows is red.
        drag(pv, 200, 150, 200, 150);
        Drive.tap(p.win, "Lápis");
        drag(pv, 600, 500, 700, 500);
        assertEquals(RED, seen(pv, 650, 500));

        File out = new File(a.getFilesDir(), "pics/desenho.png");
        Drive.tap(p.win, "Salvar");
        Drive.type(out.getPath());
        // The saved PNG holds the bitmap itself, so bitmap coordinates are checked directly,
        // without the view mapping.
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(RED, saved.getPixel(200, 150));
        assertEquals(BLUE, saved.getPixel(20, 20));

        // Novo clears the canvas to white, and opening the saved file brings the red back.
        Drive.tap(p.win, "Novo");
        assertEquals(WHITE, seen(pv, 200, 150));
        Drive.tap(p.win, "Abrir");
        Drive.pick(out);
        assertEquals(RED, seen(pv, 200, 150));
    }

    @Test
    public void settingsChangeWallpaperClockLanguageEngineAndOpenSystemScreens() throws Exception {
        ValritoActivity a = Start.start();
        DeskApp s = Drive.open(a, "settings");
        StringBuilder text = new StringBuilder();
        // All the window's text is joined by newlines, so a single contains check finds the
        // version and API lines wherever they sit.
        for (TextView t : Drive.all(s.win, TextView.class)) text.append(t.getText()).append('\n');
        assertTrue(text.toString(), text.toString().contains(Tr.t("Versão") + " 0.8.1.b2"));
        assertTrue(text.toString(), text.toString().contains("(API 35)"));

        Drive.all(s.win, ImageView.class).get(2 + 2).performClick();  // title icon, logo, then 4 thumbnails
        // Index 4 is the third thumbnail, stored as wall = 2.
        assertEquals(2, a.prefs.getInt("wall", 0));
        File pic = new File(a.getFilesDir(), "wall.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF00FF00);
        try (FileOutputStream o = new FileOutputStream(pic)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        Drive.tap(s.win, "Usar uma imagem como papel de parede...");
        Drive.pick(pic);
        // A picked image sets wall to -1 and keeps its absolute path under wallpath.
        assertEquals(-1, a.prefs.getInt("wall", 0));
        assertEquals(pic.getAbsolutePath(), a.prefs.getString("wallpath", null));

        // The first checkbox should bring up a clock text of a number, a word, two spaces and a
        // 12-hour time, for example "12 Jan  3:07 PM".
        Drive.all(s.win, CheckBox.class).get(0).performClick();
        assertTrue(Drive.all(a.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().matches("\\d+ \\S+  \\d{1,2}:\\d\\d [AP]M")));

        Drive.tap(s.win, "Wi-Fi");
        // Robolectric records the started activity instead of launching it, so its action can be
        // read back.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        Drive.tap(s.win, "Definir o Valrito como tela inicial");
        // The manifest makes Valrito the only home screen here.
        assertEquals(Tr.t("O Valrito já é a tela inicial"), ShadowToast.getTextOfLatestToast());
        Drive.tap(s.win, "WebView do sistema");
        // Choosing the system WebView stores engine = system.
        assertEquals("system", a.prefs.getString("engine", null));
        // Before the language switch, the new task bar entry is labelled in English.
        Drive.open(a, "mines");
        assertEquals("Minesweeper", DesktopTest.bar(a, 0).getText().toString());
        Drive.tap(s.win, "Português");
        // After Português, lang is pt and the lookup of "Arquivos" gives the same text back.
        assertEquals("pt", a.prefs.getString("lang", null));
        assertEquals("Arquivos", Tr.t("Arquivos"));
    }
}
