/*
 * Plays 2048, mines, sudoku, chess and solitaire through touches on their drawn boards, and also
 * by calling their private methods and fields directly. Reflection helpers read and write fields
 * and call methods by name. The touch helpers build MotionEvents at board points taken from fields
 * that each view sets while drawing, which is why drawn runs before any tap. Each game has one
 * test that plays through its window and one that checks its rules on boards set up by hand.
 */
package com.valrito;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The games, played through their boards, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GamesTest {
    /**
     * Looks only at fields declared by the object's own runtime class, not inherited ones, and
     * opens private ones for reading and writing.
     */
    static Field field(Object o, String f) throws Exception {
        Field x = o.getClass().getDeclaredField(f); x.setAccessible(true); return x;
    }
    /**
     * The result is cast to whatever type the caller assigns it to, so a wrong type fails only at
     * that assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String f) throws Exception { return (T) field(o, f).get(o); }
    static void set(Object o, String f, Object v) throws Exception { field(o, f).set(o, v); }
    /** Calls a private method by name; o is the instance or, for a static one, the class. */
    @SuppressWarnings("unchecked")
    static <T> T call(Object o, String m, Object... args) throws Exception {
        // A Class argument means a static method, invoked with a null receiver. Otherwise the
        // instance's own class is searched.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        // Takes the first declared method with this name and argument count. Overloads with the
        // same count are not told apart, and inherited methods are not searched.
        for (Method x : c.getDeclaredMethods())
            if (x.getName().equals(m) && x.getParameterCount() == args.length) {
                x.setAccessible(true); return (T) x.invoke(o instanceof Class ? null : o, args);
            }
        throw new AssertionError(m);
    }
    static Object make(String cls, Object... args) throws Exception {
        // Takes the first declared constructor, so it suits classes that have one. Nested classes
        // are named with $, as in ChessApp$Pos.
        java.lang.reflect.Constructor<?> k = Class.forName("com.valrito." + cls).getDeclaredConstructors()[0];
        k.setAccessible(true); return k.newInstance(args);
    }
    /** Draws the view once, so it sets the cell sizes its touch handler reads. */
    static View drawn(View v) {
        // The bitmap matches the view's laid-out size, so the view must already have a non-zero
        // width and height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }
    /**
     * Down time and event time are both t, and the meta state is 0.
     */
    static void touch(View v, int action, float x, float y, long t) { v.dispatchTouchEvent(obtain(t, t, action, x, y, 0)); }
    static void tapAt(View v, float x, float y) {
        long t = SystemClock.uptimeMillis(); touch(v, ACTION_DOWN, x, y, t); touch(v, ACTION_UP, x, y, t + 40);
    }
    /** A quick swipe from the view's centre by (dx, dy). */
    static void fling(View v, float dx, float dy) {
        // The move reaches halfway at 20 ms and the release the full offset at 40 ms.
        long t = SystemClock.uptimeMillis(); float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, ACTION_DOWN, x, y, t);
        touch(v, ACTION_MOVE, x + dx / 2, y + dy / 2, t + 20);
        touch(v, ACTION_UP, x + dx, y + dy, t + 40);
    }
    static String info(DeskApp a) throws Exception { return ((TextView) get(a, "info")).getText().toString(); }

    /**
     * Counts the non-zero cells, which are the tiles on a 2048 board.
     */
    static int tiles(int[][] b) { int n = 0; for (int[] r : b) for (int v : r) if (v != 0) n++; return n; }
    static void clear(int[][] b) { for (int[] r : b) Arrays.fill(r, 0); }
    /**
     * Builds the exact info text the games show for a score and the best score.
     */
    static String score(int s, int best) { return Tr.t("Pontos") + ": " + s + "   " + Tr.t("Recorde") + ": " + best; }

    @Test public void g2048SwipesMergeAndKeepTheBest() throws Exception {
        G2048App g = Drive.open(Start.start(), "g2048");
        int[][] b = get(g, "b"); View bv = get(g, "bv");
        // A new game starts with two tiles.
        assertEquals(2, tiles(b));
        // {dx, dy, tile value, r1, c1, r2, c2, merged r, merged c}: left, down, right, up.
        int[][] cases = {{-1, 0, 2, 1, 1, 1, 3, 1, 0}, {0, 1, 4, 0, 2, 3, 2, 3, 2},
                         {1, 0, 8, 2, 0, 2, 1, 2, 3}, {0, -1, 2, 3, 0, 1, 0, 0, 0}};
        for (int[] k : cases) {
            // Each case empties the board and puts two equal tiles in one line, so the swipe has
            // one merge to make. For left, the 2s at (1,1) and (1,3) become a 4 at (1,0).
            clear(b); b[k[3]][k[4]] = b[k[5]][k[6]] = k[2];
            fling(bv, k[0] * Ui.dp(120), k[1] * Ui.dp(120));
            assertEquals(2 * k[2], b[k[7]][k[8]]);
            assertEquals(2, tiles(b)); // the merged tile and a new one
        }
        // Points are the merged values: 4 + 8 + 16 + 4 = 32, which is also the best so far.
        assertEquals(score(32, 32), info(g));
        Drive.tap(Drive.view(g), "Novo jogo");
        assertEquals(2, tiles(b));
        assertEquals(score(0, 32), info(g));
        // A fresh activity still shows 32 as the best, so the best outlives the window and the
        // activity.
        assertEquals(score(0, 32), info(Drive.open(Start.start(), "g2048"))); // after a restart
    }

    @Test public void g2048Rules() throws Exception {
        // {line, line after sliding toward index 0, points}
        int[][] lines = {{2, 2, 2, 2, 4, 4, 0, 0, 8}, {2, 2, 4, 0, 4, 4, 0, 0, 4}, {0, 4, 2, 4, 4, 2, 4, 0, 0}};
        // Four 2s become 4, 4 for 8 points. In the second line the merged 4 does not merge again
        // with the old 4. In the third only the gap closes, for 0 points.
        for (int[] k : lines) {
            // slide works in place on the four-cell array and returns the points made.
            int[] l = Arrays.copyOf(k, 4);
            assertEquals(k[8], (int) call(G2048App.class, "slide", (Object) l));
            assertArrayEquals(Arrays.copyOfRange(k, 4, 8), l);
        }
        G2048App g = Drive.open(Start.start(), "g2048");
        int[][] b = get(g, "b");
        clear(b); b[0][0] = 2;
        call(g, "move", 0); // nothing moves: no new tile, no points
        assertEquals(1, tiles(b));
        assertEquals(score(0, 0), info(g));
        // One merge left; after it the board is full with no equal neighbours.
        int[][] full = {{2, 2, 8, 16}, {16, 32, 64, 32}, {32, 64, 128, 256}, {64, 128, 256, 512}};
        // Only rows are replaced, so b stays the game's own board array.
        for (int r = 0; r < 4; r++) b[r] = full[r].clone();
        call(g, "move", 0);
        // Row 0 slides to 4, 8, 16 and the freed last cell takes the new tile. No equal neighbours
        // remain, so the game ends with 4 points.
        assertArrayEquals(new int[]{4, 8, 16}, Arrays.copyOf(b[0], 3));
        assertEquals(score(4, 4) + "   " + Tr.t("Fim de jogo"), info(g));
    }

    @Test public void minesFirstTapOpensAnAreaAndFlagMode() throws Exception {
        MinesApp m = Drive.open(Start.start(), "mines");
        // cs is the cell size and ox, oy the board's top-left corner, all set by drawing.
        View gv = drawn(get(m, "gv"));
        float cs = get(gv, "cs"), ox = get(gv, "ox"), oy = get(gv, "oy");
        // Taps the centre of cell (4, 4).
        tapAt(gv, ox + 4.5f * cs, oy + 4.5f * cs);
        boolean[][] rev = get(m, "rev"), flag = get(m, "flag");
        assertTrue((int) get(m, "shown") >= 9); // a blank cell opens its neighbours
        Drive.tap(Drive.view(m), "Bandeira");
        // Finds the first closed cell in row-major order; index i is row i / 9 and column i % 9.
        int i = 0; while (rev[i / 9][i % 9]) i++;
        tapAt(gv, ox + (i % 9 + 0.5f) * cs, oy + (i / 9 + 0.5f) * cs);
        assertTrue(flag[i / 9][i % 9]);
        // After one flag the mine count shown is 9.
        assertTrue(info(m).startsWith(Tr.t("Minas") + ": 9 "));
    }

    @Test public void minesRules() throws Exception {
        MinesApp m = Drive.open(Start.start(), "mines");
        // Mines are placed at random, so the checks repeat over ten boards.
        for (int t = 0; t < 10; t++) {
            call(m, "level", 9, 9, 10);
            call(m, "reveal", 0, 0);
            boolean[][] mine = get(m, "mine"), rev = get(m, "rev"); int[][] near = get(m, "near");
            int mines = 0, shown = 0;
            // Mines must avoid the corner block next to the first tap. A safe cell's near must
            // equal the mines around it. An opened cell with no mine around must have no closed
            // neighbour, as opening spreads from blank cells.
            for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) {
                int n = 0; boolean closed = false;
                for (int i = 0; i < 9; i++) {
                    // Walks the 3x3 block around (r, c) and skips cells off the board. For a safe
                    // cell the centre adds no mine, so n is its neighbour count.
                    int nr = r + i / 3 - 1, nc = c + i % 3 - 1;
                    if (nr >= 0 && nc >= 0 && nr < 9 && nc < 9) { n += mine[nr][nc] ? 1 : 0; closed |= !rev[nr][nc]; }
                }
                if (mine[r][c]) { mines++; assertFalse(r <= 1 && c <= 1); } // none around the first tap
                else { assertEquals(n, near[r][c]); if (rev[r][c]) { shown++; assertFalse(n == 0 && closed); } }
            }
            assertEquals(10, mines);
            assertEquals(shown, (int) get(m, "shown"));
        }
        // A flag keeps its cell closed and counts down the mines left.
        call(m, "level", 9, 9, 10);
        call(m, "flagAt", 0, 0);
        // Revealing a flagged cell leaves it closed; the second flagAt removes the flag.
        call(m, "reveal", 0, 0);
        boolean[][] rev = get(m, "rev");
        assertFalse(rev[0][0]);
        call(m, "flagAt", 0, 0);
        boolean[][] mine = get(m, "mine");
        // Opening every safe cell wins, and the mine count shown drops to 0.
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) if (!mine[r][c]) call(m, "reveal", r, c);
        assertTrue(get(m, "won"));
        assertTrue(info(m).matches(Tr.t("Minas") + ": 0 .* " + Tr.t("Você ganhou!")));
        // A mine ends the game and shows every mine.
        call(m, "level", 9, 9, 10);
        set(m, "started", true);
        // With started set, two mines are placed by hand after level, and revealing the one at (2,
        // 3) ends the game.
        mine = get(m, "mine"); rev = get(m, "rev");
        mine[2][3] = mine[7][7] = true;
        call(m, "reveal", 2, 3);
        assertTrue(info(m).endsWith(Tr.t("Boom!")));
        assertFalse(get(m, "won"));
        // The other mine, never touched, is now shown open.
        assertTrue(rev[7][7]);
    }

    @Test public void sudokuSolvedByTappingCellsAndDigits() throws Exception {
        SudokuApp s = Drive.open(Start.start(), "sudoku");
        // cell is the cell size and ox, oy the grid's corner, read after drawing.
        View gv = drawn(get(s, "gridView"));
        float cell = get(gv, "cell"), ox = get(gv, "ox"), oy = get(gv, "oy");
        int[] grid = get(s, "grid"), sol = get(s, "solution");
        for (int i = 0; i < 81; i++) if (grid[i] == 0) {
            tapAt(gv, ox + (i % 9 + 0.5f) * cell, oy + (i / 9 + 0.5f) * cell);
            // Each empty cell is selected by a tap and then given its solution digit through the
            // button labelled with that digit.
            Drive.find(Drive.view(s), String.valueOf(sol[i])).performClick();
        }
        assertArrayEquals(sol, grid);
        assertEquals(Tr.t("Parabéns! Sudoku resolvido."), info(s));
    }

    @Test public void sudokuRules() throws Exception {
        SudokuApp s = Drive.open(Start.start(), "sudoku");
        Drive.tap(Drive.view(s), "Difícil");
        int[] grid = get(s, "grid"), sol = get(s, "solution"); boolean[] given = get(s, "given");
        // count runs on a copy so the grid stays as it is, and the test expects 1 when 2 is passed
        // as its second argument.
        assertEquals(1, (int) call(SudokuApp.class, "count", grid.clone(), 2)); // one solution only
        for (int i = 0; i < 81; i++) if (given[i]) assertEquals(sol[i], grid[i]);
        // A candidate is exactly a digit that clashes with no peer.
        for (int i = 0; i < 81; i++) if (grid[i] == 0) {
            // cand is a bit mask in which bit d set means digit d (1 to 9) is allowed in cell i.
            // Each digit is written into the cell and compared with clash.
            int cand = call(SudokuApp.class, "cand", grid, i);
            for (int d = 1; d <= 9; d++) {
                grid[i] = d;
                assertEquals(((cand >> d) & 1) == 1, !(boolean) call(s, "clash", i));
            }
            grid[i] = 0;
        }
        // g is the first given cell and e the first empty one.
        int g = 0, e = 0; while (!given[g]) g++; while (given[e]) e++;
        set(s, "sel", g); // a given cell takes no digit
        // sol % 9 + 1 always differs from the solution digit; for example, 9 gives 1.
        Drive.find(Drive.view(s), String.valueOf(sol[g] % 9 + 1)).performClick();
        assertEquals(sol[g], grid[g]);
        set(s, "sel", e);
        Drive.find(Drive.view(s), String.valueOf(sol[e] % 9 + 1)).performClick();
        assertEquals(sol[e] % 9 + 1, grid[e]);
        // X clears the selected cell, and Dica then writes its solution digit.
        Drive.find(Drive.view(s), "X").performClick();
        assertEquals(0, grid[e]);
        Drive.tap(Drive.view(s), "Dica");
        assertEquals(sol[e], grid[e]);
    }

    /**
     * Turns a square name into a board index with rank 8 as row 0: e2 gives (8 - 2) * 8 + 4 = 52,
     * and e4 gives 36.
     */
    static int sq(String a) { return (8 - (a.charAt(1) - '0')) * 8 + a.charAt(0) - 'a'; }

    @Test public void chessMoveAndComputerReply() throws Exception {
        ChessApp c = Drive.open(Start.start(), "chess");
        View bv = drawn(get(c, "boardView"));
        float csz = get(bv, "csz"), ox = get(bv, "ox"), oy = get(bv, "oy");
        // Touching e2 and then e4 selects the pawn and moves it. Start.settle then lets the
        // computer answer.
        for (String a : new String[]{"e2", "e4"})
            touch(bv, ACTION_DOWN, ox + (sq(a) % 8 + .5f) * csz, oy + (sq(a) / 8 + .5f) * csz, 0);
        Start.settle();
        int[] b = get(get(c, "pos"), "b");
        assertEquals(1, b[sq("e4")]);
        // lastTo is the square of the last move, which must now hold a negative value, a black
        // piece.
        assertTrue(b[(int) get(c, "lastTo")] < 0); // black moved
        assertEquals(Tr.t("Sua vez (brancas)"), info(c));
        Drive.tap(Drive.view(c), "Novo jogo");
        // The starting position has 20 legal moves: 16 by pawns and 4 by knights.
        assertEquals(20, ((List<?>) get(c, "legal")).size());
    }

    static Object pos(boolean white, Object... pieces) throws Exception {
        // Starts from an empty Pos made by its first constructor, places each square and value
        // pair, then sets the side to move.
        Object p = make("ChessApp$Pos"); int[] b = get(p, "b");
        for (int i = 0; i < pieces.length; i += 2) b[sq((String) pieces[i])] = (Integer) pieces[i + 1];
        set(p, "white", white); return p;
    }
    static boolean has(Object p, String from, String to) throws Exception {
        return ((List<int[]>) call(ChessApp.class, "moves", p)).stream().anyMatch(m -> m[0] == sq(from) && m[1] == sq(to));
    }
    /**
     * apply returns the new position, which the tests always keep in place of the old Pos.
     */
    static Object play(Object p, String from, String to) throws Exception { return call(ChessApp.class, "apply", p, sq(from), sq(to)); }

    @Test public void chessRules() throws Exception {
        ChessApp c = Drive.open(Start.start(), "chess");
        // Fool's mate: the side to move has no move and its king is attacked.
        Object p = get(c, "pos");
        // f3, e5, g4 and Qh4 leave white mated, which refresh reports.
        for (String[] m : new String[][]{{"f2", "f3"}, {"e7", "e5"}, {"g2", "g4"}, {"d8", "h4"}}) p = play(p, m[0], m[1]);
        set(c, "pos", p); call(c, "refresh");
        assertEquals(Tr.t("Xeque-mate — o computador venceu"), info(c));
        // Castling moves the rook too.
        p = pos(true, "e1", 6, "h1", 4, "a8", -6);
        assertTrue(has(p, "e1", "g1"));
        // The king goes to g1 and the piece from h1 lands on f1.
        int[] b = get(play(p, "e1", "g1"), "b");
        assertEquals(4, b[sq("f1")]); assertEquals(0, b[sq("h1")]);
        // In check only answers to the check are legal.
        p = pos(true, "e1", 6, "a2", 1, "e8", -4, "a8", -6, "h1", 4);
        assertEquals(4, ((List<?>) call(ChessApp.class, "moves", p)).size()); // d1 d2 f1 f2 by the king
        // En passant.
        p = play(pos(false, "e5", 1, "d7", -1, "e1", 6, "h8", -6), "d7", "d5");
        assertTrue(has(p, "e5", "d6"));
        // The pawn on d5 is removed even though the capture lands on d6.
        assertEquals(0, ((int[]) get(play(p, "e5", "d6"), "b"))[sq("d5")]);
    }

    static Object card(int rank, int suit, boolean up) throws Exception { return make("SolitaireApp$Card", rank, suit, up); }
    /**
     * As the tests use them, index 0 is the stock and 1 the waste, 2 to 5 are the foundations, and
     * 6 to 12 the seven tableau columns.
     */
    static ArrayList<Object> pile(SolitaireApp s, int i) throws Exception { return ((ArrayList<ArrayList<Object>>) get(s, "piles")).get(i); }

    @Test public void solitaireStockUndoMoveAndNewGame() throws Exception {
        SolitaireApp s = Drive.open(Start.start(), "solitaire");
        View gv = drawn(get(s, "gv"));
        float cw = get(gv, "cw"), ch = get(gv, "ch"), gap = get(gv, "gap");
        // Taps the first slot, the stock, and one card goes face up onto the waste.
        tapAt(gv, gap + cw / 2, gap + ch / 2);
        assertEquals(23, pile(s, 0).size());
        assertTrue(get(pile(s, 1).get(0), "up"));
        Drive.tap(Drive.view(s), "Desfazer");
        assertEquals(24, pile(s, 0).size());
        // The queen of hearts taken from the second column onto the king of spades in the first.
        pile(s, 6).clear(); pile(s, 6).add(card(13, 0, true));
        pile(s, 7).clear(); pile(s, 7).add(card(5, 3, false)); pile(s, 7).add(card(12, 1, true));
        // x is the centre of the second column, after two gaps and one card width; cardY gives the
        // queen's top edge.
        tapAt(gv, 2 * gap + cw * 1.5f, (float) call(gv, "cardY", 7, 1) + ch / 2);
        tapAt(gv, gap + cw / 2, (float) call(gv, "cardY", 6, 0) + ch / 2);
        assertEquals(2, pile(s, 6).size());
        assertTrue(get(pile(s, 7).get(0), "up")); // the card under it turns up
        Drive.tap(Drive.view(s), "Novo jogo");
        assertEquals(24, pile(s, 0).size());
        // A new deal leaves 24 cards in the stock and columns of 1 to 7 cards, 52 in all.
        for (int i = 0; i < 7; i++) assertEquals(i + 1, pile(s, 6 + i).size());
    }

    @Test public void solitaireRules() throws Exception {
        SolitaireApp s = Drive.open(Start.start(), "solitaire");
        Class<?> S = SolitaireApp.class;
        assertFalse(call(S, "canFound", card(2, 2, true), new ArrayList<>(List.of(card(1, 1, true))))); // other suit
        assertFalse(call(S, "canTab", card(8, 3, true), new ArrayList<>(List.of(card(9, 0, true))))); // same colour
        // A run moves together to the tableau, but not to a foundation; refused moves keep no undo.
        for (int i = 0; i < 13; i++) pile(s, i).clear();
        pile(s, 6).addAll(List.of(card(4, 0, false), card(9, 0, true), card(8, 1, true)));
        pile(s, 7).add(card(10, 2, true));
        List<?> undo = get(s, "undo"); undo.clear();
        // Moving the cards from index 1 onto a foundation is refused and adds no undo entry.
        assertFalse(call(s, "tryMove", 6, 1, 2));
        assertEquals(0, undo.size());
        // The 9 and 8 go together onto the 10, and the hidden 4 left on top turns up.
        assertTrue(call(s, "tryMove", 6, 1, 7));
        assertEquals(3, pile(s, 7).size()); assertEquals(1, undo.size());
        assertTrue(get(pile(s, 6).get(0), "up"));
        // An empty stock takes the waste back in its first order.
        pile(s, 1).addAll(List.of(card(1, 0, true), card(2, 0, true), card(3, 0, true)));
        // The stock is empty here; after the two taps, index 0 of the waste must hold the ace
        // again.
        call(s, "tap", 0, 0); call(s, "tap", 0, 0);
        assertEquals(1, (int) get(pile(s, 1).get(0), "rank"));
        // Four full foundations win.
        for (int i = 0; i < 13; i++) pile(s, i).clear();
        // Fills the foundations, with suit 3 stopping at the queen, so moving the king of suit 3
        // from the waste completes the last one.
        for (int su = 0; su < 4; su++) for (int r = 1; r <= (su == 3 ? 12 : 13); r++) pile(s, 2 + su).add(card(r, su, true));
        pile(s, 1).add(card(13, 3, true));
        assertTrue(call(s, "tryMove", 1, 0, 5));
        assertTrue(get(s, "won"));
    }
}
