/*
 * Opens the calculator, clock, calendar and system monitor from the desktop and drives their views
 * the way a user would, locating widgets by caption, by text colour or by their position among a
 * window's descendants. The clock and monitor tests advance time by idling the main looper for a
 * set duration rather than by waiting, so the stopwatch, timer and monitor refresh run against
 * that virtual clock. The calendar test taps the month grid with synthetic touch events and checks
 * that each day keeps its own note in the activity's preferences. The monitor test feeds a sticky
 * battery broadcast before opening the monitor.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Calculator, clock, calendar and system monitor, used from the desktop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = "com.valrito")
public class ToolAppsTest {
    private static String keys(DeskApp calc, String... ks) throws InterruptedException {
        // "+" is an icon-only button (Ui.button gives it tb_plus), the only key with no caption.
        for (String k : ks)
            if (!k.equals("+")) Drive.tap(calc.win, k);
            else Drive.all(calc.win, Button.class).stream().filter(b -> b.getText().length() == 0).findFirst().get().performClick();
        // The third TextView in the calculator window holds the result, which is read once after
        // all keys are pressed.
        TextView result = Drive.all(calc.win, TextView.class).get(2);
        return result.getText().toString();
    }

    @Test
    public void calculatorKeepsPrecedenceParenthesesDelAndClear() throws Exception {
        DeskApp c = Drive.open(Start.start(), "calc");
        // Multiplication binds tighter than addition: 3×4 first, then 2+12 gives 14.
        assertEquals("14", keys(c, "2", "+", "3", "\u00D7", "4", "="));
        // C clears the previous result; the parentheses force (2+3)=5 before ×4, giving 20.
        assertEquals("20", keys(c, "C", "(", "2", "+", "3", ")", "\u00D7", "4", "="));
        // Subtraction groups left to right: (8-2)-1 is 5, whereas 8-(2-1) would be 7.
        assertEquals("5", keys(c, "C", "8", "-", "2", "-", "1", "="));
        assertEquals("1", keys(c, "C", "1", "2", "DEL"));
        assertEquals("0", keys(c, "C"));
        assertEquals(Tr.t("Erro"), keys(c, "1", "\u00F7", "0", "="));
        // An unclosed parenthesis is an error rather than being closed implicitly.
        assertEquals(Tr.t("Erro"), keys(c, "C", "(", "2", "="));
    }

    @Test
    public void clockRunsStopwatchAndTimerAlarm() throws Exception {
        DeskApp c = Drive.open(Start.start(), "clock");
        // The fifth TextView is the live time, in hh:mm:ss.
        assertTrue(Drive.all(c.win, TextView.class).get(4).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        Drive.tap(c.win, "Cronômetro");
        Drive.all(c.win, TextView.class).stream().filter(t -> t.isShown() && t.getText().toString().equals(Tr.t("Iniciar / Pausar")))
                .findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView sw = Drive.all(c.win, TextView.class).stream().filter(t -> t.isShown() && t.getText().toString().startsWith("00:00:0"))
                .findFirst().get();
        // The stopwatch text has a fixed width, so the string comparison orders it like the time;
        // after 3 idled seconds it must read at least 2.9 s.
        assertTrue(sw.getText().toString(), sw.getText().toString().compareTo("00:00:02.9") >= 0);

        Drive.tap(c.win, "Temporizador");
        Drive.tap(c.win, "+1 min");
        Drive.all(c.win, TextView.class).stream().filter(t -> t.isShown() && t.getText().toString().equals(Tr.t("Iniciar / Pausar")))
                .findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // One minute from +1 min: after 30 seconds the timer has not yet fired its toast.
        assertNotEquals(Tr.t("Tempo esgotado!"), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // 61 seconds in all passes the 60-second mark, so the expiry toast has now been shown.
        assertEquals(Tr.t("Tempo esgotado!"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarKeepsOneNotePerDay() throws Exception {
        ValritoActivity a = Start.start();
        DeskApp c = Drive.open(a, "calendar");
        View month = Drive.all(c.win, View.class).stream()
                .filter(v -> v.getClass().getSimpleName().equals("SimpleMonthView")).findFirst().get();
        EditText note = Drive.all(c.win, EditText.class).get(0);
        // The selected date label is the TextView drawn in the colour 0xFFE95420.
        TextView day = Drive.all(c.win, TextView.class).stream().filter(t -> t.getCurrentTextColor() == 0xFFE95420).findFirst().get();
        String today = day.getText().toString();
        tapDay(month, 2);
        String first = day.getText().toString();
        assertNotEquals(today, first);
        note.setText("Ceia");
        tapDay(month, 3);
        assertEquals("", note.getText().toString());
        tapDay(month, 2);
        assertEquals(first, day.getText().toString());
        assertEquals("Ceia", note.getText().toString());
        // The note is stored in the activity's preferences, so it is found among their values.
        assertTrue(a.prefs.getAll().containsValue("Ceia"));
    }

    /** Taps the middle column of the given week row of the month grid. */
    private static void tapDay(View month, int row) throws InterruptedException {
        // The grid height is split into eight bands and the tap lands in the middle of band row+1;
        // for row 2 that is 3.5/8 of the height, about 44%, halfway across.
        float x = month.getWidth() / 2f, y = month.getHeight() * (row + 1.5f) / 8f;
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            month.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0));
        Start.settle();
    }

    @Test
    public void monitorShowsCpuRamStorageBatteryAndProcesses() throws Exception {
        ValritoActivity a = Start.start();
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        DeskApp m = Drive.open(a, "monitor");
        // Idling five seconds lets the monitor's periodic refresh run before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StringBuilder all = new StringBuilder();
        // Every TextView's text is joined line by line so the assertions can search the whole
        // window at once.
        for (TextView t : Drive.all(m.win, TextView.class)) all.append(t.getText()).append('\n');
        String s = all.toString();
        assertTrue(s, s.contains(Tr.t("Bateria") + ": 90%  ·  31.2 °C"));
        assertTrue(s, s.matches("(?s).*RAM: [\\d.]+ [KMGT]B / [\\d.]+ [KMGT]B.*"));
        assertTrue(s, s.matches("(?s).*" + Tr.t("Armazenamento") + ": [\\d.]+ [KMGT]?B / .*"));
        assertTrue(s, s.contains("CPU"));
        // The process list includes the app's own package.
        assertTrue(s, s.contains("com.valrito  ·  "));
    }
}
