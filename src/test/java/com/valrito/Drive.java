package com.valrito;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Test helpers that use Valrito as a user would: open apps, tap labelled views, answer dialogs. */
final class Drive {
    private Drive() {}

    /** Opens a built-in app the way a dock tap does and returns it once its window is focused. */
    @SuppressWarnings("unchecked")
    static <T extends DeskApp> T open(ValritoActivity a, String id) throws InterruptedException {
        a.desktop.dockClick(Apps.byId(id));
        Start.settle();
        return (T) a.desktop.focused.app;
    }

    /** Opens a file as ValritoActivity.openFile does and returns the app that took it. */
    @SuppressWarnings("unchecked")
    static <T extends DeskApp> T openFile(ValritoActivity a, File f) throws InterruptedException {
        a.openFile(f);
        Start.settle();
        return (T) a.desktop.focused.app;
    }

    /** The views under root of the given type, depth first. */
    static <V extends View> ArrayList<V> all(View root, Class<V> type) {
        ArrayList<V> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }
    private static <V extends View> void collect(View v, Class<V> type, ArrayList<V> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** The first TextView (buttons included) showing Tr.t(label). */
    static TextView find(View root, String label) {
        String want = Tr.t(label);
        for (TextView t : all(root, TextView.class)) if (want.contentEquals(t.getText())) return t;
        throw new AssertionError("no view shows \"" + want + "\"");
    }

    /** Taps the view showing Tr.t(label) and lets the work it starts finish. */
    static void tap(View root, String label) throws InterruptedException {
        find(root, label).performClick();
        Start.settle();
    }

    /** Taps the i-th Button under root, depth first: the way to reach icon-only ones such as "<". */
    static void press(View root, int i) throws InterruptedException {
        all(root, Button.class).get(i).performClick();
        Start.settle();
    }

    /** The window content of an app. */
    static View view(DeskApp app) { return app.win; }

    /** The dialog shown last, or null. */
    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Picks the item labelled Tr.t(label) in the newest list dialog (Ui.Menu, Pick). */
    static void choose(String label) throws InterruptedException {
        Dialog d = dialog();
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
        if (lv == null || lv.getAdapter() == null) lv = all(d.getWindow().getDecorView(), ListView.class).get(0);
        String want = Tr.t(label);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (want.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                shadowOf(lv).performItemClick(i);
                Start.settle();
                return;
            }
        throw new AssertionError("no item \"" + want + "\" in the dialog");
    }

    /** Walks the newest Pick dialog from its folder to the file (or folder, in dir mode) and picks it. */
    static void pick(File f) throws InterruptedException {
        ArrayList<File> chain = new ArrayList<>();
        for (File x = f.getAbsoluteFile(); x != null; x = x.getParentFile()) chain.add(0, x);
        AlertDialog d = (AlertDialog) dialog();
        String title = String.valueOf(shadowOf(d).getTitle());
        File cwd = new File(title);
        while (!chain.contains(cwd)) { choose(".. (subir)"); cwd = cwd.getParentFile(); }
        for (int i = chain.indexOf(cwd) + 1; i < chain.size(); i++) {
            File x = chain.get(i);
            if (x.isDirectory()) choose2(x.getName() + "/"); else choose2(x.getName());
        }
        if (f.isDirectory()) answer(DialogInterface.BUTTON_POSITIVE);
    }
    private static void choose2(String item) throws InterruptedException {
        ListView lv = all(dialog().getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) { shadowOf(lv).performItemClick(i); Start.settle(); return; }
        throw new AssertionError("no item \"" + item + "\" in the picker");
    }

    /** Types into the newest dialog's text field (Ui.prompt) and confirms it. */
    static void type(String text) throws InterruptedException {
        all(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of the newest AlertDialog (Ui.confirm, prompts, questions). */
    static void answer(int which) throws InterruptedException {
        ((AlertDialog) dialog()).getButton(which).performClick();
        Start.settle();
    }
}
