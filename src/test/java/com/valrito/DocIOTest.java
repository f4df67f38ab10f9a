/*
 * Tests of document input and output. documentsJob formats text in the writer, saves it as docx,
 * odt and txt, and reopens each file. The other tests build office files by hand as zips, read
 * them with DocIO.read, and compare dump's text form with a expected string. check then writes the
 * model as docx and as odt and reads each one back, so one expected string covers reading and the
 * round trip. Plain text and failing input are checked at the end.
 */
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
        // A TreeSet sorts and removes duplicates, so the result does not depend on the order in
        // which spans were added.
        TreeSet<String> out = new TreeSet<>();
        for (Object s : e.getSpans(0, e.length(), Object.class)) {
            // Each known span is turned into its telling value. Underline and bullet spans carry
            // none, so they get "". Any other span, such as a selection span, gets null and is
            // left out.
            Object v = s instanceof StyleSpan ? ((StyleSpan) s).getStyle() : s instanceof AbsoluteSizeSpan ? ((AbsoluteSizeSpan) s).getSize()
                    : s instanceof ForegroundColorSpan ? ((ForegroundColorSpan) s).getForegroundColor()
                    : s instanceof AlignmentSpan ? ((AlignmentSpan) s).getAlignment() : s instanceof UnderlineSpan || s instanceof BulletSpan ? "" : null;
            if (v != null) out.add(s.getClass().getSimpleName() + v + "@" + e.getSpanStart(s) + "-" + e.getSpanEnd(s));
        }
        // The text comes first and the sorted span list after it, so two editors compare equal
        // only when both the text and the styling match.
        return e + " " + out;
    }

    private static EditText editor(DeskApp w) { return Drive.all(Drive.view(w), EditText.class).get(0); }

    /** Documents: type and format a document, save it as docx, odt and txt, open each again. */
    @Test
    public void documentsJob() throws Exception {
        ValritoActivity a = Start.start();
        WriterApp w = Drive.open(a, "writer");
        View v = Drive.view(w);
        EditText ed = editor(w);
        ed.setText("Título\nitem\nfim");
        // Characters 0 to 6 cover "Título", the first line.
        ed.setSelection(0, 6);
        for (String b : new String[]{"B", "I", "U", "A+", "Centro", "Cor"}) Drive.tap(v, b);
        // The colour dialog's swatches are plain View instances with click listeners. skip(3)
        // takes the fourth one, which the test treats as red.
        Drive.all(Drive.dialog().getWindow().getDecorView(), View.class).stream()
                .filter(s -> s.getClass() == View.class && s.hasOnClickListeners()).skip(3).findFirst().get().performClick();   // red
        Start.settle();
        // The cursor at 8 is inside "item". "Título\n" takes 7 characters, so the bullet spans 7
        // to 12 and covers "item" and its newline.
        ed.setSelection(8);
        Drive.tap(v, "Lista");
        String want = look(ed);
        // want is checked before any save, so each later comparison holds the file against styling
        // that is known to be right.
        assertTrue(want, want.contains("ForegroundColorSpan" + 0xFFE53935 + "@0-6") && want.contains("BulletSpan@7-12"));

        // The first save asks about the default path, and the positive answer accepts
        // Valrito/documento.docx.
        Drive.tap(v, "Salvar");                                  // first save: the default path
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        File docx = new File(Environment.getExternalStorageDirectory(), "Valrito/documento.docx");
        File odt = new File(docx.getParent(), "documento.odt"), txt = new File(docx.getParent(), "documento.txt");
        // "Salvar como" takes the full path typed into its prompt, and the extension selects the
        // format.
        for (File f : new File[]{odt, txt}) { Drive.tap(v, "Salvar como"); Drive.type(f.getPath()); }
        assertTrue(docx.isFile() && odt.isFile() && txt.isFile());

        // The docx is opened in a new window through openFile, while the first window keeps its
        // text for the next steps.
        assertEquals(want, look(editor(Drive.openFile(a, docx))));
        Drive.tap(v, "Novo");
        assertEquals("", ed.getText().toString());
        Drive.tap(v, "Abrir");
        Drive.pick(odt);
        // The odt keeps the same styling as the docx.
        assertEquals(want, look(ed));
        Drive.tap(v, "Abrir");
        Drive.pick(txt);
        // txt keeps only the text and the bullet. The bold, size, colour and alignment spans on
        // "Título" are lost.
        assertEquals("Título\nitem\nfim [BulletSpan@7-12]", look(ed));

        // Closing unsaved work with Salvar waits for the name and the write.
        Drive.tap(v, "Novo");
        ed.setText("x");
        // requestClose on unsaved text asks first. The positive answer chooses to save, and the
        // new document still needs a name.
        w.win.requestClose();
        Start.settle();
        Drive.answer(DialogInterface.BUTTON_POSITIVE);
        // The window stays open while the name prompt is shown.
        assertTrue(a.desktop.windowsOf("writer").contains(w.win));
        File x = new File(docx.getParent(), "x.txt");
        Drive.type(x.getPath());
        assertEquals("x", Fs.readText(x).trim());
        // Only after the write does the window close.
        assertFalse(a.desktop.windowsOf("writer").contains(w.win));
    }

    /** A model as text: per paragraph alignment and "•" for a bullet, then text|style size colour; per run. */
    private static String dump(DocModel m) {
        StringBuilder s = new StringBuilder();
        for (DocModel.Para p : m.paras) {
            // Alignment comes first as a number: 0 for the default, 1 for center, 2 for end or
            // right. Each run then gives its text, its flags, its size, and its colour as hex with
            // the alpha byte.
            s.append(p.align).append(p.bullet ? "•" : "").append('{');
            for (DocModel.Run r : p.runs)
                s.append(r.t).append('|').append(r.b ? "b" : "").append(r.i ? "i" : "").append(r.u ? "u" : "")
                        .append(r.size).append(Integer.toHexString(r.color)).append(';');
            s.append('}');
        }
        return s.toString();
    }

    private static final File DIR = Environment.getExternalStorageDirectory();

    /** Reads an office file, checks the model, then checks it comes back the same from docx and odt. */
    private static void check(File f, String want) throws IOException {
        DocModel m = DocIO.read(f);
        assertEquals(want, dump(m));
        for (String ext : new String[]{"docx", "odt"}) {
            // The nested folders do not exist, so this passes only if write creates them.
            File g = new File(DIR, "new/dir/back." + ext);
            DocIO.write(g, m);
            assertEquals(ext, want, dump(DocIO.read(g)));
        }
    }

    private static File zip(String name, String... parts) throws IOException {
        File f = new File(DIR, name);
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        // parts alternate between an entry name and its content, written as UTF-8.
        for (int k = 0; k < parts.length; k += 2) { z.putNextEntry(new ZipEntry(parts[k])); z.write(parts[k + 1].getBytes("UTF-8")); }
        z.close();
        return f;
    }

    private static final String W = " xmlns:w='http://schemas.openxmlformats.org/wordprocessingml/2006/main'";

    /** Word-style input: defaults, style chains, lists, skipped parts; and every field round trip. */
    @Test
    public void officeDocxComesInAndBack() throws Exception {
        // Title is based on Normal, so Big gets center (1), bold, size 40 half points shown as 20,
        // and Normal's colour. The pPrChange right alignment and the paragraph-mark italic are
        // ignored. The second run turns bold off and decodes the entities. em's run takes Em's
        // italic and colour and the 22 half-point default, shown as 11. The br starts the "y"
        // paragraph. The text box and the deleted text are dropped. Dots maps to a bullet and has
        // no Normal colour. numId 2 is decimal, so "one" has no bullet, and end gives 2.
        check(zip("o.docx", "word/styles.xml", "<w:styles" + W + "><w:docDefaults><w:rPrDefault><w:rPr><w:sz w:val='22'/></w:rPr>"
                        + "</w:rPrDefault></w:docDefaults><w:style w:type='paragraph' w:default='1' w:styleId='Normal'><w:rPr><w:color "
                        + "w:val='333333'/></w:rPr></w:style><w:style w:type='paragraph' w:styleId='Title'><w:basedOn w:val='Normal'/><w:pPr>"
                        + "<w:jc w:val='center'/></w:pPr><w:rPr><w:b/><w:sz w:val='40'/></w:rPr></w:style><w:style w:type='paragraph' "
                        + "w:styleId='Dots'><w:pPr><w:numPr><w:numId w:val='1'/></w:numPr></w:pPr></w:style><w:style w:type='character' "
                        + "w:styleId='Em'><w:rPr><w:i/><w:color w:val='FF0000'/></w:rPr></w:style></w:styles>",
                "word/numbering.xml", "<w:numbering" + W + "><w:abstractNum w:abstractNumId='5'><w:lvl w:ilvl='0'><w:numFmt w:val='bullet'/>"
                        + "</w:lvl></w:abstractNum><w:abstractNum w:abstractNumId='6'><w:lvl w:ilvl='0'><w:numFmt w:val='decimal'/></w:lvl>"
                        + "</w:abstractNum><w:num w:numId='1'><w:abstractNumId w:val='5'/></w:num><w:num w:numId='2'><w:abstractNumId "
                        + "w:val='6'/></w:num></w:numbering>",
                "word/document.xml", "<w:document" + W + " xmlns:mc='urn:mc'><w:body><w:p><w:pPr><w:pStyle w:val='Title'/><w:pPrChange>"
                        + "<w:pPr><w:jc w:val='right'/></w:pPr></w:pPrChange><w:rPr><w:i/></w:rPr></w:pPr><w:r><w:t>Big</w:t></w:r><w:r>"
                        + "<w:rPr><w:b w:val='0'/></w:rPr><w:t xml:space='preserve'> &lt;&amp;&gt;  x</w:t></w:r></w:p><w:p><w:r><w:rPr>"
                        + "<w:rStyle w:val='Em'/><w:u w:val='single'/></w:rPr><w:t>em</w:t><w:tab/><w:t>x</w:t><w:br/><w:t>y</w:t></w:r><w:r>"
                        + "<mc:AlternateContent><w:txbxContent><w:p><w:r><w:t>box</w:t></w:r></w:p></w:txbxContent></mc:AlternateContent></w:r>"
                        + "<w:del><w:r><w:delText>gone</w:delText></w:r></w:del></w:p><w:p/><w:p><w:pPr><w:pStyle w:val='Dots'/></w:pPr><w:r>"
                        + "<w:t xml:space='preserve'> dot</w:t></w:r></w:p><w:p><w:pPr><w:numPr><w:ilvl w:val='0'/><w:numId w:val='2'/>"
                        + "</w:numPr><w:jc w:val='end'/></w:pPr><w:r><w:t>one</w:t></w:r></w:p></w:body></w:document>"),
                "1{Big|b20ff333333; <&>  x|20ff333333;}0{em\tx|iu11ffff0000;}0{y|iu11ffff0000;}0{}0•{ dot|11ff000000;}2{one|11ff333333;}");
    }

    private static final String ODF = " xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'"
            + " xmlns:style='urn:oasis:names:tc:opendocument:xmlns:style:1.0' xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'"
            + " xmlns:fo='urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0'";

    /** LibreOffice-style input: default, named and automatic styles, lists, ODF spaces, skipped parts. */
    @Test
    public void officeOdtComesInAndBack() throws Exception {
        // P1 inherits Heading's bold 18pt blue and overrides center with end, which gives 2. The
        // leading newline and spaces collapse to "a ". text:s with c 2 gives two spaces. The note,
        // the annotation and the tracked change are dropped. The line break starts the "e"
        // paragraph. L1 is a bullet list, and Numbering_20_1 is numbered, so it has no bullet.
        check(zip("o.odt", "styles.xml", "<office:document-styles" + ODF + "><office:styles><style:default-style style:family='paragraph'>"
                        + "<style:text-properties fo:font-size='11pt'/></style:default-style><style:style style:name='Heading' "
                        + "style:family='paragraph'><style:paragraph-properties fo:text-align='center'/><style:text-properties "
                        + "fo:font-size='18pt' fo:font-weight='bold' fo:color='#1565c0'/></style:style><style:style style:name='Emphasis' "
                        + "style:family='text'><style:text-properties fo:font-style='italic'/></style:style><text:list-style "
                        + "style:name='Numbering_20_1'><text:list-level-style-number text:level='1'/></text:list-style></office:styles>"
                        + "</office:document-styles>",
                "content.xml", "<office:document-content" + ODF + "><office:automatic-styles><style:style style:name='P1' "
                        + "style:family='paragraph' style:parent-style-name='Heading'><style:paragraph-properties fo:text-align='end'/>"
                        + "</style:style><style:style style:name='T1' style:family='text' style:parent-style-name='Emphasis'>"
                        + "<style:text-properties style:text-underline-style='solid' fo:font-size='14pt'/></style:style><text:list-style "
                        + "style:name='L1'><text:list-level-style-bullet text:level='1'/></text:list-style></office:automatic-styles>"
                        + "<office:body><office:text><text:tracked-changes><text:p>gone</text:p></text:tracked-changes><text:h "
                        + "text:style-name='P1'>Big</text:h><text:p>\n  a  <text:span text:style-name='T1'>b<text:s text:c='2'/>c<text:note>"
                        + "<text:p>note</text:p></text:note></text:span><office:annotation><text:p>said</text:p></office:annotation><text:tab/>d"
                        + "<text:line-break/>e</text:p><text:list text:style-name='L1'><text:list-item><text:p>dot</text:p></text:list-item>"
                        + "</text:list><text:list text:style-name='Numbering_20_1'><text:list-item><text:p>one</text:p></text:list-item>"
                        + "</text:list></office:text></office:body></office:document-content>"),
                "2{Big|b18ff1565c0;}0{a |11ff000000;b  c|iu14ff000000;\td|11ff000000;}0{e|11ff000000;}0•{dot|11ff000000;}0{one|11ff000000;}");
    }

    /** txt lines and bullets; unknown extensions, files without a body and broken XML fail with a message. */
    @Test
    public void plainTextAndBadFiles() throws Exception {
        Fs.writeText(new File(DIR, "t.txt"), "a\r\n• b\r\n");
        // The CRLF lines give "a" and a bullet "b" from the "• " prefix, and the final line break
        // leaves an empty third paragraph. txt uses a size of 12.
        assertEquals("0{a|12ff000000;}0•{b|12ff000000;}0{}", dump(DocIO.read(new File(DIR, "t.txt"))));
        // An unknown extension, a docx with no document part, and an odt with broken XML must each
        // throw an IOException with a message.
        for (File f : new File[]{new File(DIR, "t.doc"), zip("no.docx", "word/styles.xml", "<w:styles" + W + "/>"),
                zip("bad.odt", "content.xml", "<office:document-content" + ODF + "></office:body>")})
            try { DocIO.read(f); fail(f.getName()); }
            catch (IOException e) { assertNotNull(e.getMessage()); }
        // Writing to an unknown extension fails, names the file in the message and leaves no file
        // behind.
        try { DocIO.write(new File(DIR, "o.rtf"), new DocModel()); fail(); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().contains("o.rtf") && !new File(DIR, "o.rtf").exists()); }
    }
}
