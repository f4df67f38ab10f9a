package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * 2048: deslize para mover todas as peças; duas iguais que se encontram viram uma só, com a soma.
 */
class G2048App extends DeskApp {
    /** Indexed [row][col]; 0 means empty. */
    private final int[][] b = new int[4][4];
    private int score, best;
    private boolean over;
    private TextView info; private BView bv;
    private final Random rnd = new Random();

    G2048App(ValritoActivity c) { super(c, "g2048"); }
    @Override String title() { return "2048"; }
    @Override int defW() { return 420; }
    @Override int defH() { return 500; }

    @Override View createView() {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
        Button n = Ui.button(ctx, Tr.t("Novo jogo"));
        n.setOnClickListener(v -> newGame());
        col.addView(Ui.toolbar(ctx, n), new LinearLayout.LayoutParams(-1, -2));
        info = Ui.label(ctx, "", 14, Ui.TEXT);
        info.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
        col.addView(info);
        col.addView(bv = new BView(ctx), new LinearLayout.LayoutParams(-1, 0, 1));
        best = ctx.prefs.getInt("g2048_best", 0);
        newGame();
        return col;
    }

    private void newGame() {
        for (int[] r : b) java.util.Arrays.fill(r, 0);
        score = 0; over = false;
        add(); add();
        upd();
    }

    private void upd() {
        info.setText(Tr.t("Pontos") + ": " + score + "   " + Tr.t("Recorde") + ": " + best
                + (over ? "   " + Tr.t("Fim de jogo") : ""));
        bv.invalidate();
    }

    /** Puts a 2 (nine times in ten) or a 4 on a random empty cell. */
    private void add() {
        int free = 0;
        for (int[] r : b) for (int v : r) if (v == 0) free++;
        if (free == 0) return;
        int k = rnd.nextInt(free);
        for (int[] r : b) for (int c = 0; c < 4; c++) if (r[c] == 0 && k-- == 0) r[c] = rnd.nextInt(10) == 0 ? 4 : 2;
    }

    /**
     * Slides one line toward index 0 and merges equal neighbours; a merged tile does not merge
     * again in the same move, so [2,2,2,2] gives [4,4,0,0] and [2,2,4,0] gives [4,4,0,0].
     * Returns the points: the sum of the merged tiles.
     */
    private static int slide(int[] l) {
        int[] out = new int[4];
        int n = 0, last = 0, pts = 0;
        for (int v : l) {
            if (v == 0) continue;
            // last is the tile just placed while it may still merge; 0 after a merge.
            if (v == last) { out[n - 1] = 2 * v; pts += 2 * v; last = 0; }
            else { out[n++] = v; last = v; }
        }
        System.arraycopy(out, 0, l, 0, 4);
        return pts;
    }

    /**
     * dir: 0 left, 1 right, 2 up, 3 down. Each line is read from the edge the tiles move toward,
     * slid, and written back. Only a move that changed the board adds a new tile.
     */
    private void move(int dir) {
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            int[] l = new int[4];
            for (int j = 0; j < 4; j++) { int[] rc = cell(dir, i, j); l[j] = b[rc[0]][rc[1]]; }
            int[] was = l.clone();
            score += slide(l);
            for (int j = 0; j < 4; j++) { int[] rc = cell(dir, i, j); b[rc[0]][rc[1]] = l[j]; }
            if (!java.util.Arrays.equals(was, l)) changed = true;
        }
        if (!changed) return;
        add();
        if (score > best) { best = score; ctx.prefs.edit().putInt("g2048_best", best).commit(); }
        over = !canMove();
        upd();
    }

    /** {row, col} of the j-th cell of line i, counted from the edge that dir moves toward. */
    private static int[] cell(int dir, int i, int j) {
        return dir == 0 ? new int[]{i, j} : dir == 1 ? new int[]{i, 3 - j} : dir == 2 ? new int[]{j, i} : new int[]{3 - j, i};
    }

    /** A move is left while a cell is empty or two neighbours are equal. */
    private boolean canMove() {
        for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) {
            if (b[r][c] == 0) return true;
            if (c < 3 && b[r][c] == b[r][c + 1]) return true;
            if (r < 3 && b[r][c] == b[r + 1][c]) return true;
        }
        return false;
    }

    private final class BView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final GestureDetector gd;
        BView(Context c) { super(c); gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector see the rest of the gesture.
            public boolean onDown(MotionEvent e) { return true; }
            // The stronger velocity axis gives the direction.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) move(vx > 0 ? 1 : 0); else move(vy > 0 ? 3 : 2);
                return true;
            }
        }); }
        @Override public boolean onTouchEvent(MotionEvent e) { return gd.onTouchEvent(e); }
        @Override protected void onDraw(Canvas cv) {
            cv.drawColor(0xFF2B2B2B);
            // A centred square board with a gap of an eighth of a cell between cells.
            float side = Math.min(getWidth(), getHeight()) - Ui.dp(16), gap = side / 37f, cs = gap * 8;
            float ox = (getWidth() - side) / 2, oy = (getHeight() - side) / 2;
            p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setFakeBoldText(true);
            p.setColor(0xFFBBADA0);
            cv.drawRoundRect(new RectF(ox, oy, ox + side, oy + side), gap, gap, p);
            for (int r = 0; r < 4; r++) for (int c = 0; c < 4; c++) {
                int v = b[r][c];
                float x = ox + gap + c * (cs + gap), y = oy + gap + r * (cs + gap);
                p.setColor(color(v));
                cv.drawRoundRect(new RectF(x, y, x + cs, y + cs), gap / 2, gap / 2, p);
                if (v == 0) continue;
                String s = String.valueOf(v);
                // Longer numbers get a smaller size so four digits still fit the cell.
                p.setTextSize(cs * (s.length() <= 2 ? 0.5f : s.length() == 3 ? 0.4f : 0.32f));
                p.setColor(v <= 4 ? 0xFF776E65 : 0xFFF9F6F2);
                cv.drawText(s, x + cs / 2, y + cs / 2 - (p.descent() + p.ascent()) / 2, p);
            }
            if (over) {
                p.setColor(0xAA2B2B2B);
                cv.drawRect(ox, oy, ox + side, oy + side, p);
                p.setColor(0xFFFFFFFF); p.setTextSize(cs * 0.45f);
                cv.drawText(Tr.t("Fim de jogo"), ox + side / 2, oy + side / 2, p);
            }
            p.setFakeBoldText(false);
        }
        private int color(int v) {
            switch (v) {
                case 0: return 0xFFCDC1B4;
                case 2: return 0xFFEEE4DA; case 4: return 0xFFEDE0C8; case 8: return 0xFFF2B179;
                case 16: return 0xFFF59563; case 32: return 0xFFF67C5F; case 64: return 0xFFF65E3B;
                case 128: return 0xFFEDCF72; case 256: return 0xFFEDCC61; case 512: return 0xFFEDC850;
                case 1024: return 0xFFEDC53F; case 2048: return 0xFFEDC22E;
                default: return 0xFF3C3A32;
            }
        }
    }
}
