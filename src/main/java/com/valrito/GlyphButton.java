package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Window button that draws its own glyph: 0 minimise (bar), 1 maximise (square), 2 close (×). */
final class GlyphButton extends View {
    private final int kind;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    GlyphButton(Context c, int kind) {
        super(c);
        this.kind = kind;
        setClickable(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Ui.dp(1.6f));
        p.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundDrawable(Ui.states(Ui.rect(kind == 2 ? 0xFF8A3A28 : 0xFF4A4A4A, 11),
                Ui.rect(kind == 2 ? 0xFFE53935 : Ui.ORANGE, 11)));
    }

    @Override protected void onDraw(Canvas c) {
        p.setColor(Ui.TEXT);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(getWidth(), getHeight()) * .22f;
        if (kind == 0) c.drawLine(cx - r, cy + r * .6f, cx + r, cy + r * .6f, p);
        else if (kind == 1) c.drawRect(cx - r, cy - r, cx + r, cy + r, p);
        else { c.drawLine(cx - r, cy - r, cx + r, cy + r, p); c.drawLine(cx - r, cy + r, cx + r, cy - r, p); }
    }
}
