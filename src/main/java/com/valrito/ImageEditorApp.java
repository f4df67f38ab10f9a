package com.valrito;

import android.view.View;

/** SKELETON: to be written. */
final class ImageEditorApp extends DeskApp {
    ImageEditorApp(ValritoActivity c) { super(c, "x"); }
    @Override String title() { return "TODO"; }
    @Override View createView() { return new View(ctx); }
}
