/*
 * Draws a folder tile as a custom view: a translucent rounded panel with a lighter one-pixel-inset
 * outline, then the first four drawables of the given list laid out as a 2x2 grid inside it. Lists
 * shorter than four leave the remaining cells empty.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/** Pasta-ícone: painel translúcido + mini-grade 2x2 dos ícones reais. */
final class FolderIcon extends View {
    private final ArrayList<Drawable> icons;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    FolderIcon(Context c, ArrayList<Drawable> icons) {
        super(c);
        this.icons = icons;
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        // The corner radius scales with width, 22% of it, so the tile keeps its shape at any size.
        float r = w * 0.22f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x66FFFFFF);
        c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Ui.dp(1f));
        p.setColor(0x88FFFFFF);
        c.drawRoundRect(new RectF(1f, 1f, w - 1f, h - 1f), r, r, p);
        // Three paddings and two cells fill the width: for w=100, pad=12 and cell=(100-36)/2=32,
        // so the cells start at x=12 and x=56 and end at 88, leaving 12 on the right.
        int pad = (int) (w * 0.12f);
        int cell = (int) ((w - pad * 3) / 2f);
        for (int i = 0; i < Math.min(4, icons.size()); i++) {
            Drawable d = icons.get(i);
            // i%2 picks the column and i/2 the row, so indexes 0..3 fill left-to-right, then
            // top-to-bottom.
            int x = pad + (i % 2) * (cell + pad), y = pad + (i / 2) * (cell + pad);
            d.setBounds(x, y, x + cell, y + cell);
            d.draw(c);
        }
    }
}
