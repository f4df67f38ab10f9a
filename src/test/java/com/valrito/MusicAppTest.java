package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MusicAppTest {
    private ShadowMediaPlayer player; // the newest player the app made

    @Before
    public void watch() { ShadowMediaPlayer.setCreateListener((p, s) -> player = s); }

    /** Writes a silent 8 kHz mono 8-bit WAV lasting ms. */
    static File wav(File f, int ms) throws Exception {
        f.getParentFile().mkdirs();
        ByteBuffer b = ByteBuffer.allocate(44 + ms * 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + ms * 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(ms * 8);
        FileOutputStream o = new FileOutputStream(f);
        try { o.write(b.array()); } finally { o.close(); }
        return f;
    }

    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void playing(File f) {
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    /** Opens Music on the folder of a (4 s) and b (1 s) and plays row i; returns the window. */
    private View album(ValritoActivity act, int i, File a, File b) throws Exception {
        wav(a, 4000);
        wav(b, 1000);
        View v = Drive.view(Drive.open(act, "music"));
        Drive.tap(v, "Pasta...");
        Drive.pick(a.getParentFile());
        ListView lv = Drive.all(v, ListView.class).get(0);
        assertEquals(2, lv.getCount());
        shadowOf(lv).performItemClick(i);
        Start.settle();
        return v;
    }

    @Test
    public void scansFolderPlaysPausesSeeksStepsAndOpensAFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Album");
        File a = new File(dir, "a.wav"), b = new File(dir, "b.wav");
        ValritoActivity act = Start.start();
        View v = album(act, 0, a, b);
        Drive.find(v, "a — Album");
        playing(a);
        SeekBar sb = Drive.all(v, SeekBar.class).get(0);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 2000, true);
        idle(500);
        Drive.find(v, "0:02 / 0:04");
        Drive.press(v, 4);
        assertFalse(player.isReallyPlaying());
        Drive.press(v, 4);
        playing(a);
        Drive.press(v, 5);
        playing(b);
        Drive.press(v, 3);
        playing(a);
        File c = wav(new File(Environment.getExternalStorageDirectory(), "c.wav"), 1000);
        MusicApp other = Drive.openFile(act, c);
        Drive.find(Drive.view(other), "c — " + c.getParentFile().getName());
        playing(c);
    }

    @Test
    public void stepsWrapAndRepeatShuffleRuleWhatFollowsATrack() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Album");
        File a = new File(dir, "a.wav"), b = new File(dir, "b.wav");
        View v = album(Start.start(), 1, a, b);
        Drive.press(v, 5);   // ">" on the last wraps to the first
        playing(a);
        Drive.press(v, 3);   // "<" on the first wraps to the last
        playing(b);
        idle(1500);          // the last ends without repeat: playback stops
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        Drive.press(v, 6);   // repeat on
        Drive.press(v, 4);
        idle(1500);          // the last ends with repeat: back to the first
        playing(a);
        idle(3500);
        Drive.press(v, 3);   // "<" past 3 s restarts the track
        playing(a);
        assertTrue(player.getCurrentPositionRaw() < 1000);
        idle(4500);          // a track ends: the next one plays
        playing(b);
        Drive.press(v, 6);   // repeat off, shuffle on: the last ending does not stop
        Drive.press(v, 2);
        idle(1500);
        assertTrue(player.isReallyPlaying());
    }
}
