/*
 * Shows CPU, RAM, storage and battery readings and a list of running processes in a scrolling
 * panel, refreshed every 2 seconds. createView builds the widgets and posts the first tick. The
 * tick Runnable reposts itself on Ui.MAIN and calls update unless the window is hidden. update
 * reads /proc/stat, /proc/meminfo, StatFs, the battery broadcast and ActivityManager. onHide and
 * onShow only toggle paused while the loop keeps running, and onClose ends it.
 */
package com.valrito;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Monitor do sistema: CPU, memória, armazenamento, bateria, top de processos. */
class MonitorApp extends DeskApp {
    MonitorApp(ValritoActivity a) { super(a, "monitor"); }

    @Override String title() { return Tr.t("Monitor do sistema"); }
    @Override int defW() { return 460; }
    @Override int defH() { return 480; }

    private TextView cpuT, ramT, stoT, batT;
    private ProgressBar cpuB, ramB, stoB;
    private LinearLayout procs;
    /**
     * Idle and total jiffies from the previous /proc/stat read, kept across ticks because CPU use
     * is measured as the change between two samples.
     */
    private long prevIdle, prevTotal;
    /**
     * Counts update calls so the process list is rebuilt only on even counts.
     */
    private int tickCount;
    /**
     * alive false ends the tick loop for good, while paused only skips update.
     */
    private boolean alive = true, paused;

    private ProgressBar bar() {
        ProgressBar b = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        b.setMax(100);
        return b;
    }

    @Override View createView() {
        ScrollView sc = new ScrollView(ctx);
        sc.setBackgroundColor(0xFF262626);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(10), dp(14), dp(14));
        sc.addView(root);

        cpuT = Ui.label(ctx, "CPU", 13, Ui.TEXT); cpuB = bar();
        ramT = Ui.label(ctx, "RAM", 13, Ui.TEXT); ramB = bar();
        stoT = Ui.label(ctx, Tr.t("Armazenamento"), 13, Ui.TEXT); stoB = bar();
        batT = Ui.label(ctx, Tr.t("Bateria"), 13, Ui.TEXT);
        for (View v : new View[]{cpuT, cpuB, ramT, ramB, stoT, stoB, batT})
            root.addView(v, new LinearLayout.LayoutParams(-1, -2));

        TextView th = Ui.label(ctx, Tr.t("Processos (memória)"), 15, Ui.ORANGE);
        th.setPadding(0, dp(14), 0, dp(4));
        root.addView(th);
        procs = new LinearLayout(ctx);
        procs.setOrientation(LinearLayout.VERTICAL);
        root.addView(procs);

        // The first update runs once the main loop handles this post, after every widget field
        // above has been assigned.
        Ui.MAIN.post(tick);
        return sc;
    }

    /**
     * Reschedules itself every 2000 ms even while paused, so onShow needs no restart; the loop
     * ends only when alive is false.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (!alive) return;
            if (!paused) update();
            Ui.MAIN.postDelayed(this, 2000);
        }
    };

    /** [total, free, buffers, cached] em kB, de /proc/meminfo. */
    static long[] meminfo() {
        // Order is total, free, buffers, cached. A field not found, or any read or parse error,
        // leaves 0, so callers check r[0] before dividing.
        long[] r = new long[4];
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String l;
                while ((l = br.readLine()) != null) {
                    // A line such as "MemTotal:   3891256 kB" splits into name, number and unit,
                    // so p[1] is the kB value.
                    String[] p = l.split("\\s+");
                    if (p.length < 2) continue;
                    if (p[0].equals("MemTotal:")) r[0] = Long.parseLong(p[1]);
                    else if (p[0].equals("MemFree:")) r[1] = Long.parseLong(p[1]);
                    else if (p[0].equals("Buffers:")) r[2] = Long.parseLong(p[1]);
                    else if (p[0].equals("Cached:")) r[3] = Long.parseLong(p[1]);
                }
            } finally { br.close(); }
        } catch (Exception ignored) {}
        return r;
    }

    private void update() {
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/stat"));
            String l = br.readLine(); br.close();
            // The first line is the aggregate "cpu" row, so p[4] is the idle column and p[1]
            // onward sum to all jiffies.
            String[] p = l.trim().split("\\s+");
            long idle = Long.parseLong(p[4]), total = 0;
            for (int i = 1; i < p.length; i++) total += Long.parseLong(p[i]);
            // The first tick only stores a sample, so the label reads "CPU" until the second tick;
            // total > prevTotal also prevents division by zero. Example: idle 1000→1150 and total
            // 5000→5200 give 100 - 100*150/200 = 25%.
            if (prevTotal > 0 && total > prevTotal) {
                int pct = (int) (100 - 100L * (idle - prevIdle) / (total - prevTotal));
                cpuB.setProgress(pct); cpuT.setText("CPU: " + pct + "%");
            }
            prevIdle = idle; prevTotal = total;
        } catch (Exception e) { cpuT.setText(Tr.t("CPU: indisponível neste Android")); }
        long[] m = meminfo();
        if (m[0] > 0) {
            // Buffers and cache count as free. Example: 4000000 - 500000 - 100000 - 1400000 =
            // 2000000 kB used, 50% on the bar; the *1024 turns kB into bytes for Fs.size.
            long used = m[0] - m[1] - m[2] - m[3];
            ramB.setProgress((int) (used * 100 / m[0]));
            ramT.setText("RAM: " + Fs.size(used * 1024) + " / " + Fs.size(m[0] * 1024));
        }
        try {
            StatFs s = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The cast makes the multiplication long, since block size times block count can
            // exceed the int range.
            long tot = s.getBlockSize() * (long) s.getBlockCount();
            long free = s.getBlockSize() * (long) s.getAvailableBlocks();
            stoB.setProgress(tot > 0 ? (int) ((tot - free) * 100 / tot) : 0);
            stoT.setText(Tr.t("Armazenamento") + ": " + Fs.size(tot - free) + " / " + Fs.size(tot));
        } catch (Exception ignored) {}
        // With a null receiver this returns the last sticky battery intent without registering
        // anything.
        Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b != null) {
            int lv = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int sc = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The extra is in tenths of a degree, so 285 becomes 28.5 °C.
            float celsius = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            // Example: level 45 on scale 50 shows 90%; Math.max keeps a zero scale from dividing
            // by zero.
            batT.setText(Tr.t("Bateria") + ": " + (lv * 100 / Math.max(1, sc)) + "%  ·  "
                + String.format(Locale.US, "%.1f", celsius) + " °C");
        }
        // processos: a cada 4s
        if (tickCount++ % 2 == 0) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
            procs.removeAllViews();
            // The old rows are already cleared, so a null list leaves the section empty; nothing
            // follows this block, so returning skips no other reading.
            if (l == null) return;
            Collections.sort(l, new Comparator<RunningAppProcessInfo>() {
                public int compare(RunningAppProcessInfo a, RunningAppProcessInfo c) {
                    return a.importance - c.importance;  // menor importância = mais prioritário
                }
            });
            ArrayList<String> rows = new ArrayList<String>();
            // After sorting by importance, only the first 12 processes are listed.
            for (int i = 0; i < Math.min(12, l.size()); i++) {
                RunningAppProcessInfo rp = l.get(i);
                int mem = 0;
                // getTotalPss is in kB; if the query fails the row shows 0.
                try { mem = am.getProcessMemoryInfo(new int[]{rp.pid})[0].getTotalPss(); }
                catch (Exception e) {}
                rows.add(rp.processName + "  ·  " + Fs.size(mem * 1024L));
            }
            for (String s : rows) {
                TextView t = Ui.label(ctx, s, 12, Ui.SUB);
                t.setSingleLine(true);
                t.setPadding(0, dp(2), 0, dp(2));
                procs.addView(t);
            }
        }
    }

    @Override void onHide() { paused = true; }
    @Override void onShow() { paused = false; }
    /**
     * Removing the callback drops the pending post, and alive false stops a run that is already
     * under way from reposting.
     */
    @Override void onClose() { alive = false; Ui.MAIN.removeCallbacks(tick); }
}
