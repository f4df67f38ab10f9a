/*
 * A single-window bitmap editor. createView builds a file and history toolbar, a tool bar, the
 * PView drawing surface and a color and size strip, and all of them change shared fields (bmp,
 * canvas, tool, color, size, filled) that PView reads on every draw and touch. Strokes and
 * committed shapes go through canvas straight into bmp, while line, rectangle and ellipse drags
 * are only previewed on the view until the finger lifts. Each edit first calls push to snapshot
 * bmp, and undo and redo trade whole bitmap copies between the two lists and bmp.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Paint bitmap: lápis, borracha, linha, retângulo, elipse, balde (preenchimento por área),
 * conta-gotas, paleta de cores, tamanho do pincel, novo/abrir/salvar, desfazer/refazer (6 níveis).
 * Renderiza o bitmap completo em View 2D — sem OpenGL/GPU.
 */
class PaintApp extends DeskApp {
    /**
     * Tool ids double as indexes into the names array in createView: button i sets tool = i, so
     * this order must match that array.
     */
    private static final int PENCIL = 0, ERASER = 1, LINE = 2, RECT = 3, OVAL = 4, FILL = 5, PICK = 6;

    /**
     * The picture being edited; canvas always wraps this same bitmap and is rebuilt by newCanvas
     * and swap whenever bmp is replaced.
     */
    private Bitmap bmp;
    private Canvas canvas;
    private PView view;
    private File file;
    /**
     * Full-size copies of earlier states (undo) and undone states (redo); each list owns its
     * bitmaps and recycles them when they are dropped.
     */
    private final ArrayList<Bitmap> undo = new ArrayList<Bitmap>(), redo = new ArrayList<Bitmap>();
    /**
     * size is the stroke width in bitmap pixels, kept between 1 and 48 by the seek bar.
     */
    private int tool = PENCIL, color = 0xFF000000, size = 6;
    private boolean filled;
    private View swatch;
    private Button fillBtn;

    PaintApp(ValritoActivity a) { super(a, "paint"); }
    String title() { return "Paint"; }
    int defW() { return 760; }
    int defH() { return 540; }

    View createView() {
        // The blank canvas is 800x600 whatever the window size; PView scales it to fit.
        newCanvas(800, 600);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        Button n = Ui.button(ctx, Tr.t("Novo")), o = Ui.button(ctx, Tr.t("Abrir")),
                s = Ui.button(ctx, Tr.t("Salvar")), un = Ui.button(ctx, Tr.t("Desfazer")), re = Ui.button(ctx, Tr.t("Refazer"));
        // New keeps the current dimensions and forgets the file, so the next save offers the
        // default path.
        n.setOnClickListener(v -> { push(); newCanvas(bmp.getWidth(), bmp.getHeight()); file = null; view.invalidate(); });
        o.setOnClickListener(v -> Pick.file(ctx, file != null ? file.getParentFile() : null,
                new String[]{"png", "jpg", "jpeg", "bmp", "gif", "webp"}, this::open));
        s.setOnClickListener(v -> save());
        // The current picture is copied into redo first because swap recycles bmp; redo mirrors
        // this with the two lists reversed.
        un.setOnClickListener(v -> { if (!undo.isEmpty()) { redo.add(bmp.copy(Bitmap.Config.ARGB_8888, true)); swap(undo.remove(undo.size() - 1)); } });
        re.setOnClickListener(v -> { if (!redo.isEmpty()) { undo.add(bmp.copy(Bitmap.Config.ARGB_8888, true)); swap(redo.remove(redo.size() - 1)); } });
        col.addView(Ui.toolbar(ctx, n, o, s, un, re), new LinearLayout.LayoutParams(-1, -2));

        String[] names = {Tr.t("Lápis"), Tr.t("Borracha"), Tr.t("Linha"), Tr.t("Retângulo"), Tr.t("Elipse"), Tr.t("Balde"), Tr.t("Conta-gotas")};
        // One slot more than the tool names, for the outline/filled toggle appended after them.
        View[] tools = new View[names.length + 1];
        for (int i = 0; i < names.length; i++) {
            final int t = i;
            Button b = Ui.button(ctx, names[i]);
            b.setOnClickListener(v -> tool = t);
            tools[i] = b;
        }
        fillBtn = Ui.button(ctx, Tr.t("Contorno"));
        fillBtn.setOnClickListener(v -> { filled = !filled; fillBtn.setText(Tr.t(filled ? "Preenchido" : "Contorno")); });
        tools[names.length] = fillBtn;
        col.addView(Ui.toolbar(ctx, tools), new LinearLayout.LayoutParams(-1, -2));

        view = new PView(ctx);
        col.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout pal = Ui.row(ctx);
        pal.setBackgroundColor(0xFF2A2A2A);
        pal.setPadding(Ui.dp(6), Ui.dp(4), Ui.dp(6), Ui.dp(4));
        swatch = new View(ctx);
        swatch.setBackgroundDrawable(Ui.rect(color, 4));
        pal.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(30), Ui.dp(30)));
        for (final int c : Ui.PALETTE) {
            View v = new View(ctx);
            v.setBackgroundDrawable(Ui.rect(c, 3));
            v.setOnClickListener(x -> setColor(c));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(24), Ui.dp(24));
            p.setMargins(Ui.dp(3), 0, Ui.dp(3), 0);
            pal.addView(v, p);
        }
        SeekBar sb = new SeekBar(ctx);
        // Progress 0..47 maps to size 1..48, so the starting size 6 shows as progress 5.
        sb.setMax(47);
        sb.setProgress(size - 1);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) { size = p + 1; }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        pal.addView(sb, new LinearLayout.LayoutParams(Ui.dp(120), -2));
        col.addView(pal, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    private void setColor(int c) { color = c; swatch.setBackgroundDrawable(Ui.rect(c, 4)); }

    /**
     * Replaces the picture with an opaque white w by h bitmap and clears both histories, since old
     * snapshots may have other dimensions.
     */
    private void newCanvas(int w, int h) {
        if (bmp != null) bmp.recycle();
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFFFFFF);
        canvas = new Canvas(bmp);
        undo.clear();
        redo.clear();
    }

    /**
     * Takes ownership of b as the new picture and recycles the current bmp, so callers must copy
     * bmp first if they want to keep it.
     */
    private void swap(Bitmap b) { bmp.recycle(); bmp = b; canvas = new Canvas(bmp); view.invalidate(); }

    /**
     * Snapshots the picture before an edit so undo can return to it; at most 6 snapshots are kept
     * by recycling the oldest, and a new edit discards everything that could be redone.
     */
    private void push() {
        undo.add(bmp.copy(Bitmap.Config.ARGB_8888, true));
        if (undo.size() > 6) undo.remove(0).recycle();
        for (Bitmap b : redo) b.recycle();
        redo.clear();
    }

    void open(final File f) {
        // A one-element array lets the decode callback hand the bitmap to the completion callback,
        // since lambdas may only capture effectively final locals.
        final Bitmap[] b = new Bitmap[1];
        Ui.async(() -> b[0] = Fs.decode(f.getAbsolutePath(), 1200, false), () -> {
            if (b[0] == null) { Ui.toast(ctx, Tr.t("Não foi possível abrir")); return; }
            // The canvas takes the decoded image's size, the image is copied onto it at the
            // origin, then recycled because its pixels now live in bmp.
            newCanvas(b[0].getWidth(), b[0].getHeight());
            canvas.drawBitmap(b[0], 0, 0, null);
            b[0].recycle();
            file = f;
            view.invalidate();
        }, er -> Ui.toast(ctx, Tr.t("Não foi possível abrir")));
    }

    private void save() {
        // The default is the current file, or Valrito/desenho.png in the public Pictures folder.
        final String def = (file != null ? file : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Valrito/desenho.png")).getAbsolutePath();
        Ui.prompt(ctx, Tr.t("Salvar como (.png ou .jpg)"), def, text -> {
            if (text.length() == 0) return;
            final File f = new File(text);
            // Only a jpg or jpeg extension selects JPEG; any other name, including one with no
            // extension, is written as PNG.
            final boolean png = !Fs.in(Fs.ext(text), "jpg", "jpeg");
            // The write works on an immutable copy, so drawing that continues while the file is
            // written does not change what is saved.
            final Bitmap b = bmp.copy(Bitmap.Config.ARGB_8888, false);
            Ui.async(() -> {
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(f);
                // Quality 95 matters only for JPEG, as PNG is lossless; the stream is closed even
                // if compress throws.
                try { b.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out); } finally { out.close(); }
            }, () -> { file = f; Ui.toast(ctx, Tr.t("Salvo")); },
                    e -> Ui.toast(ctx, Tr.t("Erro ao salvar: ") + e));
        });
    }

    /**
     * Scanline fill on a pixel array: each queued pixel widens left and right over its run of
     * target-colored pixels, recolors the run and queues matching pixels directly above and below,
     * then the array is written back in one setPixels call. Only exact ARGB matches are filled, so
     * anti-aliased edges stop it.
     */
    private void flood(int x, int y) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // Pixels are row-major: a tap at (10, 2) on an 800-wide picture reads px[2 * 800 + 10] =
        // px[1610].
        int target = px[y * w + x];
        // Filling with the color already there would leave recolored pixels still equal to target,
        // so they would be queued again without end.
        if (target == color) return;
        ArrayDeque<Integer> q = new ArrayDeque<Integer>();
        q.add(y * w + x);
        while (!q.isEmpty()) {
            int p = q.poll(), py = p / w, px2 = p % w;
            // A pixel can be queued several times before its run is painted; the later copies are
            // skipped here.
            if (px[p] != target) continue;
            int l = px2, r = px2;
            while (l > 0 && px[py * w + l - 1] == target) l--;
            while (r < w - 1 && px[py * w + r + 1] == target) r++;
            for (int i = l; i <= r; i++) {
                px[py * w + i] = color;
                if (py > 0 && px[(py - 1) * w + i] == target) q.add((py - 1) * w + i);
                if (py < h - 1 && px[(py + 1) * w + i] == target) q.add((py + 1) * w + i);
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /**
     * The eraser paints opaque white at twice the brush size; other tools use color and size, all
     * with round ends and joints.
     */
    private Paint pen() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(tool == ERASER ? 0xFFFFFFFF : color);
        p.setStrokeWidth(tool == ERASER ? size * 2 : size);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStyle(Paint.Style.STROKE);
        return p;
    }

    private void shape(Canvas c, float x1, float y1, float x2, float y2) {
        Paint p = pen();
        if (tool == LINE) { c.drawLine(x1, y1, x2, y2, p); return; }
        // Normalizing with min and max makes dragging in any direction give the same shape.
        RectF r = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        // FILL_AND_STROKE fills the interior and still adds the outline width around it.
        p.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        if (tool == RECT) c.drawRect(r, p); else c.drawOval(r, p);
    }

    private final class PView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        /**
         * scale, ox and oy come from the last onDraw and are reused by onTouchEvent; sx/sy hold
         * the drag start, lx/ly the last freehand point, cx/cy the current pointer.
         */
        float scale = 1, ox, oy, lx, ly, sx, sy, cx, cy;
        boolean down;

        PView(Context c) { super(c); setBackgroundColor(0xFF555555); }

        @Override
        protected void onDraw(Canvas c) {
            // Letterbox fit: a 500x300 view showing an 800x600 picture gives scale min(0.625, 0.5)
            // = 0.5, ox = (500 - 400) / 2 = 50 and oy = 0.
            scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
            ox = (getWidth() - bmp.getWidth() * scale) / 2f;
            oy = (getHeight() - bmp.getHeight() * scale) / 2f;
            c.save();
            c.translate(ox, oy);
            c.scale(scale, scale);
            c.drawBitmap(bmp, 0, 0, null);
            // The drag preview is drawn on the view's canvas only; bmp is untouched until the
            // finger lifts.
            if (down && (tool == LINE || tool == RECT || tool == OVAL)) shape(c, sx, sy, cx, cy);
            c.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Inverse of the draw transform: with scale 0.5 and ox 50, a touch at x = 150 maps to
            // bitmap x = 200.
            float x = (e.getX() - ox) / scale, y = (e.getY() - oy) / scale;
            // Only the touch-down point is checked; moves and the release may fall outside the
            // bitmap and are clipped by the canvas.
            boolean in = x >= 0 && y >= 0 && x < bmp.getWidth() && y < bmp.getHeight();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!in) return true;
                    // OR-ing in full alpha keeps the picked color opaque.
                    if (tool == PICK) { setColor(bmp.getPixel((int) x, (int) y) | 0xFF000000); return true; }
                    if (tool == FILL) { push(); flood((int) x, (int) y); invalidate(); return true; }
                    down = true;
                    sx = lx = cx = x; sy = ly = cy = y;
                    // The snapshot comes before the first mark so undo removes the whole stroke;
                    // the dot lets a plain tap leave a mark.
                    if (tool == PENCIL || tool == ERASER) { push(); path.reset(); path.moveTo(x, y); canvas.drawPoint(x, y, pen()); }
                    else push();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!down) return true;
                    cx = x;
                    cy = y;
                    if (tool == PENCIL || tool == ERASER) {
                        canvas.drawLine(lx, ly, x, y, pen());
                        lx = x;
                        ly = y;
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!down) return true;
                    down = false;
                    // The shape is committed into bmp with the release position as its second
                    // corner.
                    if (tool == LINE || tool == RECT || tool == OVAL) shape(canvas, sx, sy, x, y);
                    invalidate();
                    return true;
            }
            return true;
        }
    }
}
