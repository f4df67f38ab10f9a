/*
 * Drives the media window against ShadowMediaPlayer, whose create listener stores each new
 * player's shadow in player, so the assertions look at the newest one. The test opens a WAV
 * through the picker, toggles pause, and seeks through the SeekBar listener. It then lets the
 * clock run the clip out, replays the file by URL, and checks that an unplayable URL ends in a
 * toast.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MediaAppTest {
    private ShadowMediaPlayer player;

    @Test
    public void opensFileOrUrlPlaysPausesSeeksAndRefusesWhatItCannotPlay() throws Exception {
        ShadowMediaPlayer.setCreateListener((p, s) -> player = s);
        File f = MusicAppTest.wav(new File(Environment.getExternalStorageDirectory(), "clip.wav"), 3000);
        View v = Drive.view(Drive.open(Start.start(), "media"));
        Drive.tap(v, "Abrir");
        Drive.pick(f);
        assertEquals(DataSource.toDataSource(f.getPath()), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        Drive.press(v, 2);
        assertFalse(player.isReallyPlaying());
        Drive.press(v, 2);
        SeekBar sb = Drive.all(v, SeekBar.class).get(0);
        // Calling the listener with fromUser true acts as a drag to 2000 ms of the 3000 ms clip.
        // After 500 ms the label reads 0:02, and a further 1000 ms carries playback past the end.
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 2000, true);
        MusicAppTest.idle(500);
        Drive.find(v, "0:02 / 0:03");
        MusicAppTest.idle(1000);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
        Drive.tap(v, "URL");
        Drive.type(Uri.fromFile(f).toString());
        assertTrue(player.isReallyPlaying());
        Drive.tap(v, "URL");
        Drive.type("http://example.invalid/clip.mp4");
        assertEquals(Tr.t("Formato não suportado por este aparelho"), ShadowToast.getTextOfLatestToast());
    }
}
