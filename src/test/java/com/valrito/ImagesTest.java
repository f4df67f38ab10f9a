/*
 * Robolectric tests of the image viewer on a landscape 1280 x 800 dp screen with native graphics,
 * so the PNGs written by png really decode and the image matrix holds real numbers. The helpers
 * read the viewer from outside: info reads a status TextView, shown maps the drawable's bounds
 * through the image matrix to find where the picture sits, and touch builds multi-pointer
 * MotionEvents to pan and pinch. Each test starts a fresh activity and writes its own folder of
 * files. It then opens one file and steps, drags, zooms and taps, checking the counter or the
 * geometry after each action.
 */
package com.valrito;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {
    /**
     * Writes a blank w x h ARGB PNG named name into dir, creating dir first. Only the size
     * matters, since it fixes the aspect ratio that the fit checks rest on.
     */
    static File png(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        dir.mkdirs();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        return f;
    }

    /**
     * The TextView at index 5 is read as the status line. The tests check its tail for the
     * (index/count) counter and its head for the file name.
     */
    static String info(View v) { return Drive.all(v, TextView.class).get(5).getText().toString(); }

    /**
     * Clicks the Button at index b and then settles before the next check. As the tests use them,
     * index 1 steps back and index 2 steps forward.
     */
    static void step(View v, int b) throws Exception { Drive.all(v, Button.class).get(b).performClick(); Start.settle(); }

    /** Where the picture lies in the view. */
    static RectF shown(ZoomImageView iv) {
        // Starts from the drawable's intrinsic bounds, which mapRect turns into view coordinates.
        // For example, a scale of 4 maps 200 x 100 to 800 x 400, offset by the matrix translation.
        RectF r = new RectF(0, 0, iv.getDrawable().getIntrinsicWidth(), iv.getDrawable().getIntrinsicHeight());
        iv.getImageMatrix().mapRect(r);
        return r;
    }

    static void touch(View iv, int action, float... xy) {
        // xy holds x, y pairs, one per pointer, so an odd trailing value is dropped by the integer
        // division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Pointer ids equal their index, so pointer 0 keeps the same id across the DOWN,
        // POINTER_DOWN and MOVE calls and can be tracked between them.
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void openStepFitZoomPan() throws Exception {
        ValritoActivity a = Start.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "pics");
        png(dir, "a.png", 200, 100);
        File b = png(dir, "b.png", 100, 200);
        ImageViewerApp app = Drive.openFile(a, b);
        View v = Drive.view(app);
        assertTrue(info(v), info(v).endsWith("(2/2)"));
        ZoomImageView iv = Drive.all(v, ZoomImageView.class).get(0);
        RectF fit = shown(iv);
        // b is portrait (100 x 200), so fitting is bound by height: the picture spans the full
        // view height and is centred across.
        assertEquals(iv.getHeight(), fit.height(), 1);
        assertEquals(iv.getWidth() / 2f, fit.centerX(), 1);
        step(v, 1);   // <
        assertTrue(info(v), info(v).endsWith("(1/2)"));
        // a is landscape (200 x 100) and is still centred vertically after stepping to it.
        assertEquals(iv.getHeight() / 2f, shown(iv).centerY(), 1);
        fit = shown(iv);
        touch(iv, MotionEvent.ACTION_DOWN, 300, 150);
        touch(iv, MotionEvent.ACTION_MOVE, 340, 170);
        touch(iv, MotionEvent.ACTION_UP, 340, 170);
        // A one-finger drag of (40, 20) must move the picture by exactly that much, with no
        // scaling of the distance.
        assertEquals(fit.left + 40, shown(iv).left, 0.5);
        assertEquals(fit.top + 20, shown(iv).top, 0.5);
        touch(iv, MotionEvent.ACTION_DOWN, 150, 150);
        // The second pointer goes down at index 1, encoded in the action's pointer-index bits. The
        // loop then spreads the fingers from 200 px apart to 400 px, a 2x pinch, against the 1.5x
        // the check asks for.
        touch(iv, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 350, 150);
        for (int d = 10; d <= 100; d += 10) touch(iv, MotionEvent.ACTION_MOVE, 150 - d, 150, 350 + d, 150);
        assertTrue(shown(iv).width() > fit.width() * 1.5);
        Drive.tap(v, "Ajustar");
        // Ajustar must restore the fit captured before the pan, both in size and in centre.
        assertEquals(fit.width(), shown(iv).width(), 0.5);
        assertEquals(fit.centerX(), shown(iv).centerX(), 0.5);
        Drive.tap(v, "Abrir");
        Drive.pick(b);
        assertTrue(info(v), info(v).endsWith("(2/2)"));
    }

    @Test
    public void stepWrapsOverImagesOnly() throws Exception {
        ValritoActivity a = Start.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "w");
        png(dir, "1.png", 10, 10);
        png(dir, "2.jpg", 10, 10);
        // Only 1.png, 2.jpg and 4.gif are expected in the stepping list, and the (1/3) below
        // confirms this. 3.txt is left out, while 4.gif has an image name but holds text.
        Fs.writeText(new File(dir, "3.txt"), "x");
        Fs.writeText(new File(dir, "4.gif"), "not a picture");
        View v = Drive.view(Drive.openFile(a, new File(dir, "1.png")));
        // Stepping back from the first image wraps to 4.gif, which fails to decode. The status
        // then shows only the error, and the title names 4.gif.
        step(v, 1);
        assertEquals(Tr.t("Não foi possível abrir"), info(v));
        Drive.find(v, Tr.t("Imagens — ") + "4.gif");
        // Stepping forward from the failed file wraps to the first image.
        step(v, 2);
        assertTrue(info(v), info(v).startsWith("  1.png") && info(v).endsWith("(1/3)"));
        step(v, 2);
        assertTrue(info(v), info(v).startsWith("  2.jpg") && info(v).endsWith("(2/3)"));
    }
}
