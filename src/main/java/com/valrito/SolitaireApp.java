/*
 * Runs a solitaire game of seven tableau columns, four foundations, a stock and a waste inside a
 * desk app window. createView builds a toolbar and a GView, and deal fills the 13 piles. Touches
 * on GView are mapped to a pile and card index and passed to tap, which draws from the stock,
 * makes a selection through select, or attempts a move through tryMove. Every change to the board
 * is preceded by snap, which pushes a deep copy onto the undo stack. onDraw recomputes the layout
 * sizes that the touch code reads, so touches rely on at least one prior draw.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

class SolitaireApp extends DeskApp {

    /**
     * A card with rank 1 (ace) to 13 (king) and suit 0 to 3, where suits 1 and 2 count as red; up
     * is the only mutable field and marks a face-up card.
     */
    private static final class Card {
        final int rank, suit;
        boolean up;
        Card(int r, int s, boolean u) { rank = r; suit = s; up = u; }
        boolean red() { return suit == 1 || suit == 2; }
    }

    /**
     * Always 13 lists indexed as described for sel below; the last element of each list is the top
     * card.
     */
    private ArrayList<ArrayList<Card>> piles = new ArrayList<>();
    // Undo history: full copies of the board taken before each change.
    private final ArrayList<ArrayList<ArrayList<Card>>> undo = new ArrayList<>();
    /**
     * selIdx is the index of the lowest selected card; for a tableau pile the selection runs from
     * it to the top, and for other piles it is the top index.
     */
    private int sel = -1, selIdx; // sel: -1 none, 0 stock, 1 waste, 2-5 foundation, 6-12 tableau pile
    /**
     * Set only by tryMove when all four foundations hold 13 cards, and cleared by deal and by
     * undo.
     */
    private boolean won;
    private GView gv;

    SolitaireApp(ValritoActivity c) { super(c, "solitaire"); }

    @Override String title() { return Tr.t("Paciência"); }
    @Override int defW() { return 640; }
    @Override int defH() { return 520; }

    @Override View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        Button newG = Ui.button(ctx, Tr.t("Novo jogo"));
        Button undoB = Ui.button(ctx, Tr.t("Desfazer"));
        newG.setOnClickListener(v -> deal());
        undoB.setOnClickListener(v -> {
            if (!undo.isEmpty()) {
                // The popped snapshot replaces the board outright, and the selection is dropped
                // because its indices may not fit the restored piles.
                piles = undo.remove(undo.size() - 1);
                sel = -1; won = false; gv.invalidate();
            }
        });
        col.addView(Ui.toolbar(ctx, newG, undoB), new LinearLayout.LayoutParams(-1, -2));
        gv = new GView(ctx);
        col.addView(gv, new LinearLayout.LayoutParams(-1, 0, 1));
        // gv is assigned just above, so the invalidate in deal takes effect here.
        deal();
        return col;
    }

    private void deal() {
        piles = new ArrayList<>();
        for (int i = 0; i < 13; i++) piles.add(new ArrayList<Card>());
        ArrayList<Card> deck = new ArrayList<>();
        for (int s = 0; s < 4; s++) for (int r = 1; r <= 13; r++) deck.add(new Card(r, s, false));
        Collections.shuffle(deck);
        int k = 0;
        // Column n receives n+1 cards with only the last turned up, which uses 1+2+…+7 = 28 cards;
        // the remaining 24 go to the stock face down.
        for (int col = 0; col < 7; col++)
            for (int row = 0; row <= col; row++) {
                Card c = deck.get(k++);
                c.up = (row == col);
                piles.get(6 + col).add(c);
            }
        while (k < 52) piles.get(0).add(deck.get(k++));
        // Clearing the history prevents undo from returning to a previous game.
        undo.clear();
        sel = -1; won = false;
        if (gv != null) gv.invalidate();
    }

    // Saves a deep copy of the board for undo, keeping at most 60 entries.
    private void snap() {
        ArrayList<ArrayList<Card>> s = new ArrayList<>();
        for (ArrayList<Card> l : piles) {
            ArrayList<Card> copy = new ArrayList<>();
            for (Card x : l) copy.add(new Card(x.rank, x.suit, x.up));
            s.add(copy);
        }
        undo.add(s);
        // Dropping the oldest entry caps memory, so at most 60 steps can be undone.
        if (undo.size() > 60) undo.remove(0);
    }

    /**
     * An empty foundation accepts only an ace; otherwise the card must match the suit and be one
     * rank higher, such as a 4 of suit 3 on a 3 of suit 3.
     */
    private static boolean canFound(Card c, ArrayList<Card> f) {
        if (f.isEmpty()) return c.rank == 1;
        Card t = f.get(f.size() - 1);
        return c.suit == t.suit && c.rank == t.rank + 1;
    }

    /**
     * An empty column accepts only a king; otherwise the top card must be face up, one rank higher
     * and of the other colour, so a black 7 (suit 0) can go on a red 8.
     */
    private static boolean canTab(Card c, ArrayList<Card> t) {
        if (t.isEmpty()) return c.rank == 13;
        Card d = t.get(t.size() - 1);
        return d.up && d.rank == c.rank + 1 && d.red() != c.red();
    }

    private boolean tryMove(int src, int idx, int dst) {
        ArrayList<Card> from = piles.get(src), to = piles.get(dst);
        // A destination of 0 or 1 is rejected because nothing may be placed on the stock or the
        // waste.
        if (dst < 2 || src == dst || idx >= from.size()) return false;
        ArrayList<Card> group = new ArrayList<>(from.subList(idx, from.size()));
        boolean ok;
        // Foundations take one card at a time, so a group of several tableau cards is refused
        // here.
        if (dst <= 5) ok = group.size() == 1 && canFound(group.get(0), to);
        else ok = canTab(group.get(0), to);
        if (!ok) return false;
        // The snapshot is taken after validation, so failed attempts add no undo entries.
        snap();
        // Removing from the top down keeps the lower indices valid until idx is reached.
        for (int i = from.size() - 1; i >= idx; i--) from.remove(i);
        to.addAll(group);
        // Turns up the newly exposed tableau card; the waste and foundations are left as they are.
        if (src >= 6 && !from.isEmpty()) from.get(from.size() - 1).up = true;
        won = true;
        for (int f = 2; f <= 5; f++) if (piles.get(f).size() != 13) won = false;
        if (won) Ui.toast(ctx, Tr.t("Parabéns, você ganhou!"));
        return true;
    }

    private void select(int pile, int idx) {
        ArrayList<Card> p = piles.get(pile);
        // The stock is never selectable because tap handles it separately.
        if (p.isEmpty() || pile == 0) return;
        if (pile >= 6) { // tableau: must pick a face-up card
            Card c = p.get(idx);
            if (!c.up) {
                // Flipping counts as a move with its own undo entry, and it leaves nothing
                // selected.
                if (idx == p.size() - 1) { snap(); c.up = true; } // tapping a top hidden card flips it
                return;
            }
            sel = pile; selIdx = idx;
        } else { sel = pile; selIdx = p.size() - 1; }
    }

    private void tap(int pile, int idx) {
        // When the stock is empty, the whole waste goes back face down one card at a time from its
        // top, so the next draws repeat the previous order.
        if (pile == 0) { // stock
            snap();
            ArrayList<Card> stock = piles.get(0), waste = piles.get(1);
            if (!stock.isEmpty()) {
                Card c = stock.remove(stock.size() - 1); c.up = true; waste.add(c);
            } else {
                while (!waste.isEmpty()) { Card c = waste.remove(waste.size() - 1); c.up = false; stock.add(c); }
            }
            sel = -1; return;
        }
        if (sel < 0) { select(pile, idx); return; }
        if (pile == sel && idx == selIdx) { // tap selection again → send to a foundation
            // Foundations are tried in the order 2 to 5, and the first that accepts the card takes
            // it.
            for (int f = 2; f <= 5; f++) if (tryMove(sel, selIdx, f)) break;
            sel = -1; return;
        }
        boolean ok = tryMove(sel, selIdx, pile);
        sel = -1;
        // A failed move makes the tapped card the new selection, so the player can switch sources
        // with one tap.
        if (!ok) select(pile, idx);
    }

    private final class GView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        float cw, ch, gap, tabY;

        GView(Context c) { super(c); }

        private float px(int pile) {
            // The stock and waste use columns 0 and 1, foundations 2 to 5 use columns 3 to 6,
            // leaving column 2 empty, and tableau piles 6 to 12 use columns 0 to 6; for example,
            // pile 4 is in column 5.
            int col = pile <= 1 ? pile : (pile <= 5 ? pile + 1 : pile - 6);
            return gap + col * (cw + gap);
        }

        private float py(int pile) {
            return pile >= 6 ? tabY : gap;
        }

        // Tableau stagger gap; when a column would run past the bottom of the view, the gaps
        // shrink proportionally, but never below 35% of their normal size.
        private float offset(ArrayList<Card> pile, boolean faceUp) {
            float total = 0;
            for (int i = 0; i < pile.size() - 1; i++)
                total += pile.get(i).up ? ch * 0.30f : ch * 0.14f;
            // With ch = 100 and ten face-up cards, total = 9 × 30 = 270; if avail is 135, scale =
            // 0.5 and each step is 15, but if avail is 50 the scale is clamped to 0.35 and the
            // column extends past the view.
            float avail = getHeight() - tabY - gap - ch, scale = 1f;
            if (total > avail && total > 0) scale = Math.max(0.35f, avail / total);
            return (faceUp ? ch * 0.30f : ch * 0.14f) * scale;
        }

        private float cardY(int pile, int i) {
            ArrayList<Card> cs = piles.get(pile);
            float y = py(pile);
            // offset rescans the whole pile on every call, so the cost grows with the square of
            // the pile length.
            for (int k = 0; k < i; k++) y += offset(cs, cs.get(k).up);
            return y;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Only the initial press acts; returning true also consumes the rest of the gesture.
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
            float x = e.getX(), y = e.getY();
            // The half-gap shift divides each gap between its neighbours; with gap 10 and cw 80, x
            // = 95 gives 85 / 90, which is column 0.
            int col = (int) ((x - gap / 2) / (cw + gap));
            if (col < 0 || col > 6) return true;
            if (y < tabY - gap / 2) { // top row: stock(0), waste(1), foundations(2-5)
                // Column 2 has no pile, so touches there are ignored.
                int pile = col == 0 ? 0 : col == 1 ? 1 : col >= 3 ? col - 1 : -1;
                if (pile >= 0) tap(pile, Math.max(0, piles.get(pile).size() - 1));
            } else { // tableau: find topmost card under the finger
                int pile = 6 + col, idx = -1;
                ArrayList<Card> cs = piles.get(pile);
                // The first card from the top whose upper edge lies above the touch is the visible
                // one there; the height check below ignores touches beneath the last card.
                for (int i = cs.size() - 1; i >= 0; i--) if (y >= cardY(pile, i)) { idx = i; break; }
                if (idx >= 0 && y <= cardY(pile, idx) + ch) tap(pile, idx);
                else if (cs.isEmpty()) tap(pile, 0); // empty tableau slot
            }
            invalidate();
            return true;
        }

        /**
         * Fills a suit shape centred at cx, cy with half-size z, reusing the shared path and the
         * caller's paint colour.
         */
        private void suit(Canvas g, int s, float cx, float cy, float z) {
            path.reset();
            if (s == 2) { // diamond
                path.moveTo(cx, cy - z); path.lineTo(cx + z * .72f, cy); path.lineTo(cx, cy + z);
                path.lineTo(cx - z * .72f, cy); path.close(); g.drawPath(path, p);
            } else if (s == 1) { // heart — two lobes over a point
                g.drawCircle(cx - z * .5f, cy - z * .3f, z * .52f, p);
                g.drawCircle(cx + z * .5f, cy - z * .3f, z * .52f, p);
                path.moveTo(cx - z * .98f, cy - z * .1f); path.lineTo(cx + z * .98f, cy - z * .1f);
                path.lineTo(cx, cy + z); path.close(); g.drawPath(path, p);
            } else if (s == 0) { // spade — two lobes under a point, over a stem
                g.drawCircle(cx - z * .5f, cy + z * .12f, z * .52f, p);
                g.drawCircle(cx + z * .5f, cy + z * .12f, z * .52f, p);
                path.moveTo(cx - z * .98f, cy + z * .0f); path.lineTo(cx + z * .98f, cy + z * .0f);
                path.lineTo(cx, cy - z); path.close(); g.drawPath(path, p);
                path.reset(); path.moveTo(cx, cy + z * .2f); path.lineTo(cx - z * .38f, cy + z);
                path.lineTo(cx + z * .38f, cy + z); path.close(); g.drawPath(path, p);
            } else { // club
                g.drawCircle(cx, cy - z * .45f, z * .44f, p);
                g.drawCircle(cx - z * .5f, cy + z * .2f, z * .44f, p);
                g.drawCircle(cx + z * .5f, cy + z * .2f, z * .44f, p);
                path.moveTo(cx, cy); path.lineTo(cx - z * .38f, cy + z); path.lineTo(cx + z * .38f, cy + z);
                path.close(); g.drawPath(path, p);
            }
        }

        /**
         * Draws the body and outline, with a thicker orange outline when selected, then either the
         * back panel or the rank with a small and a large suit symbol.
         */
        private void card(Canvas g, Card c, float x, float y, boolean sel) {
            RectF r = new RectF(x, y, x + cw, y + ch);
            p.setStyle(Paint.Style.FILL);
            p.setColor(c.up ? 0xFFFFFFFF : 0xFF2E5AA8);
            g.drawRoundRect(r, cw * .10f, cw * .10f, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(sel ? Ui.dp(3f) : 1.5f);
            p.setColor(sel ? Ui.ORANGE : 0xFF444444);
            g.drawRoundRect(r, cw * .10f, cw * .10f, p);
            p.setStyle(Paint.Style.FILL);
            if (!c.up) { // card back
                p.setColor(0xFF5B83C9);
                RectF in = new RectF(x + cw * .12f, y + cw * .12f, x + cw * .88f, y + ch - cw * .12f);
                g.drawRoundRect(in, cw * .06f, cw * .06f, p);
                return;
            }
            int col = c.red() ? 0xFFD32F2F : 0xFF212121;
            p.setColor(col);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(cw * .30f);
            p.setFakeBoldText(true);
            String rank = c.rank == 1 ? "A" : c.rank == 11 ? "J" : c.rank == 12 ? "Q" : c.rank == 13 ? "K" : String.valueOf(c.rank);
            g.drawText(rank, x + cw * .08f, y + cw * .30f, p);
            p.setFakeBoldText(false);
            suit(g, c.suit, x + cw * .20f, y + cw * .50f, cw * .11f);
            suit(g, c.suit, x + cw * .50f, y + ch * .62f, cw * .26f);
        }

        @Override protected void onDraw(Canvas g) {
            g.drawColor(0xFF1B5E20);
            // Seven cards and eight gaps fill the width: at width 600, gap is 10, cw is (600 − 80)
            // / 7 ≈ 74.3, ch ≈ 104 and tabY ≈ 124.
            gap = getWidth() / 60f;
            cw = (getWidth() - 8 * gap) / 7f;
            ch = cw * 1.4f;
            tabY = gap * 2 + ch;

            // slots
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0x66FFFFFF);
            for (int pile : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}) {
                RectF s = new RectF(px(pile), py(pile), px(pile) + cw, py(pile) + ch);
                g.drawRoundRect(s, cw * .10f, cw * .10f, p);
            }
            for (int pile = 0; pile < 13; pile++) {
                ArrayList<Card> cs = piles.get(pile);
                // For a tableau pile, the highlight covers every card from selIdx upward.
                if (pile <= 5) { // stock/waste/foundations: draw only the top card
                    if (!cs.isEmpty()) card(g, cs.get(cs.size() - 1), px(pile), py(pile), sel == pile);
                } else {
                    for (int i = 0; i < cs.size(); i++)
                        card(g, cs.get(i), px(pile), cardY(pile, i), sel == pile && i >= selIdx);
                }
            }
            if (won) {
                p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
                p.setTextAlign(Paint.Align.CENTER); p.setTextSize(cw * .7f);
                g.drawText(Tr.t("Você ganhou!"), getWidth() / 2f, getHeight() / 2f, p);
            }
        }
    }
}
