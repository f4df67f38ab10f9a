/*
 * A keypad calculator: each key appends its character to a text buffer, shown with × and ÷ glyphs,
 * and "=" evaluates the buffer with a small recursive-descent Parser. The formatted result
 * replaces the buffer, so further keys continue from it. Any parse failure, or a NaN or infinite
 * result, clears the buffer and shows the error text.
 */
package com.valrito;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Simple calculator. */
class CalculatorApp extends DeskApp {
    private TextView expr, result;
    /**
     * Raw expression using ASCII operators, which the Parser reads; show() converts it for display
     * only.
     */
    private final StringBuilder buffer = new StringBuilder();

    CalculatorApp(ValritoActivity c) { super(c, "calc"); }

    @Override String title() { return Tr.t("Calculadora"); }
    @Override int defW() { return 300; }
    @Override int defH() { return 440; }

    @Override
    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(8), dp(8), dp(8), dp(8));
        col.setBackgroundColor(0xFF262626);

        expr = Ui.label(ctx, "", 15, Ui.SUB);
        expr.setGravity(Gravity.RIGHT);
        expr.setSingleLine(true);
        result = Ui.label(ctx, "0", 34, Ui.TEXT);
        result.setGravity(Gravity.RIGHT);
        result.setSingleLine(true);
        col.addView(expr, new LinearLayout.LayoutParams(-1, -2));
        col.addView(result, new LinearLayout.LayoutParams(-1, -2));

        // Grid rows; "<" is the delete key, labelled DEL by label().
        String[][] keys = {
            {"C", "(", ")", "<"},
            {"7", "8", "9", "/"},
            {"4", "5", "6", "*"},
            {"1", "2", "3", "-"},
            {"0", ".", "=", "+"},
        };
        for (String[] r : keys) {
            LinearLayout row = new LinearLayout(ctx);
            for (final String k : r) {
                Button b = Ui.button(ctx, label(k));
                b.setTextSize(20);
                // Every key is a single character, so this substring test marks exactly the
                // operator keys and "=" for the orange style.
                if ("/*-+=".contains(k)) b.setBackgroundDrawable(
                        Ui.states(Ui.rect(Ui.ORANGE, 8), Ui.rect(0xFFFF8A5C, 8)));
                // Width 0 and height 0 with weight 1 make all key cells equal in size.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
                p.setMargins(dp(2), dp(2), dp(2), dp(2));
                row.addView(b, p);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { press(k); }
                });
            }
            col.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        return col;
    }

    private static String label(String k) {
        return k.equals("*") ? "\u00D7" : k.equals("/") ? "\u00F7" : k.equals("<") ? "DEL" : k;
    }

    private void press(String k) {
        // C also clears the previous-expression line; DEL on an empty buffer does nothing.
        if (k.equals("C")) { buffer.setLength(0); expr.setText(""); }
        else if (k.equals("<")) { if (buffer.length() > 0) buffer.setLength(buffer.length() - 1); }
        else if (k.equals("=")) {
            try {
                // For "2+3*4" the parser gives 14, the upper line shows "2+3×4 =" and the buffer
                // becomes "14"; the catch returns early so the error text stays on the result
                // line.
                double v = new Parser(buffer.toString()).parse();
                String r = fmt(v);
                expr.setText(show(buffer.toString()) + " =");
                buffer.setLength(0);
                buffer.append(r);
            } catch (Exception e) { buffer.setLength(0); expr.setText(""); result.setText(Tr.t("Erro")); return; }
        } else buffer.append(k);
        // An empty buffer shows "0".
        result.setText(buffer.length() == 0 ? "0" : show(buffer.toString()));
    }

    private static String show(String s) { return s.replace("*", "\u00D7").replace("/", "\u00F7"); }

    /**
     * NaN and infinity throw so 1/0 ends in press's error branch; the pattern keeps up to 10
     * decimals and drops trailing zeros, and US symbols keep '.' so the result can be parsed
     * again: 14.0 gives "14", 1/3 gives "0.3333333333".
     */
    private static String fmt(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) throw new ArithmeticException();
        DecimalFormat f = new DecimalFormat("0.##########", new DecimalFormatSymbols(Locale.US));
        return f.format(v);
    }

    /** Recursive-descent parser: + - * / ( ) and unary minus and % suffix. */
    private static final class Parser {
        /**
         * s is the input and i the cursor shared by the mutually recursive methods.
         */
        final String s; int i;
        Parser(String s) { this.s = s; }
        /**
         * Leftover characters fail, so "2)" is an error rather than 2.
         */
        double parse() { double v = expr(); if (i < s.length()) throw new IllegalStateException("x"); return v; }
        /**
         * Sums terms left to right, giving + and - the lowest precedence: "8-3-2" is 3.
         */
        double expr() {
            double v = term();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '+') { i++; v += term(); }
                else if (c == '-') { i++; v -= term(); }
                else break;
            }
            return v;
        }
        /**
         * Multiplies or divides factors left to right, so * and / bind tighter than + and -.
         */
        double term() {
            double v = factor();
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '*') { i++; v *= factor(); }
                else if (c == '/') { i++; v /= factor(); }
                else break;
            }
            return v;
        }
        /**
         * Handles unary signs recursively ("--2" is 2), a bracketed expression, or a run of digits
         * and dots; Double.parseDouble throws on "1.2.3", which press catches. Each trailing %
         * divides by 100: "50%" is 0.5, "50%%" is 0.005.
         */
        double factor() {
            if (i >= s.length()) throw new IllegalStateException("x");
            char c = s.charAt(i);
            if (c == '-') { i++; return -factor(); }
            if (c == '+') { i++; return factor(); }
            double v;
            if (c == '(') {
                i++; v = expr();
                if (i >= s.length() || s.charAt(i) != ')') throw new IllegalStateException("x");
                i++;
            } else {
                int st = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                if (st == i) throw new IllegalStateException("x");
                v = Double.parseDouble(s.substring(st, i));
            }
            while (i < s.length() && s.charAt(i) == '%') { i++; v /= 100.0; }
            return v;
        }
    }
}
