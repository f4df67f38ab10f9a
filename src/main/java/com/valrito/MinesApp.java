/*
 * Implements a Minesweeper board drawn by a custom view, with three board sizes, a flag-mode
 * toggle and a seconds counter. level() allocates fresh grids and resets counters, but mines are
 * placed only on the first reveal, keeping the tapped cell and its neighbours clear. reveal()
 * flood-fills zero-count areas with a queue and detects a win by counting revealed cells, while
 * flagAt() adjusts the remaining-mines count. The view maps taps to cells with the size and
 * offsets from its last draw, and a one-second tick advances the timer only between the first
 * reveal and the game's end.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Random;

/**
 * Campo Minado (Minesweeper clássico).
 * Toque revela, toque longo (ou modo bandeira) marca.
 */
class MinesApp extends DeskApp {
    private int rows = 9, cols = 9, mines = 10;
    /**
     * All grids are indexed [row][col]; near holds adjacent-mine counts filled by place().
     */
    private boolean[][] mine, rev, flag; private int[][] near;
    private GView gv; private TextView info;
    private boolean over, won, started, flagMode, alive = true;
    /**
     * left is mines minus flags and can go negative when more flags than mines are set; shown
     * counts revealed cells for the win test.
     */
    private int left, secs, shown;

    MinesApp(ValritoActivity a) { super(a, "mines"); }
    String title() { return Tr.t("Campo Minado"); }
    int defW() { return 420; } int defH() { return 480; }

    View createView() {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
        Button easy = Ui.button(ctx, Tr.t("Fácil")), mid = Ui.button(ctx, Tr.t("Médio")),
               hard = Ui.button(ctx, Tr.t("Difícil")), flagButton = Ui.button(ctx, Tr.t("Bandeira"));
        easy.setOnClickListener(v -> level(9, 9, 10));
        mid.setOnClickListener(v -> level(16, 16, 40));
        hard.setOnClickListener(v -> level(16, 24, 70));
        flagButton.setOnClickListener(v -> flagButton.setAlpha((flagMode = !flagMode) ? 1f : 0.6f));
        flagButton.setAlpha(0.6f);
        col.addView(Ui.toolbar(ctx, easy, mid, hard, flagButton),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        info = Ui.label(ctx, "", 14, Ui.TEXT);
        info.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
        col.addView(info);
        gv = new GView(ctx);
        col.addView(gv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        level(9, 9, 10);
        Ui.MAIN.post(tick);
        return col;
    }

    private void level(int r, int c, int m) {
        rows = r; cols = c; mines = m; left = m; secs = 0; shown = 0;
        mine = new boolean[r][c]; rev = new boolean[r][c]; flag = new boolean[r][c]; near = new int[r][c];
        won = false; over = false; started = false;
        upd(); if (gv != null) gv.invalidate();
    }

    private void upd() {
        info.setText(Tr.t("Minas") + ": " + left + "   " + Tr.t("Tempo") + ": " + secs + "s"
                + (over ? (won ? "   " + Tr.t("Você ganhou!") : "   " + Tr.t("Boom!")) : ""));
    }

    private void place(int sr, int sc) {
        Random rnd = new Random(); int placed = 0;
        while (placed < mines) {
            int r = rnd.nextInt(rows), c = rnd.nextInt(cols);
            // Cells within one step of the first reveal, diagonals included, are skipped: a tap at
            // (0,0) on the easy board keeps 4 cells free and places all 10 mines among the other
            // 77.
            if (mine[r][c] || (Math.abs(r - sr) <= 1 && Math.abs(c - sc) <= 1)) continue;
            mine[r][c] = true; placed++;
        }
        // Each cell counts mines in its 3x3 block including itself; a mine's own count is never
        // drawn, since revealed mines show a circle.
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++)
            for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
                int nr = r + dr, nc = c + dc;
                if (nr >= 0 && nc >= 0 && nr < rows && nc < cols && mine[nr][nc]) near[r][c]++;
            }
    }

    private void reveal(int sr, int sc) {
        if (over || rev[sr][sc] || flag[sr][sc]) return;
        // A first long-press flag neither places mines nor starts the timer; only a reveal does.
        if (!started) { started = true; place(sr, sc); }
        // Hitting a mine reveals every mine and ends the game with won left false.
        if (mine[sr][sc]) { over = true; for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) if (mine[r][c]) rev[r][c] = true; upd(); return; }
        ArrayDeque<int[]> q = new ArrayDeque<>(); q.add(new int[]{sr, sc});
        while (!q.isEmpty()) {
            int[] a = q.poll();
            // A cell may be queued twice by different zero neighbours, so this check, not the
            // enqueue, keeps shown from double counting; flagged cells stop the flood.
            if (rev[a[0]][a[1]] || flag[a[0]][a[1]]) continue;
            rev[a[0]][a[1]] = true; shown++;
            // Only cells with no adjacent mines spread; numbered cells are revealed but end that
            // branch.
            if (near[a[0]][a[1]] == 0) for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
                int nr = a[0] + dr, nc = a[1] + dc;
                if (nr >= 0 && nc >= 0 && nr < rows && nc < cols && !rev[nr][nc]) q.add(new int[]{nr, nc});
            }
        }
        // The win needs every non-mine cell revealed, 81 - 10 = 71 on the easy board; left is
        // zeroed so the label reads no mines remaining.
        if (shown == rows * cols - mines) { won = true; over = true; left = 0; }
        upd();
    }

    private void flagAt(int r, int c) {
        if (over || rev[r][c]) return;
        flag[r][c] = !flag[r][c]; left += flag[r][c] ? -1 : 1; upd();
    }

    private final Runnable tick = new Runnable() { public void run() {
        if (!alive) return;
        if (started && !over) { secs++; upd(); }
        Ui.MAIN.postDelayed(this, 1000);
    } };
    @Override void onClose() { alive = false; Ui.MAIN.removeCallbacks(tick); }

    private final class GView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final GestureDetector gd; float cs, ox, oy;
        /**
         * Indexed by neighbour count 1 to 8; slot 0 is unused because zero cells draw no digit.
         */
        final int[] digitColors = {0, 0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF283593, 0xFF6D4C41, 0xFF00838F, 0xFF000000, 0xFF616161};
        GView(Context c) { super(c); gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets onTouchEvent claim the gesture, so taps and long presses
            // still reach the detector.
            public boolean onDown(MotionEvent e) { return true; }
            // A tap acts in the current mode and a long press in the opposite one, so either
            // gesture can flag.
            public boolean onSingleTapUp(MotionEvent e) { act(e, flagMode); return true; }
            public void onLongPress(MotionEvent e) { act(e, !flagMode); }
        }); }
        private void act(MotionEvent e, boolean fl) {
            // floor keeps points left of or above the board negative so the bounds check rejects
            // them: x - ox = -3 with cs 40 gives -1, where a plain cast would give 0.
            int c = (int) Math.floor((e.getX() - ox) / cs), r = (int) Math.floor((e.getY() - oy) / cs);
            if (r < 0 || c < 0 || r >= rows || c >= cols) return;
            if (fl) flagAt(r, c); else reveal(r, c);
            invalidate();
        }
        @Override public boolean onTouchEvent(MotionEvent e) { return gd.onTouchEvent(e); }
        @Override protected void onDraw(Canvas cv) {
            cv.drawColor(0xFF2B2B2B);
            // Cells are square and sized by the tighter axis, and the slack is split evenly to
            // centre the board: 420x400 with 9x9 gives cs = min(46.7, 44.4) = 44.4 and ox = 10.
            cs = Math.min((float) getWidth() / cols, (float) getHeight() / rows);
            ox = (getWidth() - cs * cols) / 2; oy = (getHeight() - cs * rows) / 2;
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(cs * 0.6f);
            for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) {
                float x = ox + c * cs, y = oy + r * cs;
                p.setStyle(Paint.Style.FILL);
                p.setColor(rev[r][c] ? (mine[r][c] ? 0xFFEF9A9A : 0xFFE0E0E0) : 0xFF9E9E9E);
                // The one-pixel inset on each side leaves gaps that act as grid lines.
                cv.drawRect(x + 1, y + 1, x + cs - 1, y + cs - 1, p);
                if (rev[r][c] && mine[r][c]) { p.setColor(0xFF000000); cv.drawCircle(x + cs / 2, y + cs / 2, cs * 0.25f, p); }
                else if (rev[r][c] && near[r][c] > 0) { p.setColor(digitColors[near[r][c]]); p.setFakeBoldText(true);
                    cv.drawText(String.valueOf(near[r][c]), x + cs / 2, y + cs * 0.72f, p); p.setFakeBoldText(false); }
                else if (flag[r][c]) { p.setColor(0xFFD32F2F); cv.drawRect(x + cs * 0.3f, y + cs * 0.2f, x + cs * 0.75f, y + cs * 0.5f, p);
                    p.setColor(0xFF212121); cv.drawRect(x + cs * 0.28f, y + cs * 0.2f, x + cs * 0.33f, y + cs * 0.82f, p); }
            }
        }
    }
}
