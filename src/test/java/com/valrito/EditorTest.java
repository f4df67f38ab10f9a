/*
 * Drives the text editor window on a landscape desktop made by Start.start, typing into its first
 * EditText and answering its dialogs through Drive. The first test follows files through Salvar,
 * Abrir and a close that saves. The second walks the prompts that ask before text is lost, from
 * Novo and from closing, including a save that fails. Each check reads the files back from
 * external storage or asks the desktop whether an editor window is left.
 */
package com.valrito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class EditorTest {
    /**
     * Takes the first EditText found in the window's views, which the tests treat as the document
     * text.
     */
    static EditText text(View v) { return Drive.all(v, EditText.class).get(0); }

    /**
     * Clicks the third GlyphButton in the window, the control these tests close it with.
     * Start.settle then runs what the click queued, so a prompt or the closing is in place before
     * the next check.
     */
    static void close(View win) throws Exception {
        Drive.all(win, GlyphButton.class).get(2).performClick();
        Start.settle();
    }

    @Test
    public void newSaveAsOpenAndSaveOnClose() throws Exception {
        ValritoActivity a = Start.start();
        // f sits in folders that do not exist yet, so the save below passes only if the path's
        // parent folders get made. g is written first so Abrir has something to load.
        File home = Environment.getExternalStorageDirectory(), f = new File(home, "new/dir/n.txt"), g = new File(home, "g.txt");
        Fs.writeText(g, "from disk");
        TextEditorApp app = Drive.open(a, "editor");
        View v = Drive.view(app);
        text(v).setText("hello");
        // The text has no file yet, so Salvar asks for a path, which Drive.type enters.
        Drive.tap(v, "Salvar");
        Drive.type(f.getAbsolutePath());
        assertEquals("hello", Fs.readText(f));
        Drive.find(v, "Editor — n.txt");
        Drive.tap(v, "Abrir");
        Drive.pick(g);
        assertEquals("from disk", text(v).getText().toString());
        // Editing after the load marks the window dirty, shown by the trailing asterisk in the
        // title.
        text(v).append("!");
        Drive.find(v, "Editor — g.txt *");
        close(v);
        assertEquals(Tr.t("Salvar alterações?"), String.valueOf(shadowOf(Drive.dialog()).getTitle()));
        // The positive answer of the close prompt saves to g before the window goes.
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("from disk!", Fs.readText(g));
        assertTrue(a.desktop.windowsOf("editor").isEmpty());
    }

    @Test
    public void unsavedPrompts() throws Exception {
        ValritoActivity a = Start.start();
        File home = Environment.getExternalStorageDirectory();
        TextEditorApp app = Drive.open(a, "editor");
        View v = Drive.view(app);
        text(v).setText("draft");
        // Novo asks first: Cancel keeps the text, Descartar clears it.
        Drive.tap(v, "Novo");
        // In the Novo prompt the negative button cancels and the positive one discards. The close
        // prompt below gives the buttons other roles.
        Drive.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("draft", text(v).getText().toString());
        Drive.tap(v, "Novo");
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(v).getText().toString());
        Drive.find(v, "Editor — " + Tr.t("sem título"));
        // Clean: closing asks nothing.
        close(v);
        assertTrue(a.desktop.windowsOf("editor").isEmpty());
        app = Drive.open(a, "editor");
        v = Drive.view(app);
        text(v).setText("x");
        // Salvar on an untitled text asks for a path; the window closes once it is saved.
        close(v);
        // Positive means save; the text has no file, so a path is typed before the close
        // completes.
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        Drive.type(new File(home, "u.txt").getAbsolutePath());
        assertEquals("x", Fs.readText(new File(home, "u.txt")));
        assertTrue(a.desktop.windowsOf("editor").isEmpty());
        v = Drive.view(Drive.open(a, "editor"));
        text(v).setText("y");
        // A failed write keeps the text dirty, so closing still asks.
        Fs.writeText(new File(home, "f"), "");
        Drive.tap(v, "Salvar como");
        Drive.type(new File(home, "f/bad.txt").getAbsolutePath());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Tr.t("Erro ao salvar: ")));
        close(v);
        // Neutral cancels the close and keeps the window; negative, below, closes without saving.
        Drive.answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.desktop.windowsOf("editor").isEmpty());
        close(v);
        Drive.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.desktop.windowsOf("editor").isEmpty());
    }
}
