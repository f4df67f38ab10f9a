/*
 * Evaluates one spreadsheet formula by recursive descent over a cursor i into the text, reading
 * cells through the SheetModel. canon() is a separate static pass that uppercases function names
 * and maps Portuguese names to English. run() parses with rising precedence: comparison, then &, +
 * and -, * and /, ^, unary sign and %, then primary. Values are Double, String, Boolean, null for
 * blank, SheetModel.Err, or an ArrayList for a reference or range; errors usually travel as Err
 * values so parsing can continue, while syntax faults throw FErr. i is never reset, so a second
 * run() on the same instance starts at the end.
 */
package com.valrito;

/** Avaliador de fórmulas estilo Excel (PT/EN): $A$1, A1:B3, +,-,*,/,^,%, texto
 *  "…" e &, comparação (=,<>,<,>,<=,>=), SE/IF, SOMA/SUM, MEDIA/AVERAGE, MINIMO/MIN,
 *  MAXIMO/MAX, CONT.NUM/COUNT, CONT.VALORES/COUNTA, NUM.CARACT/LEN, MAIÚSCULA/UPPER,
 *  MULT/PRODUCT, ARRED/ROUND, RAIZ/SQRT, POTÊNCIA/POWER, HOJE/TODAY, AGORA/NOW. */
final class Formula {
    /**
     * Column of 1 to 3 letters and row of 1 to 5 digits, matched against text already uppercased
     * and stripped of "$".
     */
    private static final java.util.regex.Pattern REF =
            java.util.regex.Pattern.compile("([A-Z]{1,3})([0-9]{1,5})");

    private final String s;
    private int i;
    private final SheetModel m;

    /** Nomes de função PT→EN. */
    private static final java.util.HashMap<String, String> ALIAS = new java.util.HashMap<>();
    static {
        String[][] a = {
            {"SOMA","SUM"},{"MEDIA","AVERAGE"},{"MÉDIA","AVERAGE"},{"MINIMO","MIN"},
            {"MÍNIMO","MIN"},{"MAXIMO","MAX"},{"MÁXIMO","MAX"},{"SE","IF"},{"ARRED","ROUND"},
            {"RAIZ","SQRT"},{"POTENCIA","POWER"},{"POTÊNCIA","POWER"},{"MULT","PRODUCT"},
            {"CONCATENAR","CONCATENATE"},{"MAIUSCULA","UPPER"},{"MAIÚSCULA","UPPER"},
            {"MINUSCULA","LOWER"},{"MINÚSCULA","LOWER"},{"E","AND"},{"OU","OR"},
            {"NAO","NOT"},{"NÃO","NOT"},{"HOJE","TODAY"},{"AGORA","NOW"},
            {"CONT.NUM","COUNT"},{"CONT.NÚM","COUNT"},{"CONT.VALORES","COUNTA"},
            {"NUM.CARACT","LEN"},{"NÚM.CARACT","LEN"}};
        // call() consults the same table, so a Portuguese name that skipped canon() still
        // resolves.
        for (String[] x : a) ALIAS.put(x[0], x[1]);
    }

    /** Reescreve nomes de função PT→EN antes do parser. */
    static String canon(String raw) {
        // Any identifier followed by "(" is uppercased and aliased. For example, "=soma(A1)"
        // becomes "=SUM(A1)". Quoted text is matched first and kept as it is.
        if (!raw.startsWith("=")) return raw;
        // Group 1 is quoted text, group 2 a name followed by optional spaces and "("; the spaces
        // and "(" are consumed, so "=soma (A1)" also becomes "=SUM(A1)". Cell references not
        // followed by "(" do not match and stay unchanged.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\"[^\"]*\")|([A-Za-zÀ-ÿ][A-Za-zÀ-ÿ0-9_.]*)\\s*\\(").matcher(raw);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            if (m.group(1) != null) {
                // quoteReplacement keeps any "$" or "\" in the text from being read as a group
                // reference.
                m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(m.group(1)));
                continue;
            }
            // Locale.ROOT makes the uppercase independent of the device locale, so "média" always
            // becomes "MÉDIA" and matches the table.
            String n = m.group(2).toUpperCase(java.util.Locale.ROOT);
            String a = ALIAS.get(n);
            m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(
                    (a != null ? a : n) + "("));
        }
        m.appendTail(b);
        return b.toString();
    }

    Formula(SheetModel model, String formula) {
        m = model;
        s = formula;
    }

    /**
     * The whole text must be consumed; leftovers such as "1 2" give #ERRO!. val() turns a lone
     * reference into its cell's value. Other runtime failures, such as Double.valueOf on "1.2.3",
     * also end as #ERRO!.
     */
    Object run() {
        try {
            Object v = cmp();
            ws();
            if (i < s.length()) throw new FErr("#ERRO!");
            return val(v);
        } catch (FErr e) {
            return new SheetModel.Err(e.m);
        } catch (RuntimeException e) {
            return new SheetModel.Err("#ERRO!");
        }
    }

    /**
     * Only plain spaces are skipped.
     */
    private void ws() { while (i < s.length() && s.charAt(i) == ' ') i++; }

    private boolean eat(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    /**
     * Outside function arguments a range stands for its first cell, which is the top-left one
     * given the row-major order in primary().
     */
    private static Object val(Object v) {
        if (v instanceof java.util.ArrayList)
            return ((java.util.ArrayList<?>) v).isEmpty() ? null : ((java.util.ArrayList<?>) v).get(0);
        return v;
    }

    /**
     * Returns the first error found, checking the left operand before the right.
     */
    private static SheetModel.Err err(Object a, Object b) {
        Object x = val(a), y = val(b);
        if (x instanceof SheetModel.Err) return (SheetModel.Err) x;
        if (y instanceof SheetModel.Err) return (SheetModel.Err) y;
        return null;
    }

    /**
     * Blank counts as 0 and booleans as 1 or 0; text counts only if SheetModel.literal turns it
     * into a Double. An Err operand is rethrown with its own code, and anything else throws
     * #VALOR!.
     */
    private static double num(Object v) {
        v = val(v);
        if (v == null) return 0;
        if (v instanceof SheetModel.Err) throw new FErr(((SheetModel.Err) v).m);
        if (v instanceof Double) return (double) v;
        if (v instanceof Boolean) return (boolean) v ? 1 : 0;
        Object n = SheetModel.literal(String.valueOf(v));
        if (n instanceof Double) return (double) n;
        throw new FErr("#VALOR!");
    }

    /**
     * err() for arithmetic: text that is not a number gives #VALOR! as a value, not a throw, so
     * the rest of the formula is still read and IF can drop it from the branch not taken.
     */
    private static SheetModel.Err nerr(Object a, Object b) {
        SheetModel.Err e = err(a, b);
        if (e != null) return e;
        // num(null) returns 0, so nerr(v, null) checks v alone, as unary() relies on.
        try { num(a); num(b); return null; } catch (FErr f) { return new SheetModel.Err(f.m); }
    }

    private static String str(Object v) {
        v = val(v);
        return v == null ? "" : SheetModel.show(v);
    }

    private static boolean truthy(Object v) {
        v = val(v);
        if (v instanceof Boolean) return (boolean) v;
        if (v instanceof Double) return (double) v != 0;
        return v != null && String.valueOf(v).length() > 0;
    }

    /**
     * Comparisons chain left to right, the Boolean result becoming the next left operand.
     */
    private Object cmp() {
        Object a = cat();
        while (true) {
            ws();
            String op = null;
            // Two-character operators are tested first so "<=" is not read as "<" followed by a
            // stray "=".
            if (s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i))
                op = s.substring(i, i + 2);
            else if (i < s.length() && "<>=".indexOf(s.charAt(i)) >= 0)
                op = s.substring(i, i + 1);
            if (op == null) return a;
            i += op.length();
            Object b = cat();
            SheetModel.Err e = err(a, b);
            // The error becomes the result but the loop keeps parsing the remaining text.
            if (e != null) { a = e; continue; }
            a = val(a);
            b = val(b);
            int c;
            // Only two numbers compare numerically; any other pair, including a number against
            // text, compares as displayed text ignoring case.
            if (a instanceof Double && b instanceof Double)
                c = Double.compare((double) a, (double) b);
            else
                c = str(a).compareToIgnoreCase(str(b));
            a = op.equals("=") ? c == 0 : op.equals("<>") ? c != 0 : op.equals("<")
                    ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
        }
    }

    private Object cat() {
        Object a = add();
        while (eat('&')) {
            Object b = add();
            SheetModel.Err e = err(a, b);
            a = e != null ? e : str(a) + str(b);
        }
        return a;
    }

    private Object add() {
        Object a = mul();
        while (true) {
            ws();
            // Lower precedence than * and /, so 1+2*3 is 7.
            if (i >= s.length() || s.charAt(i) != '+' && s.charAt(i) != '-') return a;
            char op = s.charAt(i++);
            Object b = mul();
            // Checking first turns non-numeric text into a #VALOR! value, so the num() calls below
            // cannot throw.
            SheetModel.Err e = nerr(a, b);
            if (e != null) { a = e; continue; }
            double x = num(a), y = num(b);
            a = op == '+' ? x + y : x - y;
        }
    }

    private Object mul() {
        Object a = pow();
        while (true) {
            ws();
            if (i >= s.length() || s.charAt(i) != '*' && s.charAt(i) != '/') return a;
            char op = s.charAt(i++);
            Object b = pow();
            SheetModel.Err e = nerr(a, b);
            if (e != null) { a = e; continue; }
            if (op == '*') { a = num(a) * num(b); continue; }
            double y = num(b);
            // A zero or blank divisor yields #DIV/0! as a value.
            a = y == 0 ? new SheetModel.Err("#DIV/0!") : num(a) / y;
        }
    }

    private Object pow() {
        Object a = unary();
        // Left-associative: 2^3^2 is (2^3)^2 = 64. The sign binds tighter, so -2^2 is 4.
        while (eat('^')) {
            Object b = unary();
            SheetModel.Err e = nerr(a, b);
            a = e != null ? e : Math.pow(num(a), num(b));
        }
        return a;
    }

    private Object unary() {
        ws();
        if (i < s.length() && s.charAt(i) == '-') {
            i++;
            Object v = unary();
            return nerr(v, null) != null ? nerr(v, null) : -num(v);
        }
        if (i < s.length() && s.charAt(i) == '+') { i++; return unary(); }
        Object v = primary();
        // The postfix % repeats: 50%% is 0.005.
        while (eat('%'))
            v = nerr(v, null) != null ? nerr(v, null) : num(v) / 100;
        return v;
    }

    private Object primary() {
        ws();
        if (i >= s.length()) throw new FErr("#ERRO!");
        char c = s.charAt(i);
        if (c == '(') {
            i++;
            Object v = cmp();
            if (!eat(')')) throw new FErr("#ERRO!");
            return v;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < s.length()) {
                char ch = s.charAt(i++);
                if (ch == '"') {
                    // A doubled quote inside text is one literal quote: "a""b" gives a"b.
                    if (i < s.length() && s.charAt(i) == '"') { b.append('"'); i++; continue; }
                    return b.toString();
                }
                b.append(ch);
            }
            // Text without a closing quote is a syntax error.
            throw new FErr("#ERRO!");
        }
        // Digits and dots are gathered without checking for a single dot; Double.valueOf then
        // rejects "1.2.3".
        if (Character.isDigit(c) || c == '.') {
            int st = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
            // Expoente científico (ex.: 1.5e-05 → 0.000015) como em planilhas.
            if (i + 1 < s.length() && (s.charAt(i) == 'E' || s.charAt(i) == 'e')
                    && (Character.isDigit(s.charAt(i + 1))
                    || ((s.charAt(i + 1) == '-' || s.charAt(i + 1) == '+') && i + 2 < s.length()
                    && Character.isDigit(s.charAt(i + 2)))))
                for (i += 2; i < s.length() && Character.isDigit(s.charAt(i)); i++) {}
            return Double.valueOf(s.substring(st, i));
        }
        // Names may include "." for CONT.NUM-style functions and "$" for absolute references.
        int st = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                || s.charAt(i) == '.' || s.charAt(i) == '$')) i++;
        if (st == i) throw new FErr("#ERRO!");
        String id = s.substring(st, i);
        ws();
        // Any name followed by "(" is a function call, whether or not canon() ran.
        if (i < s.length() && s.charAt(i) == '(') { i++; return call(id.toUpperCase(java.util.Locale.ROOT)); }
        String up = id.toUpperCase(java.util.Locale.ROOT).replace("$", "");
        if (up.equals("TRUE")) return Boolean.TRUE;
        if (up.equals("FALSE")) return Boolean.FALSE;
        java.util.regex.Matcher mt = REF.matcher(up);
        // A name that is neither TRUE, FALSE nor a cell reference gives #NOME?.
        if (!mt.matches()) throw new FErr("#NOME?");
        // Rows in the text start at 1; the model is indexed from 0.
        int c1 = SheetModel.colIdx(mt.group(1)), r1 = Integer.parseInt(mt.group(2)) - 1;
        ws();
        if (i < s.length() && s.charAt(i) == ':') {
            i++;
            ws();
            int s2 = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '$')) i++;
            java.util.regex.Matcher m2 = REF.matcher(s.substring(s2, i).toUpperCase(java.util.Locale.ROOT).replace("$", ""));
            if (!m2.matches()) throw new FErr("#REF!");
            int c2 = SheetModel.colIdx(m2.group(1)), r2 = Integer.parseInt(m2.group(2)) - 1;
            // Ranges over 100000 cells are refused: A1:Z5000 has 26*5000 = 130000 cells and gives
            // #REF!.
            if ((Math.abs(r2 - r1) + 1) * (Math.abs(c2 - c1) + 1) > 100000) throw new FErr("#REF!");
            java.util.ArrayList<Object> l = new java.util.ArrayList<>();
            // Reversed corners like B3:A1 are normalized, and cells are listed row by row.
            for (int r = Math.min(r1, r2); r <= Math.max(r1, r2); r++)
                for (int cc = Math.min(c1, c2); cc <= Math.max(c1, c2); cc++)
                    l.add(m.value(r, cc));
            return l;
        }
        // A single reference is a one-cell range, so COUNT, SUM and the like skip a blank or text
        // cell in it.
        return new java.util.ArrayList<>(java.util.Collections.singletonList(m.value(r1, c1)));
    }

    /**
     * Inside a range or reference only numeric cells count; text, booleans and blanks are skipped.
     * Any other direct argument goes through num(), so TRUE counts as 1.
     */
    private java.util.ArrayList<Double> nums(java.util.ArrayList<Object> a) {
        java.util.ArrayList<Double> d = new java.util.ArrayList<>();
        // A direct argument that is non-numeric text throws #VALOR! for the whole formula.
        for (Object o : a) {
            if (o instanceof java.util.ArrayList) {
                for (Object x : (java.util.ArrayList<?>) o)
                    if (x instanceof Double) d.add((double) x);
            } else d.add(num(o));
        }
        return d;
    }

    private Object call(String name) {
        java.util.ArrayList<Object> a = new java.util.ArrayList<>();
        ws();
        // An empty call "()" yields no arguments; otherwise arguments are separated by "," or ";".
        if (i < s.length() && s.charAt(i) == ')') i++;
        else {
            while (true) {
                a.add(cmp());
                ws();
                if (i < s.length() && (s.charAt(i) == ',' || s.charAt(i) == ';')) { i++; continue; }
                break;
            }
            if (!eat(')')) throw new FErr("#ERRO!");
        }
        String al = ALIAS.get(name);
        if (al != null) name = al;
        // IF runs after every argument was parsed and evaluated; only the chosen branch is
        // returned, so an error in the other one is dropped. A missing branch yields TRUE or
        // FALSE.
        if (name.equals("IF")) {
            if (a.isEmpty()) throw new FErr("#ERRO!");
            Object c = val(a.get(0));
            if (c instanceof SheetModel.Err) return c;
            if (truthy(c)) {
                if (a.size() <= 1) return Boolean.TRUE;
                return val(a.get(1));
            }
            if (a.size() <= 2) return Boolean.FALSE;
            return val(a.get(2));
        }
        // For every other function the first error among arguments or range cells, left to right,
        // is the result.
        for (Object o : a) {
            if (o instanceof SheetModel.Err) return o;
            if (o instanceof java.util.ArrayList)
                for (Object x : (java.util.ArrayList<?>) o)
                    if (x instanceof SheetModel.Err) return x;
        }
        if (name.equals("SUM") || name.equals("AVERAGE") || name.equals("MIN")
                || name.equals("MAX") || name.equals("PRODUCT") || name.equals("COUNT")) {
            java.util.ArrayList<Double> d = nums(a);
            if (name.equals("COUNT")) return (double) d.size();
            // MIN and MAX take the first number as a start; with no numbers at all they return 0.
            double r = name.equals("PRODUCT") ? 1 : 0;
            boolean first = true;
            for (double x : d) {
                if (name.equals("SUM") || name.equals("AVERAGE")) r += x;
                else if (name.equals("PRODUCT")) r *= x;
                else if (first) r = x;
                else r = name.equals("MIN") ? Math.min(r, x) : Math.max(r, x);
                first = false;
            }
            // AVERAGE of no numbers is #DIV/0!, since it would divide by zero.
            return name.equals("AVERAGE") ? (d.isEmpty() ? (Object) new SheetModel.Err("#DIV/0!") : r / d.size()) : r;
        }
        if (name.equals("COUNTA")) {
            int n = 0;
            // Counts non-blank values; a blank cell comes from a reference, which is a list, so it
            // is skipped.
            for (Object o : a) if (o instanceof java.util.ArrayList) {
                for (Object x : (java.util.ArrayList<?>) o) if (x != null) n++;
            } else if (o != null) n++;
            return (double) n;
        }
        // Blanks are ignored, so AND of no values is TRUE and OR is FALSE; every argument is
        // evaluated.
        if (name.equals("AND") || name.equals("OR")) {
            boolean r = name.equals("AND");
            for (Object o : a) {
                java.util.ArrayList<Object> l = new java.util.ArrayList<>();
                if (o instanceof java.util.ArrayList) l.addAll((java.util.ArrayList<?>) o); else l.add(o);
                for (Object x : l) {
                    if (x == null) continue;
                    if (name.equals("AND")) r &= truthy(x); else r |= truthy(x);
                }
            }
            return r;
        }
        if (name.equals("PI")) return Math.PI;
        // A spreadsheet day serial: UTC milliseconds divided by the 86400000 ms in a day, plus the
        // offset 25569, with no time-zone adjustment.
        if (name.equals("TODAY"))
            return Math.floor(System.currentTimeMillis() / 86400000.0 + 25569);
        if (name.equals("NOW"))
            return System.currentTimeMillis() / 86400000.0 + 25569; // fração = hora
        if (name.equals("CONCATENATE") || name.equals("CONCAT")) {
            StringBuilder b = new StringBuilder();
            for (Object o : a) {
                if (o instanceof java.util.ArrayList)
                    for (Object x : (java.util.ArrayList<?>) o) b.append(str(x));
                else b.append(str(o));
            }
            return b.toString();
        }
        // Only these names continue past this point; any other name gives #NOME?.
        if (!java.util.Arrays.asList("LEN", "UPPER", "LOWER", "NOT", "ABS", "INT", "SQRT", "ROUND",
                "POWER", "MOD").contains(name)) throw new FErr("#NOME?");
        // Each function below needs at least one argument.
        if (a.isEmpty()) throw new FErr("#ERRO!");
        if (name.equals("LEN")) return (double) str(a.get(0)).length();
        // Unlike canon(), this case change uses the device's default locale.
        if (name.equals("UPPER")) return str(a.get(0)).toUpperCase();
        if (name.equals("LOWER")) return str(a.get(0)).toLowerCase();
        if (name.equals("NOT")) return !truthy(a.get(0));
        // From here the first argument must be numeric, or FErr gives #VALOR!.
        double x = num(a.get(0));
        if (name.equals("ABS")) return Math.abs(x);
        if (name.equals("INT")) return Math.floor(x);
        // A negative square root yields #NUM! as a value.
        if (name.equals("SQRT")) return x < 0 ? (Object) new SheetModel.Err("#NUM!") : Math.sqrt(x);
        // A missing second argument counts as 0: ROUND(x) rounds to an integer and POWER(x) is 1.
        double y = a.size() > 1 ? num(a.get(1)) : 0;
        if (name.equals("ROUND")) {
            double p = Math.pow(10, y);
            // For example, ROUND(1.25;1) is round(12.5)/10 = 1.3. Negative digits round left:
            // ROUND(1234;-2) = 1200. Halves round away from zero: ROUND(-2.5) = -3.
            return (x < 0 ? -Math.round(-x * p) : Math.round(x * p)) / p;
        }
        if (name.equals("POWER")) return Math.pow(x, y);
        // The result takes the sign of the divisor: MOD(-7;3) = -7 - floor(-2.33)*3 = -7+9 = 2.
        if (name.equals("MOD")) return y == 0 ? (Object) new SheetModel.Err("#DIV/0!") : x - Math.floor(x / y) * y;
        throw new FErr("#NOME?");
    }

    /**
     * Carries the spreadsheet error code in m; run() and num() turn it back into an Err value.
     */
    static final class FErr extends RuntimeException {
        final String m;
        FErr(String m) { super(m); this.m = m; }
    }
}
