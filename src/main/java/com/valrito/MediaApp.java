/*
 * Plays audio or video from a picked local file or a typed URL in a VideoView, with a play/pause
 * button, a seek bar and a time label. Both sources go through start(), which clears the ready
 * flag, installs prepared, completion and error listeners and then sets the URI; the play button
 * and seek bar act only while ready is true. A self-rescheduling tick on the main handler
 * refreshes bar and label every 500 ms until the window closes. Hiding or pausing the window
 * pauses playback.
 */
package com.valrito;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

/**
 * Reprodutor de áudio e vídeo (VideoView): abre arquivo do armazenamento,
 * aceita URL e controla play/pause/barra de progresso.
 */
class MediaApp extends DeskApp {
    private VideoView vv; private Button play; private SeekBar sb; private TextView time;
    /**
     * ready holds from onPrepared until an error or the next start(); seeking is true while the
     * bar is dragged; alive stops the tick after close.
     */
    private boolean seeking, alive = true, ready;

    MediaApp(ValritoActivity a) { super(a, "media"); }
    String title() { return Tr.t("Mídia"); }
    int defW() { return 620; } int defH() { return 420; }

    private static String fmt(int ms) {
        // Negative positions clamp to 0 and time truncates to whole seconds: 125900 ms gives 125
        // s, shown as 2:05.
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    View createView() {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
        Button open = Ui.button(ctx, Tr.t("Abrir")), url = Ui.button(ctx, "URL");
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Pick.file(ctx, null, new String[]{"mp4", "3gp", "mkv", "webm", "avi",
                    "mp3", "m4a", "aac", "ogg", "wav", "flac", "amr", "mid"},
                    new Pick.Cb() { public void picked(File f) { open(f); } }); } });
        url.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.prompt(ctx, Tr.t("Endereço do vídeo/áudio"), "http://", new Ui.Str() {
                // The typed text goes straight to Uri.parse and also becomes the window title.
                public void got(String s) { start(Uri.parse(s), s); } }); } });
        col.addView(Ui.toolbar(ctx, open, url),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout box = new FrameLayout(ctx); box.setBackgroundColor(0xFF000000);
        vv = new VideoView(ctx);
        box.addView(vv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        col.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout ctl = Ui.row(ctx); ctl.setBackgroundColor(0xFF383838);
        ctl.setPadding(dp(6), dp(3), dp(6), dp(3));
        play = Ui.button(ctx, ""); Ui.icon(play, "play");
        play.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (!ready) return;
            if (vv.isPlaying()) { vv.pause(); Ui.icon(play, "play"); }
            else { vv.start(); Ui.icon(play, "pause"); } } });
        sb = new SeekBar(ctx);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags seek; the tick's own setProgress calls arrive with user false and
            // are not fed back into seekTo.
            public void onProgressChanged(SeekBar s, int p, boolean user) { if (user && ready) vv.seekTo(p); }
            public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            public void onStopTrackingTouch(SeekBar s) { seeking = false; } });
        time = Ui.label(ctx, "0:00 / 0:00", 11, Ui.SUB);
        ctl.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ctl.addView(sb, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ctl.addView(time, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(ctl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Ui.MAIN.post(tick);
        return col;
    }

    private final Runnable tick = new Runnable() { public void run() {
        if (!alive) return;
        // Progress is in milliseconds, matching the setMax(getDuration()) done in onPrepared, and
        // is skipped while the user drags so the thumb does not jump back.
        if (ready && !seeking) { sb.setProgress(vv.getCurrentPosition());
            time.setText(fmt(vv.getCurrentPosition()) + " / " + fmt(vv.getDuration())); }
        Ui.MAIN.postDelayed(this, 500);
    } };

    void open(File f) { start(Uri.fromFile(f), f.getName()); }
    private void start(Uri u, String name) {
        ready = false;
        setTitle(Tr.t("Mídia — ") + name);
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer mp) {
            // Preparation starts playback at once and switches the button to the pause icon.
            ready = true; sb.setMax(vv.getDuration()); vv.start(); Ui.icon(play, "pause"); } });
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer mp) {
            Ui.icon(play, "play"); } });
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer mp, int w, int e) {
            // Returning true marks the error handled, so the completion listener is not called for
            // it.
            ready = false; Ui.toast(ctx, Tr.t("Formato não suportado por este aparelho")); return true; } });
        vv.setVideoURI(u);
    }
    @Override void onHide() { pause(); }
    @Override void onPause() { pause(); }
    /**
     * Acts only when prepared and playing, so hiding an idle or failed player changes nothing.
     */
    private void pause() { if (ready && vv.isPlaying()) { vv.pause(); Ui.icon(play, "play"); } }
    /**
     * The flag and removeCallbacks together end the tick loop started in createView.
     */
    @Override void onClose() { alive = false; Ui.MAIN.removeCallbacks(tick); vv.stopPlayback(); }
}
