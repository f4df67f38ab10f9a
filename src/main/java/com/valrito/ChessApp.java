/*
 * Plays chess on an 8x8 int array. The human always has white and taps a piece, then its target
 * square; the computer answers with black. Every human move goes through play, which saves the
 * prior Pos in hist, builds the next one with apply and calls refresh. refresh recomputes the
 * legal list, detects mate or stalemate and redraws. When black is to move, think runs through
 * Ui.async on a snapshot while busy blocks taps and buttons. Its move is applied only if pos is
 * still that same snapshot object. The static helpers moves, attacked, apply and eval never change
 * the Pos they are given.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

/** Xadrez contra o computador (negamax com poda alfa-beta). Toque numa peça e depois no destino. */
class ChessApp extends DeskApp {

  /**
   * Row/column offsets: the eight knight jumps, then the four diagonal and four straight rays,
   * shared by attacked and moves.
   */
  private static final int[][] KD = {{-2, -1}, {-2, 1}, {-1, -2}, {-1, 2}, {1, -2}, {1, 2}, {2, -1}, {2, 1}},
      DI = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}, OR = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
  /**
   * Indexed by piece type 1..6 (pawn to king); index 0 is an empty square and the king counts zero
   * material.
   */
  private static final int[] VAL = {0, 100, 320, 330, 500, 900, 0};

  /**
   * Square index is row*8+col, with row 0 on black's side, so white pawns move toward lower
   * indexes.
   */
  private static final class Pos {
    int[] b = new int[64];      // 1..6 brancas (P N B R Q K), negativo = pretas
    /**
     * wk/wq are white's king- and queen-side castling rights, bk/bq black's; apply clears them and
     * moves reads them.
     */
    boolean white = true, wk = true, wq = true, bk = true, bq = true;
    /**
     * The square a pawn skipped on its last double step, the only square an en passant capture may
     * land on; -1 otherwise.
     */
    int ep = -1;
    /**
     * A deep copy lets apply build a child while the parent stays intact in hist and in the search
     * tree.
     */
    Pos copy() {
      Pos p = new Pos(); System.arraycopy(b, 0, p.b, 0, 64);
      p.white = white; p.wk = wk; p.wq = wq; p.bk = bk; p.bq = bq; p.ep = ep; return p;
    }
  }

  private Pos pos = start();
  /**
   * Holds the position before each human move. The computer's reply is not stored, so one undo pop
   * takes back both the reply and the human move.
   */
  private final ArrayList<Pos> hist = new ArrayList<>();
  /**
   * sel is the selected square or -1; lastFrom/lastTo mark the last move; level 1..3 sets search
   * depth and noise.
   */
  private int sel = -1, lastFrom = -1, lastTo = -1, level = 1;
  private boolean busy, over;
  private TextView info;
  private BView boardView;
  /**
   * Cached by refresh for the side to move; used to validate taps and to draw target markers.
   */
  private ArrayList<int[]> legal = new ArrayList<>();
  private final Random rnd = new Random();

  ChessApp(ValritoActivity a) { super(a, "chess"); }
  @Override String title() { return Tr.t("Xadrez"); }
  @Override int defW() { return 480; }
  @Override int defH() { return 540; }

  private static Pos start() {
    Pos p = new Pos();
    // Back rank from column 0 to 7: rook, knight, bishop, queen, king, bishop, knight, rook.
    int[] back = {4, 2, 3, 5, 6, 3, 2, 4};
    for (int c = 0; c < 8; c++) {
      p.b[c] = -back[c];            // pretas
      p.b[8 + c] = -1;
      p.b[48 + c] = 1;
      p.b[56 + c] = back[c];        // brancas
    }
    return p;
  }

  @Override View createView() {
    LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
    Button n = Ui.button(ctx, Tr.t("Novo jogo")), u = Ui.button(ctx, Tr.t("Desfazer")),
        lv = Ui.button(ctx, Tr.t("Nível: Médio"));
    // New game and undo are ignored while busy, so pos cannot change under a running search.
    n.setOnClickListener(v -> { if (busy) return; pos = start(); hist.clear(); lastFrom = lastTo = sel = -1; over = false; refresh(); });
    u.setOnClickListener(v -> { if (busy || hist.isEmpty()) return; pos = hist.remove(hist.size() - 1); lastFrom = lastTo = sel = -1; over = false; refresh(); });
    // Cycles 1→2→3→1; for example, level 3 gives 3%3+1 = 1.
    lv.setOnClickListener(v -> { level = level % 3 + 1; lv.setText(Tr.t(level == 1 ? "Nível: Fácil" : level == 2 ? "Nível: Médio" : "Nível: Difícil")); });
    // level starts at 1, so the label built as medium is reset to match it.
    lv.setText(Tr.t("Nível: Fácil"));
    col.addView(Ui.toolbar(ctx, n, u, lv), new LinearLayout.LayoutParams(-1, -2));
    info = Ui.label(ctx, "", 14, Ui.TEXT);
    info.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(4));
    col.addView(info);
    col.addView(boardView = new BView(ctx), new LinearLayout.LayoutParams(-1, 0, 1));
    refresh();
    return col;
  }

  /**
   * Must follow every change to pos or busy, since legal, over and the status text are all derived
   * here.
   */
  private void refresh() {
    legal = moves(pos);
    boolean chk = attacked(pos, king(pos, pos.white), !pos.white);
    if (legal.isEmpty()) { over = true; info.setText(Tr.t(chk ? (pos.white ? "Xeque-mate — o computador venceu" : "Xeque-mate — você venceu!") : "Empate (afogamento)")); }
    else info.setText(busy ? Tr.t("Computador pensando...") : Tr.t(pos.white ? "Sua vez (brancas)" : "Vez do computador") + (chk ? " — " + Tr.t("xeque!") : ""));
    boardView.invalidate();
  }

  /**
   * Returns -1 when that king is absent, which attacked treats as not attacked.
   */
  private static int king(Pos p, boolean white) {
    int k = white ? 6 : -6;
    for (int i = 0; i < 64; i++) if (p.b[i] == k) return i;
    return -1;
  }

  /** O quadrado sq está atacado pelo lado byWhite (true=brancas)? */
  private static boolean attacked(Pos p, int sq, boolean byWhite) {
    // Works backwards from sq, looking for each attacker type on the squares from which it could
    // reach sq.
    if (sq < 0) return false;
    int s = byWhite ? 1 : -1, r = sq / 8, c = sq % 8;
    // A white pawn captures toward row 0, so a white attacker of sq sits one row higher in index.
    // For example, for sq on row 3, white pawns are looked for on row 4.
    int pr = r + (byWhite ? 1 : -1);                                   // peões (a origem fica do lado oposto)
    if (pr >= 0 && pr < 8) for (int dc = -1; dc <= 1; dc += 2)
      if (c + dc >= 0 && c + dc < 8 && p.b[pr * 8 + c + dc] == s) return true;
    for (int[] d : KD) {                                               // cavalos
      int rr = r + d[0], cc = c + d[1];
      if (rr >= 0 && rr < 8 && cc >= 0 && cc < 8 && p.b[rr * 8 + cc] == 2 * s) return true;
    }
    for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {  // rei
      if (dr == 0 && dc == 0) continue;
      int rr = r + dr, cc = c + dc;
      if (rr >= 0 && rr < 8 && cc >= 0 && cc < 8 && p.b[rr * 8 + cc] == 6 * s) return true;
    }
    for (int k = 0; k < 2; k++) {                                      // diagonais / ortogonais
      for (int[] d : (k == 0 ? DI : OR)) {
        int rr = r + d[0], cc = c + d[1];
        while (rr >= 0 && rr < 8 && cc >= 0 && cc < 8) {
          int v = p.b[rr * 8 + cc];
          if (v != 0) {
            // Only the first piece met on a ray counts: a queen, or a bishop on diagonals or a
            // rook on straight lines, of the attacking side.
            if (v == 5 * s || v == (k == 0 ? 3 : 4) * s) return true;
            break;
          }
          rr += d[0]; cc += d[1];
        }
      }
    }
    return false;
  }

  /** Aplica um lance (sem validar legalidade); devolve a nova posição. */
  private static Pos apply(Pos p, int from, int to) {
    Pos q = p.copy();
    int pc = q.b[from], t = Math.abs(pc), s = pc > 0 ? 1 : -1;
    // En passant lasts one ply: it is cleared here and set again only by a new double step.
    q.ep = -1;
    // A pawn stepping diagonally onto the empty ep square removes the pawn behind that square, at
    // to+8 for white and to-8 for black.
    if (t == 1 && to == p.ep && q.b[to] == 0 && from % 8 != to % 8) q.b[to + (s > 0 ? 8 : -8)] = 0; // en passant
    q.b[to] = pc;
    q.b[from] = 0;
    // The midpoint of the two-row step; for example, 52→36 sets ep to 44.
    if (t == 1 && Math.abs(to - from) == 16) q.ep = (from + to) / 2;
    if (t == 1 && (to / 8 == 0 || to / 8 == 7)) q.b[to] = 5 * s;       // promoção automática a dama
    if (t == 6) {
      // A two-file king move is castling. The kingside rook goes from to+1 to to-1 (63→61 for
      // white), the queenside rook from to-2 to to+1 (56→59).
      if (Math.abs(to - from) == 2) {                                   // roque (a torre acompanha)
        if (to > from) { q.b[to - 1] = q.b[to + 1]; q.b[to + 1] = 0; }
        else { q.b[to + 1] = q.b[to - 2]; q.b[to - 2] = 0; }
      }
      if (s > 0) q.wk = q.wq = false; else q.bk = q.bq = false;
    }
    // Moving from or capturing on a rook's corner drops that right; 63/56 belong to white, 7/0 to
    // black.
    if (from == 63 || to == 63) q.wk = false;
    if (from == 56 || to == 56) q.wq = false;
    if (from == 7 || to == 7) q.bk = false;
    if (from == 0 || to == 0) q.bq = false;
    q.white = !p.white;
    return q;
  }

  /** Lances legais {from,to} do lado a jogar. */
  private static ArrayList<int[]> moves(Pos p) {
    // m gathers pseudo-legal moves; out keeps only those that leave the mover's king unattacked.
    ArrayList<int[]> m = new ArrayList<>(), out = new ArrayList<>();
    int s = p.white ? 1 : -1;
    for (int f = 0; f < 64; f++) {
      // pc*s is positive only for pieces of the side to move.
      int pc = p.b[f]; if (pc * s <= 0) continue;
      int r = f / 8, c = f % 8, t = Math.abs(pc);
      if (t == 1) {
        int d = -s, r1 = r + d;
        if (r1 >= 0 && r1 <= 7) {
          if (p.b[r1 * 8 + c] == 0) {
            m.add(new int[]{f, r1 * 8 + c});
            // A double step is allowed only from the start row (6 for white, 1 for black) and only
            // when both squares ahead are empty.
            if (r == (p.white ? 6 : 1) && p.b[(r1 + d) * 8 + c] == 0) m.add(new int[]{f, (r1 + d) * 8 + c});
          }
          for (int dc = -1; dc <= 1; dc += 2) {
            int c1 = c + dc; if (c1 < 0 || c1 > 7) continue;
            int to = r1 * 8 + c1;
            // A diagonal is taken when it holds an enemy piece or is the en passant square.
            if (p.b[to] * s < 0 || to == p.ep) m.add(new int[]{f, to});
          }
        }
      } else if (t == 2) {
        for (int[] d : KD) {
          int rr = r + d[0], cc = c + d[1];
          // pc*s<=0 accepts empty squares and enemy pieces alike.
          if (rr >= 0 && rr < 8 && cc >= 0 && cc < 8 && p.b[rr * 8 + cc] * s <= 0) m.add(new int[]{f, rr * 8 + cc});
        }
      } else if (t == 6) {
        for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
          int rr = r + dr, cc = c + dc;
          if ((dr != 0 || dc != 0) && rr >= 0 && rr < 8 && cc >= 0 && cc < 8 && p.b[rr * 8 + cc] * s <= 0) m.add(new int[]{f, rr * 8 + cc});
        }
        int home = p.white ? 60 : 4;
        // Castling needs the king on its home square and not in check, with the square it crosses
        // unattacked. The landing square is checked by the legality filter below.
        if (f == home && !attacked(p, f, !p.white)) {
          boolean k = p.white ? p.wk : p.bk, q = p.white ? p.wq : p.bq;
          int rk = s * 4;
          if (k && p.b[f + 1] == 0 && p.b[f + 2] == 0 && p.b[f + 3] == rk && !attacked(p, f + 1, !p.white) && !attacked(p, f + 2, !p.white)) m.add(new int[]{f, f + 2});
          // Queenside also needs the third square, next to the rook, to be empty, although the
          // king never crosses it.
          if (q && p.b[f - 1] == 0 && p.b[f - 2] == 0 && p.b[f - 3] == 0 && p.b[f - 4] == rk && !attacked(p, f - 1, !p.white) && !attacked(p, f - 2, !p.white)) m.add(new int[]{f, f - 2});
        }
      } else {
        for (int k = 0; k < 2; k++) {
          if (k == 0 && t == 4) continue;       // torre só ortogonal
          if (k == 1 && t == 3) continue;       // bispo só diagonal
          for (int[] d : (k == 0 ? DI : OR)) {
            int rr = r + d[0], cc = c + d[1];
            while (rr >= 0 && rr < 8 && cc >= 0 && cc < 8) {
              int v = p.b[rr * 8 + cc];
              if (v * s > 0) break;
              m.add(new int[]{f, rr * 8 + cc});
              if (v != 0) break;
              rr += d[0]; cc += d[1];
            }
          }
        }
      }
    }
    // Legality filter: play each candidate on a copy and reject it if the mover's king ends up
    // attacked.
    for (int[] mv : m) {
      Pos q = apply(p, mv[0], mv[1]);
      if (!attacked(q, king(q, p.white), !p.white)) out.add(mv);
    }
    return out;
  }

  /** Avaliação estática (do ponto de vista das brancas). */
  private static int eval(Pos p) {
    int s = 0;
    for (int i = 0; i < 64; i++) {
      int pc = p.b[i]; if (pc == 0) continue;
      int t = Math.abs(pc), sg = pc > 0 ? 1 : -1, r = i / 8, c = i % 8;
      int v = VAL[t];
      // cen is 0 in the corners and 6 on the four centre squares; for example, row 3, column 4
      // gives (3.5-0.5)+(3.5-0.5) = 6.
      float cen = (3.5f - Math.abs(c - 3.5f)) + (3.5f - Math.abs(r - 3.5f));   // favorece o centro
      // A pawn gains 6 per row advanced: a white pawn on row 4 gets (6-4)*6 = 12, plus cen*2.
      if (t == 1) v += (sg > 0 ? 6 - r : r - 1) * 6 + (int) (cen * 2);         // peão avança
      else if (t == 2 || t == 3) v += (int) (cen * 6);
      else if (t == 5) v += (int) (cen * 2);
      s += sg * v;
    }
    return s;
  }

  /**
   * Negamax with alpha-beta over d more plies. It returns the score for the side to move in p, and
   * ply counts the distance from the root.
   */
  private int nega(Pos p, int d, int alpha, int beta, int ply) {
    ArrayList<int[]> ms = moves(p);
    // Tested before depth, so leaf mates are scored too. A side mated at ply 2 gets -99998 and at
    // ply 4 gets -99996, so the winner prefers the faster mate.
    if (ms.isEmpty()) return attacked(p, king(p, p.white), !p.white) ? ply - 100000 : 0;   // mate/afogamento
    // eval is from white's side, so its sign is flipped for black to move.
    if (d == 0) return (p.white ? 1 : -1) * eval(p);
    ArrayList<int[]> caps = new ArrayList<>(), quiet = new ArrayList<>();
    // Captures go first to bring cutoffs earlier; en passant lands on an empty square, so it sorts
    // as quiet.
    for (int[] mv : ms) (p.b[mv[1]] != 0 ? caps : quiet).add(mv);
    caps.addAll(quiet);
    int best = -1000000;
    for (int[] mv : caps) {
      int v = -nega(apply(p, mv[0], mv[1]), d - 1, -beta, -alpha, ply + 1);
      if (v > best) best = v;
      if (v > alpha) alpha = v;
      if (alpha >= beta) break;
    }
    return best;
  }

  /** Melhor lance do computador. */
  private int[] think(Pos p) {
    ArrayList<int[]> ms = moves(p);
    int d = level == 1 ? 1 : level == 2 ? 2 : 3;
    int best = -1000000; int[] bm = null;
    for (int[] mv : ms) {
      // Every root move gets the full window, so nothing is pruned between root moves.
      int v = -nega(apply(p, mv[0], mv[1]), d - 1, -1000000, 1000000, 1);
      // Noise of 0..119 at level 1 can exceed a pawn's 100 and loosen play; 0..3 at the other
      // levels only breaks near-ties.
      v += rnd.nextInt(level == 1 ? 120 : 4);                                 // variação aleatória
      if (v > best) { best = v; bm = mv; }
    }
    // Stays null when the position has no legal moves.
    return bm;
  }

  private void play(int from, int to) {
    hist.add(pos);
    pos = apply(pos, from, to);
    lastFrom = from; lastTo = to; sel = -1;
    refresh();
    // The computer replies only when the game is not over and black is to move.
    if (!over && !pos.white) {
      busy = true; refresh();
      final Pos snap = pos;
      final int[][] res = new int[1][];
      // The result is kept only if pos is still the snap object; res carries the move between the
      // two callbacks.
      Ui.async(() -> res[0] = think(snap),
          () -> { busy = false; if (res[0] != null && pos == snap) { pos = apply(pos, res[0][0], res[0][1]); lastFrom = res[0][0]; lastTo = res[0][1]; } refresh(); },
          e -> busy = false);
    }
  }

  /** Tabuleiro desenhado; toque seleciona a peça e depois o destino. */
  private final class BView extends View {
    final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    BView(Context c) { super(c); }
    float csz, ox, oy;

    @Override public boolean onTouchEvent(MotionEvent e) {
      // Only the first touch-down counts, and only on the human's turn.
      if (e.getActionMasked() != MotionEvent.ACTION_DOWN || busy || over || !pos.white) return true;
      // Pixels map to cells with ox, oy and csz from the last onDraw; floor keeps taps left of or
      // above the board negative.
      int bc = (int) Math.floor((e.getX() - ox) / csz), br = (int) Math.floor((e.getY() - oy) / csz);
      if (br < 0 || bc < 0 || br > 7 || bc > 7) return true;
      int sq = br * 8 + bc;
      if (sel >= 0) {
        // With a piece selected, a tap on one of its legal targets plays the move.
        for (int[] mv : legal) if (mv[0] == sel && mv[1] == sq) { play(sel, sq); return true; }
      }
      // Otherwise the tap selects a white piece, or clears the selection.
      sel = pos.b[sq] > 0 ? sq : -1;
      invalidate();
      return true;
    }

    @Override protected void onDraw(Canvas cv) {
      cv.drawColor(0xFF2B2B2B);
      // Square size and centring offsets are kept in fields for onTouchEvent.
      csz = Math.min(getWidth(), getHeight()) / 8f;
      ox = (getWidth() - csz * 8) / 2f;
      oy = (getHeight() - csz * 8) / 2f;
      pt.setTextAlign(Paint.Align.CENTER);
      for (int q = 0; q < 64; q++) {
        float x = ox + (q % 8) * csz, y = oy + (q / 8) * csz;
        pt.setStyle(Paint.Style.FILL);
        pt.setColor((q / 8 + q % 8) % 2 == 0 ? 0xFFEEEED2 : 0xFF769656);
        if (q == lastFrom || q == lastTo) pt.setColor((q / 8 + q % 8) % 2 == 0 ? 0xFFF6F669 : 0xFFBACA2B);
        if (q == sel) pt.setColor(0xFFFFB74D);
        cv.drawRect(x, y, x + csz, y + csz, pt);
        int pc = pos.b[q];
        if (pc == 0) continue;
        boolean w = pc > 0;
        pt.setColor(w ? 0xFFFAFAFA : 0xFF3A3A3A);                 // círculo-peça com a letra da peça
        cv.drawCircle(x + csz / 2, y + csz / 2, csz * 0.38f, pt);
        pt.setStyle(Paint.Style.STROKE);
        pt.setStrokeWidth(Ui.dp(1.5f));
        pt.setColor(w ? 0xFF222222 : 0xFFCCCCCC);
        cv.drawCircle(x + csz / 2, y + csz / 2, csz * 0.38f, pt);
        pt.setStyle(Paint.Style.FILL);
        pt.setTextSize(csz * 0.46f);
        pt.setFakeBoldText(true);
        // The piece type indexes its letter, so 1..6 give P, N, B, R, Q, K.
        String ch = "?PNBRQK".substring(Math.abs(pc), Math.abs(pc) + 1);
        cv.drawText(ch, x + csz / 2, y + csz * 0.65f, pt);
        pt.setFakeBoldText(false);
      }
      if (sel >= 0) {                                              // marca lances legais
        pt.setColor(0x88000000);
        for (int[] mv : legal) if (mv[0] == sel)
          cv.drawCircle(ox + (mv[1] % 8) * csz + csz / 2, oy + (mv[1] / 8) * csz + csz / 2, csz * (pos.b[mv[1]] != 0 ? 0.42f : 0.12f), pt);
      }
    }
  }
}
