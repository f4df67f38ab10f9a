package com.valrito;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor de imagens: girar, espelhar, inverter, cortar arrastando, redimensionar (50% ou 800x600),
 * brilho/contraste/saturação, filtros (P&B, sépia, negativo, desfocar), texto, desfazer e salvar
 * como JPEG ou PNG. Cada operação troca o bitmap inteiro; o anterior vai para o desfazer.
 */
class ImageEditorApp extends DeskApp {
    /** What a drag or tap on the image does: nothing, choose the crop area, or place the text. */
    private static final int NONE = 0, CROP = 1, TEXT = 2;

    Bitmap bmp;
    EView view;
    private File file;
    /** Earlier images, oldest first; at most 6 are kept and the one dropped is recycled. */
    private final ArrayList<Bitmap> undo = new ArrayList<Bitmap>();
    private int mode = NONE, color = 0xFF000000;
    private String text;
    /** Crop area in bitmap pixels. */
    private final RectF crop = new RectF();
    private Button applyCrop;
    private TextView info;

    ImageEditorApp(ValritoActivity a) { super(a, "imgedit"); }
    String title() { return Tr.t("Editor de imagens"); }
    /** Wide enough for the first toolbar row, up to Redimensionar, on a large screen. */
    int defW() { return 900; }
    int defH() { return 540; }

    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        Button o = Ui.button(ctx, Tr.t("Abrir")), s = Ui.button(ctx, Tr.t("Salvar")), un = Ui.button(ctx, Tr.t("Desfazer")),
                rl = Ui.button(ctx, Tr.t("Girar esq.")), rr = Ui.button(ctx, Tr.t("Girar dir.")),
                mi = Ui.button(ctx, Tr.t("Espelhar")), fl = Ui.button(ctx, Tr.t("Inverter")),
                cr = Ui.button(ctx, Tr.t("Cortar")), rs = Ui.button(ctx, Tr.t("Redimensionar"));
        applyCrop = Ui.button(ctx, Tr.t("Aplicar corte"));
        applyCrop.setVisibility(View.GONE);
        o.setOnClickListener(v -> Pick.file(ctx, file != null ? file.getParentFile() : null,
                new String[]{"png", "jpg", "jpeg", "bmp", "gif", "webp"}, this::open));
        s.setOnClickListener(v -> save());
        un.setOnClickListener(v -> { if (!undo.isEmpty()) { bmp.recycle(); bmp = undo.remove(undo.size() - 1); changed(); } });
        rl.setOnClickListener(v -> apply(b -> transform(b, -90, 1, 1)));
        rr.setOnClickListener(v -> apply(b -> transform(b, 90, 1, 1)));
        mi.setOnClickListener(v -> apply(b -> transform(b, 0, -1, 1)));
        fl.setOnClickListener(v -> apply(b -> transform(b, 0, 1, -1)));
        cr.setOnClickListener(v -> start(CROP, "Escolha a área de corte arrastando sobre a imagem"));
        applyCrop.setOnClickListener(v -> cropNow());
        rs.setOnClickListener(v -> resize());
        col.addView(Ui.toolbar(ctx, o, s, un, rl, rr, mi, fl, cr, applyCrop, rs), new LinearLayout.LayoutParams(-1, -2));

        Button aj = Ui.button(ctx, Tr.t("Ajustes")), bw = Ui.button(ctx, Tr.t("P&B")), se = Ui.button(ctx, Tr.t("Sépia")),
                ng = Ui.button(ctx, Tr.t("Negativo")), bl = Ui.button(ctx, Tr.t("Desfocar")),
                tx = Ui.button(ctx, Tr.t("Texto")), co = Ui.button(ctx, Tr.t("Cor"));
        aj.setOnClickListener(v -> adjust());
        bw.setOnClickListener(v -> apply(b -> filter(b, adjustment(0, 1, 0))));
        se.setOnClickListener(v -> apply(b -> filter(b, new ColorMatrix(new float[]{
                .393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0}))));
        ng.setOnClickListener(v -> apply(b -> filter(b, new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}))));
        bl.setOnClickListener(v -> apply(ImageEditorApp::blur));
        tx.setOnClickListener(v -> { if (loaded()) Ui.prompt(ctx, Tr.t("Texto"), "", t -> {
            if (t.length() == 0) return;
            text = t;
            start(TEXT, "Toque na imagem para colocar o texto");
        }); });
        co.setOnClickListener(v -> Ui.pickColor(ctx, c -> color = c));
        info = Ui.label(ctx, Tr.t("Abra uma imagem para editar"), 12, Ui.SUB);
        info.setSingleLine(true);
        col.addView(Ui.toolbar(ctx, aj, bw, se, ng, bl, tx, co, info), new LinearLayout.LayoutParams(-1, -2));

        view = new EView(ctx);
        col.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));
        return col;
    }

    void open(final File f) {
        final Bitmap[] b = new Bitmap[1];
        Ui.async(() -> b[0] = Fs.decode(f.getAbsolutePath(), 1600, false), () -> {
            if (b[0] == null) { Ui.toast(ctx, Tr.t("Não foi possível abrir")); return; }
            // A new image starts a new history.
            for (Bitmap u : undo) u.recycle();
            undo.clear();
            if (bmp != null) bmp.recycle();
            bmp = b[0];
            file = f;
            changed();
        }, er -> Ui.toast(ctx, Tr.t("Não foi possível abrir")));
    }

    private boolean loaded() {
        if (bmp == null) Ui.toast(ctx, Tr.t("Abra uma imagem primeiro"));
        return bmp != null;
    }

    /** Crop or text mode: the hint is shown until the image changes. */
    private void start(int m, String hint) {
        if (!loaded()) return;
        mode = m;
        crop.setEmpty();
        applyCrop.setVisibility(m == CROP ? View.VISIBLE : View.GONE);
        info.setText(Tr.t(hint));
        view.invalidate();
    }

    /** After any change of image: crop and text mode end, and the label shows name and size. */
    private void changed() {
        mode = NONE;
        applyCrop.setVisibility(View.GONE);
        info.setText(about());
        view.invalidate();
    }

    private String about() { return "  " + file.getName() + "  " + bmp.getWidth() + "x" + bmp.getHeight(); }

    interface Op { Bitmap on(Bitmap b); }

    /** Replaces the image with op's result; the old one goes to undo. */
    private void apply(Op op) {
        if (!loaded()) return;
        Bitmap b;
        try { b = op.on(bmp); } catch (OutOfMemoryError e) { Ui.toast(ctx, Tr.t("Memória insuficiente")); return; }
        // createBitmap hands back the source itself when nothing changes (a crop or size of the
        // whole image); then there is nothing to undo.
        if (b == bmp) return;
        undo.add(bmp);
        if (undo.size() > 6) undo.remove(0).recycle();
        bmp = b;
        changed();
    }

    /** Rotation by deg, then scaling by sx, sy: -1 mirrors that axis. */
    private static Bitmap transform(Bitmap b, float deg, float sx, float sy) {
        Matrix m = new Matrix();
        m.setRotate(deg);
        m.postScale(sx, sy);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
    }

    private void cropNow() {
        int l = Math.round(crop.left), t = Math.round(crop.top), r = Math.round(crop.right), bo = Math.round(crop.bottom);
        if (r - l < 1 || bo - t < 1) { Ui.toast(ctx, Tr.t("Arraste sobre a imagem para escolher a área")); return; }
        apply(b -> Bitmap.createBitmap(b, l, t, r - l, bo - t));
    }

    private void resize() {
        if (!loaded()) return;
        Ui.prompt(ctx, Tr.t("Novo tamanho (ex.: 50% ou 800x600)"), "", s -> {
            final int[] wh = size(s, bmp.getWidth(), bmp.getHeight());
            if (wh == null) { Ui.toast(ctx, Tr.t("Tamanho inválido")); return; }
            apply(b -> Bitmap.createScaledBitmap(b, wh[0], wh[1], true));
        });
    }

    private static final Pattern SIZE = Pattern.compile("(\\d{1,5})\\s*%|(\\d{1,5})\\s*[xX×]\\s*(\\d{1,5})");

    /** "50%" scales both sides, "800x600" sets them; null for anything else or a side under 1 px. */
    private static int[] size(String s, int w, int h) {
        Matcher m = SIZE.matcher(s);
        if (!m.matches()) return null;
        int[] wh = m.group(1) != null
                ? new int[]{Math.round(w * Integer.parseInt(m.group(1)) / 100f), Math.round(h * Integer.parseInt(m.group(1)) / 100f)}
                : new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        return wh[0] < 1 || wh[1] < 1 ? null : wh;
    }

    /** Brilho, Contraste and Saturação each from 0 to 200, where 100 leaves the image as it is. */
    private void adjust() {
        if (!loaded()) return;
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(8), dp(16), dp(8));
        final SeekBar[] sb = new SeekBar[3];
        String[] names = {"Brilho", "Contraste", "Saturação"};
        for (int i = 0; i < 3; i++) {
            col.addView(Ui.label(ctx, Tr.t(names[i]), 13, Ui.SUB));
            sb[i] = new SeekBar(ctx);
            sb[i].setMax(200);
            sb[i].setProgress(100);
            col.addView(sb[i]);
        }
        new AlertDialog.Builder(ctx).setTitle(Tr.t("Ajustes")).setView(col)
                .setPositiveButton(android.R.string.ok, (d, w) -> apply(b -> filter(b,
                        adjustment(sb[0].getProgress() - 100, sb[1].getProgress() / 100f, sb[2].getProgress() / 100f))))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Saturation s (0 grey, 1 as is), then contrast c around mid-grey 128, then brightness added
     * to each channel: 100 with c 2 gives (100-128)*2+128 = 72.
     */
    private static ColorMatrix adjustment(float bright, float c, float s) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(s);
        float o = 128 * (1 - c) + bright;
        m.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, o, 0, c, 0, 0, o, 0, 0, c, 0, o, 0, 0, 0, 1, 0}));
        return m;
    }

    private static Bitmap filter(Bitmap b, ColorMatrix m) {
        Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(out).drawBitmap(b, 0, 0, p);
        return out;
    }

    /** Box blur, across the rows and then down the columns, of radius 1/200 of the longer side (at least 2). */
    private static Bitmap blur(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight(), r = Math.max(2, Math.max(w, h) / 200);
        int[] px = new int[w * h], t = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        pass(px, t, w, h, 1, w, r);
        pass(t, px, h, w, w, 1, r);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Averages each pixel with r neighbours on each side along n lines of len pixels. */
    private static void pass(int[] s, int[] d, int len, int n, int step, int line, int r) {
        for (int l = 0; l < n; l++)
            for (int i = 0; i < len; i++) {
                int a = 0, rd = 0, g = 0, bl = 0, c = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, c++) {
                    int p = s[l * line + k * step];
                    a += p >>> 24; rd += p >> 16 & 255; g += p >> 8 & 255; bl += p & 255;
                }
                d[l * line + i * step] = a / c << 24 | rd / c << 16 | g / c << 8 | bl / c;
            }
    }

    /** The text is centred on the tap, its height a tenth of the image's shorter side. */
    private void placeText(float x, float y) {
        apply(b -> {
            Bitmap out = b.copy(Bitmap.Config.ARGB_8888, true);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setTextSize(Math.max(12, Math.min(b.getWidth(), b.getHeight()) / 10f));
            p.setTextAlign(Paint.Align.CENTER);
            new Canvas(out).drawText(text, x, y + p.getTextSize() / 3, p);
            return out;
        });
    }

    private void save() {
        if (!loaded()) return;
        Ui.prompt(ctx, Tr.t("Salvar como (.jpg ou .png)"), file.getAbsolutePath(), t -> {
            if (t.length() == 0) return;
            final File f = new File(t);
            // jpg/jpeg is written as JPEG, any other name as PNG.
            final boolean png = !Fs.in(Fs.ext(t), "jpg", "jpeg");
            final Bitmap b = bmp.copy(Bitmap.Config.ARGB_8888, false);
            Ui.async(() -> {
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(f);
                try { b.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out); } finally { out.close(); }
            }, () -> { file = f; info.setText(about()); Ui.toast(ctx, Tr.t("Salvo")); },
                    e -> Ui.toast(ctx, Tr.t("Erro ao salvar: ") + e));
        });
    }

    /** Shows the image fitted and centred; a drag marks the crop area, a tap places the text. */
    final class EView extends View {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /** sx/sy is where the drag began, in bitmap pixels. */
        float scale = 1, ox, oy, sx, sy;

        EView(Context c) { super(c); setBackgroundColor(0xFF555555); }

        /** The image fitted and centred: 40x30 in a 400x400 view gives scale 10, ox 0 and oy 50. */
        private void fit() {
            scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
            ox = (getWidth() - bmp.getWidth() * scale) / 2f;
            oy = (getHeight() - bmp.getHeight() * scale) / 2f;
        }

        @Override protected void onDraw(Canvas c) {
            if (bmp == null) return;
            fit();
            c.save();
            c.translate(ox, oy);
            c.scale(scale, scale);
            c.drawBitmap(bmp, 0, 0, paint);
            if (mode == CROP && !crop.isEmpty()) {
                Paint p = new Paint();
                p.setColor(0x40E95420);
                c.drawRect(crop, p);
                p.setColor(Ui.ORANGE);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2 / scale);
                c.drawRect(crop, p);
            }
            c.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (bmp == null) return true;
            fit();
            // The inverse of onDraw's transform, held inside the image.
            float x = Math.max(0, Math.min(bmp.getWidth(), (e.getX() - ox) / scale)),
                    y = Math.max(0, Math.min(bmp.getHeight(), (e.getY() - oy) / scale));
            int a = e.getActionMasked();
            if (mode == TEXT && a == MotionEvent.ACTION_DOWN) placeText(x, y);
            else if (mode == CROP) {
                if (a == MotionEvent.ACTION_DOWN) { sx = x; sy = y; }
                crop.set(Math.min(sx, x), Math.min(sy, y), Math.max(sx, x), Math.max(sy, y));
                invalidate();
            }
            return true;
        }
    }
}
