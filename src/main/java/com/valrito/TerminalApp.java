/*
 * Runs a long-lived `sh` process and shows its combined stdout and stderr in a scrolling text
 * view, with an input line for sending commands. `start` launches the shell and a background
 * reader thread that decodes its output and posts each chunk to `Ui.MAIN`. `send` writes a typed
 * line to the shell's stdin. `append` strips escape sequences, trims the shared buffer and redraws
 * the view. The Ctrl+C button calls `kill` and then `start`, which replaces the shell. `onClose`
 * sets `closed` and kills it for good.
 */
package com.valrito;

import android.graphics.Typeface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Terminal — um sh via ProcessBuilder; a saída é mostrada limpando
 * sequências ANSI mais básicas (cores etc.).
 */
class TerminalApp extends DeskApp {
    /**
     * Holds the cleaned output shown in out. `append` keeps it between 40000 and 60000 characters
     * once it has grown that far.
     */
    private final StringBuilder buf = new StringBuilder();
    private final ArrayList<String> hist = new ArrayList<String>();
    private TextView out;
    private ScrollView scroll;
    private EditText in;
    /**
     * The current shell, or null after `kill`. The reader thread compares its own process with
     * this field to tell a shell that exited by itself from one that was killed or replaced.
     */
    private Process process;
    private OutputStream stdin;
    /**
     * Set to `hist.size()` after each non-empty command, so the first Up press shows the newest
     * entry. Further presses walk back and stop at 0.
     */
    private int histIndex;
    /**
     * Set only by `onClose`, so no exit notice is posted once the window has been closed.
     */
    private boolean closed;

    TerminalApp(ValritoActivity ctx) { super(ctx, "terminal"); }

    @Override String title() { return "Terminal"; }
    @Override int defW() { return 640; }
    @Override int defH() { return 400; }

    @Override
    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF300A24);

        scroll = new ScrollView(ctx);
        out = new TextView(ctx);
        out.setTypeface(Typeface.MONOSPACE);
        out.setTextSize(13);
        out.setTextColor(Ui.TEXT);
        out.setPadding(dp(8), dp(6), dp(8), dp(6));
        out.setTextIsSelectable(true);
        scroll.addView(out);
        // Height 0 with weight 1 makes the output area fill whatever height the input row leaves
        // free.
        col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout row = Ui.row(ctx);
        in = new EditText(ctx);
        in.setSingleLine(true);
        in.setTypeface(Typeface.MONOSPACE);
        in.setTextColor(0xFFFFFFFF);
        in.setHint(Tr.t("comando"));
        in.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Any editor action, whatever its id, sends the line. The key listener covers hardware
        // Enter on key down.
        in.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) { send(); return true; }
        });
        in.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent e) {
                if (code == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN) { send(); return true; }
                return false;
            }
        });
        Button up = Ui.button(ctx, "\u2191");
        Button ctrlC = Ui.button(ctx, "Ctrl+C");
        Button clear = Ui.button(ctx, Tr.t("Limpar"));
        up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (hist.isEmpty()) return;
                histIndex = Math.max(0, histIndex - 1);
                in.setText(hist.get(histIndex));
                in.setSelection(in.length());
            }
        });
        ctrlC.setOnClickListener(new View.OnClickListener() {
            // This does not send a signal. It destroys the shell and starts a new one. The old
            // reader prints no exit notice because process no longer refers to its process.
            public void onClick(View v) { kill(); append(Tr.t("\n^C (shell reiniciado)\n")); start(); }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { buf.setLength(0); out.setText(""); }
        });
        row.addView(in, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(up, new LinearLayout.LayoutParams(-2, -2));
        row.addView(ctrlC, new LinearLayout.LayoutParams(-2, -2));
        row.addView(clear, new LinearLayout.LayoutParams(-2, -2));
        col.addView(row, new LinearLayout.LayoutParams(-1, -2));

        start();
        return col;
    }

    private void start() {
        try {
            final File home = Environment.getExternalStorageDirectory();
            ProcessBuilder pb = new ProcessBuilder("sh");
            // Merging stderr into stdout lets one reader thread show both streams in the order the
            // shell wrote them.
            pb.redirectErrorStream(true);
            pb.environment().put("HOME", home.getAbsolutePath());
            pb.environment().put("TERM", "dumb");
            pb.directory(home);
            final Process p = pb.start();
            process = p;
            stdin = p.getOutputStream();
            final InputStream input = p.getInputStream();
            new Thread(new Runnable() {
                public void run() {
                    char[] b = new char[4096];
                    try {
                        // The reader decodes across reads, so a character split between two
                        // reads stays whole.
                        java.io.Reader reader = new java.io.InputStreamReader(input, "UTF-8");
                        int n;
                        // The loop ends when the stream is exhausted. Each chunk goes through
                        // `Ui.MAIN` because `append` changes views and this thread is not the UI
                        // thread.
                        while ((n = reader.read(b)) > 0) {
                            final String chunk = new String(b, 0, n);
                            Ui.MAIN.post(new Runnable() { public void run() { append(chunk); } });
                        }
                    } catch (Exception ignore) {}
                    // A read error also lands here, so an exit notice appears only for the shell
                    // still current and a window still open.
                    if (!closed && p == process) {
                        Ui.MAIN.post(new Runnable() { public void run() { append(Tr.t("\n[processo encerrado]\n")); } });
                    }
                }
            }).start();
        } catch (Exception e) {
            append(Tr.t("Erro ao iniciar o shell: ") + e.getMessage() + "\n");
        }
    }

    private void send() {
        String cmd = in.getText().toString();
        in.setText("");
        append("$ " + cmd + "\n");
        // An empty line is still written, as a bare newline, but it is not added to history.
        if (cmd.length() > 0) { hist.add(cmd); histIndex = hist.size(); }
        try {
            stdin.write((cmd + "\n").getBytes("UTF-8"));
            stdin.flush();
        } catch (Exception e) {
            // Reached when the shell has exited and its stdin can no longer be written.
            append(Tr.t("[shell parado — toque em Ctrl+C para reiniciar]\n"));
        }
    }

    private void append(String s) {
        // limpa sequências ANSI mais comuns (CSI … letra) e o CR dos
        // terminais que usam CRLF
        s = s.replaceAll("\u001b\\[[0-9;?]*[ -/]*[@-~]", "");
        s = s.replace("\r", "");
        buf.append(s);
        // Past 60000 characters, the oldest text is dropped so the last 40000 remain. For example,
        // a length of 60010 deletes the first 20010 characters.
        if (buf.length() > 60000) buf.delete(0, buf.length() - 40000);
        out.setText(buf);
        scroll.post(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_DOWN); } });
    }

    private void kill() {
        // The field is cleared before `destroy`, so the old reader thread already sees a different
        // process when its stream ends.
        Process p = process; process = null;
        if (p != null) p.destroy();
    }

    @Override void onClose() { closed = true; kill(); }
}
