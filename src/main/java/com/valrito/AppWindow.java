/*
 * Wraps one DeskApp in a movable window: a vertical panel holds a 34dp title bar (app icon,
 * ellipsized title, three drawn buttons) above a content frame with the app's own view, and a
 * resize grip sits over the bottom-right corner. Position and size live only in the parent
 * FrameLayout.LayoutParams margins and width/height, so dragging, resizing and maximizing need the
 * window already added to a FrameLayout. A press on the bar, the grip or anywhere inside calls
 * desk.focus. Minimize, restore and close call the app's hooks and then notify the desk.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Uma janela de aplicativo com barra de título, minimizar, maximizar/restaurar
 * e fechar; pode ser arrastada (pela barra ou duplo-toque para maximizar) e
 * redimensionada (canto inferior direito).
 */
class AppWindow extends FrameLayout {

    final Desktop desk;
    final DeskApp app;
    private final LinearLayout titleBar;
    private final TextView titleView;
    final FrameLayout content;
    private final View grip;

    /**
     * While true, drag and resize moves are ignored and the grip is hidden.
     */
    private boolean maximized;
    private int rx, ry, rw, rh; // geometria antes de maximizar

    /**
     * Set by minimize() and cleared by restore(); the view is GONE for as long as it is set.
     */
    private boolean minimized;

    AppWindow(Desktop desk, DeskApp app) {
        super(desk.getContext());
        this.desk = desk;
        this.app = app;
        // The back-link is set before createView runs at the end of this constructor, so the app
        // can already reach its window there.
        app.win = this;

        Context ctx = getContext();

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pd = Ui.rect(Ui.BODY, 7);
        pd.setStroke(1, 0xFF000000);
        panel.setBackgroundDrawable(pd);

        titleBar = new LinearLayout(ctx);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(Ui.dp(12), 0, Ui.dp(8), 0);
        titleView = Ui.label(ctx, app.title(), 13, Ui.TEXT);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // ícone do app ao lado do título
        LinearLayout.LayoutParams icoLp = new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18));
        icoLp.rightMargin = Ui.dp(8);
        titleBar.addView(Ui.img(ctx, "is_" + app.id), icoLp);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // botões minimizar/maximizar/fechar desenhados na tela
        for (final int kind : new int[]{ 0, 1, 2 }) {   // 0=minimizar 1=maximizar 2=fechar
            GlyphButton b = new GlyphButton(ctx, kind);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22));
            blp.leftMargin = Ui.dp(7);
            titleBar.addView(b, blp);
            b.setOnClickListener(new OnClickListener() { public void onClick(View v) {
                if (kind == 0) minimize(); else if (kind == 1) toggleMaximize(); else requestClose();
            } });
        }
        // The 34dp bar height matches the bottom clamp in moveTo, which keeps the bar on the desk.
        panel.addView(titleBar, new LinearLayout.LayoutParams(-1, Ui.dp(34)));

        content = new FrameLayout(ctx);
        // Height 0 with weight 1 gives the content frame all the height left under the bar.
        panel.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        addView(panel, new FrameLayout.LayoutParams(-1, -1));

        // alça de redimensionar (ícone gráfico), acima do conteúdo.
        grip = new View(ctx) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                // Draws three diagonal strokes; where Ui.dp(n) is n pixels on a 28px grip, i=1
                // runs from (23,25) to (25,23) and i=3 from (13,25) to (25,13).
                p.setColor(0x99FFFFFF); p.setStrokeWidth(Ui.dp(1.5f));
                int w = getWidth(), h = getHeight();
                for (int i = 1; i <= 3; i++) {
                    float d = Ui.dp(5) * i;
                    c.drawLine(w - d, h - Ui.dp(3), w - Ui.dp(3), h - d, p);
                }
            }
        };
        addView(grip, new FrameLayout.LayoutParams(Ui.dp(28), Ui.dp(28), Gravity.BOTTOM | Gravity.RIGHT));

        // arrasto pela barra; duplo-toque maximiza
        titleBar.setOnTouchListener(new OnTouchListener() {
            // sx/sy are the raw press point, ox/oy the margins at press time, and lastTap the time
            // of the last release that was not a drag.
            float sx, sy; int ox, oy; long lastTap; boolean moved;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        desk.focus(AppWindow.this);
                        FrameLayout.LayoutParams p = layoutParams();
                        // Raw screen coordinates are used because the window moves under the
                        // finger, so view-relative coordinates would shift during the drag.
                        sx = e.getRawX(); sy = e.getRawY(); ox = p.leftMargin; oy = p.topMargin; moved = false;
                        return true; }
                    case MotionEvent.ACTION_MOVE: {
                        if (maximized) return true;
                        float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                        // A drag starts only once |dx|+|dy| exceeds 6dp, e.g. 4dp right plus 3dp
                        // down gives 7. Below that, jitter neither moves the window nor spoils a
                        // tap, and moved stays true until the next press.
                        if (Math.abs(dx) + Math.abs(dy) > Ui.dp(6)) moved = true;
                        if (moved) moveTo(ox + (int) dx, oy + (int) dy);
                        return true; }
                    case MotionEvent.ACTION_UP: {
                        if (!moved) {
                            long now = System.currentTimeMillis();
                            // Two non-drag releases within 350 ms toggle maximize; resetting
                            // lastTap to 0 stops a third quick tap from toggling again.
                            if (now - lastTap < 350) { toggleMaximize(); lastTap = 0; } else lastTap = now;
                        }
                        return true; }
                }
                return true;
            }
        });

        // redimensionar pelo canto, com tamanho mínimo
        grip.setOnTouchListener(new OnTouchListener() {
            float sx, sy; int sw, sh;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: desk.focus(AppWindow.this); sx = e.getRawX(); sy = e.getRawY();
                        sw = getWidth(); sh = getHeight(); return true;
                    case MotionEvent.ACTION_MOVE: {
                        if (maximized) return true;
                        FrameLayout.LayoutParams p = layoutParams();
                        // Size grows from the size at press time and is clamped to at least 260dp
                        // by 160dp; starting at 400dp wide and dragging 200dp left gives 200,
                        // raised to 260.
                        p.width = Math.max(Ui.dp(260), sw + (int) (e.getRawX() - sx));
                        p.height = Math.max(Ui.dp(160), sh + (int) (e.getRawY() - sy));
                        setLayoutParams(p); return true; }
                }
                return true;
            }
        });

        // o aplicativo desenha seu conteúdo
        content.addView(app.createView(), new FrameLayout.LayoutParams(-1, -1));

        // The window starts with the inactive title colors.
        setActive(false);
    }

    private FrameLayout.LayoutParams layoutParams() {
        return (FrameLayout.LayoutParams) getLayoutParams();
    }
    /**
     * Clamps the new position: left stays between 90dp minus the window width and the desk width
     * minus 90dp, so at least 90dp stays on the desk. With a 1000px desk and a 400px window, x
     * ends up in [-310, 910], and the top stays between 0 and the desk height minus the bar.
     */
    private void moveTo(int x, int y) {
        FrameLayout.LayoutParams p = layoutParams();
        int margin = Ui.dp(90);
        p.leftMargin = Math.max(margin - getWidth(), Math.min(desk.getWidth() - margin, x));
        p.topMargin = Math.max(0, Math.min(desk.getHeight() - Ui.dp(34), y));
        setLayoutParams(p);
    }

    void setActive(boolean a) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(a ? Ui.WIN_ON : Ui.WIN_OFF);
        float r = Ui.dp(7);
        // Only the top corners are rounded, so the bar meets the content square below it.
        d.setCornerRadii(new float[]{ r, r, r, r, 0, 0, 0, 0 });
        titleBar.setBackgroundDrawable(d);
        titleView.setTextColor(a ? Ui.TEXT : Ui.SUB);
    }

    void setTitle(String t) { titleView.setText(t); }
    boolean isMinimized() { return minimized; }

    void toggleMaximize() {
        FrameLayout.LayoutParams p = layoutParams();
        if (!maximized) {
            // The current margins and width/height are stored as they are and written back on the
            // next toggle.
            rx = p.leftMargin; ry = p.topMargin; rw = p.width; rh = p.height;
            // The window fills the desk.
            p.leftMargin = 0; p.topMargin = 0; p.width = Ui.MATCH; p.height = Ui.MATCH;
            maximized = true;
        } else {
            p.leftMargin = rx; p.topMargin = ry; p.width = rw; p.height = rh;
            maximized = false;
        }
        // The grip is hidden while maximized, since resizing is ignored then anyway.
        grip.setVisibility(maximized ? View.GONE : View.VISIBLE);
        setLayoutParams(p);
    }

    void minimize() {
        // The flag is set before desk.changed so isMinimized already reports true when the desk
        // reacts.
        minimized = true;
        setVisibility(View.GONE);
        app.onHide();
        desk.changed(this);
    }
    void restore() {
        minimized = false;
        setVisibility(View.VISIBLE);
        app.onShow();
        // Focus comes last, after the window is visible again and the app has been told.
        desk.focus(this);
    }

    /** Pede para fechar (pergunta ao app se há alterações não salvas). */
    void requestClose() {
        // If askBeforeClose returns false the window closes at once; otherwise the app holds the
        // Runnable to close it later.
        if (!app.askBeforeClose(new Runnable() { public void run() { close(); } })) close();
    }
    void close() {
        app.onClose();
        desk.remove(this);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        // Focus moves only on a press and only when another window has it. Returning false leaves
        // the event to the children.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && desk.focused != this) desk.focus(this);
        return false; // filhos tratam; aqui só atualizamos o foco
    }
}
