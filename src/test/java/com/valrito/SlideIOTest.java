/*
 * Checks the slide editor end to end and SlideIO's reading and writing of .pptx and .odp decks.
 * Each test builds or drives a SlideModel, writes or zips a file under external storage, reads it
 * back through SlideIO.read and compares sig strings, which flatten every object field slide by
 * slide. The GUI test runs its steps on one activity: the deck built at the start is saved,
 * reopened, presented, opened again through the file route and finally closed unsaved, so each
 * step relies on the state left by the one before. The hand-built Office files check that shapes
 * are scaled from their own page size onto the 960 x 540 model page.
 */
package com.valrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Presentations, and SlideIO's pptx/odp rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SlideIOTest {

    @Test
    public void presentationsJob() throws Exception {
        ValritoActivity a = Start.start();
        SlidesApp app = Drive.open(a, "slides");
        View v = Drive.view(app);
        // Adds a rectangle and then sets bold and a bigger text size on it, which shows below as
        // bold true and size 32 on the rectangle.
        Drive.tap(v, "Retângulo"); Drive.tap(v, "B"); Drive.tap(v, "A+");
        // Drags the new rectangle (at the center) right by 96 units.
        View sv = null;
        // Finds the slide canvas by class name; if several views match, the last one in Drive.all
        // order is kept.
        for (View x : Drive.all(v, View.class)) if (x.getClass().getSimpleName().equals("SlideView")) sv = x;
        // Drawn once, as on screen, so touches map to the canvas.
        sv.draw(new Canvas(Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888)));
        // Maps model units to pixels as for a 960 x 540 page fitted inside a 12 dp margin: s is
        // the smaller of the two axis ratios, so 96 model units span 96 * s pixels.
        float m = Ui.dp(12), s = Math.min((sv.getWidth() - 2 * m) / 960, (sv.getHeight() - 2 * m) / 540);
        // The saved rectangle ends at x 396 after a 96-unit move, so it started at 300,170 with
        // size 360x200, centred on 480,270, the middle of the page; the view's centre therefore
        // lands on it.
        float cx = sv.getWidth() / 2f, cy = sv.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] act = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // One gesture sharing down time t: DOWN at the centre, then MOVE and UP 96 * s pixels to
        // the right, 300 ms apart.
        for (int i = 0; i < 3; i++) sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 * i, act[i], cx + (i > 0 ? 96 * s : 0), cy, 0));
        // Duplicar copies the slide with the moved bold rectangle, and the ellipse is added to the
        // copy, which is the second slide in the expected signature.
        Drive.tap(v, "Duplicar"); Drive.tap(v, "Elipse");

        // The default path, in a folder not made yet.
        Drive.tap(v, "Salvar como"); Drive.answer(DialogInterface.BUTTON_POSITIVE);
        // Salvar como accepted with the default name writes Valrito/apresentacao.pptx, making the
        // Valrito folder on the way.
        assertEquals(Tr.t("Salvo"), ShadowToast.getTextOfLatestToast());
        File pptx = sd("Valrito/apresentacao.pptx");
        // one is the first slide, the title placeholder plus the moved rectangle; the second slide
        // repeats it and adds the ellipse at 300,170 with size 28, not bold.
        String one = "0 80 190 800x120 0 ff000000 48 1 true Título|1 396 170 360x200 ff1e88e5 ffffffff 32 1 true |";
        assertEquals(one + "/" + one + "2 300 170 360x200 ffe95420 ffffffff 28 1 false |/", sig(SlideIO.read(pptx)));

        File odp = new File(pptx.getParent(), "copia.odp");
        // Typing a path ending in .odp saves the same deck in the other format, next to the pptx.
        Drive.tap(v, "Salvar como"); Drive.type(odp.getPath());
        // Novo leaves a single empty slide, hence the 1/1 counter.
        Drive.tap(v, "Novo"); Drive.find(v, "1/1");
        Drive.tap(v, "Abrir"); Drive.pick(odp);
        // The opened file's name shows in the window title; its two slides drop to one after
        // Excluir slide.
        Drive.find(v, Tr.t("Apresentações") + " — copia.odp");
        Drive.tap(v, "Excluir slide"); Drive.find(v, "1/1");

        // Presenting hides the toolbar, checked through the Novo button, and back brings it back.
        Drive.tap(v, "Apresentar");
        assertFalse(Drive.find(v, "Novo").isShown());
        a.onBackPressed();
        assertTrue(Drive.find(v, "Novo").isShown());

        // The file manager's route.
        SlidesApp other = Drive.openFile(a, pptx);
        // Opening the pptx through the file route gives a second slides window holding both saved
        // slides.
        Drive.find(Drive.view(other), "1/2");

        // Closing unsaved work with Salvar asks for a name first; the window closes once written.
        Drive.tap(v, "Novo"); Drive.answer(DialogInterface.BUTTON_POSITIVE); Drive.tap(v, "Retângulo");
        // Answering Salvar on the close prompt of a deck that has no file must not close the
        // window yet; the path prompt comes first.
        app.win.requestClose(); Start.settle(); Drive.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.desktop.windowsOf("slides").contains(app.win));
        // Once a path is typed the file is written and only then is the window gone.
        Drive.type(sd("Valrito/fim.odp").getPath());
        assertTrue(sd("Valrito/fim.odp").isFile() && !a.desktop.windowsOf("slides").contains(app.win));
    }

    @Test
    public void everyFieldRoundTrips() throws Exception {
        // Two slides cover every field: fractional positions, text with double spaces, XML-special
        // characters, a blank line and a trailing space, empty text, zero fill and each alignment
        // 0, 1 and 2.
        SlideModel m = new SlideModel();
        m.slides.add(new SlideModel.Slide()); m.slides.add(new SlideModel.Slide());
        m.slides.get(0).objs.add(obj(0, 12.5f, 20.25f, 400, 90.75f, "Dois  espaços & <tags>\n\nfim ", 0, 0xFF5E35B1, 40, 2, true));
        m.slides.get(0).objs.add(obj(1, 300, 170, 360, 200, "", 0xFF1E88E5, 0xFFFFFFFF, 28, 1, false));
        m.slides.get(1).objs.add(obj(2, 600.5f, 300, 250, 150, "Elipse", 0xFFE95420, 0xFF000000, 12, 0, false));
        for (String ext : new String[]{"pptx", "odp"}) {
            // The folder novo/pasta is not made beforehand, so write has to create it.
            File f = sd("novo/pasta/deck." + ext);
            SlideIO.write(f, m);
            assertEquals(ext, sig(m), sig(SlideIO.read(f)));
            // A deck without slides still opens with one.
            SlideIO.write(f, new SlideModel());
            assertEquals(ext, 1, SlideIO.read(f).slides.size());
        }
        File txt = sd("deck.txt");
        String bad = Tr.t("Formato não suportado") + ": deck.txt";
        // An unsupported extension fails on both write and read with the same message, and write
        // leaves no file behind.
        try { SlideIO.write(txt, m); fail(); } catch (IOException e) { assertEquals(bad, e.getMessage()); }
        try { SlideIO.read(txt); fail(); } catch (IOException e) { assertEquals(bad, e.getMessage()); }
        assertFalse(txt.exists());
    }

    /**
     * Namespace declarations for DrawingML, PresentationML and relationships, pasted into the
     * hand-built pptx parts below.
     */
    private static final String A = " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"",
            P = " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"",
            R = " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

    /** Office-style files of a 4:3 page (720 x 540 pt): stretched by 4/3 across, text kept. */
    @Test
    public void officeFilesScaleFromTheirPage() throws Exception {
        File pptx = sd("of.pptx");
        // In EMU, at 12700 per point: offset 72 pt, 36 pt and size 360 x 72 pt, on a page of
        // 9144000 x 6858000 EMU, that is 720 x 540 pt.
        String xfrm = "<a:xfrm><a:off x=\"914400\" y=\"457200\"/><a:ext cx=\"4572000\" cy=\"914400\"/></a:xfrm>";
        // The title shape has no spPr, so only the layout's ctrTitle placeholder carries its box,
        // reached through the slide, layout, master and theme relationships; the ellipse's fill
        // names accent1, defined only in the theme.
        zip(pptx, "ppt/presentation.xml", "<p:presentation" + P + R + "><p:sldIdLst><p:sldId r:id=\"rId1\"/></p:sldIdLst>"
                        + "<p:sldSz cx=\"9144000\" cy=\"6858000\"/></p:presentation>",
                "ppt/_rels/presentation.xml.rels", rel("slide", "/ppt/slides/s1.xml"),
                "ppt/slides/_rels/s1.xml.rels", rel("slideLayout", "../slideLayouts/l.xml"),
                "ppt/slideLayouts/_rels/l.xml.rels", rel("slideMaster", "../slideMasters/m.xml"),
                "ppt/slideMasters/_rels/m.xml.rels", rel("theme", "../theme/t.xml"),
                "ppt/slideLayouts/l.xml", "<p:sldLayout" + P + A + "><p:cSld><p:spTree><p:sp><p:nvSpPr><p:nvPr><p:ph type=\"ctrTitle\"/></p:nvPr>"
                        + "</p:nvSpPr><p:spPr>" + xfrm + "</p:spPr></p:sp></p:spTree></p:cSld></p:sldLayout>",
                "ppt/slideMasters/m.xml", "<p:sldMaster" + P + "/>",
                "ppt/theme/t.xml", "<a:theme" + A + "><a:themeElements><a:clrScheme><a:accent1><a:srgbClr val=\"4472C4\"/></a:accent1>"
                        + "</a:clrScheme></a:themeElements></a:theme>",
                "ppt/slides/s1.xml", "<p:sld" + P + A + "><p:cSld><p:spTree>"
                        + "<p:sp><p:nvSpPr><p:nvPr><p:ph type=\"ctrTitle\"/></p:nvPr></p:nvSpPr><p:txBody><a:p><a:r>"
                        + "<a:rPr sz=\"4400\"/><a:t>Capa</a:t></a:r></a:p></p:txBody></p:sp>"
                        + "<p:sp><p:nvSpPr><p:cNvSpPr txBox=\"1\"/><p:nvPr/></p:nvSpPr><p:spPr>" + xfrm + "</p:spPr><p:txBody><a:p>"
                        + "<a:pPr algn=\"r\"/><a:r><a:rPr sz=\"2400\" b=\"1\"><a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill></a:rPr><a:t>Olá</a:t>"
                        + "</a:r><a:r><a:t> mundo</a:t></a:r></a:p><a:p><a:r><a:t>a</a:t></a:r><a:br/><a:r><a:t>b</a:t></a:r></a:p></p:txBody></p:sp>"
                        + "<p:sp><p:spPr>" + xfrm + "<a:prstGeom prst=\"ellipse\"/></p:spPr>"
                        + "<p:style><a:fillRef idx=\"1\"><a:schemeClr val=\"accent1\"/></a:fillRef></p:style></p:sp>"
                        + "</p:spTree></p:cSld></p:sld>");
        // Across, 960/720 = 4/3 turns 72 and 360 pt into 96 and 480; down, 540/540 = 1 keeps 36
        // and 72. Sizes come in hundredths of a point (4400 to 44), algn r gives align 2, runs
        // join inline while paragraphs and a:br become newlines, and the textless ellipse gets
        // size 18, align 0 and the accent1 colour.
        assertEquals("0 96 36 480x72 0 ff000000 44 0 false Capa|0 96 36 480x72 0 ffff0000 24 2 true Olá mundo\na\nb|"
                + "2 96 36 480x72 ff4472c4 ff000000 18 0 false |/", sig(SlideIO.read(pptx)));

        File odp = sd("of.odp");
        String ns = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
                + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\" xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"";
        // At 72 pt per inch: x 1in is 72 pt and y 1.27cm is 0.5in or 36 pt, on a 10in x 7.5in page
        // of 720 x 540 pt, so the same 96 36 480x72 is expected.
        String at = " svg:x=\"1in\" svg:y=\"1.27cm\" svg:width=\"360pt\" svg:height=\"72pt\">";
        zip(odp, "styles.xml", "<office:document-styles" + ns + "><office:styles><style:style style:name=\"standard\" style:family=\"graphic\">"
                        + "<style:graphic-properties draw:fill=\"solid\" draw:fill-color=\"#729fcf\"/></style:style></office:styles><office:automatic-styles>"
                        + "<style:page-layout style:name=\"PM1\"><style:page-layout-properties fo:page-width=\"10in\" fo:page-height=\"7.5in\"/></style:page-layout>"
                        + "</office:automatic-styles><office:master-styles><style:master-page style:name=\"M\" style:page-layout-name=\"PM1\"/>"
                        + "</office:master-styles></office:document-styles>",
                "content.xml", "<office:document-content" + ns + "><office:automatic-styles>"
                        + "<style:style style:name=\"gr1\" style:family=\"graphic\" style:parent-style-name=\"standard\"/>"
                        + "<style:style style:name=\"P1\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"end\"/></style:style>"
                        + "<style:style style:name=\"T1\" style:family=\"text\"><style:text-properties fo:color=\"#ff0000\" fo:font-size=\"24pt\" fo:font-weight=\"bold\"/>"
                        + "</style:style></office:automatic-styles><office:body><office:presentation><draw:page draw:master-page-name=\"M\">"
                        + "<draw:frame" + at + "<draw:text-box><text:p text:style-name=\"P1\"><text:span text:style-name=\"T1\">Olá<text:s text:c=\"2\"/>mundo"
                        + "</text:span></text:p><text:p>a<text:line-break/>b</text:p></draw:text-box></draw:frame>"
                        + "<draw:custom-shape draw:style-name=\"gr1\"" + at + "<draw:enhanced-geometry draw:type=\"ellipse\"/></draw:custom-shape>"
                        + "</draw:page></office:presentation></office:body></office:document-content>");
        // text:s with c 2 keeps two spaces, text-align end gives align 2, span T1 sets colour,
        // size and bold, and the shape's fill #729fcf comes through gr1 from its parent style
        // standard.
        assertEquals("0 96 36 480x72 0 ffff0000 24 2 true Olá  mundo\na\nb|2 96 36 480x72 ff729fcf ff000000 18 0 false |/", sig(SlideIO.read(odp)));
    }

    /**
     * Sets every field of an Obj, in the order sig prints them.
     */
    private static SlideModel.Obj obj(int type, float x, float y, float w, float h, String text, int fill, int color, int size, int align, boolean bold) {
        SlideModel.Obj o = new SlideModel.Obj();
        o.type = type; o.x = x; o.y = y; o.w = w; o.h = h; o.text = text; o.fill = fill; o.color = color; o.size = size; o.align = align; o.bold = bold;
        return o;
    }

    /** All fields, slide by slide; positions to 0.01. */
    private static String sig(SlideModel m) {
        // One entry per object ended by '|' and a '/' after each slide, so an empty slide still
        // shows as '/'. Colours print as unsigned hex, so 0xFF1E88E5 becomes ff1e88e5, and the
        // text comes last, unescaped.
        StringBuilder b = new StringBuilder();
        for (SlideModel.Slide s : m.slides) {
            for (SlideModel.Obj o : s.objs)
                b.append(String.format(Locale.US, "%d %s %s %sx%s %x %x %d %d %b %s|", o.type, n(o.x), n(o.y), n(o.w), n(o.h),
                        o.fill, o.color, o.size, o.align, o.bold, o.text));
            b.append('/');
        }
        return b.toString();
    }
    /**
     * Builds a .rels part with a single relationship rId1 whose Type is x/ followed by the given
     * kind and whose Target is used as given, absolute or relative.
     */
    private static String rel(String type, String to) {
        return "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" Type=\"x/"
                + type + "\" Target=\"" + to + "\"/></Relationships>";
    }
    /**
     * Paths resolve under Robolectric's external storage directory.
     */
    private static File sd(String name) { return new File(Environment.getExternalStorageDirectory(), name); }
    /**
     * Rounds to hundredths and drops trailing zeros in plain notation: 20.25 stays 20.25, 12.5
     * stays 12.5, and 400.0 prints as 400 rather than 4E+2.
     */
    private static String n(float f) { return java.math.BigDecimal.valueOf(Math.round(f * 100) / 100.0).stripTrailingZeros().toPlainString(); }

    /**
     * Writes a zip from name, text pairs, each text encoded as UTF-8; the arguments have to come
     * in pairs.
     */
    private static void zip(File f, String... nameText) throws IOException {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < nameText.length; i += 2) {
            z.putNextEntry(new ZipEntry(nameText[i]));
            z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        z.close();
    }
}
