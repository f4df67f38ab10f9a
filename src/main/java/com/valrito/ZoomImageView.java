/*
 * Shows a bitmap through one shared image matrix that fit() resets to a uniform scale centred in
 * the view, recomputed whenever a bitmap is set or the view is resized. Touch events first go to a
 * ScaleGestureDetector, whose onScale post-multiplies that matrix about the pinch focus.
 * Single-finger moves post-translate it by the distance from the last recorded pointer position.
 * Zooms and pans therefore accumulate until the next fit.
 */
package com.valrito;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** ImageView that fits its picture centred, zooms with a pinch and pans with one finger. */
final class ZoomImageView extends ImageView {
    private final Matrix m = new Matrix();
    private final ScaleGestureDetector sg;
    private float lastX, lastY;

    ZoomImageView(Context c) {
        super(c);
        // Without the MATRIX scale type, ImageView ignores the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        sg = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // The factor is relative to the previous scale event, so successive calls
                // compound. Scaling about the focus keeps the point between the fingers still.
                m.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                setImageMatrix(m);
                return true;
            }
        });
    }

    /**
     * If this runs before layout, the width is 0, so fit leaves the identity matrix and
     * onSizeChanged refits later.
     */
    @Override public void setImageBitmap(Bitmap b) { super.setImageBitmap(b); fit(); }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fit(); }

    /** Shows the whole picture centred. */
    void fit() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        m.reset();
        // A missing drawable, an unlaid view or a drawable with non-positive intrinsic size leaves
        // the identity matrix and avoids dividing by those sizes.
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // For example, a 1000x500 view and a 200x200 picture give s = min(5, 2.5) = 2.5, so
            // the picture becomes 500x500 and is shifted by (250, 0).
            float s = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
            m.postScale(s, s);
            m.postTranslate((w - d.getIntrinsicWidth() * s) / 2f, (h - d.getIntrinsicHeight() * s) / 2f);
        }
        setImageMatrix(m);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        sg.onTouchEvent(e);
        int a = e.getActionMasked();
        // Stops ancestors from taking over the gesture once a finger lands.
        if (a == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
        // A single finger pans; the reference point is reset whenever the finger count changes.
        if (a == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1 && !sg.isInProgress()) {
            m.postTranslate(e.getX() - lastX, e.getY() - lastY);
            setImageMatrix(m);
        }
        // On POINTER_UP the lifting pointer is still in the event, so it is skipped. The first
        // remaining pointer becomes the pan reference, and the image does not jump.
        int up = a == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        for (int i = 0; i < e.getPointerCount(); i++)
            if (i != up) { lastX = e.getX(i); lastY = e.getY(i); break; }
        // Consuming every event, including DOWN, keeps later MOVE events coming to this view.
        return true;
    }
}
