/*
 * Shows a folder of launcher entries whose membership and name come from Folders through the
 * activity's prefs. icons() returns preview drawables for up to four members. show() builds a
 * dialog with a transparent window, a title that can be tapped to rename the folder, and either a
 * grid of member icons or an empty-folder message. Tapping a member closes the dialog, hides the
 * app list and launches the member. A long press opens the app menu, which calls foldersChanged
 * when it finishes.
 */
package com.valrito;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Abre uma pasta: grade de ícones dentro de um diálogo transparente. */
final class FolderDialog {

    /** Até 4 ícones dos primeiros membros da pasta. */
    static ArrayList<Drawable> icons(ValritoActivity a, String fid) {
        ArrayList<Drawable> out = new ArrayList<>();
        // Stops once four drawables are collected; a folder with fewer members gives fewer, and an
        // empty folder gives an empty list.
        for (String k : Folders.members(a, a.prefs, fid)) {
            out.add(Catalog.drawable(a, k));
            if (out.size() == 4) break;
        }
        return out;
    }

    static void show(final ValritoActivity a, final String fid) {
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Members are read once when the dialog opens and the grid does not refresh, so each
        // change closes the dialog and lets foldersChanged redraw.
        final ArrayList<String> keys = Folders.members(a, a.prefs, fid);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundDrawable(Ui.rect(0xF2241421, 14));
        box.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(16));

        // título centralizado, tocável para renomear
        TextView title = Ui.label(a, Folders.name(a.prefs, fid), 16, Ui.TEXT);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, Ui.dp(10));
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.prompt(a, Tr.t("Renomear"), Folders.name(a.prefs, fid), new Ui.Str() {
                    public void got(String s) {
                        // An empty name is ignored; after a rename the dialog is closed rather
                        // than updated in place.
                        if (s.length() > 0) {
                            Folders.rename(a.prefs, fid, s);
                            d.dismiss();
                            a.foldersChanged();
                        }
                    }
                });
            }
        });
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));

        if (keys.isEmpty()) {
            box.addView(Ui.label(a, Tr.t("Pasta vazia. Use \"Mover para pasta\" no menu de um app."), 13, Ui.SUB));
        } else {
            GridView g = new GridView(a);
            // Auto-fit 84dp columns inside the 380dp box minus 32dp of padding give 348dp, which
            // fits four columns that then stretch to fill the width.
            g.setNumColumns(GridView.AUTO_FIT);
            g.setColumnWidth(Ui.dp(84));
            g.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            g.setVerticalSpacing(Ui.dp(10));
            g.setAdapter(new BaseAdapter() {
                public int getCount() {
                    return keys.size();
                }

                public Object getItem(int i) {
                    return keys.get(i);
                }

                public long getItemId(int i) {
                    return i;
                }

                // Builds a new cell on every call without reusing cv.
                public View getView(int i, View cv, ViewGroup p) {
                    LinearLayout c = new LinearLayout(a);
                    c.setOrientation(LinearLayout.VERTICAL);
                    c.setGravity(Gravity.CENTER_HORIZONTAL);
                    View iv = Catalog.icon(a, keys.get(i));
                    c.addView(iv, new LinearLayout.LayoutParams(Ui.dp(48), Ui.dp(48)));
                    TextView l = Ui.label(a, Catalog.label(a, keys.get(i)), 11, Ui.TEXT);
                    l.setGravity(Gravity.CENTER);
                    l.setMaxLines(2);
                    c.addView(l, new LinearLayout.LayoutParams(-1, -2));
                    return c;
                }
            });
            g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                    d.dismiss();
                    a.hideApps();
                    Catalog.launch(a, keys.get(pos));
                }
            });
            g.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                    // The dialog closes before the app menu opens; the Runnable refreshes the
                    // folders after the menu's action.
                    d.dismiss();
                    a.appMenu(keys.get(pos), new Runnable() {
                        public void run() {
                            a.foldersChanged();
                        }
                    });
                    return true;
                }
            });
            box.addView(g, new LinearLayout.LayoutParams(Ui.dp(360 + 20), -2));
        }

        d.setContentView(box);
        // A transparent window background leaves only the box's own background visible.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        d.show();
    }
}
