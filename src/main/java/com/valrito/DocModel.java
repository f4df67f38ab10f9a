/*
 * Stores styled text as paragraphs, each with an alignment, a bullet flag and ordered runs of text
 * that carry bold, italic, underline, size and color.
 */
package com.valrito;

import android.graphics.Color;

import java.util.ArrayList;

/** Modelo mínimo de texto com estilo (parágrafos -> runs com estilo). */
final class DocModel {
    final ArrayList<Para> paras = new ArrayList<>();

    static final class Run {
        String t = "";
        boolean b, i, u;
        int size = 12;
        int color = Color.BLACK;
    }

    static final class Para {
        int align;
        boolean bullet;
        final ArrayList<Run> runs = new ArrayList<>();
    }

    /**
     * Joins paragraphs with single newlines, prefixes bullet paragraphs with "• " and drops all
     * styling; with no paragraphs the result is "".
     */
    String plain() {
        StringBuilder sb = new StringBuilder();
        for (int pi = 0; pi < paras.size(); pi++) {
            if (pi > 0) sb.append('\n');
            Para p = paras.get(pi);
            if (p.bullet) sb.append("• ");
            for (Run r : p.runs) sb.append(r.t);
        }
        return sb.toString();
    }
}
