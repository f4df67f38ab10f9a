/*
 * Tests the music player on Robolectric's paused main looper. setUp registers a ShadowMediaPlayer
 * listener so player tracks the newest player, and writes two silent WAVs, a of 4 s and b of 1 s,
 * into one Album folder. album picks that folder and plays a row, and playing checks both the data
 * source and that playback is running. Time moves only through idle, so track ends, the 3 s
 * restart rule and the repeat and shuffle transitions are driven by exact millisecond steps.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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
    private File a, b;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener((p, s) -> player = s);
        File dir = new File(Environment.getExternalStorageDirectory(), "Album");
        a = wav(new File(dir, "a.wav"), 4000);
        b = wav(new File(dir, "b.wav"), 1000);
    }

    /** Writes a silent 8 kHz mono 8-bit WAV lasting ms. */
    static File wav(File f, int ms) throws Exception {
        f.getParentFile().mkdirs();
        // At 8000 one-byte samples per second there are 8 bytes per millisecond, after a 44-byte
        // header. So 4000 ms gives 32044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + ms * 8).order(ByteOrder.LITTLE_ENDIAN);
        // The WAV header fields follow in order. They are the RIFF size (file length minus 8), a
        // 16-byte fmt chunk, PCM format 1, one channel, 8000 Hz, 8000 bytes per second, block
        // align 1, 8 bits, and then the data length.
        b.put("RIFF".getBytes()).putInt(36 + ms * 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(ms * 8);
        FileOutputStream o = new FileOutputStream(f);
        try { o.write(b.array()); } finally { o.close(); }
        return f;
    }

    /**
     * Advances the main looper's clock by ms and runs the callbacks that fall due, including the
     * shadow player's scheduled progress and completion.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void playing(File f) {
        // The expected source is built from the absolute path, so a player set up with another
        // form of the same file fails here.
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), player.getDataSource());
        assertTrue(player.isReallyPlaying());
    }

    /** Picks the folder of a (4 s) and b (1 s) in Music's window v and plays row i. */
    private void album(View v, int i) throws Exception {
        Drive.tap(v, "Pasta...");
        Drive.pick(a.getParentFile());
        ListView lv = Drive.all(v, ListView.class).get(0);
        // Exactly two rows are expected, the two WAVs.
        assertEquals(2, lv.getCount());
        shadowOf(lv).performItemClick(i);
        Start.settle();
    }

    @Test
    public void scansFolderPlaysPausesSeeksStepsAndOpensAFile() throws Exception {
        ValritoActivity act = Start.start();
        // The media scanner lists one song in the library.
        ContentValues t = new ContentValues();
        t.put(MediaStore.Audio.Media.TITLE, "Lib");
        t.put(MediaStore.Audio.Media.DISPLAY_NAME, "lib.wav");
        t.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        t.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Inserting a row into MediaStore and reading back its DATA column gives the path the
        // store assigns. The WAV is then written there, so the library row points at a real file.
        Cursor q = act.getContentResolver().query(act.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, t), new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        q.moveToFirst();
        File lib = wav(new File(q.getString(0)), 1000);
        View v = Drive.view(Drive.open(act, "music"));
        ListView lv = Drive.all(v, ListView.class).get(0);
        // Only the inserted song is listed when the window opens.
        assertEquals(1, lv.getCount());
        shadowOf(lv).performItemClick(0);
        Start.settle();
        playing(lib);
        album(v, 0);
        Drive.find(v, "a — Album");
        playing(a);
        SeekBar sb = Drive.all(v, SeekBar.class).get(0);
        // Seeking to 2000 ms of the 4000 ms track should make the label read 0:02 / 0:04 half a
        // second later.
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 2000, true);
        idle(500);
        Drive.find(v, "0:02 / 0:04");
        // As the assertions show, button 4 toggles pause and play, 5 steps forward and 3 steps
        // back.
        Drive.press(v, 4);
        assertFalse(player.isReallyPlaying());
        Drive.press(v, 4);
        playing(a);
        Drive.press(v, 5);
        playing(b);
        Drive.press(v, 3);
        playing(a);
        // Opening lib as a file brings up a MusicApp window titled from the file name, with " —
        // Music" in place of .wav, and playback switches to lib.
        MusicApp other = Drive.openFile(act, lib);
        Drive.find(Drive.view(other), lib.getName().replace(".wav", " — Music"));
        playing(lib);
    }

    @Test
    public void stepsWrapAndRepeatShuffleRuleWhatFollowsATrack() throws Exception {
        View v = Drive.view(Drive.open(Start.start(), "music"));
        album(v, 1);
        Drive.press(v, 5);   // ">" on the last wraps to the first
        playing(a);
        Drive.press(v, 3);   // "<" on the first wraps to the last
        playing(b);
        idle(1500);          // the last ends without repeat: playback stops
        // The state is END rather than PLAYBACK_COMPLETED, which is MediaPlayer's state after
        // release.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        Drive.press(v, 6);   // repeat on
        Drive.press(v, 4);
        idle(1500);          // the last ends with repeat: back to the first
        playing(a);
        // This leaves a 3 s in, past the threshold at which "<" restarts the track instead of
        // stepping back.
        idle(3000);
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
