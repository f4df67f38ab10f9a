package com.valrito;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Backend de renderização de PDF com android.graphics.pdf.PdfRenderer — API 21+.
 *
 * Isolado em arquivo próprio: o PdfApp cria este objeto apenas se
 * Build.VERSION.SDK_INT >= 21.
 */
final class PdfBackend {
    private final PdfRenderer renderer;
    private final ParcelFileDescriptor descriptor;

    PdfBackend(File file) throws IOException {
        // The descriptor must stay open as long as the renderer exists. close() releases both.
        this.descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            this.renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
    }

    int count() { return renderer.getPageCount(); }

    /** Synchronized with close(), so a window closing during a render waits for it. */
    synchronized Bitmap render(int i, int widthPx) {
        PdfRenderer.Page p = renderer.openPage(i);
        try {
            // Height keeps the page's aspect ratio, and the long product avoids int overflow. A
            // 612x792 page at 1200 px gives 1552.
            int h = (int) ((long) p.getHeight() * widthPx / p.getWidth());
            Bitmap b = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888);
            // PdfRenderer leaves transparent areas unpainted, so the bitmap is filled white first.
            b.eraseColor(0xFFFFFFFF);
            p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return b;
        } finally { p.close(); }
    }

    synchronized void close() {
        renderer.close();
        try { descriptor.close(); } catch (IOException e) { /* ignore */ }
    }
}
