/*
 * Runs a small presentation editor window on a SlideModel, with three toolbars and a SlideView
 * canvas that draws the current slide and handles selection, dragging and resizing. Every change
 * calls dirty(), which counts edits and marks the title unsaved. Reading and writing go through
 * SlideIO in background tasks. Model and file are replaced only when those tasks succeed.
 * Presentation mode hides the toolbars and turns taps into slide navigation until Back leaves it.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Apresentacoes em miniatura: slides com caixas de texto e formas, modo apresentacao,
 *  salva/abre .pptx e .odp. Canvas de 960x540 pixels do modelo, exibido com escala + deslocamento. */
class SlidesApp extends DeskApp {

    /**
     * Starts as a one-slide deck with a centred title box; replaced wholesale by Novo and open.
     */
    private SlideModel model = fresh();
    private File file;
    private boolean dirty;
    /** Counts edits, so a save that ends after more edits leaves the presentation dirty. */
    private int edits;
    /**
     * While true, the toolbars are hidden, selection is not drawn and touches only move between
     * slides.
     */
    private boolean presenting;
    /**
     * Index into model.slides of the slide being shown; go and the delete handler keep it within
     * range.
     */
    private int cur;

    private LinearLayout bars;
    private TextView pos;
    private SlideView slideView;

    SlidesApp(ValritoActivity a) { super(a, "slides"); }

    @Override String title() { return Tr.t("Apresentações"); }
    @Override int defW() { return 820; }
    @Override int defH() { return 540; }

    private static SlideModel fresh() {
        SlideModel m = new SlideModel();
        SlideModel.Slide s = new SlideModel.Slide();
        SlideModel.Obj o = new SlideModel.Obj();
        o.x = 80; o.y = 190; o.w = 800; o.h = 120;
        o.size = 48; o.bold = true; o.align = 1; o.text = "Título";
        s.objs.add(o); m.slides.add(s);
        return m;
    }

    /**
     * Every edit and draw goes through this, so cur must be valid whenever the model changes.
     */
    private SlideModel.Slide slide() { return model.slides.get(cur); }

    @Override View createView() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        bars = new LinearLayout(ctx);
        bars.setOrientation(LinearLayout.VERTICAL);
        Button bNovo = Ui.button(ctx, Tr.t("Novo")), bOpen = Ui.button(ctx, Tr.t("Abrir")),
                bSave = Ui.button(ctx, Tr.t("Salvar")), bSaveAs = Ui.button(ctx, Tr.t("Salvar como")),
                bPresent = Ui.button(ctx, Tr.t("Apresentar"));
        // guard asks before discarding unsaved changes; Novo leaves edits counting from its
        // current value, since only its difference matters.
        bNovo.setOnClickListener(v -> guard(() -> { model = fresh(); cur = 0; file = null; dirty = false; refresh(); }));
        // The picker starts in the folder of the current file when there is one.
        bOpen.setOnClickListener(v -> guard(() -> Pick.file(ctx, file != null ? file.getParentFile() : null,
                new String[]{"pptx", "odp"}, this::open)));
        bSave.setOnClickListener(v -> save(null));
        bSaveAs.setOnClickListener(v -> saveAs(null));
        bPresent.setOnClickListener(v -> present(true));
        bars.addView(Ui.toolbar(ctx, bNovo, bOpen, bSave, bSaveAs, bPresent),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Navegacao de slides
        Button bPrev = Ui.button(ctx, "<"), bNext = Ui.button(ctx, ">"), bAdd = Ui.button(ctx, Tr.t("+ Slide")),
                bDup = Ui.button(ctx, Tr.t("Duplicar")), bDel = Ui.button(ctx, Tr.t("Excluir slide"));
        pos = Ui.label(ctx, "1/1", 13, Ui.TEXT);
        pos.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
        bPrev.setOnClickListener(v -> go(cur - 1));
        bNext.setOnClickListener(v -> go(cur + 1));
        // New and duplicated slides go right after the current one and become current.
        bAdd.setOnClickListener(v -> { model.slides.add(cur + 1, new SlideModel.Slide()); dirty(); go(cur + 1); });
        bDup.setOnClickListener(v -> {
            SlideModel.Slide d = new SlideModel.Slide();
            // Copies every object so editing the duplicate leaves the source slide unchanged.
            for (SlideModel.Obj o : slide().objs) d.objs.add(o.copy());
            model.slides.add(cur + 1, d); dirty(); go(cur + 1);
        });
        bDel.setOnClickListener(v -> {
            // The last slide is emptied rather than removed, so the deck never has zero slides;
            // otherwise cur is clamped, e.g. deleting slide index 2 of 3 leaves cur = min(2, 1) =
            // 1.
            if (model.slides.size() == 1) slide().objs.clear();
            else { model.slides.remove(cur); cur = Math.min(cur, model.slides.size() - 1); }
            dirty(); go(cur);
        });
        bars.addView(Ui.toolbar(ctx, bPrev, pos, bNext, bAdd, bDup, bDel),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Edicao do objeto
        Button bText = Ui.button(ctx, Tr.t("Texto")), bRect = Ui.button(ctx, Tr.t("Retângulo")), bEll = Ui.button(ctx, Tr.t("Elipse")),
                bEdit = Ui.button(ctx, Tr.t("Editar texto")), bFill = Ui.button(ctx, Tr.t("Cor de fundo")), bNoFill = Ui.button(ctx, Tr.t("Sem fundo")),
                bColor = Ui.button(ctx, Tr.t("Cor do texto")), bBig = Ui.button(ctx, "A+"), bSmall = Ui.button(ctx, "A-"),
                bBold = Ui.button(ctx, "B"), bAlign = Ui.button(ctx, Tr.t("Alinhar")), bDelObj = Ui.button(ctx, Tr.t("Excluir"));
        bBold.setTypeface(null, android.graphics.Typeface.BOLD);
        bText.setOnClickListener(v -> addObj(0));
        bRect.setOnClickListener(v -> addObj(1));
        bEll.setOnClickListener(v -> addObj(2));
        bEdit.setOnClickListener(v -> slideView.edit());
        bFill.setOnClickListener(v -> { if (slideView.sel != null) Ui.pickColor(ctx, c -> { slideView.sel.fill = c; dirty(); slideView.invalidate(); }); });
        bNoFill.setOnClickListener(v -> { if (slideView.sel != null) { slideView.sel.fill = 0; dirty(); slideView.invalidate(); } });
        bColor.setOnClickListener(v -> { if (slideView.sel != null) Ui.pickColor(ctx, c -> { slideView.sel.color = c; dirty(); slideView.invalidate(); }); });
        // Size changes in steps of 4 and stays within 8 to 200 model units.
        bBig.setOnClickListener(v -> { if (slideView.sel != null) { slideView.sel.size = Math.min(200, slideView.sel.size + 4); dirty(); slideView.invalidate(); } });
        bSmall.setOnClickListener(v -> { if (slideView.sel != null) { slideView.sel.size = Math.max(8, slideView.sel.size - 4); dirty(); slideView.invalidate(); } });
        bBold.setOnClickListener(v -> { if (slideView.sel != null) { slideView.sel.bold = !slideView.sel.bold; dirty(); slideView.invalidate(); } });
        // Cycles left, centre, right, then back to left.
        bAlign.setOnClickListener(v -> { if (slideView.sel != null) { slideView.sel.align = (slideView.sel.align + 1) % 3; dirty(); slideView.invalidate(); } });
        bDelObj.setOnClickListener(v -> { if (slideView.sel != null) { slide().objs.remove(slideView.sel); slideView.sel = null; dirty(); slideView.invalidate(); } });
        bars.addView(Ui.toolbar(ctx, bText, bRect, bEll, bEdit, bFill, bNoFill, bColor, bBig, bSmall, bBold, bAlign, bDelObj),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(bars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        slideView = new SlideView(ctx);
        // Zero height with weight 1 lets the canvas take all height the toolbars leave.
        root.addView(slideView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Must come after slideView and pos exist, since refresh touches both.
        refresh();
        return root;
    }

    /**
     * edits grows on every change so write can tell whether more edits came in while saving; the
     * title is redrawn only on the first change.
     */
    private void dirty() { edits++; if (!dirty) { dirty = true; refreshTitle(); } }
    private void refreshTitle() {
        setTitle(Tr.t("Apresentações") + " — " + (file == null ? Tr.t("sem título") : file.getName()) + (dirty ? " *" : ""));
    }

    private void refresh() {
        // Selection is cleared because the selected object may belong to another slide or a
        // replaced model.
        slideView.sel = null;
        pos.setText((cur + 1) + "/" + model.slides.size());
        refreshTitle();
        slideView.invalidate();
    }

    /**
     * Indexes out of range are ignored, so taps past the first or last slide in presentation mode
     * do nothing.
     */
    private void go(int i) { if (i >= 0 && i < model.slides.size()) { cur = i; refresh(); } }

    private void addObj(int type) {
        SlideModel.Obj o = new SlideModel.Obj();
        o.type = type;
        if (type == 0) { o.x = 80; o.y = 60; o.w = 800; o.h = 120; o.text = Tr.t("Texto"); }
        else { o.x = 300; o.y = 170; o.w = 360; o.h = 200; o.fill = type == 1 ? 0xFF1E88E5 : 0xFFE95420; o.color = 0xFFFFFFFF; o.align = 1; }
        slide().objs.add(o);
        slideView.sel = o; dirty(); slideView.invalidate();
    }

    private void present(boolean on) {
        presenting = on;
        bars.setVisibility(on ? View.GONE : View.VISIBLE);
        slideView.sel = null;
        slideView.invalidate();
        if (on) Ui.toast(ctx, Tr.t("Toque à direita para avançar, à esquerda para voltar; Voltar sai"));
    }

    @Override boolean onBack() { if (presenting) { present(false); return true; } return false; }

    @Override void open(final File f) {
        // One-element array carries the result from the background reader to the completion
        // callback.
        final SlideModel[] res = new SlideModel[1];
        Ui.async(() -> res[0] = SlideIO.read(f), () -> {
            model = res[0]; cur = 0; file = f; dirty = false; refresh();
        }, e -> Ui.toast(ctx, Tr.t("Não foi possível abrir: ") + e));
    }

    private void save(Runnable then) { if (file == null) saveAs(then); else write(file, then); }

    private void saveAs(Runnable then) {
        // Suggests the current path, or a default .pptx under external storage for an unsaved
        // deck.
        String def = file != null ? file.getAbsolutePath()
                : new File(Environment.getExternalStorageDirectory(), "Valrito/apresentacao.pptx").getAbsolutePath();
        Ui.prompt(ctx, Tr.t("Salvar como (.pptx ou .odp)"), def, p -> {
            if (p.length() == 0) return;
            // When the extension Fs.ext reads is neither pptx nor odp, .pptx is appended, e.g.
            // "deck" becomes "deck.pptx".
            if (!Fs.in(Fs.ext(p), "pptx", "odp")) p += ".pptx";
            write(new File(p), then);
        });
    }

    /** then, when given, runs after a successful write that left nothing unsaved. */
    private void write(final File f, Runnable then) {
        // The model reference and edit count are captured before the background write so the
        // completion can compare against later edits.
        final SlideModel m = model;
        final int edited = edits;
        Ui.async(() -> SlideIO.write(f, m), () -> {
            // file and the clean state are updated only after a successful write; edits made while
            // it ran stay unsaved.
            file = f; dirty = edits != edited; refreshTitle(); Ui.toast(ctx, Tr.t("Salvo"));
            if (!dirty && then != null) then.run();
        }, e -> Ui.toast(ctx, Tr.t("Erro ao salvar: ") + e));
    }

    /**
     * Runs r at once when nothing is unsaved; otherwise only after the user confirms discarding.
     */
    private void guard(final Runnable r) {
        if (!dirty) { r.run(); return; }
        new AlertDialog.Builder(ctx).setMessage(Tr.t("Descartar as alterações não salvas?"))
                .setPositiveButton(Tr.t("Descartar"), (d, w) -> r.run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Returns true when a dialog was shown. proceed then runs only on Discard or once Save has written
     * the file, and Cancel leaves the window open.
     */
    @Override boolean askBeforeClose(final Runnable proceed) {
        if (!dirty) return false;
        new AlertDialog.Builder(ctx).setTitle(Tr.t("Salvar alterações?"))
                .setPositiveButton(Tr.t("Salvar"), (d, w) -> save(proceed))
                .setNegativeButton(Tr.t("Descartar"), (d, w) -> proceed.run())
                .setNeutralButton(android.R.string.cancel, null).show();
        return true;
    }

    /** Canvas onde os slides sao desenhados (modo app) ou mostrados na tela cheia (modo apresentacao). */
    private final class SlideView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Maps model units to screen pixels: screen = offset + model * scale.
         */
        float scale = 1, ox, oy; // canvas de W x H desenhada com escala + deslocamento
        SlideModel.Obj sel;
        int mode; // 0 nada, 1 arrastar, 2 redimensionar
        /**
         * Last touch position in model units; move deltas are taken from it.
         */
        float lx, ly;
        final GestureDetector gestures;

        SlideView(Context c) {
            super(c);
            gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                // Double tap opens the text editor for the selected object, but not while
                // presenting.
                @Override public boolean onDoubleTap(MotionEvent e) { if (!presenting) edit(); return true; }
            });
        }

        void edit() {
            if (sel == null) { Ui.toast(ctx, Tr.t("Toque num objeto primeiro")); return; }
            // The object is captured so OK updates the one selected when the dialog opened, even
            // if selection changes.
            final SlideModel.Obj o = sel;
            final EditText input = new EditText(ctx);
            input.setText(o.text);
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            new AlertDialog.Builder(ctx).setTitle(Tr.t("Editar texto"))
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (d, w) -> { o.text = input.getText().toString(); dirty(); invalidate(); })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }

        private void layout() {
            float margin = presenting ? 0 : Ui.dp(12);
            // Fits the 960x540 slide inside the view keeping its aspect ratio; e.g. presenting on
            // 1920x1200 gives scale min(2, 2.22) = 2, ox = 0, oy = 60.
            scale = Math.min((getWidth() - margin * 2) / SlideModel.W, (getHeight() - margin * 2) / SlideModel.H);
            ox = (getWidth() - scale * SlideModel.W) / 2;
            oy = (getHeight() - scale * SlideModel.H) / 2;
        }

        @Override protected void onDraw(Canvas cv) {
            cv.drawColor(presenting ? 0xFF000000 : 0xFF3A3A3A);
            layout();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF); // fundo do slide
            cv.drawRect(ox, oy, ox + scale * SlideModel.W, oy + scale * SlideModel.H, paint);
            cv.save();
            // Clips to the slide so objects dragged partly outside are cut at its edge.
            cv.clipRect(ox, oy, ox + scale * SlideModel.W, oy + scale * SlideModel.H);
            for (SlideModel.Obj o : slide().objs) {
                RectF r = new RectF(ox + o.x * scale, oy + o.y * scale, ox + (o.x + o.w) * scale, oy + (o.y + o.h) * scale);
                if (o.fill != 0) {
                    paint.setColor(o.fill);
                    if (o.type == 2) cv.drawOval(r, paint); else cv.drawRect(r, paint);
                }
                if (o.text.length() > 0) {
                    // Text size scales with the slide and is kept at least 4 pixels.
                    textPaint.setTextSize(Math.max(4, o.size * scale));
                    textPaint.setColor(o.color);
                    textPaint.setFakeBoldText(o.bold);
                    int pad = (int) (8 * scale);
                    // Wrap width is the box minus padding on both sides, never below 10 pixels.
                    int tw = Math.max(10, (int) (r.width() - pad * 2));
                    Layout lay = new StaticLayout(o.text, textPaint, tw, o.align == 1 ? Layout.Alignment.ALIGN_CENTER
                            : o.align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
                    cv.save();
                    cv.clipRect(r);
                    // Text boxes start at the top; shapes centre text vertically, and text taller
                    // than the shape starts at its top.
                    cv.translate(r.left + pad, o.type == 0 ? r.top + pad : r.top + Math.max(0, (r.height() - lay.getHeight()) / 2f));
                    lay.draw(cv);
                    cv.restore();
                }
            }
            // Restores the slide clip before drawing the selection so the resize handle may extend
            // past the slide edge.
            cv.restore();
            if (!presenting && sel != null) { // borda de selecao (fora do clip, para o tirador aparecer)
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Ui.dp(1.5f));
                paint.setColor(Ui.ORANGE);
                float x1 = ox + sel.x * scale, y1 = oy + sel.y * scale, x2 = ox + (sel.x + sel.w) * scale, y2 = oy + (sel.y + sel.h) * scale;
                cv.drawRect(x1, y1, x2, y2, paint);
                paint.setStyle(Paint.Style.FILL);
                // The handle is a 16dp square centred on the selection's bottom-right corner.
                cv.drawRect(x2 - Ui.dp(8), y2 - Ui.dp(8), x2 + Ui.dp(8), y2 + Ui.dp(8), paint); // tirador
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (presenting) {
                // A tap in the left 30% goes back, elsewhere forward; e.g. on a 1000-pixel-wide
                // view x = 250 goes to the previous slide.
                if (e.getActionMasked() == MotionEvent.ACTION_UP)
                    go(e.getX() < getWidth() * 0.3f ? cur - 1 : cur + 1);
                return true;
            }
            // Every event is fed to the gesture detector so double taps are seen alongside drag
            // handling.
            gestures.onTouchEvent(e);
            float mx = (e.getX() - ox) / scale, my = (e.getY() - oy) / scale;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mode = 0;
                    // A press within 18dp of the selection's bottom-right corner starts a resize,
                    // a wider area than the drawn handle.
                    if (sel != null && Math.abs(e.getX() - (ox + (sel.x + sel.w) * scale)) < Ui.dp(18)
                            && Math.abs(e.getY() - (oy + (sel.y + sel.h) * scale)) < Ui.dp(18)) {
                        mode = 2; // tirador de redimensionar
                    } else {
                        sel = null;
                        // Searches from the last object, which is drawn on top, so the topmost
                        // object under the finger is picked.
                        for (int i = slide().objs.size() - 1; i >= 0; i--) {
                            SlideModel.Obj o = slide().objs.get(i);
                            if (mx >= o.x && mx <= o.x + o.w && my >= o.y && my <= o.y + o.h) { sel = o; mode = 1; break; }
                        }
                    }
                    lx = mx; ly = my;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (sel != null && mode != 0) {
                        if (mode == 1) { sel.x += mx - lx; sel.y += my - ly; }
                        else { sel.w = Math.max(30, sel.w + mx - lx); sel.h = Math.max(30, sel.h + my - ly); }
                        lx = mx; ly = my;
                        // Each move event counts as an edit, so a drag adds many to edits.
                        dirty(); invalidate();
                    }
                    return true;
            }
            return true;
        }
    }
}
