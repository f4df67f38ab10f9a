package com.valrito.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for android.graphics.pdf.PdfRenderer and its Page, whose work Robolectric leaves to
 * native code it does not have. It reads the file it is given, follows the page tree from the
 * trailer's /Root through /Pages and /Kids to each page, and takes the page's size in points from
 * its /MediaBox (inherited from a parent node, Letter when none has one). Only objects written in
 * plain syntax are read (not those packed in object streams); a file without them is refused as a
 * corrupt one is. A page renders as blank paper of that shape. Members PdfBackend calls only.
 */
@Implements(PdfRenderer.class)
public class PdfRendererStub {
    private static final String REF = "(\\d+)\\s+\\d+\\s+R";
    private final ArrayList<int[]> pages = new ArrayList<>();
    private boolean closed;
    @RealObject private PdfRenderer real;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        // The descriptor stays open: the caller closes it.
        FileInputStream s = new FileInputStream(in.getFileDescriptor());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = s.read(buf)) > 0; ) b.write(buf, 0, n);
        String pdf = b.toString("ISO-8859-1");
        HashMap<String, String> objs = new HashMap<>();
        Matcher m = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL).matcher(pdf);
        // An object's dictionary ends where its stream data starts.
        while (m.find()) objs.put(m.group(1), m.group(2).split("stream", 2)[0]);
        String root = pdf.startsWith("%PDF-") ? ref(pdf, "/Root") : null;
        walk(objs, root == null ? null : ref(objs.get(root), "/Pages"), null);
    }

    /** The object number that key refers to in dict, or null. */
    private static String ref(String dict, String key) {
        Matcher m = Pattern.compile(key + "\\s+" + REF).matcher(dict == null ? "" : dict);
        return m.find() ? m.group(1) : null;
    }

    /** Adds the pages under node id, a /Pages node having /Kids and a page none. */
    private void walk(HashMap<String, String> objs, String id, int[] box) throws IOException {
        String d = id == null ? null : objs.get(id);
        if (d == null) throw new IOException("file not in PDF format or corrupted");
        Matcher mb = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(d);
        if (mb.find()) {
            String[] v = mb.group(1).trim().split("\\s+");
            box = new int[]{Math.round(Math.abs(Float.parseFloat(v[2]) - Float.parseFloat(v[0]))),
                    Math.round(Math.abs(Float.parseFloat(v[3]) - Float.parseFloat(v[1])))};
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(d);
        if (!kids.find()) { pages.add(box != null ? box : new int[]{612, 792}); return; }
        for (Matcher k = Pattern.compile(REF).matcher(kids.group(1)); k.find(); ) walk(objs, k.group(1), box);
    }

    private void throwIfClosed() { if (closed) throw new IllegalStateException("Already closed"); }

    @Implementation
    protected int getPageCount() { throwIfClosed(); return pages.size(); }

    @Implementation
    protected PdfRenderer.Page openPage(int i) {
        throwIfClosed();
        if (i < 0 || i >= pages.size()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, i));
    }

    @Implementation
    protected void close() { throwIfClosed(); closed = true; }

    /** A page of the document: its size from the MediaBox, rendered as blank paper. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int w, h;

        @Implementation
        protected void __constructor__(PdfRenderer doc, int i) {
            int[] box = ((PdfRendererStub) Shadow.extract(doc)).pages.get(i);
            w = box[0];
            h = box[1];
        }

        @Implementation
        protected int getWidth() { return w; }

        @Implementation
        protected int getHeight() { return h; }

        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix m, int mode) { dest.eraseColor(0xFFFFFFFF); }

        @Implementation
        protected void close() {}
    }
}
