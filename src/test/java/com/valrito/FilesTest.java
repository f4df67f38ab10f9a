/*
 * Drives the file manager window through its toolbar buttons, the long-press menus of its rows and
 * its confirmation dialogs, and checks each result on real folders under the external storage
 * directory. The first test covers making, copying, pasting, renaming and deleting, moving between
 * folders, and opening a file in the editor. The second covers the paste rules for the clip, and
 * the third a start folder that cannot be listed. The helpers find list rows by the File each
 * adapter item holds.
 */
package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FilesTest {
    /**
     * Scans the adapter in order and returns the first row whose File has exactly this name. A
     * missing name fails the test at once rather than acting on a wrong row.
     */
    static int row(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (((File) lv.getAdapter().getItem(i)).getName().equals(name)) return i;
        throw new AssertionError("no row " + name);
    }

    /** Long-presses the row of name and picks item from its menu. */
    static void menu(ListView lv, String name, String item) throws Exception {
        // Calls the long-click listener directly, with no row view and an id of 0, so only the
        // position matters.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row(lv, name), 0);
        Drive.choose(item);
    }

    /**
     * An item click enters a folder or launches a file; settle lets that navigation or launch
     * finish.
     */
    static void click(ListView lv, String name) throws Exception { shadowOf(lv).performItemClick(row(lv, name)); Start.settle(); }

    @Test
    public void browseMakeCopyPasteRenameDeleteOpen() throws Exception {
        ValritoActivity a = Start.start();
        File home = Environment.getExternalStorageDirectory(), docs = new File(home, "docs");
        FileManagerApp app = Drive.open(a, "files");
        // The file is written after the window has listed home, so Atualizar is needed before docs
        // shows up.
        Fs.writeText(new File(docs, "sub/a.txt"), "A");
        View v = Drive.view(app);
        ListView lv = Drive.all(v, ListView.class).get(0);
        Drive.tap(v, "Atualizar");
        Drive.tap(v, "Nova pasta");
        Drive.type("dest");
        assertTrue(new File(home, "dest").isDirectory());
        menu(lv, "docs", "Copiar");
        // Clicking dest enters it, so the paste lands inside dest, and the rename and delete below
        // act on dest's listing.
        click(lv, "dest");
        Drive.tap(v, "Colar");
        assertEquals("A", Fs.readText(new File(home, "dest/docs/sub/a.txt")));
        menu(lv, "docs", "Renomear");
        Drive.type("docs2");
        assertTrue(new File(home, "dest/docs2/sub").isDirectory());
        menu(lv, "docs2", "Excluir");
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(home, "dest/docs2").exists());
        // Deleting docs2 leaves dest with no entries.
        assertEquals(0, lv.getAdapter().getCount());
        Drive.tap(v, "Acima");
        Drive.find(v, home.getAbsolutePath());
        // Acima from dest went back to home. Raiz / and Início then jump to the root and back
        // home.
        Drive.tap(v, "Raiz /");
        Drive.find(v, "/");
        Drive.tap(v, "Início");
        menu(lv, "docs", "Propriedades");
        assertTrue(String.valueOf(shadowOf((AlertDialog) Drive.dialog()).getMessage()).contains(docs.getAbsolutePath()));
        click(lv, "docs");
        click(lv, "sub");
        click(lv, "a.txt");
        // Opening a.txt focuses a new text editor window.
        assertTrue(a.desktop.focused.app instanceof TextEditorApp);
    }

    @Test
    public void pasteRules() throws Exception {
        ValritoActivity a = Start.start();
        File home = Environment.getExternalStorageDirectory(), box = new File(home, "box");
        Fs.writeText(new File(box, "in/x.txt"), "X");
        FileManagerApp app = Drive.open(a, "files");
        View v = Drive.view(app);
        ListView lv = Drive.all(v, ListView.class).get(0);
        Drive.tap(v, "Colar");
        assertEquals(Tr.t("Nada para colar"), ShadowToast.getTextOfLatestToast());
        // No folder into itself; copies get free names and stay on the clip.
        menu(lv, "box", "Copiar");
        // Entering box makes box the paste target for its own copy.
        click(lv, "box");
        Drive.tap(v, "Colar");
        assertEquals(Tr.t("Não dá para colar uma pasta dentro dela mesma"), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(box, "box").exists());
        Drive.tap(v, "Acima");
        // Pasting twice in home, where box already exists, gives box_copia1 and then box_copia2.
        Drive.tap(v, "Colar");
        Drive.tap(v, "Colar");
        assertEquals("X", Fs.readText(new File(home, "box_copia1/in/x.txt")));
        assertTrue(new File(home, "box_copia2/in").isDirectory());
        // Move across filesystems (tmpfs) falls back to copy and delete.
        File other = new File(new File("/dev/shm").isDirectory() ? "/dev/shm" : home.getParent(), "mv" + System.nanoTime());
        Fs.writeText(new File(other, "y.txt"), "Y");
        app.open(other.getParentFile());
        menu(lv, other.getName(), "Mover");
        Drive.tap(v, "Início");
        Drive.tap(v, "Colar");
        assertFalse(other.exists());
        assertEquals("Y", Fs.readText(new File(home, other.getName() + "/y.txt")));
        // A move is used up by its paste, so the clip is empty again.
        Drive.tap(v, "Colar");
        assertEquals(Tr.t("Nada para colar"), ShadowToast.getTextOfLatestToast());
    }

    /** A start folder that can't be listed still gives Up a place to go from. */
    @Test
    public void upFromAnUnlistableStart() throws Exception {
        ValritoActivity a = Start.start();
        File home = Environment.getExternalStorageDirectory();
        // Points the storage directory at a folder that was never made, before the window opens.
        ShadowEnvironment.setExternalStorageDirectory(new File(home, "gone").toPath());
        View v = Drive.view(Drive.open(a, "files"));
        Drive.tap(v, "Acima");
        // Up lands on the missing folder's parent.
        Drive.find(v, home.getAbsolutePath());
    }
}
