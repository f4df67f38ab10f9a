/*
 * Hosts a rich-text editor in a desk window: toolbar buttons change spans on the EditText's
 * Editable, and a text watcher counts edits and marks the document dirty unless a load is in
 * progress. Character formatting goes through cut, which splits existing spans of one kind around
 * the selection before a new one is set, while paragraph formatting covers the whole lines found
 * by para. Saving turns spans into a DocModel of paragraphs and runs with toModel and writes it
 * through Ui.async; opening reads a DocModel the same way and rebuilds spans with fromModel. New,
 * open and close first ask before unsaved changes are lost.
 */
package com.valrito;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.TreeSet;

/**
 * Word processor over {@link DocModel}. The canvas is one Android {@link EditText} (a
 * {@code Spannable} rich-text surface); bold / italic / underline / size / colour are
 * real {@link StyleSpan}/{@link AbsoluteSizeSpan}/{@link ForegroundColorSpan}/
 * {@link UnderlineSpan}s, alignment is an {@link AlignmentSpan} on a paragraph and
 * bullets a {@link BulletSpan}. On save the spans are read back into a {@link DocModel}
 * at paragraph+run granularity and written as .docx / .odt / .txt via {@link DocIO}.
 */
class WriterApp extends DeskApp {

    /**
     * Point sizes in the model are multiplied by this to get an AbsoluteSizeSpan value and divided
     * by it, rounded, when read back, so 12 pt becomes 17 (16.8 rounded).
     */
    private static final float SIZE_SCALE = 1.4f;   // pt -> sp

    /**
     * Created in createView; every styling and conversion method reads it, so none of them may run
     * before the view is built.
     */
    private EditText editor;
    /**
     * The file last opened or written; null for a new document, which makes save fall back to the
     * save-as prompt.
     */
    private File file;
    private boolean dirty;
    /** Counts edits, so a save that ends after more typing leaves the document dirty. */
    private int edits;
    /**
     * Set around programmatic setText calls so the text watcher does not count loaded text as a
     * user edit.
     */
    private boolean loading;

    WriterApp(ValritoActivity ctx) { super(ctx, "writer"); }

    @Override String title() { return Tr.t("Documentos"); }
    @Override int defW() { return 760; }
    @Override int defH() { return 540; }

    @Override View createView() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        // --- file / edit toolbar ---
        Button bNew = Ui.button(ctx, Tr.t("Novo")), bOpen = Ui.button(ctx, Tr.t("Abrir")),
                bSave = Ui.button(ctx, Tr.t("Salvar")), bSaveAs = Ui.button(ctx, Tr.t("Salvar como"));
        // guard asks before unsaved work is thrown away; the picker starts in the current file's
        // folder, or gets null when there is no file.
        bNew.setOnClickListener(v -> guard(this::newDoc));
        bOpen.setOnClickListener(v -> guard(() ->
                Pick.file(ctx, file != null ? file.getParentFile() : null, new String[]{"docx", "odt", "txt"}, f -> open(f))));
        // Passing null means nothing extra runs after the write.
        bSave.setOnClickListener(v -> save(null));
        bSaveAs.setOnClickListener(v -> saveAs(null));
        root.addView(Ui.toolbar(ctx, bNew, bOpen, bSave, bSaveAs), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // --- formatting toolbar ---
        Button bB = Ui.button(ctx, "B"), bI = Ui.button(ctx, "I"), bU = Ui.button(ctx, "U");
        Button bSizeUp = Ui.button(ctx, "A+"), bSizeDn = Ui.button(ctx, "A-"), bCol = Ui.button(ctx, Tr.t("Cor"));
        Button aL = Ui.button(ctx, Tr.t("Esq.")), aC = Ui.button(ctx, Tr.t("Centro")), aR = Ui.button(ctx, Tr.t("Dir."));
        Button bBul = Ui.button(ctx, Tr.t("Lista"));
        bB.setTypeface(null, Typeface.BOLD);
        bI.setTypeface(null, Typeface.ITALIC);
        bU.setPaintFlags(bU.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bB.setOnClickListener(v -> toggle(0));
        bI.setOnClickListener(v -> toggle(1));
        bU.setOnClickListener(v -> toggle(2));
        bSizeUp.setOnClickListener(v -> bump(+1));
        bSizeDn.setOnClickListener(v -> bump(-1));
        bCol.setOnClickListener(v -> {
            // Colour, like the other character styles, needs a non-empty selection; selS and selE
            // are read again inside the callback, so the colour goes to whatever is selected when
            // it is picked.
            if (selS() == selE()) { selectFirst(); return; }
            Ui.pickColor(ctx, k -> {
                Editable e = editor.getText();
                // Clearing old colour spans first keeps at most one colour span over each
                // character of the range, so toModel finds a single value per run.
                cut(e, selS(), selE(), 4);
                // EXCLUSIVE_INCLUSIVE lets text typed right after the range take the colour, while
                // text typed before it does not.
                e.setSpan(new ForegroundColorSpan(k), selS(), selE(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                dirty();
            });
        });
        aL.setOnClickListener(v -> align(Layout.Alignment.ALIGN_NORMAL));
        aC.setOnClickListener(v -> align(Layout.Alignment.ALIGN_CENTER));
        aR.setOnClickListener(v -> align(Layout.Alignment.ALIGN_OPPOSITE));
        bBul.setOnClickListener(v -> bullet());
        root.addView(Ui.toolbar(ctx, bB, bI, bU, bSizeUp, bSizeDn, bCol, aL, aC, aR, bBul), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        editor = new EditText(ctx);
        editor.setBackgroundColor(Color.WHITE);
        editor.setTextColor(Color.BLACK);
        // 17 equals 12 pt times SIZE_SCALE, rounded, which is the size fromModel leaves without a
        // span.
        editor.setTextSize(17f);
        editor.setGravity(Gravity.TOP | Gravity.LEFT);
        editor.setPadding(Ui.dp(28f), Ui.dp(20f), Ui.dp(28f), Ui.dp(20f));
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Typing and other text changes outside a load go through dirty, which lets write
            // notice edits made while a save is running.
            @Override public void afterTextChanged(Editable s) { if (!loading) dirty(); }
        });
        root.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    /**
     * edits grows on every call, but the title is rebuilt only on the first change from clean to
     * dirty.
     */
    private void dirty() { edits++; if (!dirty) { dirty = true; refreshTitle(); } }
    private void selectFirst() { Ui.toast(ctx, Tr.t("Selecione o texto primeiro")); }
    /**
     * The trailing asterisk marks unsaved changes; the name shown is that of the current file.
     */
    private void refreshTitle() { setTitle(Tr.t("Documentos") + " — " + (file == null ? Tr.t("sem título") : file.getName()) + (dirty ? " *" : "")); }

    // --------------------------------------------------------------------------------
    // styling over the Spannable
    // --------------------------------------------------------------------------------

    private int selS() { return Math.min(editor.getSelectionStart(), editor.getSelectionEnd()); }
    /**
     * selS and selE order the two selection ends, since the start can lie past the end after a
     * backwards selection.
     */
    private int selE() { return Math.max(editor.getSelectionStart(), editor.getSelectionEnd()); }

    /**
     * Kinds are 0 bold, 1 italic, 2 underline, 3 size and 4 colour; bold and italic are both
     * StyleSpan and are told apart by style, so a combined bold-italic StyleSpan matches neither.
     */
    private static boolean is(Object s, int kind) {
        if (kind == 2) return s instanceof UnderlineSpan;
        if (kind == 3) return s instanceof AbsoluteSizeSpan;
        if (kind == 4) return s instanceof ForegroundColorSpan;
        return s instanceof StyleSpan && ((StyleSpan) s).getStyle() == (kind == 0 ? Typeface.BOLD : Typeface.ITALIC);
    }

    /** Fresh span of the same kind and value as the given one. */
    private static Object dup(Object s) {
        if (s instanceof StyleSpan) return new StyleSpan(((StyleSpan) s).getStyle());
        // Copies always get the dip flag, the same way every size span in this class is created.
        if (s instanceof AbsoluteSizeSpan) return new AbsoluteSizeSpan(((AbsoluteSizeSpan) s).getSize(), true);
        if (s instanceof ForegroundColorSpan) return new ForegroundColorSpan(((ForegroundColorSpan) s).getForegroundColor());
        // cut only passes spans that matched is, so a span reaching this line is an underline.
        return new UnderlineSpan();
    }

    /** Removes spans of that kind touching [a,b), then re-applies only the parts that stick out past the range. */
    private void cut(Editable e, int a, int b, int kind) {
        // For a bold span over [0,10) cut on [3,6), the span is removed and new bold spans are set
        // on [0,3) and [6,10); spans lying wholly inside the range just disappear.
        for (Object s : e.getSpans(a, b, Object.class)) {
            if (!is(s, kind)) continue;
            int st = e.getSpanStart(s), en = e.getSpanEnd(s);
            e.removeSpan(s);
            if (st < a) e.setSpan(dup(s), st, a, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            if (en > b) e.setSpan(dup(s), b, en, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Keeps one flag per character of [a,b) and returns true only if each lies under a span of the
     * kind, so a half-bold selection counts as uncovered; callers pass a non-empty range, since
     * with a equal to b the result is true.
     */
    private boolean covered(Editable e, int a, int b, int kind) {
        boolean[] c = new boolean[b - a];
        for (Object s : e.getSpans(a, b, Object.class))
            if (is(s, kind)) for (int i = Math.max(a, e.getSpanStart(s)); i < Math.min(b, e.getSpanEnd(s)); i++) c[i - a] = true;
        for (boolean x : c) if (!x) return false;
        return true;
    }

    /**
     * If the whole selection already has the style it is removed; otherwise partial spans are
     * cleared and one span is set over the full range, so selecting "ab" with only "a" bold makes
     * both bold.
     */
    private void toggle(int kind) {
        int a = selS(), b = selE();
        if (a == b) { selectFirst(); return; }
        Editable e = editor.getText();
        boolean was = covered(e, a, b, kind);
        cut(e, a, b, kind);
        // Only kinds 0 to 2 reach here, so anything that is not underline becomes a bold or italic
        // StyleSpan.
        if (!was) e.setSpan(kind == 2 ? new UnderlineSpan() : new StyleSpan(kind == 0 ? Typeface.BOLD : Typeface.ITALIC),
                a, b, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        dirty();
    }

    private void bump(int dir) {
        int a = selS(), b = selE();
        if (a == b) { selectFirst(); return; }
        Editable e = editor.getText();
        int pt = 12;
        AbsoluteSizeSpan[] cur = e.getSpans(a, b, AbsoluteSizeSpan.class);
        // The starting size comes from the first size span getSpans returns in the range; with
        // none, 12 pt is assumed.
        if (cur.length > 0) pt = Math.round(cur[0].getSize() / SIZE_SCALE);
        // Steps are 2 pt below 24 and 4 pt from 24 up, clamped to 6 through 96: 12 goes to 14 or
        // 10, and 24 goes to 28 or 20.
        pt = Math.max(6, Math.min(96, pt + (pt >= 24 ? 4 : 2) * dir));
        cut(e, a, b, 3);
        // 14 pt is stored as round(14 × 1.4) = 20, and toModel reads it back as round(20 / 1.4) =
        // 14.
        e.setSpan(new AbsoluteSizeSpan(Math.round(pt * SIZE_SCALE), true), a, b, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        dirty();
    }

    /** {start,end} of the paragraph(s) the selection touches. */
    private int[] para(Editable e, int a, int b) {
        String t = e.toString();
        // Start is just past the last newline before a; in "ab\ncdefg\nhi" with a = 5, the newline
        // at 2 gives start 3.
        int start = a == 0 ? 0 : t.lastIndexOf('\n', a - 1) + 1;
        // The newline at or after b is kept in the range, so the same text with b = 5 gives end 9;
        // the last paragraph, having no newline, ends at the text length.
        int end = t.indexOf('\n', b);
        return new int[]{start, end < 0 ? e.length() : end + 1};
    }

    private void align(Layout.Alignment al) {
        Editable e = editor.getText();
        int[] p = para(e, selS(), selE());
        // Alignment spans touching the paragraphs are removed before one span is set over all of
        // them, so a paragraph never carries two alignments.
        for (AlignmentSpan.Standard s : e.getSpans(p[0], p[1], AlignmentSpan.Standard.class)) e.removeSpan(s);
        // An empty range, such as empty text or a caret after a final newline, gets no span.
        if (p[1] > p[0]) e.setSpan(new AlignmentSpan.Standard(al), p[0], p[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dirty();
    }

    private void bullet() {
        Editable e = editor.getText();
        int[] p = para(e, selS(), selE());
        BulletSpan[] ex = e.getSpans(p[0], p[1], BulletSpan.class);
        // If any selected paragraph already has a bullet, all bullets in the range are removed and
        // none added; only when there is none is one span set across every selected paragraph.
        if (ex.length > 0) for (BulletSpan s : ex) e.removeSpan(s);
        else if (p[1] > p[0]) e.setSpan(new BulletSpan(24), p[0], p[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dirty();
    }

    // --------------------------------------------------------------------------------
    // Spannable <-> DocModel
    // --------------------------------------------------------------------------------

    private DocModel toModel() {
        // Each newline ends a paragraph, so text ending in a newline yields a final empty
        // paragraph and empty text yields one empty paragraph; fromModel puts a newline between
        // paragraphs, so the count survives a round trip.
        Editable e = editor.getText();
        String t = e.toString();
        DocModel m = new DocModel();
        int pos = 0;
        while (true) {
            int nl = t.indexOf('\n', pos);
            boolean last = nl < 0;
            int end = last ? t.length() : nl;
            DocModel.Para pm = new DocModel.Para();
            // Paragraph spans are searched up to and including the newline, clamped to the text
            // length for the last paragraph.
            int e2 = Math.min(e.length(), end + 1);
            // A paragraph takes the alignment of a span covering its first character; if several
            // do, the last one returned wins, and ALIGN_NORMAL or any other value maps to 0.
            for (AlignmentSpan.Standard s : e.getSpans(pos, e2, AlignmentSpan.Standard.class))
                if (e.getSpanStart(s) <= pos && e.getSpanEnd(s) > pos)
                    pm.align = s.getAlignment() == Layout.Alignment.ALIGN_CENTER ? 1
                            : s.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE ? 2 : 0;
            for (BulletSpan s : e.getSpans(pos, e2, BulletSpan.class))
                if (e.getSpanStart(s) <= pos && e.getSpanEnd(s) > pos) pm.bullet = true;

            // Run boundaries are the paragraph ends plus every edge of a character-style span,
            // clipped to the paragraph; "hello world" with bold on [6,11) gives cuts 0, 6 and 11
            // and the runs "hello " and a bold "world".
            TreeSet<Integer> cuts = new TreeSet<>();
            cuts.add(pos);
            cuts.add(end);
            for (Object s : e.getSpans(pos, end, Object.class))
                if (is(s, 0) || is(s, 1) || is(s, 2) || is(s, 3) || is(s, 4)) {
                    cuts.add(Math.max(pos, e.getSpanStart(s)));
                    cuts.add(Math.min(end, e.getSpanEnd(s)));
                }
            Integer[] cp = cuts.toArray(new Integer[0]);
            // An empty paragraph gives one cut and so no runs.
            for (int i = 0; i + 1 < cp.length; i++) {
                int a = cp[i], b = cp[i + 1];
                if (b <= a) continue;
                DocModel.Run r = new DocModel.Run();
                r.t = t.substring(a, b);
                for (Object s : e.getSpans(a, b, Object.class)) {
                    // A run takes a style only from spans covering all of it; since cuts fall on
                    // every span edge, each span either covers a run fully or not at all.
                    if (e.getSpanStart(s) > a || e.getSpanEnd(s) < b) continue;
                    // Size is converted back with SIZE_SCALE and rounding; fields with no matching
                    // span keep whatever a new DocModel.Run starts with.
                    if (is(s, 0)) r.b = true;
                    else if (is(s, 1)) r.i = true;
                    else if (is(s, 2)) r.u = true;
                    else if (is(s, 3)) r.size = Math.round(((AbsoluteSizeSpan) s).getSize() / SIZE_SCALE);
                    else if (is(s, 4)) r.color = ((ForegroundColorSpan) s).getForegroundColor();
                }
                pm.runs.add(r);
            }
            m.paras.add(pm);
            if (last) break;
            pos = nl + 1;
        }
        return m;
    }

    private void fromModel(DocModel m) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int pi = 0; pi < m.paras.size(); pi++) {
            DocModel.Para pm = m.paras.get(pi);
            int ps = sb.length();
            for (DocModel.Run r : pm.runs) {
                int a = sb.length();
                sb.append(r.t);
                int b = sb.length();
                // An empty run appends nothing and is skipped, so no zero-width spans are created.
                if (b == a) continue;
                if (r.b) sb.setSpan(new StyleSpan(Typeface.BOLD), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (r.i) sb.setSpan(new StyleSpan(Typeface.ITALIC), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (r.u) sb.setSpan(new UnderlineSpan(), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Size 12 and black get no span, matching the editor's default 17 black text; 16
                // pt becomes round(22.4) = 22.
                if (r.size != 12) sb.setSpan(new AbsoluteSizeSpan(Math.round(r.size * SIZE_SCALE), true), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (r.color != Color.BLACK) sb.setSpan(new ForegroundColorSpan(r.color), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Newlines go only between paragraphs, so n paragraphs give n - 1 newlines, mirroring
            // how toModel splits.
            if (pi < m.paras.size() - 1) sb.append('\n');
            int pe = sb.length();                       // paragraph spans cover the paragraph + its trailing newline
            // An align value of 0, or any value other than 1 or 2, sets no span and leaves the
            // editor's normal alignment.
            if (pe > ps && pm.align == 1) sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), ps, pe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (pe > ps && pm.align == 2) sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), ps, pe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (pe > ps && pm.bullet) sb.setSpan(new BulletSpan(24), ps, pe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Run spans get the editor's EXCLUSIVE_INCLUSIVE only now, so the appends above could not stretch them.
        for (CharacterStyle s : sb.getSpans(0, sb.length(), CharacterStyle.class)) sb.setSpan(s, sb.getSpanStart(s), sb.getSpanEnd(s), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // With loading set, the text watcher does not mark the freshly built text as an edit.
        loading = true;
        editor.setText(sb);
        loading = false;
    }

    // --------------------------------------------------------------------------------
    // file ops
    // --------------------------------------------------------------------------------

    private void newDoc() {
        // Clearing under loading keeps the reset from counting as an edit; dirty is then cleared
        // by hand.
        loading = true;
        editor.setText("");
        loading = false;
        file = null;
        dirty = false;
        refreshTitle();
    }

    @Override void open(File f) {
        DocModel[] m = new DocModel[1];
        // The one-element array carries the read result into the success callback, as lambdas may
        // only capture effectively final locals; file and dirty change only on success, so a
        // failed open leaves the current document as it was.
        Ui.async(() -> m[0] = DocIO.read(f),
                () -> { fromModel(m[0]); file = f; dirty = false; refreshTitle(); },
                err -> Ui.toast(ctx, Tr.t("Não foi possível abrir: ") + err));
    }

    /**
     * With no file yet this prompts for a path; then is passed on so a pending close waits for the
     * write.
     */
    private void save(Runnable then) { if (file == null) saveAs(then); else write(file, then); }

    private void saveAs(Runnable then) {
        // The default path is the current file, or a .docx under the external storage root.
        File def = file != null ? file : new File(Environment.getExternalStorageDirectory(), "Valrito/documento.docx");
        Ui.prompt(ctx, Tr.t("Salvar como (.docx, .odt ou .txt)"), def.getAbsolutePath(), p -> {
            if (p.length() == 0) return;
            // An empty answer cancels; when Fs.ext gives none of docx, odt or txt, .docx is
            // appended.
            if (!Fs.in(Fs.ext(p), "docx", "odt", "txt")) p += ".docx";
            write(new File(p), then);
        });
    }

    /** then, when given, runs after a successful write that left nothing unsaved. */
    private void write(File f, Runnable then) {
        // The model is built here, before the async write, so the saved content is the text as it
        // is at this moment; edits made while it runs stay unsaved.
        DocModel m = toModel();
        // Snapshot of the edit count: if edits is 40 here and 42 when the write finishes, the
        // document stays dirty and then does not run.
        int edited = edits;
        Ui.async(() -> DocIO.write(f, m),
                () -> { file = f; dirty = edits != edited; refreshTitle(); Ui.toast(ctx, Tr.t("Salvo"));
                    if (!dirty && then != null) then.run(); },
                err -> Ui.toast(ctx, Tr.t("Erro ao salvar: ") + err));
    }

    /**
     * Runs r at once when there is nothing unsaved; otherwise only the Discard button runs it.
     */
    private void guard(Runnable r) {
        if (!dirty) { r.run(); return; }
        new AlertDialog.Builder(ctx).setMessage(Tr.t("Descartar as alterações não salvas?"))
                .setPositiveButton(Tr.t("Descartar"), (d, w) -> r.run())
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * With nothing unsaved it shows no dialog and returns false; Save hands onProceed to save, so
     * an empty path in the save-as prompt or a failed write leaves the window open.
     */
    @Override boolean askBeforeClose(Runnable onProceed) {
        if (!dirty) return false;
        new AlertDialog.Builder(ctx).setTitle(Tr.t("Salvar alterações?"))
                .setPositiveButton(Tr.t("Salvar"), (d, w) -> save(onProceed))
                .setNegativeButton(Tr.t("Descartar"), (d, w) -> onProceed.run())
                .setNeutralButton(android.R.string.cancel, null).show();
        // A return of true means the dialog now owns the decision: onProceed runs on Discard or
        // once Save has written the file, and Cancel does nothing.
        return true;
    }
}
