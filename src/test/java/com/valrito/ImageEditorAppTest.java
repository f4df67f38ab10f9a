/*
 * Tests the image editor on a 40x30 PNG written to the cache folder, in which each pixel's colour
 * encodes its own position. A pixel read after a turn, mirror or crop therefore shows where it
 * came from. Helpers open the picture, map picture points to view touches through the fitted
 * scale, and compare colours channel by channel. Each test taps toolbar labels, fills dialogs
 * through Drive, and checks app.bmp, undo and the files written.
 */
package com.valrito;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorAppTest {
    private ValritoActivity a;
    private ImageEditorApp app;
    private View w;
    private Bitmap src;
    private File dir;

    /** The test picture is 40x30 and each pixel has its own colour. */
    private static int px(int x, int y) { return 0xFF000000 | x * 6 << 16 | y * 8 << 8 | 100; }

    private File picture() throws Exception {
        a = Start.start();
        dir = a.getCacheDir();
        src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // px gives red 6x, green 8y and blue 100, all below 256 here; at (20, 10) that is
        // 0x785064.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) src.setPixel(x, y, px(x, y));
        File f = new File(dir, "in.png");
        // PNG keeps every pixel exact, so the editor loads the same colours.
        try (FileOutputStream o = new FileOutputStream(f)) { src.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    /** The picture handed to the editor as launch(def, file) does. */
    private void opened() throws Exception {
        File f = picture();
        // Opens the file through the activity's launch call rather than the Abrir button, and the
        // editor is then the focused window.
        a.launch(Apps.byId("imgedit"), f);
        Start.settle();
        app = (ImageEditorApp) a.desktop.focused.app;
        w = Drive.view(app);
    }

    /** Touches the image view where the image's point (bx, by) is shown, fitted and centred. */
    private void touch(int action, float bx, float by) {
        View v = app.view;
        int bw = app.bmp.getWidth(), bh = app.bmp.getHeight();
        // The image is scaled by the smaller of the two ratios and centred, so the touch point is
        // the image point times s plus the side margin.
        float s = Math.min((float) v.getWidth() / bw, (float) v.getHeight() / bh);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (v.getWidth() - bw * s) / 2 + bx * s, (v.getHeight() - bh * s) / 2 + by * s, 0));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void size(int bw, int bh) { assertEquals(bw + "x" + bh, app.bmp.getWidth() + "x" + app.bmp.getHeight()); }

    /** Same RGB within tol per channel. */
    private static void near(int want, int got, int tol) {
        // Checks blue, green and red in turn, ignores alpha, and reports the read colour in hex on
        // failure.
        for (int sh = 0; sh < 24; sh += 8) assertEquals(Integer.toHexString(got), want >> sh & 255, got >> sh & 255, tol);
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private void type(String button, String text) throws Exception { Drive.tap(w, button); Drive.type(text); }

    @Test
    public void job22EditsAnImageAndSavesIt() throws Exception {
        File f = picture();
        app = Drive.open(a, "imgedit");
        w = Drive.view(app);
        Drive.tap(w, "Abrir");
        Drive.pick(f);
        Drive.tap(w, "Girar dir.");
        Drive.tap(w, "Cortar");
        // After turning right the image is 30 wide and 40 high; the drag keeps its left 20 columns
        // at full height.
        drag(0, 0, 20, 30);
        Drive.tap(w, "Aplicar corte");
        Drive.tap(w, "Negativo");
        size(20, 30);
        // Turned right, the image's (x, y) is the picture's (y, 29 - x).
        near(~px(7, 26), app.bmp.getPixel(3, 7), 1);
        Bitmap before = app.bmp.copy(Bitmap.Config.ARGB_8888, false);
        Drive.tap(w, "Cor");
        // Clicks the first swatch in the colour dialog whose GradientDrawable colour is -1, that
        // is 0xFFFFFFFF, white.
        for (View v : Drive.all(Drive.dialog().getWindow().getDecorView(), View.class))
            if (v.getBackground() instanceof GradientDrawable && ((GradientDrawable) v.getBackground()).getColor().getDefaultColor() == -1) { v.performClick(); break; }
        type("Texto", "Oi");
        touch(MotionEvent.ACTION_DOWN, 10, 15);
        int white = 0;
        // After the negative every blue is 255 - 100 = 155, so only drawn text pixels can pass
        // 200.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 20; x++) if ((app.bmp.getPixel(x, y) & 255) > 200) white++;
        assertTrue(white > 5);
        Drive.tap(w, "Desfazer");
        assertTrue(app.bmp.sameAs(before));
        // Halving the 20x30 image gives the 10-pixel width checked in the saved PNG.
        type("Redimensionar", "50%");
        File out = new File(dir, "out.png");
        type("Salvar", out.getPath());
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(10, saved.getWidth());
        assertTrue(saved.sameAs(app.bmp));
    }

    @Test
    public void resizeTakesPercentOrWxHAndRefusesTheRest() throws Exception {
        File f = picture(), bad = new File(dir, "bad.png");
        Fs.writeText(bad, "no image");
        a.launch(Apps.byId("imgedit"), bad);
        Start.settle();
        app = (ImageEditorApp) a.desktop.focused.app;
        w = Drive.view(app);
        assertEquals(Tr.t("Não foi possível abrir"), toast());
        Drive.tap(w, "Redimensionar");
        assertEquals(Tr.t("Abra uma imagem primeiro"), toast());
        app.open(f);
        Start.settle();
        // Text, zero sizes, a missing height and 1% are all refused; 1% of 40x30 would be 0.4 by
        // 0.3.
        for (String s : new String[]{"abc", "0%", "10x", "0x5", "1%"}) {
            ShadowToast.reset();
            type("Redimensionar", s);
            assertEquals(s, Tr.t("Tamanho inválido"), toast());
        }
        size(40, 30);
        type("Redimensionar", "50%");
        size(20, 15);
        // Spaces around x are accepted.
        type("Redimensionar", "7 x 9");
        size(7, 9);
        Drive.tap(w, "Desfazer");
        size(20, 15);
        // Two undos step back through 7x9 and 50% to the picture as loaded.
        Drive.tap(w, "Desfazer");
        assertTrue(app.bmp.sameAs(src));
    }

    @Test
    public void cropTakesTheDraggedAreaInImagePixels() throws Exception {
        opened();
        Drive.tap(w, "Cortar");
        Drive.tap(w, "Aplicar corte");
        assertEquals(Tr.t("Arraste sobre a imagem para escolher a área"), toast());
        // The drag runs from bottom-right to top-left, and the crop still covers x 10 to 29 and y
        // 5 to 19.
        drag(30, 20, 10, 5);
        Drive.tap(w, "Aplicar corte");
        size(20, 15);
        assertEquals(px(10, 5), app.bmp.getPixel(0, 0));
        // A drag past the image stops at its edge.
        Drive.tap(w, "Cortar");
        drag(5, 5, 99, 99);
        Drive.tap(w, "Aplicar corte");
        size(15, 10);
        // On the 20x15 crop the drag stops at x 20, y 15. The new image's last pixel (14, 9) is
        // therefore picture (10 + 5 + 14, 5 + 5 + 9) = (29, 19).
        assertEquals(px(29, 19), app.bmp.getPixel(14, 9));
    }

    @Test
    public void turnsAndUndoKeepsSixSteps() throws Exception {
        opened();
        Drive.tap(w, "Girar esq.");
        size(30, 40);
        // Turned left, image (3, 7) comes from picture (39 - 7, 3) = (32, 3).
        assertEquals(px(32, 3), app.bmp.getPixel(3, 7));
        Drive.tap(w, "Desfazer");
        assertTrue(app.bmp.sameAs(src));
        Drive.tap(w, "Espelhar");
        assertEquals(px(36, 7), app.bmp.getPixel(3, 7));
        Drive.tap(w, "Inverter");
        // Espelhar flips x (39 - 3 = 36), and Inverter then flips y (29 - 7 = 22).
        assertEquals(px(36, 22), app.bmp.getPixel(3, 7));
        Drive.tap(w, "Desfazer");
        Drive.tap(w, "Desfazer");
        assertTrue(app.bmp.sameAs(src));
        for (int i = 0; i < 7; i++) Drive.tap(w, "Espelhar");
        for (int i = 0; i < 7; i++) Drive.tap(w, "Desfazer");
        // Of seven mirrors only six are undone, leaving one mirror, so (0, 0) shows picture (39,
        // 0).
        assertEquals(px(39, 0), app.bmp.getPixel(0, 0));
    }

    private void adjust(int... p) throws Exception {
        Drive.tap(w, "Ajustes");
        int i = 0;
        // Sets the dialog's seek bars in the order they are found, one value each, then confirms.
        for (SeekBar s : Drive.all(Drive.dialog().getWindow().getDecorView(), SeekBar.class)) s.setProgress(p[i++]);
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void adjustmentsAndFiltersRecolourEachPixel() throws Exception {
        opened();
        // The picture at (20, 10) is red 120, green 80, blue 100. The first case expects 170, 130,
        // 150, and the third a grey of 90.
        int[][] cases = {{150, 100, 100, 0xAA8296}, {100, 200, 100, 0x702048}, {100, 100, 0, 0x5A5A5A}};
        for (int[] c : cases) { adjust(c[0], c[1], c[2]); near(c[3], app.bmp.getPixel(20, 10), 1); Drive.tap(w, "Desfazer"); }
        String[] filters = {"P&B", "Sépia", "Negativo"};
        // Negativo gives 255 minus each channel: 135, 175, 155, or 0x87AF9B.
        int[] want = {0x5A5A5A, 0x807258, 0x87AF9B};
        for (int i = 0; i < 3; i++) { Drive.tap(w, filters[i]); near(want[i], app.bmp.getPixel(20, 10), 1); Drive.tap(w, "Desfazer"); }
        // Red grows with x by 6: at the left edge it becomes the mean of x = 0, 1, 2.
        Drive.tap(w, "Desfocar");
        assertEquals(6, app.bmp.getPixel(0, 15) >> 16 & 255);
    }

    @Test
    public void saveWritesJpegByItsNameAndPngOtherwise() throws Exception {
        opened();
        Drive.tap(w, "Negativo");
        File j = new File(dir, "o.jpg"), p = new File(dir, "o");
        type("Salvar", j.getPath());
        type("Salvar", p.getPath());
        // JPEG files start with byte 0xFF and PNG files with 0x89, so the first byte shows the
        // format picked from the name.
        assertEquals((byte) 0xFF, Files.readAllBytes(j.toPath())[0]);
        assertEquals((byte) 0x89, Files.readAllBytes(p.toPath())[0]);
        assertTrue(BitmapFactory.decodeFile(p.getPath()).sameAs(app.bmp));
        // JPEG is lossy, so the colour read back is allowed a difference of 6 per channel.
        near(app.bmp.getPixel(20, 10), BitmapFactory.decodeFile(j.getPath()).getPixel(20, 10), 6);
        // in.png is a file, so no path below it can be written.
        type("Salvar", new File(dir, "in.png/x.png").getPath());
        assertTrue(toast().startsWith(Tr.t("Erro ao salvar: ")));
    }
}
