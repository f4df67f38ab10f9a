/*
 * Builds a three-page clock window whose pages share one FrameLayout, with only the selected page
 * visible, and drives all of them from one tick Runnable that reposts itself every 100 ms on
 * Ui.MAIN. The button lambdas only change the stopwatch and timer fields. Each tick reads those
 * fields to draw wall time, stopwatch elapsed time and timer remaining time, and rings the alarm
 * when the timer runs out. onClose clears alive and removes the callback, which ends the loop.
 */
package com.valrito;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Relógio com 3 modos: Hora, Cronômetro e Temporizador. */
class ClockApp extends DeskApp {
    /**
     * Index 0 is the time page, 1 the stopwatch and 2 the timer; show(int) and the three tab
     * buttons rely on this order.
     */
    private final View[] pages = new View[3];
    private TextView clock, date, sw, tm;
    /**
     * Checked at the top of tick, so a run that was already dequeued does nothing and does not
     * repost after onClose.
     */
    private boolean alive = true;

    /**
     * swAccum holds milliseconds from finished runs; swStart is the wall time the current run
     * began and only counts while swRun is true.
     */
    private boolean swRun; private long swStart, swAccum;
    /**
     * While tmRun is true the deadline tmEnd is authoritative; while paused, tmLeft holds the
     * remaining milliseconds instead.
     */
    private boolean tmRun; private long tmEnd, tmLeft;

    ClockApp(ValritoActivity c) { super(c, "clock"); }
    @Override String title() { return Tr.t("Relógio"); }
    @Override int defW() { return 420; }
    @Override int defH() { return 360; }

    /**
     * Negative input clamps to zero and hours do not wrap; e.g. 3723456 ms gives s=3723 and ds=4,
     * so "01:02:03.4" with tenths.
     */
    private static String fmt(long ms, boolean tenths) {
        long s = Math.max(0, ms) / 1000, ds = (Math.max(0, ms) / 100) % 10;
        String r = String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return tenths ? r + "." + ds : r;
    }

    private TextView big(int sp) {
        TextView t = Ui.label(ctx, "", sp, Ui.TEXT);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private LinearLayout page(View... kids) {
        LinearLayout p = new LinearLayout(ctx);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setGravity(Gravity.CENTER);
        for (View k : kids) p.addView(k, new LinearLayout.LayoutParams(-2, -2));
        return p;
    }

    private Button button(String t, View.OnClickListener l) {
        Button bt = Ui.button(ctx, t);
        bt.setOnClickListener(l);
        return bt;
    }

    private LinearLayout line(View... kids) {
        LinearLayout r = Ui.row(ctx);
        r.setGravity(Gravity.CENTER);
        for (View k : kids) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(dp(3), dp(3), dp(3), dp(3));
            r.addView(k, lp);
        }
        return r;
    }

    @Override View createView() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF262626);

        FrameLayout body = new FrameLayout(ctx);
        clock = big(46); date = big(14); sw = big(40); tm = big(40);
        date.setTextColor(Ui.SUB);

        pages[0] = page(clock, date);

        pages[1] = page(sw, line(
            button(Tr.t("Iniciar / Pausar"), v -> {
                long now = System.currentTimeMillis();
                // Pausing adds the current run to swAccum and starting only records a new start,
                // so a resumed stopwatch continues from its accumulated total.
                if (swRun) swAccum += now - swStart; else swStart = now;
                swRun = !swRun;
            }),
            button(Tr.t("Zerar"), v -> { swRun = false; swAccum = 0; })));

        pages[2] = page(tm,
            line(button("+1 min", v -> addTimer(60_000)), button("+5 min", v -> addTimer(300_000)),
                 button("+10 min", v -> addTimer(600_000))),
            line(button(Tr.t("Iniciar / Pausar"), v -> {
                long now = System.currentTimeMillis();
                // Pausing turns the deadline back into remaining time; starting needs tmLeft > 0,
                // so an empty timer cannot start.
                if (tmRun) { tmLeft = tmEnd - now; tmRun = false; }
                else if (tmLeft > 0) { tmEnd = now + tmLeft; tmRun = true; }
            }), button(Tr.t("Zerar"), v -> { tmRun = false; tmLeft = 0; })));

        // -1 is MATCH_PARENT, so all pages stack over each other and show(0) hides all but the
        // first.
        for (View pg : pages) body.addView(pg, new FrameLayout.LayoutParams(-1, -1));
        show(0);

        Button hourTab = Ui.button(ctx, Tr.t("Hora"));
        Button stopwatchTab = Ui.button(ctx, Tr.t("Cronômetro"));
        Button timerTab = Ui.button(ctx, Tr.t("Temporizador"));
        hourTab.setOnClickListener(v -> show(0));
        stopwatchTab.setOnClickListener(v -> show(1));
        timerTab.setOnClickListener(v -> show(2));
        root.addView(Ui.toolbar(ctx, hourTab, stopwatchTab, timerTab), new LinearLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the body fill the space left below the toolbar.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        Ui.MAIN.post(tick);
        return root;
    }

    /**
     * A running timer has its deadline pushed back, while a paused one grows its remaining time;
     * e.g. a zeroed timer plus "+5 min" holds tmLeft 300000 and shows 00:05:00.
     */
    private void addTimer(long ms) { if (tmRun) tmEnd += ms; else tmLeft += ms; }

    private void show(int i) {
        for (int k = 0; k < 3; k++) pages[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!alive) return;
            long now = System.currentTimeMillis();
            // The preference defaults to 24-hour format when unset.
            boolean h24 = ctx.prefs.getBoolean("h24", true);
            clock.setText(new SimpleDateFormat(h24 ? "HH:mm:ss" : "h:mm:ss a", Locale.getDefault()).format(new Date(now)));
            date.setText(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date(now)));

            // Elapsed time is the stored total plus the open run, if any.
            sw.setText(fmt(swAccum + (swRun ? now - swStart : 0), true));

            // Stopping and zeroing first means the alarm fires only once and the next ticks show
            // 00:00:00; a failing ringtone is ignored so the toast still appears.
            if (tmRun && tmEnd - now <= 0) {
                tmRun = false; tmLeft = 0;
                try {
                    Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                    if (r != null) r.play();
                } catch (Exception ignored) {}
                Ui.toast(ctx, Tr.t("Tempo esgotado!"));
            }
            tm.setText(fmt(tmRun ? tmEnd - now : tmLeft, false));
            // Reposting every 100 ms matches the tenths shown by the stopwatch.
            Ui.MAIN.postDelayed(this, 100);
        }
    };

    @Override void onClose() { alive = false; Ui.MAIN.removeCallbacks(tick); }
}
