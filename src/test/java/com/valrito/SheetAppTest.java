/*
 * Drives the spreadsheet window by touch. sv is found as the SheetView by class name, and tap,
 * touch and drag turn row and column numbers into coordinates on it. Cells are filled by typing
 * into the first EditText and sending IME_ACTION_DONE. The test covers AutoSum, bold, copy and
 * paste, the chart dialog, saving as xlsx, reopening, and closing unsaved work through the save
 * prompt. model reads SheetApp's private model field, so cell contents can be checked directly.
 */
package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SheetAppTest {
    private View sv;

    /** Spreadsheet: type cells, AutoSum, bold, copy/paste/clear, chart, Save As .xlsx, New, Open. */
    @Test
    public void editSaveAndOpen() throws Exception {
        ValritoActivity a = Start.start();
        SheetApp app = Drive.open(a, "sheet");
        View w = Drive.view(app);
        EditText bar = Drive.all(w, EditText.class).get(0);
        for (View v : Drive.all(w, View.class)) if (v.getClass().getSimpleName().equals("SheetView")) sv = v;
        // Three commits fill A1:A3 with 1, 2 and 3, as the later SUM(A1:A3) and the value 15
        // confirm.
        for (String s : new String[]{"1", "2", "3"}) { bar.setText(s); bar.onEditorAction(EditorInfo.IME_ACTION_DONE); }
        // Selecting A1:A3 makes Σ write =SUM(A1:A3) into A4, giving 6.
        drag(0, 0, 2, 0);
        Drive.tap(w, "Σ");
        tap(0, 1);
        // In B1 the formula gives A4*2 + A1 + A2 = 12 + 3 = 15, the value checked after saving.
        // The lower-case soma comes back as SUM.
        bar.setText("=a4*2+soma(A1:A2)");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tap(0, 1);
        Drive.tap(w, "B");
        Drive.tap(w, "Copiar");
        tap(0, 2);
        Drive.tap(w, "Colar");
        // In C1 the pasted formula keeps a4 and A1:A2 unchanged, so the paste copies the stored
        // text without shifting references.
        assertEquals("=a4*2+SUM(A1:A2)", bar.getText().toString());
        Drive.tap(w, "Limpar");
        assertEquals("", bar.getText().toString());
        drag(0, 0, 3, 0);
        Drive.tap(w, "Gráfico");
        assertTrue(Drive.dialog().isShowing());
        Drive.dialog().dismiss();

        File f = new File(Environment.getExternalStorageDirectory(), "Valrito/planilha.xlsx");
        Drive.tap(w, "Salvar como");
        Drive.type(f.getPath());
        assertEquals(Tr.t("Salvo"), ShadowToast.getTextOfLatestToast());
        assertEquals(15.0, SheetIO.read(f).value(0, 1));

        Drive.tap(w, "Novo");
        assertNull(model(app).value(3, 0));
        Drive.tap(w, "Abrir");
        Drive.pick(f);
        SheetModel m = model(app);
        assertEquals("=SUM(A1:A3)", m.raw(3, 0));
        assertEquals(15.0, m.value(0, 1));
        assertTrue(m.bold(0, 1));
        Drive.find(w, Tr.t("Planilha") + " — planilha.xlsx");

        // Closing unsaved work with Salvar: an untitled sheet asks for a name, then the window
        // closes once the file is written.
        Drive.tap(w, "Novo");
        bar.setText("7");
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.win.requestClose();
        Start.settle();
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        // The sheet window is still open while the name is being asked for.
        assertEquals(1, a.desktop.windowsOf("sheet").size());
        File g = new File(f.getParent(), "nova.csv");
        Drive.type(g.getPath());
        assertEquals(7.0, SheetIO.read(g).value(0, 0));
        assertTrue(a.desktop.windowsOf("sheet").isEmpty());
    }

    private static SheetModel model(SheetApp app) throws Exception {
        // The field is read by reflection, so renaming model in SheetApp breaks this helper.
        Field f = SheetApp.class.getDeclaredField("model");
        f.setAccessible(true);
        return (SheetModel) f.get(app);
    }

    private void tap(int r, int c) {
        touch(MotionEvent.ACTION_DOWN, r, c);
        touch(MotionEvent.ACTION_UP, r, c);
    }

    private void touch(int action, int r, int c) {
        // Cells are taken as 84 dp wide and 26 dp high, after a 44 dp row header and a 26 dp
        // column header. Adding 42 and 13 aims at the cell's centre, so row 0, column 1 lies 170
        // dp across and 39 dp down.
        float x = Ui.dp(44) + c * Ui.dp(84) + Ui.dp(42), y = Ui.dp(26) + r * Ui.dp(26) + Ui.dp(13);
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A long press on one cell, then a drag to another: a range. */
    private void drag(int r0, int c0, int r1, int c1) {
        touch(MotionEvent.ACTION_DOWN, r0, c0);
        // One second of idle time lets the down count as a long press before the move, which turns
        // the move into a range selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_MOVE, r1, c1);
        touch(MotionEvent.ACTION_UP, r1, c1);
    }
}
