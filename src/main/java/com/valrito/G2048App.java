package com.valrito;

import android.view.View;

/** SKELETON: to be written. */
final class G2048App extends DeskApp {
    G2048App(ValritoActivity c) { super(c, "x"); }
    @Override String title() { return "TODO"; }
    @Override View createView() { return new View(ctx); }
}
