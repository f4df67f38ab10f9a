/*
 * Shows, extracts and creates archives. Open picks a file, and open() hands the listing to
 * Ui.async as a Job that fills a separate list; a completion Runnable then copies it into rows,
 * which back the adapter. Extract and ZIP creation follow the same prompt-then-async pattern,
 * reporting through the info label, with failures sent to err. The format is chosen only by the
 * lowercased file-name suffix: zip/jar/apk go through ZipFile, tar/tar.gz/tgz through TarIn over
 * tarStream, and a bare .gz is one file.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Compactados: lista o conteúdo de .zip/.jar/.apk, .tar, .tar.gz/.tgz e .gz,
 * extrai qualquer uma dessas (com proteção contra path-traversal) e cria ZIPs.
 */
class ArchiveApp extends DeskApp {

    /**
     * Backing list of the adapter; it is changed only in the completion Runnable, followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView info;
    /**
     * Null until the first open(); extract needs it, and its folder is where the next Open starts.
     */
    private File archive;

    /**
     * One failure callback shared by listing, extracting and zipping; it writes to info, so
     * createView must already have run.
     */
    private final Ui.Str err = new Ui.Str() { public void got(String s) { info.setText(Tr.t("Erro: ") + s); } };

    ArchiveApp(ValritoActivity c) { super(c, "archive"); }

    @Override String title() { return Tr.t("Compactados"); }
    @Override int defW() { return 600; }
    @Override int defH() { return 420; }

    @Override View createView() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        Button open = Ui.button(ctx, Tr.t("Abrir"));
        Button extract = Ui.button(ctx, Tr.t("Extrair tudo"));
        Button create = Ui.button(ctx, Tr.t("Criar ZIP"));
        info = Ui.label(ctx, Tr.t("Abra um arquivo .zip, .tar, .tgz ou .gz"), 12, Ui.SUB); info.setSingleLine(true);
        root.addView(Ui.toolbar(ctx, open, extract, create, info), new LinearLayout.LayoutParams(-1, -2));

        ListView list = new ListView(ctx);
        list.setBackgroundColor(0xFF262626);
        adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        open.setOnClickListener(new OnClickListener() { public void onClick(View v) {
            String[] exts = new String[]{ "zip", "jar", "apk", "tar", "tgz", "gz" };
            // Before the first open the picker gets a null start folder.
            Pick.file(ctx, archive != null ? archive.getParentFile() : null, exts, new Pick.Cb() {
                public void picked(File f) { open(f); } });
        } });
        extract.setOnClickListener(new OnClickListener() { public void onClick(View v) { extract(); } });
        create.setOnClickListener(new OnClickListener() { public void onClick(View v) { create(); } });
        return root;
    }

    @Override void open(File f) {
        // The archive is stored before the listing runs, so it stays selected for extract even if
        // the listing fails.
        archive = f; setTitle(Tr.t("Compactados — ") + f.getName());
        // The Job fills out, not rows, so the adapter's list changes only when the completion
        // Runnable copies the result in.
        info.setText(Tr.t("Lendo...")); final ArrayList<String> out = new ArrayList<String>();
        Ui.async(new Ui.Job() { public void run() throws Exception { list(f, out); } },
            new Runnable() { public void run() {
                rows.clear(); rows.addAll(out); adapter.notifyDataSetChanged();
                info.setText("  " + out.size() + Tr.t(" item(ns)  —  ") + Fs.size(f.length())); } }, err);
    }

    /**
     * Callers pass lowercased names, so "Backup.TAR.GZ" matches ".tar.gz" in isTar; a bare ".gz"
     * matches neither test.
     */
    private static boolean isZip(String n) { return n.endsWith(".zip") || n.endsWith(".jar") || n.endsWith(".apk"); }
    private static boolean isTar(String n) { return n.endsWith(".tar") || n.endsWith(".tar.gz") || n.endsWith(".tgz"); }

    /** Stream de entrada do .tar, decompactando GZIP quando for .tar.gz/.tgz ou .gz. */
    private static InputStream tarStream(File f, String lower) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        // Anything here that is not plain .tar is .tar.gz, .tgz or .gz, so it is wrapped in GZIP.
        // A bad gzip header throws, so the file is closed before passing that on.
        try {
            return lower.endsWith(".tar") ? in : new GZIPInputStream(in);
        } catch (IOException e) { in.close(); throw e; }
    }

    private static void list(File f, ArrayList<String> out) throws IOException {
        String n = f.getName().toLowerCase(Locale.US);
        // isTar is tested before the bare .gz branch, so "x.tar.gz" is listed as a tar and not as
        // a single gz file.
        if (isZip(n)) {
            ZipFile zf = new ZipFile(f);
            try {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    // Directories get no size. ZipEntry.getSize can be -1 when the size is
                    // unknown, and that value goes to Fs.size as it is.
                    out.add(e.getName() + (e.isDirectory() ? "" : ("   (" + Fs.size(e.getSize()) + ")")));
                }
            } finally { zf.close(); }
        } else if (isTar(n)) {
            TarIn ti = new TarIn(tarStream(f, n));
            try {
                while (ti.next()) out.add(ti.name + (ti.dir ? "" : ("   (" + Fs.size(ti.size) + ")")));
            } finally { ti.close(); }
        } else if (n.endsWith(".gz")) {
            // Drops the last three characters, e.g. "notes.txt.gz" becomes "notes.txt".
            out.add(f.getName().substring(0, f.getName().length() - 3));   // gz simples: 1 arquivo
        } else throw new IOException(Tr.t("Formato não suportado (use ZIP, TAR, TGZ ou GZ)"));
    }

    private void extract() {
        if (archive == null) { Ui.toast(ctx, Tr.t("Abra um arquivo primeiro")); return; }
        String base = archive.getName(); int d = base.indexOf('.');
        // The base is cut at the first dot, so "a.b.tar.gz" suggests "a_extraido". A name starting
        // with a dot, like ".x.zip", keeps the whole name because d is 0.
        base = d > 0 ? base.substring(0, d) : base;
        String suggest = new File(archive.getParentFile(), base + "_extraido").getAbsolutePath();
        // The file is captured now, so opening another archive before the prompt is answered does
        // not change what gets extracted.
        final File src = archive;
        Ui.prompt(ctx, Tr.t("Extrair para a pasta"), suggest, new Ui.Str() { public void got(final String s) {
            info.setText(Tr.t("Extraindo..."));
            Ui.async(new Ui.Job() { public void run() throws Exception { extractInto(src, new File(s)); } },
                new Runnable() { public void run() { info.setText(Tr.t("Extraído em ") + s); } }, err);
        } });
    }

    /** Caminho dentro do destino, recusando entradas que escapam (../).
     *  Devolve null quando deve ser ignorado. */
    private static File safe(File dest, String base, String entry) throws IOException {
        File out = new File(dest, entry);
        // The canonical path resolves ".." and links. With dest /x/out, entry "../evil" becomes
        // /x/evil and is skipped. Adding the separator keeps /x/out2 from matching /x/out.
        String cp = out.getCanonicalPath();
        return (cp.equals(base) || cp.startsWith(base + File.separator)) ? out : null;
    }

    private static void extractInto(File f, File dest) throws IOException {
        dest.mkdirs();
        // The canonical destination is computed once and each entry is compared with it in safe().
        String base = dest.getCanonicalPath();
        String n = f.getName().toLowerCase(Locale.US);
        if (isZip(n)) {
            ZipFile zf = new ZipFile(f);
            try {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    File out = safe(dest, base, e.getName()); if (out == null) continue;
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    InputStream in = zf.getInputStream(e);
                    try { Fs.copyStream(in, out); } finally { in.close(); }
                }
            } finally { zf.close(); }
        } else if (isTar(n)) {
            TarIn ti = new TarIn(tarStream(f, n));
            try {
                while (ti.next()) {
                    File out = safe(dest, base, ti.name); if (out == null) continue;
                    // Directory entries only create folders; nothing is written for them.
                    if (ti.dir) { out.mkdirs(); continue; }
                    // Only entries with the regular flag set are written; all others are passed
                    // over.
                    if (!ti.regular) continue;   // ignora o que não é arquivo comum
                    // A file entry may come before any entry for its folder, so the parent folders
                    // are created here.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try { ti.copyTo(os); } finally { os.close(); }
                }
            } finally { ti.close(); }
        } else if (n.endsWith(".gz")) {
            InputStream in = tarStream(f, n);
            // The output name is the archive's own name minus ".gz", written straight under dest,
            // matching the single name that list shows.
            try { Fs.copyStream(in, new File(dest, f.getName().substring(0, f.getName().length() - 3))); }
            finally { in.close(); }
        } else throw new IOException(Tr.t("Formato não suportado"));
    }

    private void create() {
        new AlertDialog.Builder(ctx).setTitle(Tr.t("Criar ZIP")).setItems(new String[]{ Tr.t("De uma pasta"), Tr.t("De um arquivo") },
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Pick.Cb after = new Pick.Cb() { public void picked(File src) { zipPrompt(src); } };
                    File start = Environment.getExternalStorageDirectory();
                    // Choice 0 picks a folder and 1 a file; both start at the external storage
                    // root, and the file picker gets no extension filter.
                    if (which == 0) Pick.dir(ctx, start, after); else Pick.file(ctx, start, null, after);
                } }).show();
    }

    private void zipPrompt(File src) {
        // Suggests a ZIP beside the source, e.g. folder /a/docs gives /a/docs.zip.
        String sugg = new File(src.getParentFile(), src.getName() + ".zip").getAbsolutePath();
        Ui.prompt(ctx, Tr.t("Salvar ZIP em"), sugg, new Ui.Str() { public void got(final String s) {
            info.setText(Tr.t("Compactando..."));
            Ui.async(new Ui.Job() { public void run() throws Exception {
                File dest = new File(s);
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
                // The stream is closed in finally even when add throws.
                try { add(zos, src, src.getName(), dest); } finally { zos.close(); }
            } }, new Runnable() { public void run() { info.setText(Tr.t("ZIP criado: ") + s); } }, err);
        } });
    }

    private static void add(ZipOutputStream zos, File f, String path, File skip) throws IOException {
        // Skipping the destination keeps the ZIP being written from being added into itself when
        // it is saved inside the source folder.
        if (f.equals(skip)) return;
        if (f.isDirectory()) {
            // Folder entries end with "/", and every path starts with the source name, e.g.
            // "docs/" then "docs/a.txt". When listFiles returns null, only the folder entry is
            // written.
            zos.putNextEntry(new ZipEntry(path + "/")); zos.closeEntry();
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) add(zos, k, path + "/" + k.getName(), skip);
        } else {
            zos.putNextEntry(new ZipEntry(path));
            InputStream in = new FileInputStream(f);
            // Copies in 16 KiB chunks until read returns -1 at end of file.
            try { byte[] b = new byte[16384]; int r; while ((r = in.read(b)) > 0) zos.write(b, 0, r); }
            finally { in.close(); }
            zos.closeEntry();
        }
    }
}
