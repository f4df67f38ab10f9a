/*
 * Modal folder browser in an AlertDialog: file mode returns the first file tapped that passes the
 * extension filter, and dir mode returns the folder open when its confirm button is pressed. show
 * keeps the current folder in a one-element array and a list of File entries parallel to the
 * adapter rows, and the refresh runnable rebuilds both each time navigation changes the folder.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Seletor de arquivo/pasta dentro do app, só com java.io (File, Environment).
 *
 * - Pick.file(ctx, start, extsOuNull, cb): lista pastas e arquivos que casam; null = todos.
 * - Pick.dir(ctx, start, cb): navega e confirma pastas.
 */
final class Pick {
    interface Cb { void picked(File f); }

    static void file(Context ctx, File start, String[] exts, final Cb cb) {
        show(ctx, start, exts, false, cb);
    }

    static void dir(Context ctx, File start, final Cb cb) {
        show(ctx, start, null, true, cb);
    }

    private static void show(Context ctx, File start, final String[] exts, final boolean dirMode, final Cb cb) {
        // A start that is null or not a directory falls back to the external storage root.
        final File[] cwd = {start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory()};
        // items[i] is the File behind adapter row i; null marks the go-up row.
        final ArrayList<File> items = new ArrayList<File>();
        final ArrayAdapter<String> ad = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1);
        final ListView lv = new ListView(ctx);
        lv.setAdapter(ad);
        AlertDialog.Builder b = new AlertDialog.Builder(ctx).setView(lv)
                .setNegativeButton(android.R.string.cancel, null);
        // Only dir mode gets a confirm button, and it returns whichever folder is open at that
        // moment.
        if (dirMode) b.setPositiveButton(Tr.t("Escolher esta pasta"),
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { cb.picked(cwd[0]); } });
        final AlertDialog dlg = b.create();
        final Runnable refresh = new Runnable() { public void run() {
            items.clear();
            ad.clear();
            File d = cwd[0];
            // The go-up row appears only when the folder has a parent.
            if (d.getParentFile() != null) { items.add(null); ad.add(Tr.t(".. (subir)")); }
            for (File f : Fs.list(d)) {
                // Folders are always listed so the user can navigate; files appear only in file
                // mode and only when they match exts.
                if (f.isDirectory()) { items.add(f); ad.add(f.getName() + "/"); }
                else if (!dirMode && match(f, exts)) { items.add(f); ad.add(f.getName()); }
            }
            ad.notifyDataSetChanged();
            dlg.setTitle(d.getAbsolutePath());
            lv.setSelection(0);
        } };
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                File f = items.get(pos);
                // A folder or the up row navigates and relists; a file closes the dialog before
                // the callback runs.
                if (f == null) cwd[0] = cwd[0].getParentFile();
                else if (f.isDirectory()) cwd[0] = f;
                else { dlg.dismiss(); cb.picked(f); return; }
                refresh.run();
            }
        });
        // The list and title are filled before the dialog is shown.
        refresh.run();
        dlg.show();
    }

    /**
     * Null exts accepts every file; otherwise Fs.ext's result must equal an entry under
     * String.equals, which is case-sensitive.
     */
    private static boolean match(File f, String[] exts) {
        if (exts == null) return true;
        String e = Fs.ext(f.getName());
        for (String x : exts) if (x.equals(e)) return true;
        return false;
    }
}
