/*
 * Shows PDF pages as bitmaps in a zoomable image view, one page at a time. open records the file
 * and, on API 21 and above, replaces any previous PdfBackend with one for the new file and shows
 * the first page; below 21 it only points the user to the external viewer button. go renders the
 * requested page in an AsyncTask at a width derived from the view and swaps the result into
 * imageView, while onClose sets closed so pending renders stop touching the backend and the view.
 */
package com.valrito;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Visualizador de PDF.
 *
 * O android.graphics.pdf.PdfRenderer só existe no Android 5+ e fica isolado na
 * PdfBackend, criada apenas quando Build.VERSION.SDK_INT >= 21.
 *
 * Na API 21+ renderiza com o leitor nativo. Abaixo disso oferece o botão
 * "abrir em outro app" (Intent.ACTION_VIEW).
 */
class PdfApp extends DeskApp {
    private ZoomImageView imageView;
    private TextView info;
    private PdfBackend pdf;
    private File file;
    private int page;
    /**
     * The page bitmap on screen; it is recycled only after its replacement has been set on the
     * view.
     */
    private Bitmap bmp;
    /**
     * Written on the UI thread by onClose and read by AsyncTask background work, hence volatile.
     */
    private volatile boolean closed;

    PdfApp(ValritoActivity a) { super(a, "pdf"); }
    String title() { return Tr.t("Leitor de PDF"); }
    int defW() { return 560; }
    int defH() { return 480; }

    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        Button open = Ui.button(ctx, Tr.t("Abrir")), prev = Ui.button(ctx, "<"), next = Ui.button(ctx, ">"), ext = Ui.button(ctx, Tr.t("Abrir em outro app"));
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Pick.file(ctx, file != null ? file.getParentFile() : null, new String[]{"pdf"}, new Pick.Cb() { public void picked(File f) { PdfApp.this.open(f); } }); } });
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go(page - 1); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go(page + 1); } });
        ext.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (file == null) return;
            try {
                // Hands the file to an app that handles application/pdf; when none exists
                // startActivity throws and the user gets a toast.
                ctx.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
            } catch (Exception e) { Ui.toast(ctx, Tr.t("Nenhum leitor de PDF instalado")); }
        } });
        info = Ui.label(ctx, Tr.t(Build.VERSION.SDK_INT >= 21
                ? "Abra um PDF"
                : "Android 4.x: o leitor interno ainda não existe; use \"Abrir em outro app\""), 12, Ui.SUB);
        col.addView(Ui.toolbar(ctx, open, prev, next, ext, info), new LinearLayout.LayoutParams(-1, -2));
        imageView = new ZoomImageView(ctx);
        imageView.setBackgroundColor(0xFF555555);
        col.addView(imageView, new LinearLayout.LayoutParams(-1, 0, 1));
        return col;
    }

    void open(final File f) {
        file = f;
        setTitle("PDF — " + f.getName());
        if (Build.VERSION.SDK_INT < 21) {
            // API baixa: não há leitor interno — usa o atalho de app externo.
            info.setText(Tr.t("Android 4.x: toque em \"Abrir em outro app\""));
            return;
        }
        try {
            // The earlier renderer is closed before the new one opens; if opening fails, pdf stays
            // null and the page buttons do nothing.
            if (pdf != null) { pdf.close(); pdf = null; }
            pdf = new PdfBackend(f);
            go(0);
        } catch (Exception e) {
            info.setText(Tr.t("Não foi possível abrir o PDF"));
        }
    }

    private void go(final int i) {
        // Out-of-range pages, such as prev on page 0 or next on the last page, are ignored.
        if (pdf == null || i < 0 || i >= pdf.count()) return;
        page = i;
        info.setText(Tr.t("  Página ") + (i + 1) + " / " + pdf.count());
        // Render width is 1.5 times the view width clamped to 600..1600: an 800px view gives 1200,
        // a 1200px view gives 1800 capped to 1600, and an unmeasured view (width 0) falls back to
        // 800, so 1200.
        final int w = Math.max(600, Math.min(1600, (imageView.getWidth() > 0 ? imageView.getWidth() : 800) * 3 / 2));
        new AsyncTask<Void, Void, Bitmap>() {
            // Any failure while rendering yields null, which leaves the previous page on screen.
            protected Bitmap doInBackground(Void... v) { try { return pdf != null && !closed ? pdf.render(page, w) : null; } catch (Throwable t) { return null; } }
            protected void onPostExecute(Bitmap b) {
                if (b == null || closed) return;
                Bitmap old = bmp;
                bmp = b;
                imageView.setImageBitmap(b);
                if (old != null) old.recycle();
            }
        }.execute();
    }

    /**
     * closed is set before the renderer is closed, so pending tasks skip rendering; a render
     * already running finishes first, as PdfBackend's render and close share one lock.
     */
    void onClose() { closed = true; if (pdf != null) { pdf.close(); pdf = null; } }
}
