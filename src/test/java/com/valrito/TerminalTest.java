/*
 * Exercises the terminal app inside a Robolectric activity by typing into its input, sending it
 * with the IME send action and reading the output pane. The helpers in, out and run locate those
 * views by position among the view's descendants, and out waits on the shell's output. Two tests
 * cover running a command, recalling earlier commands with the first button, interrupting with
 * Ctrl+C, clearing the output, and what happens once the shell has exited.
 */
package com.valrito;

import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TerminalTest {
    static EditText in(View v) { return Drive.all(v, EditText.class).get(0); }

    /** The output once it shows want (the shell answers from another process). */
    static String out(View v, String want) throws Exception {
        // The output pane is the second TextView under the terminal view; up to 20 settle rounds
        // give the shell's output time to arrive, and the text is returned even if want never
        // shows up.
        TextView o = Drive.all(v, TextView.class).get(1);
        for (int i = 0; i < 20 && !o.getText().toString().contains(want); i++) Start.settle();
        return o.getText().toString();
    }

    static void run(View v, String cmd) throws Exception {
        in(v).setText(cmd);
        // Sending with IME_ACTION_SEND is what submits the line, so setting the text alone runs
        // nothing.
        in(v).onEditorAction(EditorInfo.IME_ACTION_SEND);
        Start.settle();
    }

    @Test
    public void runRecallCtrlCClear() throws Exception {
        ValritoActivity a = Start.start();
        View v = Drive.view(Drive.open(a, "terminal"));
        run(v, "echo hi$((40+2))");
        // Output echoes the prompt and the typed line before the result, so the shell, not the
        // app, expands $((40+2)) to 42.
        assertTrue(out(v, "hi42"), out(v, "hi42").contains("$ echo hi$((40+2))\nhi42\n"));
        Drive.all(v, Button.class).get(0).performClick();   // ↑
        assertEquals("echo hi$((40+2))", in(v).getText().toString());
        run(v, "sleep 30; echo late");
        Drive.tap(v, "Ctrl+C");
        run(v, "echo again");
        String o = out(v, "again\n");
        // Interrupting the sleep restarts the shell, so the pending echo late never prints and the
        // next command runs in the fresh shell.
        assertTrue(o, o.contains(Tr.t("\n^C (shell reiniciado)\n")) && o.endsWith("$ echo again\nagain\n"));
        assertFalse(o.contains("\nlate"));
        Drive.tap(v, "Limpar");
        assertEquals("", out(v, ""));
    }

    @Test
    public void historyAndStoppedShell() throws Exception {
        ValritoActivity a = Start.start();
        View v = Drive.view(Drive.open(a, "terminal"));
        Button up = Drive.all(v, Button.class).get(0);
        up.performClick();
        // With no history yet, the recall button leaves the input empty.
        assertEquals("", in(v).getText().toString());
        run(v, "true");
        // The empty line does not enter the history, so one press recalls false and two more reach
        // true, with the third press staying on the oldest entry.
        run(v, "");
        run(v, "false");
        up.performClick();
        assertEquals("false", in(v).getText().toString());
        up.performClick();
        up.performClick();
        assertEquals("true", in(v).getText().toString());
        run(v, "exit");
        assertTrue(out(v, Tr.t("\n[processo encerrado]\n")).endsWith(Tr.t("\n[processo encerrado]\n")));
        run(v, "echo no");
        // After exit, further commands are not run; the output instead ends with the stopped-shell
        // notice.
        assertTrue(out(v, "parado").endsWith(Tr.t("[shell parado — toque em Ctrl+C para reiniciar]\n")));
    }
}
