/*
 * Edits one text file at a time in a monospace field, tracking whether the text differs from what
 * was last loaded or saved. The `loading` flag brackets programmatic `setText` calls so the text
 * watcher marks the document dirty only for user edits. New and Open pass through `guard`, which
 * asks before discarding unsaved text. Save falls back to Save As for an untitled document, and
 * `write` is the single place that records the file, clears `dirty` and runs an optional
 * follow-up. `askBeforeClose` chains a save into the close through that follow-up.
 */
package com.valrito;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

/**
 * Editor de texto — abre/edita/salva arquivos de texto.
 */
class TextEditorApp extends DeskApp {
    private EditText et;
    private File file;
    /**
     * True once the user has changed the text since the last open, new or successful write. It
     * drives the trailing asterisk in the title.
     */
    private boolean dirty;
    /**
     * True only while the code itself replaces the text, so that change is not counted as an edit.
     */
    private boolean loading;

    TextEditorApp(ValritoActivity ctx) { super(ctx, "editor"); }

    @Override String title() { return Tr.t("Editor de texto"); }
    @Override int defW() { return 620; }
    @Override int defH() { return 430; }

    @Override
    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        Button bNew = Ui.button(ctx, Tr.t("Novo"));
        Button bOpen = Ui.button(ctx, Tr.t("Abrir"));
        Button bSave = Ui.button(ctx, Tr.t("Salvar"));
        Button bSaveAs = Ui.button(ctx, Tr.t("Salvar como"));
        bNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { guard(new Runnable() { public void run() { newDoc(); } }); }
        });
        bOpen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guard(new Runnable() { public void run() {
                    // The picker opens in the folder of the current file. It gets null when the
                    // document is untitled.
                    Pick.file(ctx, file != null ? file.getParentFile() : null, null, new Pick.Cb() {
                        public void picked(File f) { open(f); }
                    });
                } });
            }
        });
        bSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { save(null); }
        });
        bSaveAs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveAs(null); }
        });
        col.addView(Ui.toolbar(ctx, bNew, bOpen, bSave, bSaveAs),
                new LinearLayout.LayoutParams(-1, -2));

        et = new EditText(ctx);
        et.setBackgroundColor(0xFF1E1E1E);
        et.setTextColor(0xFFE0E0E0);
        et.setTypeface(Typeface.MONOSPACE);
        et.setTextSize(13);
        et.setGravity(Gravity.TOP | Gravity.LEFT);
        et.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Only the first edit after a clean state updates the title. Later keystrokes find
                // `dirty` already true and do nothing.
                if (!loading && !dirty) { dirty = true; refreshTitle(); }
            }
        });
        col.addView(et, new LinearLayout.LayoutParams(-1, 0, 1f));
        return col;
    }

    private void refreshTitle() {
        setTitle("Editor — " + (file == null ? Tr.t("sem título") : file.getName()) + (dirty ? " *" : ""));
    }

    private void newDoc() {
        loading = true; et.setText(""); loading = false;
        file = null; dirty = false; refreshTitle();
    }

    @Override
    void open(File f) {
        // The limit is 2 × 1024 × 1024 = 2097152 bytes, checked against the file size before
        // anything is read.
        if (f.length() > 2L * 1024 * 1024) {
            Ui.toast(ctx, Tr.t("Arquivo grande demais para o editor (máx. 2 MB)")); return;
        }
        try {
            String text = Fs.readText(f);
            loading = true; et.setText(text); loading = false;
            // The file is recorded only after a successful read. A failed open leaves the current
            // document, its path and its dirty state unchanged.
            file = f; dirty = false; refreshTitle();
        } catch (IOException e) {
            Ui.toast(ctx, Tr.t("Erro ao abrir: ") + e.getMessage());
        }
    }

    private void save(Runnable then) {
        // An untitled document has no path yet, so it is routed to the prompt, and then is still
        // run if the write succeeds.
        if (file == null) { saveAs(then); return; }
        write(file, then);
    }

    private void saveAs(final Runnable then) {
        // Suggests the current path, or a default name under a `Valrito` folder on external
        // storage when the document is untitled.
        String start = file != null ? file.getAbsolutePath()
                : new File(Environment.getExternalStorageDirectory(), "Valrito/sem-titulo.txt").getAbsolutePath();
        Ui.prompt(ctx, Tr.t("Salvar como"), start, new Ui.Str() {
            // An empty answer writes nothing, so then never runs.
            public void got(String path) { if (path.length() > 0) write(new File(path), then); }
        });
    }

    /** then, when given, runs after a successful write. */
    private void write(File f, Runnable then) {
        try {
            Fs.writeText(f, et.getText().toString());
            // The written path becomes the document's file, so Save As switches later saves to the
            // new path.
            file = f; dirty = false; refreshTitle();
            Ui.toast(ctx, Tr.t("Salvo"));
            if (then != null) then.run();
        } catch (IOException e) {
            Ui.toast(ctx, Tr.t("Erro ao salvar: ") + e.getMessage());
        }
    }

    /** Roda ação se não há nada não salvo, ou se o usuário confirmar o descarte. */
    private void guard(final Runnable action) {
        // With nothing unsaved, the action runs at once without a dialog.
        if (!dirty) { action.run(); return; }
        new AlertDialog.Builder(ctx)
                .setMessage(Tr.t("Descartar as alterações não salvas?"))
                .setPositiveButton(Tr.t("Descartar"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { action.run(); }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    boolean askBeforeClose(final Runnable proceed) {
        // Returns false without any dialog when nothing is unsaved. Otherwise it returns true
        // after showing the dialog, and proceed runs only through Save or Discard.
        if (!dirty) return false;
        new AlertDialog.Builder(ctx)
                .setTitle(Tr.t("Salvar alterações?"))
                .setPositiveButton(Tr.t("Salvar"), new DialogInterface.OnClickListener() {
                    // Closes only after this save has written the file, once the path prompt of an
                    // untitled document is answered. A failed write or cancel keeps it open.
                    public void onClick(DialogInterface d, int w) { save(proceed); }
                })
                .setNegativeButton(Tr.t("Descartar"), new DialogInterface.OnClickListener() {
                    // Discarding closes at once without writing anything.
                    public void onClick(DialogInterface d, int w) { proceed.run(); }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
