/*
 * Shows one picture at a time in a desk window and lets the user step through the other image
 * files in the same folder. open() rebuilds the sibling list and index, step() moves the index
 * with wraparound, and show() records the current file before decoding it on a background task. A
 * decoded bitmap is applied only if the window is still open and its file is still current, so
 * rapid stepping drops stale results. The displayed bitmap stays in a field so it can be recycled
 * once replaced.
 */
package com.valrito;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/** Visualizador de imagens com zoom/pan e navegação pelas demais da pasta. */
class ImageViewerApp extends DeskApp {
    private ZoomImageView iv; private TextView info; private final ArrayList<File> list = new ArrayList<>();
    /**
     * cur is the file whose decode may be shown, closed makes late decodes be dropped, and bmp
     * keeps the shown bitmap for recycling.
     */
    private int idx; private File cur; private boolean closed; private Bitmap bmp;

    ImageViewerApp(ValritoActivity a) { super(a, "images"); }
    String title() { return Tr.t("Imagens"); }
    int defW() { return 640; } int defH() { return 460; }

    View createView() {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
        Button open = Ui.button(ctx, Tr.t("Abrir")), prev = Ui.button(ctx, "<"),
                next = Ui.button(ctx, ">"), fit = Ui.button(ctx, Tr.t("Ajustar"));
        open.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Pick.file(ctx, cur != null ? cur.getParentFile() : null, new String[]{"png", "jpg", "jpeg", "gif", "bmp", "webp"},
                    new Pick.Cb() { public void picked(File f) { open(f); } }); } });
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { step(-1); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { step(+1); } });
        fit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { iv.fit(); } });
        info = Ui.label(ctx, Tr.t("Abra uma imagem"), 12, Ui.SUB); info.setSingleLine(true);
        col.addView(Ui.toolbar(ctx, open, prev, next, fit, info),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iv = new ZoomImageView(ctx); iv.setBackgroundColor(0xFF111111);
        col.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return col;
    }

    void open(File f) {
        list.clear();
        for (File x : f.getParentFile() == null ? new File[0] : Fs.list(f.getParentFile())) {
            String e = Fs.ext(x.getName());
            if (Fs.in(e, "png", "jpg", "jpeg", "gif", "bmp", "webp")) list.add(x);
        }
        // indexOf gives -1 when f was filtered out or has no parent folder, so the index is
        // clamped to 0 and the counter then shows 1/1 through Math.max.
        idx = Math.max(0, list.indexOf(f));
        show(f);
    }
    /**
     * Adding list.size() before the modulo keeps the index non-negative: with 5 files at idx 0,
     * step(-1) gives (0 - 1 + 5) % 5 = 4.
     */
    private void step(int d) { if (list.isEmpty()) return; idx = (idx + d + list.size()) % list.size(); show(list.get(idx)); }
    private void show(final File f) {
        cur = f; setTitle(Tr.t("Imagens — ") + f.getName());
        info.setText(Tr.t("Carregando..."));
        final boolean jpg = Fs.in(Fs.ext(f.getName()), "jpg", "jpeg");
        new AsyncTask<Void, Void, Bitmap>() {
            @Override protected Bitmap doInBackground(Void... p) {
                // An out-of-memory error becomes null, which onPostExecute reports as a failed
                // open.
                try { return Fs.decode(f.getAbsolutePath(), 1600, jpg); } catch (OutOfMemoryError e) { return null; }
            }
            @Override protected void onPostExecute(Bitmap b) {
                // Results for a closed window or a file no longer current are recycled at once
                // instead of shown.
                if (closed || f != cur) { if (b != null) b.recycle(); return; }
                if (b == null) { info.setText(Tr.t("Não foi possível abrir")); return; }
                // The old bitmap is recycled only after the view holds the new one, so the view is
                // never left on a recycled bitmap.
                Bitmap old = bmp; bmp = b; iv.setImageBitmap(b); if (old != null) old.recycle();
                info.setText("  " + f.getName() + "  " + Fs.size(f.length()) + "  ("
                        + (idx + 1) + "/" + Math.max(1, list.size()) + ")");
            }
        }.execute();
    }
    @Override void onClose() { closed = true; }
}
