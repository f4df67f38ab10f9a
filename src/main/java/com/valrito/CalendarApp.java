/*
 * Pairs a month view with one note per day: choosing a date builds a yyyymmdd key, shows the full
 * localized date and loads the note stored in ctx.prefs under "note_" plus that key. Every edit to
 * the note field is written back at once. The loading flag keeps the setText done while loading
 * from being saved as an edit, and the view opens on today.
 */
package com.valrito;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Calendar app: month view + per-day notes (persisted). */
class CalendarApp extends DeskApp {
    private TextView day;
    private EditText note;
    /**
     * Empty until the first select; createView calls select before returning, so edits always have
     * a date key.
     */
    private String key = "";
    /**
     * True only while select fills the note field.
     */
    private boolean loading;

    CalendarApp(ValritoActivity c) { super(c, "calendar"); }

    @Override String title() { return Tr.t("Calendário"); }
    @Override int defW() { return 420; }
    @Override int defH() { return 520; }

    @Override
    View createView() {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF262626);

        CalendarView cv = new CalendarView(ctx);
        cv.setShowWeekNumber(false);
        cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            public void onSelectedDayChange(CalendarView v, int y, int m, int d) {
                select(y, m, d);
            }
        });
        col.addView(cv, new LinearLayout.LayoutParams(-1, 0, 2f));

        day = Ui.label(ctx, "", 14, Ui.ORANGE);
        day.setGravity(Gravity.CENTER);
        day.setPadding(0, dp(6), 0, dp(4));
        col.addView(day, new LinearLayout.LayoutParams(-1, -2));

        note = new EditText(ctx);
        note.setHint(Tr.t("Anotações deste dia"));
        note.setHintTextColor(Ui.SUB);
        note.setTextColor(Ui.TEXT);
        note.setGravity(Gravity.TOP | Gravity.LEFT);
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable e) {
                if (loading) return;
                // Written synchronously on every change; cleared text is stored as an empty string
                // rather than removed.
                ctx.prefs.edit().putString("note_" + key, e.toString()).commit();
            }
        });
        col.addView(note, new LinearLayout.LayoutParams(-1, 0, 1f));

        Calendar c = Calendar.getInstance();
        select(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return col;
    }

    private void select(int y, int m, int d) {
        // Months arrive zero-based, so m + 1 is stored: month 0 with day 5 gives the "0105" part
        // of the key.
        key = String.format(Locale.US, "%04d%02d%02d", y, m + 1, d);
        Calendar c = Calendar.getInstance();
        c.set(y, m, d);
        day.setText(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(c.getTime()));
        // Set around setText because that call fires afterTextChanged, which would otherwise
        // re-save the loaded note.
        loading = true;
        note.setText(ctx.prefs.getString("note_" + key, ""));
        loading = false;
    }
}
