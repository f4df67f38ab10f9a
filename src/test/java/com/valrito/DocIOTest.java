package com.valrito;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class DocIOTest {
    /** The editor's text and its styling spans, in a comparable form. */
    private static String look(EditText ed) {
        Editable e = ed.getText();
        TreeSet<String> out = new TreeSet<>();
        for (Object s : e.getSpans(0, e.length(), Object.class)) {
            Object v = s instanceof StyleSpan ? ((StyleSpan) s).getStyle() : s instanceof AbsoluteSizeSpan ? ((AbsoluteSizeSpan) s).getSize()
                    : s instanceof ForegroundColorSpan ? ((ForegroundColorSpan) s).getForegroundColor()
                    : s instanceof AlignmentSpan ? ((AlignmentSpan) s).getAlignment() : s instanceof UnderlineSpan || s instanceof BulletSpan ? "" : null;
            if (v != null) out.add(s.getClass().getSimpleName() + v + "@" + e.getSpanStart(s) + "-" + e.getSpanEnd(s));
        }
        return e + " " + out;
    }

    private static EditText editor(DeskApp w) { return Drive.all(Drive.view(w), EditText.class).get(0); }

    /** Job 24: type and format a document, save it as docx, odt and txt, open each again. */
    @Test
    public void documentsJob() throws Exception {
        ValritoActivity a = Start.start();
        WriterApp w = Drive.open(a, "writer");
        View v = Drive.view(w);
        EditText ed = editor(w);
        ed.setText("Título\nitem\nfim");
        ed.setSelection(0, 6);
        for (String b : new String[]{"B", "I", "U", "A+", "Centro", "Cor"}) Drive.tap(v, b);
        Drive.all(Drive.dialog().getWindow().getDecorView(), View.class).stream()
                .filter(s -> s.getClass() == View.class && s.hasOnClickListeners()).skip(3).findFirst().get().performClick();   // red
        Start.settle();
        ed.setSelection(8);
        Drive.tap(v, "Lista");
        String want = look(ed);
        assertTrue(want, want.contains("ForegroundColorSpan" + 0xFFE53935 + "@0-6") && want.contains("BulletSpan@7-12"));

        Drive.tap(v, "Salvar");                                  // first save: the default path
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        File docx = new File(Environment.getExternalStorageDirectory(), "Valrito/documento.docx");
        File odt = new File(docx.getParent(), "documento.odt"), txt = new File(docx.getParent(), "documento.txt");
        for (File f : new File[]{odt, txt}) { Drive.tap(v, "Salvar como"); Drive.type(f.getPath()); }
        assertTrue(docx.isFile() && odt.isFile() && txt.isFile());

        assertEquals(want, look(editor(Drive.openFile(a, docx))));
        Drive.tap(v, "Novo");
        assertEquals("", ed.getText().toString());
        Drive.tap(v, "Abrir");
        Drive.pick(odt);
        assertEquals(want, look(ed));
        Drive.tap(v, "Abrir");
        Drive.pick(txt);
        assertEquals("Título\nitem\nfim [BulletSpan@7-12]", look(ed));
    }
}
