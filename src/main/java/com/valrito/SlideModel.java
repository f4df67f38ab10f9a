package com.valrito;

import java.util.ArrayList;

/** Modelo da apresentacao: slides com caixas de texto e formas. */
final class SlideModel {
    final ArrayList<Slide> slides = new ArrayList<>();
    /**
     * Fixed 16:9 canvas. Every Obj coordinate and size is in these units, not screen pixels.
     */
    static final int W = 960, H = 540;

    static final class Slide { final ArrayList<Obj> objs = new ArrayList<>(); }

    static final class Obj {
        int type;       // 0 texto, 1 retangulo, 2 elipse
        float x, y, w, h;
        String text = "";
        int fill;       // cor de fundo (0 = nenhum)
        int color = 0xFF000000; // cor do texto
        int size = 28;  // tamanho do texto (unidades do modelo)
        int align;      // 0 esquerda, 1 centro, 2 direita
        boolean bold;

        /**
         * Every field is a primitive or a String, so a field-by-field copy leaves the duplicate
         * independent of the source.
         */
        Obj copy() {
            Obj o = new Obj();
            o.type = type; o.x = x; o.y = y; o.w = w; o.h = h; o.text = text;
            o.fill = fill; o.color = color; o.size = size; o.align = align; o.bold = bold;
            return o;
        }
    }
}
