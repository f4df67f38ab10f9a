/*
 * Robolectric tests that write zip, tar, gzipped tar and plain gzip files into external storage,
 * open each through the app, and check the listed rows, the extracted files and ZIP creation.
 * Helpers read the rows of the first ListView and the entry names of a zip, and hand-build a
 * minimal ustar stream. Entries whose names start with "../" check that extraction leaves nothing
 * outside the destination. In the tar case, a type-2 entry checks that links are not written, and
 * an "L" entry checks that a long name replaces the next entry's name.
 */
package com.valrito;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ArchiveTest {
    static ArrayList<String> rows(ArchiveApp app) {
        // Each row is the String.valueOf of an adapter item, shaped like "name   (1 B)" for files.
        ListAdapter ad = Drive.all(Drive.view(app), ListView.class).get(0).getAdapter();
        ArrayList<String> r = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) r.add(String.valueOf(ad.getItem(i)));
        return r;
    }

    static ArrayList<String> entries(File zip) throws Exception {
        ArrayList<String> r = new ArrayList<>();
        for (ZipEntry e : Collections.list(new ZipFile(zip).entries())) r.add(e.getName());
        return r;
    }

    static void extract(ArchiveApp app, File dest) throws Exception {
        // The destination path is typed only after the extract action is tapped.
        Drive.tap(Drive.view(app), "Extrair tudo");
        Drive.type(dest.getAbsolutePath());
    }

    /** A tar of {name, type, body} entries. */
    static byte[] tar(String... e) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Arguments come in name, type, body triples, so their count must be a multiple of three.
        for (int i = 0; i < e.length; i += 3) {
            // Names longer than 100 bytes are cut to the header's name field. The checksum field
            // stays zero.
            byte[] h = new byte[512], n = e[i].getBytes(StandardCharsets.UTF_8), b = e[i + 2].getBytes(StandardCharsets.UTF_8);
            System.arraycopy(n, 0, h, 0, Math.min(100, n.length));
            // The size is written as 11 octal digits at offset 124. For example, a 2-byte body
            // gives "00000000002".
            System.arraycopy(String.format("%011o", b.length).getBytes(), 0, h, 124, 11);
            h[156] = (byte) e[i + 1].charAt(0);
            System.arraycopy("ustar".getBytes(), 0, h, 257, 5);
            o.write(h);
            o.write(b);
            // The body is padded to a 512-byte boundary. A 2-byte body gets (512 - 2) % 512 = 510
            // zero bytes, and an empty body gets none.
            o.write(new byte[(512 - b.length % 512) % 512]);
        }
        // Two zero blocks mark the end of the archive.
        o.write(new byte[1024]);
        return o.toByteArray();
    }

    static void write(File f, byte[] b, boolean gz) throws Exception {
        OutputStream o = new FileOutputStream(f);
        if (gz) o = new GZIPOutputStream(o);
        o.write(b);
        o.close();
    }

    @Test
    public void listExtractAndCreateZip() throws Exception {
        ValritoActivity a = Start.start();
        File h = Environment.getExternalStorageDirectory();
        File zip = new File(h, "t.zip");
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
        for (String n : new String[]{"top/a.txt", "top/deep/b.txt", "../evil.txt"}) {
            z.putNextEntry(new ZipEntry(n));
            // The body is the single character before ".txt": "a", "b" and "l".
            z.write(n.substring(n.length() - 5, n.length() - 4).getBytes());
        }
        z.close();
        ArchiveApp app = Drive.openFile(a, zip);
        assertEquals("[top/a.txt   (1 B), top/deep/b.txt   (1 B), ../evil.txt   (1 B)]", rows(app).toString());
        File out = new File(h, "out");
        extract(app, out);
        assertEquals("b", Fs.readText(new File(out, "top/deep/b.txt")));
        // The traversal entry must not have landed next to the output folder.
        assertFalse(new File(h, "evil.txt").exists());
        Drive.tap(Drive.view(app), "Criar ZIP");
        Drive.choose("De uma pasta");
        Drive.pick(out);
        File made = new File(h, "made.zip");
        Drive.type(made.getAbsolutePath());
        ArrayList<String> e = entries(made);
        Collections.sort(e);
        // The created zip prefixes entries with the picked folder's name and includes directory
        // entries. The list is sorted because entry order is not checked.
        assertEquals("[out/, out/top/, out/top/a.txt, out/top/deep/, out/top/deep/b.txt]", e.toString());
    }

    @Test
    public void tarTgzGzAndZipOfAFile() throws Exception {
        ValritoActivity a = Start.start();
        File h = Environment.getExternalStorageDirectory();
        // "d/" followed by 120 'n' characters, longer than the 100-byte name field.
        String longName = "d/" + new String(new char[120]).replace('\0', 'n');
        // The stream holds a directory, a file, a traversal entry, a symlink (type 2), and a
        // long-name entry whose body names the following "d/short" entry.
        byte[] t = tar("d/", "5", "", "d/e/f.txt", "0", "FF", "../up.txt", "0", "U", "d/link", "2", "",
                "././@LongLink", "L", longName + ".txt", "d/short", "0", "L");
        File tarF = new File(h, "t.tar"), tgz = new File(h, "t.tgz"), gz = new File(h, "note.txt.gz");
        write(tarF, t, false);
        write(tgz, t, true);
        write(gz, "N".getBytes(), true);
        for (File f : new File[]{tarF, tgz}) {
            ArchiveApp app = Drive.openFile(a, f);
            // Both plain and gzipped tar list five rows: the long name replaces "d/short", and the
            // "@LongLink" header itself is not listed.
            assertEquals("[d/, d/e/f.txt   (2 B), ../up.txt   (1 B), d/link   (0 B), " + longName + ".txt   (1 B)]", rows(app).toString());
            File out = new File(h, "x_" + f.getName());
            extract(app, out);
            assertEquals("FF", Fs.readText(new File(out, "d/e/f.txt")));
            assertEquals("L", Fs.readText(new File(out, longName + ".txt")));
            assertFalse(new File(out, "d/link").exists());
            assertFalse(new File(h, "up.txt").exists());
        }
        ArchiveApp app = Drive.openFile(a, gz);
        // A lone gzip is listed as one entry named without its ".gz" suffix.
        assertEquals(Collections.singletonList("note.txt"), rows(app));
        extract(app, new File(h, "g/h"));
        assertEquals("N", Fs.readText(new File(h, "g/h/note.txt")));
        Drive.tap(Drive.view(app), "Criar ZIP");
        Drive.choose("De um arquivo");
        Drive.pick(gz);
        Drive.type(new File(h, "one.zip").getAbsolutePath());
        // Zipping a single file stores it under its own name, with no folder prefix.
        assertEquals(Collections.singletonList("note.txt.gz"), entries(new File(h, "one.zip")));
    }
}
