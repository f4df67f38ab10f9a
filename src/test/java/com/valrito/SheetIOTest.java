/*
 * Tests SheetIO reading and writing against SheetModel. roundTrip writes one grid to xlsx, ods and
 * csv and reads each file back, while the other tests build files by hand with zip and check what
 * the reader makes of them. grid loads a string matrix into a model, check compares raw cell text,
 * and part pulls one zip entry, or the whole file, from novo under the temporary root.
 * formulaRules checks evaluation and error results through SheetModel.show, plus one alias rewrite
 * in Formula.canon.
 */
package com.valrito;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SheetIOTest {
    /**
     * Each test gets a fresh folder, so files from one test never meet another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static SheetModel grid(String[][] g) {
        SheetModel m = new SheetModel();
        // Rows may be ragged, and only the cells given are set.
        for (int r = 0; r < g.length; r++) for (int c = 0; c < g[r].length; c++) m.set(r, c, g[r][c]);
        return m;
    }

    /** A part of novo/file, or the whole file when name is null. */
    private String part(String file, String name) throws IOException {
        File f = new File(tmp.getRoot(), "novo/" + file);
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets in the zip.
        if (name == null) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        try (ZipFile z = new ZipFile(f)) {
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void check(SheetModel m, String[][] want) {
        // Only the cells listed in want are compared, and any others are left unchecked.
        for (int r = 0; r < want.length; r++) for (int c = 0; c < want[r].length; c++) assertEquals(want[r][c], m.raw(r, c));
    }

    private File zip(String name, String... parts) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // parts alternates entry name and content, and entries are written in the order given.
            for (int i = 0; i < parts.length; i += 2) {
                z.putNextEntry(new ZipEntry(parts[i]));
                z.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** Raw text, bold and values come back from each format; each file has its format's formula syntax. */
    @Test
    public void roundTrip() throws Exception {
        // The grid mixes absolute references, text holding separators and quotes, a newline, runs
        // of spaces, a tab, a boolean, an empty cell and a division by zero. This exercises each
        // writer's quoting and formula translation.
        SheetModel m = grid(new String[][]{
                {"1", "=A4*2+$A$1", "=IF(A1>0,\"a;b,c\",CONCAT(\"x\",B3))"},
                {"2.5", "olá, \"mundo\"\n  dois  espaços\t."},
                {"-3", "TRUE"},
                {"=SUM(A1:A3)", "", "=B1/0"}});
        m.setBold(0, 1, true);
        // Bold on (5, 3), outside the filled cells, checks that formatting on an empty cell
        // survives the round trip.
        m.setBold(5, 3, true);
        for (String ext : new String[]{"xlsx", "ods", "csv"}) {
            File f = new File(tmp.getRoot(), "novo/p." + ext);
            SheetIO.write(f, m);
            SheetModel b = SheetIO.read(f);
            for (int r = 0; r < 6; r++)
                for (int c = 0; c < 4; c++)
                    assertEquals(ext, m.raw(r, c) + SheetModel.show(m.value(r, c)) + (ext.equals("csv") || m.bold(r, c)),
                            b.raw(r, c) + SheetModel.show(b.value(r, c)) + (ext.equals("csv") || b.bold(r, c)));
        }
        String x = part("p.xlsx", "xl/worksheets/sheet1.xml"), o = part("p.ods", "content.xml");
        // In xlsx a formula is stored without its leading =, and CONCAT carries the _xlfn. prefix.
        assertTrue(x, x.contains("<f>SUM(A1:A3)</f>") && x.contains(",_xlfn.CONCAT(&quot;x&quot;,B3)"));
        // In ods a formula takes the of: prefix and [.A4]-style references, with ; as the argument
        // separator and CONCAT as COM.MICROSOFT.CONCAT. Quotes become &quot; while a ; inside a
        // string is left alone.
        assertTrue(o, o.contains("\"of:=[.A4]*2+[.$A$1]\"") && o.contains("of:=IF([.A1]&gt;0;&quot;a;b,c&quot;;COM.MICROSOFT.CONCAT(&quot;x&quot;;[.B3]))"));
        // ODF: the mimetype first, stored.
        assertEquals("mimetypeapplication/vnd.oasis.opendocument.spreadsheet", part("p.ods", null).substring(30, 84));
    }

    /** An xlsx as Excel writes it: another first sheet, shared strings with runs, styles, shared formulas. */
    @Test
    public void xlsxFromElsewhere() throws Exception {
        // Sheet B is listed first and reached through rId9 with an absolute target. The reader
        // must follow workbook order and the relationships rather than the name sheet1.xml.
        File f = zip("e.xlsx",
                "xl/workbook.xml", "<workbook xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                        + "<sheets><sheet name=\"B\" sheetId=\"2\" r:id=\"rId9\"/><sheet name=\"A\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", "<Relationships>"
                        + "<Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/><Relationship Id=\"rId9\" Target=\"/xl/worksheets/sheet2.xml\"/></Relationships>",
                "xl/sharedStrings.xml", "<sst><si><t>Total</t></si><si><r><rPr><b/></rPr><t>Va</t></r><r><t xml:space=\"preserve\">l rito</t></r></si></sst>",
                "xl/styles.xml", "<styleSheet><fonts><font/><font><b/></font><font><b val=\"0\"/></font></fonts>"
                        + "<cellStyleXfs><xf fontId=\"1\"/></cellStyleXfs><cellXfs><xf fontId=\"0\"/><xf fontId=\"2\"/><xf fontId=\"1\"/></cellXfs>"
                        + "<dxfs><dxf><font><b/></font></dxf></dxfs></styleSheet>",
                "xl/worksheets/sheet2.xml", "<worksheet><sheetData>"
                        + "<row r=\"1\"><c r=\"A1\" s=\"2\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"C1\" t=\"b\"><v>1</v></c><c r=\"D1\" s=\"1\"><v>7</v></c></row>"
                        + "<row r=\"2\"><c r=\"A2\"><v>4</v></c><c r=\"B2\"><f>A2*2</f><v>8</v></c><c r=\"C2\"><f t=\"shared\" ref=\"C2:D3\" si=\"0\">$A2*10+B$2</f><v>48</v></c></row>"
                        + "<row r=\"3\"><c r=\"A3\"><v>5</v></c><c r=\"B3\" t=\"str\"><f>_xlfn.CONCAT(B1,\"!\")</f><v>Val rito!</v></c><c r=\"D3\"><f t=\"shared\" si=\"0\"/><v>98</v></c></row>"
                        + "<row><c><v>1E-3</v></c><c t=\"inlineStr\"><is><t>in</t></is></c></row></sheetData></worksheet>");
        SheetModel m = SheetIO.read(f);
        // A1's style 2 uses the bold font 1, while D1's style 1 uses font 2, whose b val=0 is not
        // bold. The shared formula from C2 is shifted one row and one column into D3, and C3,
        // never written, stays empty. B1 joins its two runs into "Val rito", and the row and cell
        // without r take the next positions.
        check(m, new String[][]{{"Total", "Val rito", "TRUE", "7"}, {"4", "=A2*2", "=$A2*10+B$2", ""},
                {"5", "=CONCAT(B1,\"!\")", "", "=$A3*10+C$2"}, {"1E-3", "in"}});
        assertTrue(m.bold(0, 0));
        assertFalse(m.bold(0, 1) || m.bold(0, 3) || m.bold(1, 0));
        assertEquals("Val rito!", m.value(2, 1));
        // B3 is B1 joined with "!", and D3 = A3*10 + C2 = 50 + 48 = 98.
        assertEquals(98.0, m.value(2, 3));
    }

    /** An ods in LibreOffice's manner: bold from cell, column and parent styles, repeats, OpenFormula. */
    @Test
    public void odsFromElsewhere() throws Exception {
        String ns = " xmlns:o=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:s=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
                + " xmlns:t=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:x=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
                + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"";
        // The 1020 trailing empty cells and the row repeated 1048570 times must add no cells,
        // which the later maxRow of 4 checks.
        String er = "<t:table-cell t:number-columns-repeated=\"1020\"/></t:table-row>", fl = "o:value-type=\"float\" o:value";
        File f = zip("e.ods", "styles.xml", "<o:document-styles" + ns + "><s:style s:name=\"Heading\" s:family=\"table-cell\">"
                + "<s:text-properties fo:font-weight=\"bold\"/></s:style></o:document-styles>", "content.xml", "<o:document-content" + ns
                + "><s:style s:name=\"ce1\" s:family=\"table-cell\" s:parent-style-name=\"Heading\"/><s:style s:name=\"ce2\" s:family=\"table-cell\">"
                + "<s:text-properties fo:font-weight=\"700\"/></s:style><s:style s:name=\"Default\" s:family=\"table-cell\"/><s:style s:name=\"T\" s:family=\"text\">"
                + "<s:text-properties fo:font-weight=\"bold\"/></s:style><t:table>"
                + "<t:table-column t:default-cell-style-name=\"ce1\"/><t:table-column t:number-columns-repeated=\"1023\"/>\n<t:table-row>\n"
                + " <t:table-cell>\n <x:p>Soma<x:s x:c=\"2\"/><x:span>x</x:span></x:p><x:p>y</x:p></t:table-cell>"
                + "<t:table-cell t:number-columns-repeated=\"2\" " + fl + "=\"2\"/>" + er + "<t:table-row t:number-rows-repeated=\"3\">"
                + "<t:table-cell t:style-name=\"Default\" " + fl + "=\"1.5\"/><t:table-cell t:style-name=\"ce2\"><o:annotation><x:p>n</x:p>"
                + "</o:annotation><x:p>t</x:p></t:table-cell><t:table-cell t:style-name=\"ce2\"/>" + er + "<t:table-row>"
                + "<t:table-cell t:formula=\"of:=SUM([.B1:.C1])*[.$A$2]\" " + fl + "=\"6\"/>"
                + "<t:table-cell t:formula=\"of:=IF(TRUE();[.A1]&amp;&quot;;&quot;;0)\"><x:p>z</x:p></t:table-cell>"
                + "<t:table-cell o:value-type=\"boolean\" o:boolean-value=\"false\"/></t:table-row>"
                + "<t:table-row t:number-rows-repeated=\"1048570\">" + er + "</t:table><t:table><t:table-row><t:table-cell>"
                + "<x:p>no</x:p></t:table-cell></t:table-row></t:table></o:document-content>");
        SheetModel m = SheetIO.read(f);
        // A1's paragraphs are joined by a newline, and x:s with c=2 gives two spaces. The cell
        // repeated twice fills B1 and C1, and the row repeated three times fills rows 2 to 4 while
        // dropping the annotation text. Formulas lose the of: prefix and the [. ] brackets, ;
        // becomes , and TRUE() becomes TRUE. The second table is not read.
        check(m, new String[][]{{"Soma  x\ny", "2", "2"}, {"1.5", "t"}, {"1.5", "t"}, {"1.5", "t"},
                {"=SUM(B1:C1)*$A$2", "=IF(TRUE,A1&\";\",0)", "FALSE"}});
        // Column 1's default style ce1 makes A1 and A5 bold through its parent Heading in
        // styles.xml. ce2's weight 700 also counts as bold, and A2's explicit Default style
        // overrides the column default.
        assertTrue(m.bold(0, 0) && m.bold(3, 1) && m.bold(1, 2) && m.bold(4, 0));
        assertFalse(m.bold(0, 1) || m.bold(2, 2) || m.bold(1, 0));
        assertEquals(4, m.maxRow());
        // The value is SUM(B1:C1) * A2 = (2 + 2) * 1.5 = 6.
        assertEquals(6.0, m.value(4, 0));
        // The value is computed from the formula, A1 followed by ";", not taken from the cached
        // text z.
        assertEquals("Soma  x\ny;", m.value(4, 1));
    }

    /** CSV fields with quotes, separators and line breaks; an unknown extension is refused by name. */
    @Test
    public void csvAndUnknownFormat() throws Exception {
        File f = new File(tmp.getRoot(), "c.csv");
        // The file starts with a byte-order mark and its first line ends in CRLF. One quoted field
        // holds a comma and doubled quotes, another spans a CRLF, and the final newline must not
        // add a row.
        Fs.writeText(f, "\uFEFFa,\"b,\"\"c\"\"\"\r\n\"l1\r\nl2\",,3\n");
        SheetModel m = SheetIO.read(f);
        check(m, new String[][]{{"a", "b,\"c\""}, {"l1\r\nl2", "", "3"}});
        assertEquals(1, m.maxRow());
        // An unsupported extension fails with an IOException that names the file, both on write
        // and on read.
        try { SheetIO.write(new File(tmp.getRoot(), "a.txt"), m); fail(); }
        catch (IOException e) { assertTrue(e.getMessage().contains("a.txt")); }
        try { SheetIO.read(new File(tmp.getRoot(), "b.TSV")); fail(); }
        catch (IOException e) { assertTrue(e.getMessage().contains("b.TSV")); }
    }

    /** The formula rules the spreadsheet rests on: precedence, ranges, references and errors. */
    @Test
    public void formulaRules() {
        SheetModel m = grid(new String[][]{{"1", "3"}, {"2", "x"}, {"=A3"}});
        // The results follow from these rules. 1+6-0.5 gives 6.5, and unary minus binds before ^,
        // so (-2)^2 = 4. + binds before & and & before <, so "a2" < 3 is FALSE. A reversed range
        // sums A1:B2, skipping text, to 6, and references ignore case. An error inside SUM
        // propagates, a self-referencing A3 gives #CIRC!, an unknown function gives #NOME?, text
        // in arithmetic gives #VALOR! and a broken formula gives #ERRO!. IF evaluates only the
        // branch it takes, COUNT counts only numbers, and ROUND(-2.5) rounds away from zero to -3.
        String[][] cases = {{"=1+2*3-50%", "6.5"}, {"=-2^2", "4"}, {"=\"a\"&1+1<3", "FALSE"}, {"=SUM(B2:A1)", "6"},
                {"=$A$1+a2", "3"}, {"=SUM(A1:A2,1/0)", "#DIV/0!"}, {"=A3", "#CIRC!"}, {"=FOO(1)", "#NOME?"},
                {"=B2+1", "#VALOR!"}, {"=1+", "#ERRO!"}, {"=IF(A1,1,1/0)", "1"}, {"=IF(A1,1,B2*2)", "1"},
                {"=COUNT(C1,B2,A1)", "1"}, {"=ROUND(-2.5)", "-3"}};
        for (String[] c : cases) {
            // Each case overwrites A6 and reads its shown value, with the formula as the assertion
            // message.
            m.set(5, 0, c[0]);
            assertEquals(c[0], c[1], SheetModel.show(m.value(5, 0)));
        }
        // Names are aliased outside quoted text only.
        assertEquals("=SUM(1)&\"soma (x)\"", Formula.canon("=soma (1)&\"soma (x)\""));
    }
}
