/*
 * Tests the PDF viewer on a hand-written three-page file whose middle page is landscape, so page
 * turns show up in the orientation of the rendered bitmap. shows looks for the page label, and
 * shown pulls the Bitmap behind the window's ZoomImageView. One test steps forward and back and
 * checks the ACTION_VIEW intent handed to other apps. The other checks that back on page 1 does
 * nothing, and that a failed open still allows a later good open and closing the window.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfAppTest {
    /** A three-page PDF whose second page is landscape; the others inherit Letter from the tree. */
    static File pdf() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "three.pdf");
        // Pages 3 and 5 have no MediaBox and take 612 x 792, a portrait size, from the Pages node.
        // Page 4 overrides it with 792 x 612.
        Fs.writeText(f, "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3/MediaBox[0 0 612 792]>> endobj\n"
                + "3 0 obj <</Type/Page/Parent 2 0 R>> endobj\n"
                + "4 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 792 612]>> endobj\n"
                + "5 0 obj <</Type/Page/Parent 2 0 R>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n");
        return f;
    }

    private static void shows(View v, int page) { Drive.find(v, Tr.t("  Página ") + page + " / 3"); }

    private static Bitmap shown(DeskApp app) {
        return ((BitmapDrawable) Drive.all(Drive.view(app), ZoomImageView.class).get(0).getDrawable()).getBitmap();
    }

    @Test
    public void opensStepsPagesAndHandsTheFileOn() throws Exception {
        ValritoActivity a = Start.start();
        File f = pdf();
        PdfApp app = Drive.openFile(a, f);
        View v = Drive.view(app);
        shows(v, 1);
        // Page 1 is portrait, so the bitmap is taller than wide.
        assertTrue(shown(app).getHeight() > shown(app).getWidth());
        Drive.press(v, 2);
        shows(v, 2);
        // Button 2 turns to page 2, the landscape page, whose bitmap is wider than tall.
        assertTrue(shown(app).getHeight() < shown(app).getWidth());
        Drive.press(v, 1);
        shows(v, 1);
        Drive.tap(v, "Abrir em outro app");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        // The file is handed on as a file URI with the PDF MIME type.
        assertEquals(Uri.fromFile(f), i.getData());
    }

    @Test
    public void backOnFirstPageIgnoredAndFailedReopenLeavesAppUsable() throws Exception {
        ValritoActivity a = Start.start();
        File good = pdf(), bad = new File(good.getParentFile(), "bad.pdf");
        Fs.writeText(bad, "not a PDF");
        PdfApp app = Drive.openFile(a, good);
        View v = Drive.view(app);
        // Back on page 1 must leave the view on page 1.
        Drive.press(v, 1);
        shows(v, 1);
        Drive.tap(v, "Abrir");
        Drive.pick(bad);
        // After the error, the next page press and the reopen of the good file must still work,
        // and the reopen restarts at page 1.
        Drive.find(v, "Não foi possível abrir o PDF");
        Drive.press(v, 2);
        Drive.tap(v, "Abrir");
        Drive.pick(good);
        shows(v, 1);
        app.win.requestClose();
        Start.settle();
        // Once the window is closed, either nothing is focused or the focused window belongs to
        // another app.
        assertTrue(a.desktop.focused == null || a.desktop.focused.app != app);
    }
}
