/*
 * Holds a sparse grid of spreadsheet cells keyed by a packed row/column integer, with each cell
 * keeping its raw text and a bold flag. It turns raw text into values: numbers, booleans or text,
 * or the result of a Formula for text starting with '='. Computed values are memoised in a cache
 * that any text change clears. A busy set marks cells under evaluation so that re-entry yields a
 * #CIRC! error. Static helpers convert column indexes to and from letters and render values for
 * display.
 */
package com.valrito;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/** Modelo puro: celulas, referencias "Col+linha" e formatacao. */
final class SheetModel {
    /**
     * Highest column index accepted by set; 255 is the most that fits the low 8 bits used by key.
     */
    static final int MAXC = 255;
    final HashMap<Integer, Cell> cells = new HashMap<>();
    /**
     * Memoised results of value per packed key; a null result is stored too, so containsKey rather
     * than get decides a hit.
     */
    private final HashMap<Integer, Object> cache = new HashMap<>();
    /**
     * Keys of formula cells whose evaluation is in progress; value adds a key before running the
     * formula and removes it afterwards.
     */
    private final HashSet<Integer> busy = new HashSet<>();

    /**
     * Packs row above an 8-bit column, e.g. key(2, 3) = 512 | 3 = 515, so row(515) = 2 and
     * col(515) = 3.
     */
    static int key(int r, int c) { return (r << 8) | c; }
    static int row(int k) { return k >> 8; }
    static int col(int k) { return k & 0xff; }

    String raw(int r, int c) { Cell cl = cells.get(key(r, c)); return cl == null ? "" : cl.raw; }
    boolean bold(int r, int c) { Cell cl = cells.get(key(r, c)); return cl != null && cl.bold; }

    void set(int r, int c, String raw) {
        if (r < 0 || c < 0 || c > MAXC) return;
        int k = key(r, c);
        Cell cl = cells.get(k);
        if (cl == null) {
            // Clearing a cell that does not exist creates nothing, so cells holds only cells with
            // text or bold.
            if (raw.length() == 0) return;
            cl = new Cell();
            cells.put(k, cl);
        }
        cl.raw = raw;
        // A cell emptied of text is dropped unless it is bold, and the value cache is reset
        // because any formula may read this cell.
        if (raw.length() == 0 && !cl.bold) cells.remove(k);
        cache.clear();
    }

    void setBold(int r, int c, boolean b) {
        int k = key(r, c);
        Cell cl = cells.get(k);
        if (cl == null) {
            if (!b) return;
            cl = new Cell();
            cells.put(k, cl);
        }
        cl.bold = b;
        // The cache is left alone here because bold does not feed into values.
        if (!b && cl.raw.length() == 0) cells.remove(k);
    }

    /**
     * Both scans return -1 when there are no cells.
     */
    int maxRow() { int m = -1; for (int k : cells.keySet()) m = Math.max(m, row(k)); return m; }
    int maxCol() { int m = -1; for (int k : cells.keySet()) m = Math.max(m, col(k)); return m; }

    /** Formulas que voltam a uma celula ja em avaliacao dao #CIRC!. */
    Object value(int r, int c) {
        int k = key(r, c);
        if (cache.containsKey(k)) return cache.get(k);
        Object v;
        String raw = raw(r, c);
        if (raw.length() == 0) {
            v = null;
        } else if (raw.charAt(0) == '=') {
            // add returns false when the key is already busy, i.e. this formula reached itself
            // through its own references; that Err is returned without being cached at this level.
            if (!busy.add(k)) return new Err("#CIRC!");
            try {
                v = new Formula(this, raw.substring(1)).run();
            } finally {
                busy.remove(k);
            }
        } else {
            v = literal(raw);
        }
        cache.put(k, v);
        return v;
    }

    static Object literal(String raw) {
        String s = raw.trim();
        // Accepts forms such as "12", "-3,5", ".5", "1.2e3"; a comma decimal is rewritten to a
        // dot, so "3,5" gives 3.5.
        if (s.matches("-?\\d+([.,]\\d+)?") || s.matches("-?\\d*\\.\\d+([eE][+-]?\\d+)?")
                || s.matches("-?\\d+(\\.\\d+)?[eE][+-]?\\d+")) {
            try { return Double.valueOf(s.replace(',', '.')); } catch (Exception ignore) {}
        }
        if (s.equalsIgnoreCase("TRUE")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("FALSE")) return Boolean.FALSE;
        // Returns the untrimmed text, so surrounding spaces survive for display.
        return raw; // texto
    }

    static String colName(int c) {
        String s = "";
        // Bijective base 26: c = 27 gives n = 28, r = 1 ('B'), then n = 1, r = 0 ('A'), yielding
        // "AB".
        for (int n = c + 1; n > 0; n = (n - 1) / 26) {
            int r = (n - 1) % 26;
            s = (char) ('A' + r) + s;
        }
        return s;
    }

    /** Inverso de colName ("A"=0, "Z"=25, "AA"=26...). */
    static int colIdx(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) n = n * 26 + (Character.toUpperCase(s.charAt(i)) - 'A' + 1);
        return n - 1;
    }

    static String ref(int r, int c) { return colName(c) + (r + 1); }

    static String show(Object v) {
        if (v == null) return "";
        if (v instanceof Err) return ((Err) v).m;
        if (v instanceof Boolean) return ((Boolean) v) ? "TRUE" : "FALSE";
        if (v instanceof Double) {
            double d = (Double) v;
            if (Double.isNaN(d) || Double.isInfinite(d)) return "#NUM!";
            // Whole numbers below 1e15 print without a decimal point, e.g. 3.0 becomes "3"; other
            // values keep up to ten decimals with a dot separator.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
            DecimalFormat f = new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US));
            return f.format(d);
        }
        return String.valueOf(v);
    }

    static final class Cell { String raw = ""; boolean bold; }
    static final class Err {
        final String m;
        Err(String m) { this.m = m; }
    }
}
