/*
 * Plays audio files from a track list filled either from the MediaStore music query or from a
 * recursive folder scan. The tracks list backs the ListView adapter, and idx marks the playing
 * entry, which is drawn in orange. playAt always releases the previous MediaPlayer and prepares a
 * new one asynchronously. ready becomes true only in the prepared callback, and stop clears it.
 * The seek listener, toggle, prev and the 500 ms tick all check ready before touching the player.
 * Completion moves on through next, which applies the shuffle and repeat flags.
 */
package com.valrito;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/** Leitor de áudio: biblioteca do MediaStore/pasta, fila, aleatório, repetir. */
class MusicApp extends DeskApp {
    MusicApp(ValritoActivity a) { super(a, "music"); }

    @Override String title() { return Tr.t("Música"); }
    @Override int defW() { return 560; }
    @Override int defH() { return 480; }

    static final class Track { String title, artist, path; }

    private static final String[] EXT = {"mp3", "m4a", "ogg", "wav", "aac", "flac", "amr", "mid"};
    private final ArrayList<Track> tracks = new ArrayList<Track>();
    private BaseAdapter ad;
    private MediaPlayer mp;
    /**
     * seeking is true while the user drags the seek bar, so the tick does not move the thumb under
     * the finger.
     */
    private boolean ready, seeking, shuffle, repeat, alive = true;
    /**
     * -1 means no track is chosen; next then starts at 0 and the adapter highlights no row.
     */
    private int idx = -1;
    private TextView now, time;
    private SeekBar sb;
    private Button play, shuf, rep;
    private final Random rnd = new Random();

    /**
     * Converts milliseconds to m:ss with negatives clamped to 0; for example, 125000 becomes
     * "2:05".
     */
    private static String fmt(int ms) {
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override View createView() {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(0xFF262626);

        Button ref = Ui.button(ctx, Tr.t("Atualizar")), fold = Ui.button(ctx, Tr.t("Pasta..."));
        // Refresh stops playback and empties the list before reloading, so stale rows and idx are
        // gone while the query runs.
        ref.setOnClickListener(v -> { stop(); tracks.clear(); idx = -1; ad.notifyDataSetChanged(); loadLibrary(); });
        fold.setOnClickListener(v -> Pick.dir(ctx, null, d -> loadFolder(d)));
        c.addView(Ui.toolbar(ctx, ref, fold), new LinearLayout.LayoutParams(-1, -2));

        ListView lv = new ListView(ctx);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setDivider(new ColorDrawable(0xFF3A3A3A));
        lv.setDividerHeight(1);
        lv.setAdapter(ad = new BaseAdapter() {
            public int getCount() { return tracks.size(); }
            public Object getItem(int i) { return tracks.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View cv, ViewGroup p) {
                LinearLayout l = new LinearLayout(ctx);
                l.setOrientation(LinearLayout.VERTICAL);
                l.setPadding(Ui.dp(12), Ui.dp(7), Ui.dp(12), Ui.dp(7));
                Track t = tracks.get(i);
                l.addView(Ui.label(ctx, t.title, 14, i == idx ? Ui.ORANGE : Ui.TEXT));
                l.addView(Ui.label(ctx, t.artist, 11, Ui.SUB));
                return l;
            }
        });
        // Tapping a row plays that position; because the adapter mirrors tracks, positions are
        // indexes into tracks.
        lv.setOnItemClickListener((parent, v, pos, id) -> playAt(pos));
        c.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1));

        now = Ui.label(ctx, Tr.t("Nada tocando"), 14, Ui.TEXT);
        now.setGravity(Gravity.CENTER);
        now.setSingleLine(true);
        now.setPadding(Ui.dp(8), Ui.dp(6), Ui.dp(8), 0);
        c.addView(now, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout sr = Ui.row(ctx);
        sr.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
        sb = new SeekBar(ctx);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags seek, so the tick's own setProgress calls do not feed back into
                // seekTo.
                if (user && mp != null && ready) mp.seekTo(p);
            }
            public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            public void onStopTrackingTouch(SeekBar s) { seeking = false; }
        });
        time = Ui.label(ctx, "0:00 / 0:00", 11, Ui.SUB);
        sr.addView(sb, new LinearLayout.LayoutParams(0, -2, 1));
        sr.addView(time);
        c.addView(sr, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout ctlRow = Ui.row(ctx);
        ctlRow.setGravity(Gravity.CENTER);
        ctlRow.setPadding(0, Ui.dp(2), 0, Ui.dp(8));
        Button pv = Ui.button(ctx, "<"), nx = Ui.button(ctx, ">");
        play = Ui.button(ctx, "");
        Ui.icon(play, "play");
        shuf = Ui.button(ctx, Tr.t("Aleatório"));
        rep = Ui.button(ctx, Tr.t("Repetir"));
        pv.setOnClickListener(v -> prev());
        nx.setOnClickListener(v -> next(false));
        play.setOnClickListener(v -> toggle());
        shuf.setOnClickListener(v -> { shuffle = !shuffle; shuf.setAlpha(shuffle ? 1f : .5f); });
        rep.setOnClickListener(v -> { repeat = !repeat; rep.setAlpha(repeat ? 1f : .5f); });
        // Shuffle and repeat start off, shown at half opacity, matching their false defaults.
        shuf.setAlpha(.5f);
        rep.setAlpha(.5f);
        for (View b : new View[]{shuf, pv, play, nx, rep}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.setMargins(Ui.dp(3), 0, Ui.dp(3), 0);
            ctlRow.addView(b, p);
        }
        c.addView(ctlRow, new LinearLayout.LayoutParams(-1, -2));

        // The library is appended to the list through addAll, which skips paths already present.
        loadLibrary();
        Ui.MAIN.post(tick);
        return c;
    }

    private void loadLibrary() {
        final ArrayList<Track> found = new ArrayList<Track>();
        Ui.async(() -> {
            // The first lambda fills found, the second hands it to addAll, and the third shows the
            // error text in a toast.
            Cursor c = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA},
                "is_music!=0", null,
                MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
            if (c == null) return;
            try {
                while (c.moveToNext()) {
                    Track t = new Track();
                    t.title = c.getString(0);
                    // A null artist or MediaStore's "<unknown>" becomes "", which lets playAt test
                    // artist.length() without a null check.
                    t.artist = c.getString(1) == null || c.getString(1).equals("<unknown>") ? "" : c.getString(1);
                    t.path = c.getString(2);
                    if (t.path != null) found.add(t);
                }
            } finally { c.close(); }
        }, () -> addAll(found),
            s -> Ui.toast(ctx, Tr.t("Erro ao ler a biblioteca: ") + s));
    }

    private void loadFolder(final File dir) {
        final ArrayList<Track> found = new ArrayList<Track>();
        // Unlike loadLibrary, a folder load replaces the list: tracks is cleared and idx reset
        // only once the scan's result arrives.
        Ui.async(() -> scan(dir, found), () -> { tracks.clear(); idx = -1; addAll(found); },
            s -> Ui.toast(ctx, "Erro: " + s));
    }

    private static void scan(File d, ArrayList<Track> out) {
        File[] l = d.listFiles();
        // The 3000 cap is checked only on entering a directory, so files in a directory already
        // being listed can push the count past it.
        if (l == null || out.size() > 3000) return;
        Arrays.sort(l, Fs.CMP);
        for (File f : l)
            if (f.isDirectory()) scan(f, out);
            else if (Fs.in(Fs.ext(f.getName()), EXT)) out.add(track(f));
    }

    private static Track track(File f) {
        Track t = new Track();
        // Only the last extension is removed: "live.set.mp3" gives "live.set", and a name with no
        // dot stays unchanged.
        t.title = f.getName().replaceFirst("\\.[^.]+$", "");
        t.artist = f.getParentFile() != null ? f.getParentFile().getName() : "";
        t.path = f.getAbsolutePath();
        return t;
    }

    /**
     * Deduplicates by path against everything already in tracks, including entries added earlier
     * in this same loop, so repeated paths in found are kept once.
     */
    private void addAll(ArrayList<Track> found) {
        for (Track t : found) {
            boolean dup = false;
            for (Track x : tracks)
                if (x.path.equals(t.path)) {
                    dup = true;
                    break;
                }
            if (!dup) tracks.add(t);
        }
        ad.notifyDataSetChanged();
    }

    /**
     * The file is put at the top without a duplicate check and played at once.
     */
    @Override void open(File f) { tracks.add(0, track(f)); idx = -1; ad.notifyDataSetChanged(); playAt(0); }

    private void playAt(int i) {
        // Out-of-range indexes are ignored, so the current track keeps playing.
        if (i < 0 || i >= tracks.size()) return;
        // Releasing the old player first means only one MediaPlayer exists at a time.
        stop();
        idx = i;
        Track t = tracks.get(i);
        now.setText(t.title + (t.artist.length() > 0 ? " — " + t.artist : ""));
        setTitle(Tr.t("Música") + " — " + t.title);
        ad.notifyDataSetChanged();
        try {
            mp = new MediaPlayer();
            mp.setDataSource(t.path);
            mp.setOnPreparedListener(p -> {
                ready = true;
                // The seek bar range is the duration in milliseconds, matching getCurrentPosition
                // in the tick.
                sb.setMax(p.getDuration());
                p.start();
                Ui.icon(play, "pause");
            });
            mp.setOnCompletionListener(p -> next(true));
            mp.setOnErrorListener((p, w, e) -> {
                Ui.toast(ctx, Tr.t("Não foi possível tocar esta faixa"));
                stop();
                // Returning true marks the error as handled, so the completion listener does not
                // also run and advance to the next track.
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) { Ui.toast(ctx, Tr.t("Não foi possível tocar esta faixa")); stop(); }
    }

    private void next(boolean auto) {
        if (tracks.isEmpty()) return;
        // Shuffle may pick the current track again. With idx -1, sequential order starts at 0.
        int n = shuffle ? rnd.nextInt(tracks.size()) : idx + 1;
        if (n >= tracks.size()) {
            // At the end of the list, a manual next or repeat wraps to 0, and an automatic end
            // without repeat stops. Example: with 5 tracks and idx 4, n is 5, so playback either
            // wraps or stops.
            if (repeat || !auto) n = 0;
            else { stop(); return; }
        }
        playAt(n);
    }

    private void prev() {
        if (tracks.isEmpty()) return;
        // mais de 3s dentro da faixa: volta ao início; senão, anterior
        if (mp != null && ready && mp.getCurrentPosition() > 3000) {
            mp.seekTo(0);
        } else
            playAt(((idx <= 0 ? tracks.size() : idx) - 1));
    }

    private void toggle() {
        if (mp != null && ready) {
            if (mp.isPlaying()) {
                mp.pause();
                Ui.icon(play, "play");
            } else {
                mp.start();
                Ui.icon(play, "pause");
            }
        } else if (!tracks.isEmpty()) playAt(Math.max(0, idx));
    }

    private void stop() {
        // Clearing ready first keeps the tick and the seek listener off the player while it is
        // released.
        ready = false;
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
        Ui.icon(play, "play");
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!alive) return;
            if (mp != null && ready && !seeking) {
                try {
                    sb.setProgress(mp.getCurrentPosition());
                    time.setText(fmt(mp.getCurrentPosition()) + " / " + fmt(mp.getDuration()));
                } catch (Exception ignored) {}
            }
            // Keeps polling every 500 ms even with nothing playing, until onClose sets alive
            // false.
            Ui.MAIN.postDelayed(this, 500);
        }
    };

    /**
     * Stopping also releases the MediaPlayer, so closing the window ends playback.
     */
    @Override void onClose() { alive = false; Ui.MAIN.removeCallbacks(tick); stop(); }
}
