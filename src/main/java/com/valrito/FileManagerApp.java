/*
 * Browses the file system in a desk window with a toolbar, a path line and a list of the current
 * folder. Clicking a folder calls go(), which re-lists and re-sorts it, while files are handed to
 * the activity's openFile. A long press opens an action menu in which Copy and Move only record
 * the item in clip with the cut flag; the work itself happens later in paste(). Paste and delete
 * run their file work through Ui.async and reload the folder when done, or call err on failure.
 * pathView and adapter are assigned in createView, which must run before go() is called.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** Gerenciador de arquivos: navegar, abrir, copiar/mover/renomear/excluir, criar pasta. */
class FileManagerApp extends DeskApp {
    /**
     * Entries of the folder being shown, in Fs.CMP order; go() replaces them and the adapter reads
     * them by position.
     */
    private final ArrayList<File> items = new ArrayList<>();
    /**
     * cwd is the folder last listed successfully; clip is the item chosen by Copy or Move and
     * stays null until one of them is used.
     */
    private File cwd, clip;
    /**
     * True when clip came from Move, so paste() relocates the item instead of copying it.
     */
    private boolean cut;
    private TextView pathView;
    private BaseAdapter adapter;

    /**
     * Shared failure callback for the background jobs of delete and paste: it shows the error
     * text, then reloads cwd so the list shows whatever the job changed before it failed.
     */
    private final Ui.Str err = new Ui.Str() {
        public void got(String msg) {
            Ui.toast(ctx, Tr.t("Erro: ") + msg);
            go(cwd);
        }
    };

    FileManagerApp(ValritoActivity a) {
        super(a, "files");
    }

    String title() {
        return Tr.t("Arquivos");
    }

    int defW() {
        return 700;
    }

    int defH() {
        return 450;
    }

    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        final Button up = Ui.button(ctx, Tr.t("Acima"));
        Button home = Ui.button(ctx, Tr.t("Início"));
        Button root = Ui.button(ctx, Tr.t("Raiz /"));
        Button nf = Ui.button(ctx, Tr.t("Nova pasta"));
        final Button paste = Ui.button(ctx, Tr.t("Colar"));
        Button rf = Ui.button(ctx, Tr.t("Atualizar"));
        up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At the file system root getParentFile() returns null, so Up does nothing there.
                if (cwd.getParentFile() != null) go(cwd.getParentFile());
            }
        });
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                go(Environment.getExternalStorageDirectory());
            }
        });
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                go(new File("/"));
            }
        });
        nf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.prompt(ctx, Tr.t("Nova pasta"), "", new Ui.Str() {
                    public void got(String name) {
                        // An empty name is ignored. mkdirs also creates missing parents, so a name
                        // like a/b makes two nested folders, and it returns false when the folder
                        // already exists. The list is reloaded either way.
                        if (name.length() == 0) return;
                        if (!new File(cwd, name).mkdirs())
                            Ui.toast(ctx, Tr.t("Não foi possível criar a pasta"));
                        go(cwd);
                    }
                });
            }
        });
        paste.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                paste();
            }
        });
        rf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                go(cwd);
            }
        });
        col.addView(Ui.toolbar(ctx, up, home, root, nf, paste, rf),
                new LinearLayout.LayoutParams(-1, -2));

        pathView = Ui.label(ctx, "", 12, Ui.SUB);
        pathView.setPadding(dp(10), dp(4), dp(10), dp(4));
        pathView.setSingleLine(true);
        // Cutting the start of the text keeps the end of a long path, the current folder's name,
        // visible.
        pathView.setEllipsize(TextUtils.TruncateAt.START);
        col.addView(pathView, new LinearLayout.LayoutParams(-1, -2));

        ListView lv = new ListView(ctx);
        lv.setBackgroundColor(0xff262626);
        lv.setDivider(new ColorDrawable(0xff3a3a3a));
        lv.setDividerHeight(1);
        lv.setSelector(Ui.states(
                new ColorDrawable(0x00000000), new ColorDrawable(0x44e95420)));
        lv.setCacheColorHint(0);
        // The adapter is kept in a field because go() calls notifyDataSetChanged on it after
        // replacing items.
        lv.setAdapter(adapter = new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int i) {
                return items.get(i);
            }

            public long getItemId(int i) {
                return i;
            }

            public View getView(int i, View cv, ViewGroup p) {
                // Reuses the recycled view only when it is a Row; otherwise a new Row is built.
                Row row = cv instanceof Row ? (Row) cv : new Row(ctx);
                row.set(items.get(i));
                return row;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                File f = items.get(pos);
                if (f.isDirectory()) go(f);
                else ctx.openFile(f);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                // Returning true consumes the long press, so it is not also handled as a click.
                menu(items.get(pos));
                return true;
            }
        });
        // Height 0 with weight 1 lets the list take all the height left under the toolbar and the
        // path line.
        col.addView(lv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Must come after pathView and adapter are assigned, because go() writes to both. cwd
        // starts there even when it can't be listed, so Up and Refresh still have a folder.
        go(cwd = Environment.getExternalStorageDirectory());
        return col;
    }

    // Nome do ícone pela categoria do arquivo.
    static String iconFor(File f) {
        // Checks run in order and the first match wins, so folders get the folder icon whatever
        // their name. An extension that is in none of the lists falls through to the generic file
        // icon.
        if (f.isDirectory()) return "ft_folder";
        String e = Fs.ext(f.getName());
        if (Fs.in(e, "png", "jpg", "jpeg", "gif", "bmp", "webp")) return "ic_images";
        if (e.equals("pdf")) return "ic_pdf";
        if (Fs.in(e, "zip", "jar", "apk", "tar", "tgz", "gz")) return "ic_archive";
        if (Fs.in(e, "mp3", "mp4", "m4a", "3gp", "ogg", "wav", "mkv", "webm", "avi", "aac", "flac", "mid", "amr"))
            return "ic_media";
        if (Fs.in(e, "html", "htm")) return "ic_browser";
        if (Fs.in(e, "txt", "log", "md", "json", "xml", "csv", "ini", "conf", "sh", "java", "py", "js", "css", "c", "h", "cpp"))
            return "ic_editor";
        return "ft_file";
    }

    private class Row extends LinearLayout {
        final ImageView ic;
        final TextView name, info;

        Row(Context c) {
            super(c);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(10), dp(6), dp(10), dp(6));
            ic = new ImageView(c);
            ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout txt = new LinearLayout(c);
            txt.setOrientation(LinearLayout.VERTICAL);
            name = Ui.label(c, "", 14, Ui.TEXT);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            info = Ui.label(c, "", 11, Ui.SUB);
            info.setSingleLine(true);
            txt.addView(name);
            txt.addView(info);
            addView(ic, new LinearLayout.LayoutParams(dp(36), dp(36)));
            // Width 0 with weight 1 gives the text column all the width to the right of the 36dp
            // icon and its 12dp margin.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
            tp.leftMargin = dp(12);
            addView(txt, tp);
        }

        void set(File f) {
            ic.setImageDrawable(Ui.res(getContext(), iconFor(f)));
            name.setText(f.getName());
            // Folders show a label instead of a size, because File.length() is not a folder's
            // content size. Files show their formatted size, a separator, then the date as
            // dd/MM/yy HH:mm.
            info.setText((f.isDirectory() ? Tr.t("Pasta") : Fs.size(f.length())) + "  ·  "
                    + DateFormat.format("dd/MM/yy HH:mm", f.lastModified()));
        }
    }

    private void go(File d) {
        // Null or non-folder targets are ignored silently, and the current listing stays as it
        // was.
        if (d == null || !d.isDirectory()) return;
        File[] files = d.listFiles();
        // listFiles returns null when the folder cannot be read; the toast appears and cwd, items
        // and the title keep their old values.
        if (files == null) {
            Ui.toast(ctx, Tr.t("Sem permissão para abrir esta pasta"));
            return;
        }
        Arrays.sort(files, Fs.CMP);
        items.clear();
        items.addAll(Arrays.asList(files));
        cwd = d;
        pathView.setText(d.getAbsolutePath());
        // The root folder has an empty name, so "/" is shown in the title instead.
        setTitle(Tr.t("Arquivos — ") + (d.getName().length() == 0 ? "/" : d.getName()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the same dispatch as a list click, for callers outside this class.
     */
    void open(File f) {
        if (f.isDirectory()) go(f);
        else ctx.openFile(f);
    }

    private void menu(final File f) {
        String[] opts = {
            Tr.t("Abrir"), Tr.t("Copiar"), Tr.t("Mover"),
            Tr.t("Renomear"), Tr.t("Excluir"), Tr.t("Propriedades")
        };
        new AlertDialog.Builder(ctx).setTitle(f.getName()).setItems(opts,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Cases follow the order of opts: 0 is Open through 4, Delete, and default
                        // handles 5, Properties.
                        switch (which) {
                            case 0:
                                if (f.isDirectory()) go(f);
                                else ctx.openFile(f);
                                break;
                            case 1:
                                // Only the reference is stored; nothing is copied until Paste, so
                                // the item may change or vanish before then.
                                clip = f;
                                cut = false;
                                Ui.toast(ctx, Tr.t("Copiado — use Colar na pasta de destino"));
                                break;
                            case 2:
                                clip = f;
                                cut = true;
                                Ui.toast(ctx, Tr.t("Pronto para mover — use Colar na pasta de destino"));
                                break;
                            case 3:
                                rename(f);
                                break;
                            case 4:
                                delete(f);
                                break;
                            default:
                                props(f);
                        }
                    }
                }).show();
    }

    private void rename(final File f) {
        Ui.prompt(ctx, Tr.t("Renomear"), f.getName(), new Ui.Str() {
            public void got(String name) {
                // Empty names and names containing a slash are ignored without a message;
                // otherwise a failed renameTo shows a toast, and the folder is reloaded either
                // way.
                if (name.length() == 0 || name.contains("/")) return;
                if (!f.renameTo(new File(f.getParentFile(), name)))
                    Ui.toast(ctx, Tr.t("Não foi possível renomear"));
                go(cwd);
            }
        });
    }

    private void delete(final File f) {
        // Deletion starts only after confirmation and runs through Ui.async, with go(cwd) on
        // success and err on failure.
        Ui.confirm(ctx, Tr.t("Excluir \"") + f.getName() + "\""
                + (f.isDirectory() ? Tr.t(" e todo o conteúdo?") : "?"), new Runnable() {
            public void run() {
                Ui.async(new Ui.Job() {
                    public void run() {
                        Fs.delete(f);
                    }
                }, new Runnable() {
                    public void run() {
                        go(cwd);
                    }
                }, err);
            }
        });
    }

    private void props(final File f) {
        String msg = Tr.t("Caminho: ") + f.getAbsolutePath()
                + (f.isFile() ? Tr.t("\nTamanho: ") + Fs.size(f.length()) : "")
                + Tr.t("\nModificado: ") + DateFormat.format("dd/MM/yyyy HH:mm", f.lastModified())
                + Tr.t("\nLeitura: ") + (f.canRead() ? Tr.t("sim") : Tr.t("não"))
                + Tr.t("  Escrita: ") + (f.canWrite() ? Tr.t("sim") : Tr.t("não"));
        new AlertDialog.Builder(ctx).setTitle(f.getName()).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private File unique(File dst) {
        // A free name is returned unchanged. Otherwise _copiaN is inserted before the extension,
        // counting from 1: with photo.jpg and photo_copia1.jpg present, the result is
        // photo_copia2.jpg.
        if (!dst.exists()) return dst;
        String name = dst.getName(), ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the name, so .nomedia becomes .nomedia_copia1; a
        // name without a dot gets the suffix at its end.
        if (dot > 0) {
            ext = name.substring(dot);
            name = name.substring(0, dot);
        }
        // The loop has no upper bound and runs until it finds a name that does not exist.
        for (int k = 1; ; k++) {
            File f = new File(dst.getParentFile(), name + "_copia" + k + ext);
            if (!f.exists()) return f;
        }
    }

    private void paste() {
        if (clip == null) {
            Ui.toast(ctx, Tr.t("Nada para colar"));
            return;
        }
        // src, dst and move are captured before the background job starts, so choosing another
        // item or changing folder meanwhile does not alter what this paste does.
        final File src = clip;
        // A paste never overwrites anything: unique() picks a numbered name when needed, so
        // pasting into the source's own folder yields a new _copiaN item, even for a move.
        final File dst = unique(new File(cwd, src.getName()));
        final boolean move = cut;
        try {
            // Refuses to put a folder inside its own subtree: moving /sdcard/a into /sdcard/a/b
            // gives dst /sdcard/a/b/a, which starts with /sdcard/a/. The added separator keeps a
            // target inside a sibling such as /sdcard/ab from matching.
            if (src.isDirectory() && dst.getCanonicalPath()
                    .startsWith(src.getCanonicalPath() + File.separator)) {
                Ui.toast(ctx, Tr.t("Não dá para colar uma pasta dentro dela mesma"));
                return;
            }
        } catch (IOException ignored) {
        }
        // When getCanonicalPath throws, the guard above is skipped and the job still runs.
        Ui.async(new Ui.Job() {
            public void run() throws Exception {
                if (move) {
                    // A move first tries a plain rename. When the rename fails, the item is copied
                    // and the source deleted, and Fs.delete runs only if Fs.copy returns without
                    // throwing.
                    if (!src.renameTo(dst)) {
                        Fs.copy(src, dst);
                        Fs.delete(src);
                    }
                } else {
                    Fs.copy(src, dst);
                }
            }
        }, new Runnable() {
            public void run() {
                // After a move the source is gone, so the clip is cleared unless another item was
                // chosen meanwhile. After a copy it is kept.
                if (move && clip == src) clip = null;
                go(cwd);
            }
        }, err);
    }
}
