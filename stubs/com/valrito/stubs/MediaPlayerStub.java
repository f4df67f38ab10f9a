package com.valrito.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the decoder behind android.media.MediaPlayer. Robolectric's ShadowMediaPlayer
 * emulates playback (prepare, start, pause, seek, position, completion) but refuses every source
 * it was not told about; this one tells it about a file path by reading the file: a RIFF/WAVE
 * file lasts its data chunk's size over the byte rate in its fmt chunk. Any other file is refused
 * with an IOException, as on a device without that codec.
 */
@Implements(MediaPlayer.class)
public class MediaPlayerStub extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(wavMillis(path), 0));
        super.setDataSource(path);
    }

    private static int wavMillis(String path) throws IOException {
        RandomAccessFile f = new RandomAccessFile(path, "r");
        try {
            byte[] h = new byte[12];
            f.readFully(h);
            if (!tag(h).equals("RIFF") || !new String(h, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
                throw new IOException("unsupported format: " + path);
            long rate = 0;
            // Chunks follow one another (each padded to an even size) until "data"; running out
            // of file first ends in EOFException.
            while (true) {
                byte[] c = new byte[8];
                f.readFully(c);
                long size = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xFFFFFFFFL;
                if (tag(c).equals("data")) {
                    if (rate == 0) throw new IOException("no fmt chunk: " + path);
                    return (int) (size * 1000 / rate);
                }
                long next = f.getFilePointer() + size + (size & 1);
                if (tag(c).equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    f.readFully(fmt);
                    rate = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN).getInt(8) & 0xFFFFFFFFL;
                }
                f.seek(next);
            }
        } finally { f.close(); }
    }

    private static String tag(byte[] b) { return new String(b, 0, 4, StandardCharsets.US_ASCII); }
}
