/*
 * A spreadsheet window: a custom grid view draws a SheetModel and holds the selection, a formula
 * bar above it edits the active cell, and a toolbar applies bold, copy/paste, clear, auto-sum and
 * a chart dialog to the selected range. The range is the rectangle between the active cell and an
 * anchor cell, both kept in the grid view. sync() copies the active cell's raw text into the bar,
 * and commit() writes the bar back, marks the sheet dirty and moves one row down. Reading and
 * writing go through SheetIO inside Ui.async, and an edit counter decides whether a finished save
 * leaves the sheet clean.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Planilha: edição de células, fórmulas, negrito, cópia/colar, auto-soma e
 * gráficos de barras/linha. Abre e salva .xlsx, .ods e .csv.
 */
class SheetApp extends DeskApp {

    /**
     * Grid view: cell (r, c) is drawn at x = headerWidth + c * cellWidth - offsetX and y =
     * rowHeight + r * rowHeight - offsetY, so the first row band and first column band are kept
     * for the headers.
     */
    private final class SheetView extends View {

        int selRow, selCol;     // célula ativa
        int anchorRow, anchorCol; // âncora do intervalo
        /**
         * Scroll offsets in pixels of content scrolled past the headers, kept at zero or more by
         * onScroll and move.
         */
        float offsetX, offsetY;

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int cellWidth = Ui.dp(84);
        final int rowHeight = Ui.dp(26);
        final int headerWidth = Ui.dp(44);
        /**
         * Set by a long press; while true, onTouchEvent stretches the range itself instead of
         * passing events to the gesture detector.
         */
        boolean ranging;
        final GestureDetector gestures;

        SheetView(Context c) {
            super(c);
            setFocusable(true);
            paint.setTextSize(Ui.dp(13));
            gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                // Returning true here makes onTouchEvent accept the down event, so the view keeps
                // receiving the rest of the gesture.
                @Override public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (ranging) {
                        return true;
                    }
                    // Clamps to the content width minus the visible width; e.g. 60 columns of 84
                    // at density 1 give 5040 minus (width - 44). When the content is narrower than
                    // the view, the min goes negative and the outer max pins it to 0.
                    offsetX = Math.max(0, Math.min(offsetX + dx,
                        maxC() * cellWidth - (getWidth() - headerWidth)));
                    offsetY = Math.max(0, Math.min(offsetY + dy,
                        maxR() * rowHeight - (getHeight() - rowHeight)));
                    invalidate();
                    return true;
                }

                // A tap selects one cell and collapses the range onto it.
                @Override public boolean onSingleTapUp(MotionEvent e) {
                    pick(e, true);
                    return true;
                }

                // Selects the cell, then focuses the bar with its text selected, so typing
                // replaces the content, and raises the keyboard.
                @Override public boolean onDoubleTap(MotionEvent e) {
                    pick(e, true);
                    bar.requestFocus();
                    bar.selectAll();
                    ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(bar, 0);
                    return true;
                }

                // Anchors the range at the pressed cell; later MOVE events only move the active
                // cell, which stretches the range.
                @Override public void onLongPress(MotionEvent e) {
                    pick(e, true);
                    ranging = true;
                }
            });
        }

        /**
         * Row count used for scrolling and drawing: at least 1000, otherwise 200 past the model's
         * last row, e.g. maxRow 950 gives 1150.
         */
        int maxR() {
            return Math.max(1000, model.maxRow() + 200);
        }

        int maxC() {
            return 60;
        }

        /**
         * The four bounds give the range rectangle whichever way it was dragged; e.g. active C5
         * with anchor A2 gives rows 1..4 and columns 0..2.
         */
        int rMin() {
            return Math.min(selRow, anchorRow);
        }

        int rMax() {
            return Math.max(selRow, anchorRow);
        }

        int cMin() {
            return Math.min(selCol, anchorCol);
        }

        int cMax() {
            return Math.max(selCol, anchorCol);
        }

        /**
         * Used after New and Open: back to A1 at the top left, then sync refreshes the reference
         * label and bar for the new model.
         */
        void reset() {
            selRow = selCol = anchorRow = anchorCol = 0;
            offsetX = offsetY = 0;
            invalidate();
            sync();
        }

        /**
         * Maps a touch to a cell by truncating (x - headerWidth + offsetX) / cellWidth; e.g. x =
         * 200, headerWidth 44, cellWidth 84, no scroll gives column 1 (B). Touches on the headers
         * return false and change nothing. With anchor false the anchor stays and the range
         * stretches.
         */
        private boolean pick(MotionEvent e, boolean anchor) {
            if (e.getX() < headerWidth || e.getY() < rowHeight) {
                return false;
            }
            // The header check above keeps these quotients non-negative, so only the upper end
            // needs clamping.
            int c = Math.min(maxC() - 1, (int) ((e.getX() - headerWidth + offsetX) / cellWidth));
            int r = Math.min(maxR() - 1, (int) ((e.getY() - rowHeight + offsetY) / rowHeight));
            selRow = r;
            selCol = c;
            if (anchor) {
                anchorRow = r;
                anchorCol = c;
            }
            invalidate();
            sync();
            return true;
        }

        /**
         * Keyboard-style move that collapses the range; rows are only clamped at 0, columns to
         * 0..59.
         */
        void move(int dr, int dc) {
            selRow = Math.max(0, selRow + dr);
            selCol = Math.max(0, Math.min(maxC() - 1, selCol + dc));
            anchorRow = selRow;
            anchorCol = selCol;
            // Scrolls vertically just enough to show the row: align to the top if above, else make
            // it the last visible row. E.g. rowHeight 26, height 286 leaves 260 visible; selRow 10
            // ends at 286 > 260, so offsetY becomes 26. The horizontal offset is not changed.
            if (selRow * rowHeight < offsetY) {
                offsetY = selRow * rowHeight;
            } else if ((selRow + 1) * rowHeight > offsetY + getHeight() - rowHeight) {
                offsetY = (selRow + 1) * rowHeight - (getHeight() - rowHeight);
            }
            invalidate();
            sync();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // During a range drag, MOVE and UP move the active cell to the finger, and UP or
            // CANCEL ends the drag.
            if (ranging) {
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE
                    || e.getActionMasked() == MotionEvent.ACTION_UP) {
                    pick(e, false);
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    ranging = false;
                }
                return true;
            }
            return gestures.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas cv) {
            cv.drawColor(Color.WHITE);
            int w = getWidth(), h = getHeight();
            // First visible column and row; the loops go one past the number that fits, to cover
            // partly visible cells at both edges.
            int c0 = (int) (offsetX / cellWidth), r0 = (int) (offsetY / rowHeight);
            paint.setStyle(Paint.Style.FILL);

            for (int r = r0; r <= r0 + h / rowHeight + 1 && r < maxR(); r++) {
                for (int c = c0; c <= c0 + w / cellWidth + 1 && c < maxC(); c++) {
                    float x = headerWidth + c * cellWidth - offsetX;
                    float y = rowHeight + r * rowHeight - offsetY;
                    boolean in = r >= rMin() && r <= rMax()
                        && c >= cMin() && c <= cMax();
                    if (in) {
                        paint.setColor(0xFFDCEBFA);
                        cv.drawRect(x, y, x + cellWidth, y + rowHeight, paint);
                    }
                    paint.setColor(0xFFD8D8D8);
                    cv.drawLine(x + cellWidth, y, x + cellWidth, y + rowHeight, paint);
                    cv.drawLine(x, y + rowHeight, x + cellWidth, y + rowHeight, paint);
                    Object v = model.value(r, c);
                    String s = SheetModel.show(v);
                    if (s.length() > 0) {
                        paint.setFakeBoldText(model.bold(r, c));
                        // Error values are drawn in red, everything else in black.
                        paint.setColor(v instanceof SheetModel.Err ? 0xFFC62828 : Color.BLACK);
                        cv.save();
                        // Clipping keeps long text inside its cell; save and restore drop the clip
                        // before the next cell.
                        cv.clipRect(x + 2, y, x + cellWidth - 2, y + rowHeight);
                        // Numbers are right-aligned 4 from the right edge, but never start left of
                        // x + 4, so a too-wide number is cut on the right. E.g. width 84, text 30
                        // wide: drawn at x + 50.
                        cv.drawText(s, v instanceof Double
                                ? Math.max(x + 4, x + cellWidth - 4 - paint.measureText(s)) : x + 4,
                            y + rowHeight * 0.7f, paint);
                        cv.restore();
                        paint.setFakeBoldText(false);
                    }
                }
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(2));
            paint.setColor(0xFF1E88E5);
            // The border marks only the active cell, even when the range covers more.
            cv.drawRect(headerWidth + selCol * cellWidth - offsetX,
                rowHeight + selRow * rowHeight - offsetY,
                headerWidth + selCol * cellWidth - offsetX + cellWidth,
                rowHeight + selRow * rowHeight - offsetY + rowHeight, paint);
            paint.setStyle(Paint.Style.FILL);

            // Header bands are painted after the cells so they cover anything scrolled beneath
            // them.
            paint.setColor(0xFFEFEFEF);
            cv.drawRect(0, 0, w, rowHeight, paint);
            cv.drawRect(0, 0, headerWidth, h, paint);
            paint.setColor(0xFF666666);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int c = c0; c <= c0 + w / cellWidth + 1 && c < maxC(); c++) {
                // Column letters and row numbers inside the range are drawn bold.
                paint.setFakeBoldText(c >= cMin() && c <= cMax());
                cv.drawText(SheetModel.colName(c),
                    headerWidth + c * cellWidth - offsetX + cellWidth / 2f, rowHeight * 0.7f, paint);
            }
            for (int r = r0; r <= r0 + h / rowHeight + 1 && r < maxR(); r++) {
                paint.setFakeBoldText(r >= rMin() && r <= rMax());
                cv.drawText(String.valueOf(r + 1), headerWidth / 2f,
                    rowHeight + r * rowHeight - offsetY + rowHeight * 0.7f, paint);
            }
            // The shared paint is put back to left-aligned, normal weight and, after the lines
            // below, hairline strokes, because the next frame's text and grid rely on that.
            paint.setFakeBoldText(false);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(0xFFBBBBBB);
            cv.drawLine(0, rowHeight, w, rowHeight, paint);
            cv.drawLine(headerWidth, 0, headerWidth, h, paint);
            paint.setStrokeWidth(0);
        }
    }

    /**
     * Chart dialog content: bars by default, and each tap toggles between bars and a connected
     * line of points.
     */
    private static final class ChartView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ArrayList<String> labels;
        private final ArrayList<Double> vals;
        private boolean line;

        ChartView(Context c, ArrayList<String> l, ArrayList<Double> v) {
            super(c);
            labels = l;
            vals = v;
            setMinimumWidth(Ui.dp(420));
            setMinimumHeight(Ui.dp(280));
            setOnClickListener(x -> {
                line = !line;
                invalidate();
            });
        }

        @Override
        protected void onMeasure(int w, int h) {
            // The size is fixed at 420 by 280 dp whatever the parent offers.
            setMeasuredDimension(Ui.dp(420), Ui.dp(280));
        }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            int pad = Ui.dp(36);
            // Starting both at 0 keeps zero inside the axis range; e.g. values 5 and 8 give min 0,
            // max 8.
            double max = 0, min = 0;
            for (double v : vals) {
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
            // All values zero would make max - min zero and divide by zero below; max becomes 1
            // instead.
            if (max == min) {
                max = min + 1;
            }
            paint.setTextSize(Ui.dp(10));
            paint.setColor(0xFF888888);
            paint.setStrokeWidth(1);
            c.drawLine(pad, h - pad, w - Ui.dp(8), h - pad, paint);
            c.drawLine(pad, Ui.dp(8), pad, h - pad, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(SheetModel.show(max), pad - 4, Ui.dp(16), paint);
            c.drawText(SheetModel.show(min), pad - 4, h - pad, paint);
            int n = vals.size();
            // One slot per value; n is at least 1 because chart() returns on an empty list.
            float bw = (float) (w - pad - Ui.dp(12)) / n;
            // Screen y of the value zero, by the same mapping as each point; e.g. min -2, max 8
            // puts it 20% of the plot height above the axis.
            float base = (float) (h - pad - (0 - min) / (max - min)
                * (h - pad - Ui.dp(12)));
            float px = 0, py = 0;
            for (int i = 0; i < n; i++) {
                float y = (float) (h - pad - (vals.get(i) - min) / (max - min)
                    * (h - pad - Ui.dp(12)));
                float x = pad + i * bw;
                paint.setColor(0xFF1E88E5);
                // Line mode draws a dot at the slot centre and joins it to the previous dot kept
                // in px and py.
                if (line) {
                    c.drawCircle(x + bw / 2, y, Ui.dp(3), paint);
                    if (i > 0) {
                        paint.setStrokeWidth(Ui.dp(2));
                        c.drawLine(px, py, x + bw / 2, y, paint);
                    }
                    px = x + bw / 2;
                    py = y;
                } else {
                    // Bars run from the value to the zero line, so negative values hang below it;
                    // each bar fills 15% to 85% of its slot.
                    c.drawRect(x + bw * 0.15f, Math.min(y, base), x + bw * 0.85f,
                        Math.max(y, base), paint);
                }
                paint.setColor(0xFF333333);
                paint.setTextAlign(Paint.Align.CENTER);
                String lb = labels.get(i);
                // Labels are cut to 6 characters to fit under their slot.
                c.drawText(lb.length() > 6 ? lb.substring(0, 6) : lb,
                    x + bw / 2, h - pad + Ui.dp(14), paint);
            }
        }
    }

    /**
     * Replaced whole on New and Open; the grid, bar and commands always read the current one.
     */
    private SheetModel model = new SheetModel();
    private SheetView sv;
    private EditText bar;
    private TextView ref;
    private File file;
    /**
     * quiet is set while sync writes the bar, and commit does nothing while it is set.
     */
    private boolean dirty, quiet;
    /** Counts edits, so a save that ends after more edits leaves the sheet dirty. */
    private int edits;
    /**
     * Raw texts of the last copied range, rows by columns; null until the first copy.
     */
    private String[][] clip;

    SheetApp(ValritoActivity a) {
        super(a, "sheet");
    }

    @Override
    String title() {
        return Tr.t("Planilha");
    }

    @Override
    int defW() {
        return 780;
    }

    @Override
    int defH() {
        return 520;
    }

    @Override
    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        Button n = Ui.button(ctx, Tr.t("Novo")), o = Ui.button(ctx, Tr.t("Abrir")),
            s = Ui.button(ctx, Tr.t("Salvar")), sa = Ui.button(ctx, Tr.t("Salvar como")),
            b = Ui.button(ctx, "B"), cp = Ui.button(ctx, Tr.t("Copiar")),
            pa = Ui.button(ctx, Tr.t("Colar")), cl = Ui.button(ctx, Tr.t("Limpar")),
            sum = Ui.button(ctx, "Σ"), ch = Ui.button(ctx, Tr.t("Gráfico"));
        // New asks first when there are unsaved changes, then starts an empty, untitled sheet.
        n.setOnClickListener(v -> guard(() -> {
            model = new SheetModel();
            file = null;
            dirty = false;
            sv.reset();
            refreshTitle();
        }));
        // The picker starts in the current file's folder, or with null when the sheet is untitled.
        o.setOnClickListener(v -> guard(() -> Pick.file(ctx, file != null
            ? file.getParentFile() : null, new String[]{"xlsx", "ods", "csv"},
            f -> open(f))));
        s.setOnClickListener(v -> save(null));
        sa.setOnClickListener(v -> saveAs(null));
        b.setTypeface(null, Typeface.BOLD);
        b.setOnClickListener(v -> {
            // The active cell's bold state decides: if it is bold the whole range is cleared,
            // otherwise all of it becomes bold.
            boolean on = !model.bold(sv.selRow, sv.selCol);
            for (int r = sv.rMin(); r <= sv.rMax(); r++) {
                for (int c = sv.cMin(); c <= sv.cMax(); c++) {
                    model.setBold(r, c, on);
                }
            }
            dirty();
            sv.invalidate();
        });
        cp.setOnClickListener(v -> {
            // Copies the raw text of each range cell into an array the size of the range.
            clip = new String[sv.rMax() - sv.rMin() + 1][sv.cMax() - sv.cMin() + 1];
            for (int r = 0; r < clip.length; r++) {
                for (int c = 0; c < clip[0].length; c++) {
                    clip[r][c] = model.raw(sv.rMin() + r, sv.cMin() + c);
                }
            }
            Ui.toast(ctx, Tr.t("Copiado"));
        });
        pa.setOnClickListener(v -> {
            if (clip == null) {
                return;
            }
            // Pastes the whole copied block with its top-left at the range's top-left corner,
            // whatever the current range size.
            for (int r = 0; r < clip.length; r++) {
                for (int c = 0; c < clip[0].length; c++) {
                    model.set(sv.rMin() + r, sv.cMin() + c, clip[r][c]);
                }
            }
            dirty();
            sv.invalidate();
            sync();
        });
        cl.setOnClickListener(v -> {
            for (int r = sv.rMin(); r <= sv.rMax(); r++) {
                for (int c = sv.cMin(); c <= sv.cMax(); c++) {
                    model.set(r, c, "");
                }
            }
            dirty();
            sv.invalidate();
            sync();
        });
        sum.setOnClickListener(v -> autoSum());
        ch.setOnClickListener(v -> chart());
        col.addView(Ui.toolbar(ctx, n, o, s, sa, b, cp, pa, cl, sum, ch),
            new LinearLayout.LayoutParams(-1, -2));

        LinearLayout fb = Ui.row(ctx);
        fb.setBackgroundColor(0xFF2A2A2A);
        ref = Ui.label(ctx, "A1", 13, Ui.ORANGE);
        ref.setPadding(Ui.dp(10), 0, Ui.dp(10), 0);
        bar = new EditText(ctx);
        bar.setSingleLine(true);
        bar.setTextSize(14);
        bar.setTextColor(Ui.TEXT);
        bar.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done action of the soft keyboard and a hardware Enter key press both commit the bar.
        bar.setOnEditorActionListener((v, actionId, e) -> {
            commit();
            return true;
        });
        bar.setOnKeyListener((v, k, e) -> {
            if (k == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN) {
                commit();
                return true;
            }
            return false;
        });
        fb.addView(ref);
        fb.addView(bar, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(fb, new LinearLayout.LayoutParams(-1, -2));

        sv = new SheetView(ctx);
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        refreshTitle();
        return col;
    }

    private void refreshTitle() {
        setTitle(Tr.t("Planilha") + " — "
            + (file == null ? Tr.t("sem título") : file.getName()) + (dirty ? " *" : ""));
    }

    /**
     * Counts every edit; the title is refreshed only when the sheet first turns dirty.
     */
    private void dirty() {
        edits++;
        if (!dirty) {
            dirty = true;
            refreshTitle();
        }
    }

    private void sync() {
        quiet = true;
        ref.setText(SheetModel.ref(sv.selRow, sv.selCol));
        bar.setText(model.raw(sv.selRow, sv.selCol));
        quiet = false;
    }

    private void commit() {
        if (quiet) {
            return;
        }
        // The bar text is stored through Formula.canon into the active cell.
        model.set(sv.selRow, sv.selCol, Formula.canon(bar.getText().toString()));
        dirty();
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(bar.getWindowToken(), 0);
        // Moving down also syncs the bar to the next cell, ready for the next entry.
        sv.move(1, 0);
        sv.requestFocus();
    }

    /**
     * Writes SUM formulas beside the range. E.g. A1:C2 (2 rows, 3 columns): 1 < 2, so D1 =
     * SUM(A1:C1) and D2 = SUM(A2:C2). A1:A5 puts =SUM(A1:A5) in A6, and square ranges sum each
     * column in the row below. Existing target cells are overwritten.
     */
    private void autoSum() {
        int r0 = sv.rMin(), r1 = sv.rMax(), c0 = sv.cMin(), c1 = sv.cMax();
        if (r0 == r1 && c0 == c1) {
            Ui.toast(ctx, Tr.t("Selecione os números (toque longo e arraste)"));
            return;
        }
        if (c0 != c1 && r1 - r0 < c1 - c0) {
            for (int r = r0; r <= r1; r++) {
                model.set(r, c1 + 1, "=SUM(" + SheetModel.ref(r, c0) + ":" + SheetModel.ref(r, c1) + ")");
            }
        } else {
            for (int c = c0; c <= c1; c++) {
                model.set(r1 + 1, c, "=SUM(" + SheetModel.ref(r0, c) + ":" + SheetModel.ref(r1, c) + ")");
            }
        }
        dirty();
        sv.invalidate();
        sync();
    }

    /**
     * A single-row range charts its numbers across columns, labelled by column letter. Otherwise
     * it charts the last column, labelled by the first column's shown value when there are several
     * columns, else by row number. Cells without a number are skipped.
     */
    private void chart() {
        int r0 = sv.rMin(), r1 = sv.rMax(), c0 = sv.cMin(), c1 = sv.cMax();
        if (r0 == r1 && c0 == c1) {
            Ui.toast(ctx, Tr.t("Selecione os números (toque longo e arraste)"));
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Double> vals = new ArrayList<>();
        if (r0 == r1) {
            for (int c = c0; c <= c1; c++) {
                Object v = model.value(r0, c);
                if (v instanceof Double) {
                    vals.add((Double) v);
                    labels.add(SheetModel.colName(c));
                }
            }
        } else {
            for (int r = r0; r <= r1; r++) {
                Object v = model.value(r, c1);
                if (v instanceof Double) {
                    vals.add((Double) v);
                    labels.add(c1 > c0 ? SheetModel.show(model.value(r, c0))
                        : String.valueOf(r + 1));
                }
            }
        }
        if (vals.isEmpty()) {
            Ui.toast(ctx, Tr.t("Não há números no intervalo"));
            return;
        }
        new AlertDialog.Builder(ctx).setView(new ChartView(ctx, labels, vals))
            .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The one-element array carries the read result from the task to the success callback; on
     * failure the current sheet is kept and the message is shown.
     */
    @Override
    void open(final File f) {
        final SheetModel[] r = new SheetModel[1];
        Ui.async(() -> r[0] = SheetIO.read(f), () -> {
            model = r[0];
            file = f;
            dirty = false;
            sv.reset();
            refreshTitle();
        }, s -> Ui.toast(ctx, Tr.t("Não foi possível abrir: ") + s));
    }

    /**
     * then is passed on so callers like askBeforeClose run only after a save that leaves nothing
     * unsaved.
     */
    private void save(Runnable then) {
        if (file == null) {
            saveAs(then);
        } else {
            write(file, then);
        }
    }

    /**
     * An empty answer cancels. A name without an xlsx, ods or csv extension gets .xlsx, e.g. conta
     * becomes conta.xlsx and conta.txt becomes conta.txt.xlsx.
     */
    private void saveAs(Runnable then) {
        String def = (file == null
            ? new File(Environment.getExternalStorageDirectory(), "Valrito/planilha.xlsx")
            : file).getAbsolutePath();
        Ui.prompt(ctx, Tr.t("Salvar como (.xlsx, .ods ou .csv)"), def,
            s -> {
            if (s.length() == 0) {
                return;
            }
            if (!Fs.in(Fs.ext(s), "xlsx", "ods", "csv")) {
                s += ".xlsx";
            }
            write(new File(s), then);
        });
    }

    /** then, when given, runs after a successful write that left nothing unsaved. */
    private void write(final File f, Runnable then) {
        // The model and edit count are captured at the start; e.g. edits 7 when the write starts
        // and one edit during it makes 8, so the sheet stays dirty and then is not run.
        final SheetModel m = model;
        final int edited = edits;
        Ui.async(() -> SheetIO.write(f, m), () -> {
            // The file and the clean state are only updated after a successful write; edits made
            // while it ran stay unsaved.
            file = f;
            dirty = edits != edited;
            refreshTitle();
            Ui.toast(ctx, Tr.t("Salvo"));
            if (!dirty && then != null) then.run();
        }, s -> Ui.toast(ctx, Tr.t("Erro ao salvar: ") + s));
    }

    /**
     * Runs r at once when nothing is unsaved, otherwise only after the user confirms discarding.
     */
    private void guard(Runnable r) {
        if (!dirty) {
            r.run();
            return;
        }
        new AlertDialog.Builder(ctx).setMessage(Tr.t("Descartar as alterações não salvas?"))
            .setPositiveButton(Tr.t("Descartar"), (d, w) -> r.run())
            .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Returns false when there is nothing to save. Otherwise it shows the dialog and returns true.
     * proceed runs after Discard or a successful Save, and Cancel runs nothing.
     */
    @Override
    boolean askBeforeClose(Runnable proceed) {
        if (!dirty) {
            return false;
        }
        // If the save prompt gets an empty name or the write fails, proceed never runs and the
        // window stays open.
        new AlertDialog.Builder(ctx).setTitle(Tr.t("Salvar alterações?"))
            .setPositiveButton(Tr.t("Salvar"), (d, w) -> {
            save(proceed);
        }).setNegativeButton(Tr.t("Descartar"), (d, w) -> proceed.run())
            .setNeutralButton(android.R.string.cancel, null).show();
        return true;
    }
}
