/*
 * Builds the Settings window's content as a scrolling column of rounded cards. Each section calls
 * head(), which starts a new card and makes it the current one, so the views added after it land
 * in that card. The controls write values to ctx.prefs, call methods on ctx (wallpaper, clock
 * status, launcher, language), or open Android system settings screens through sys() and go().
 */
package com.valrito;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

class SettingsApp extends DeskApp {
    /**
     * col is the column inside the ScrollView. card is the most recently created section, and
     * head() replaces it.
     */
    private LinearLayout col, card;

    SettingsApp(ValritoActivity c) { super(c, "settings"); }

    @Override String title() { return Tr.t("Configurações"); }
    @Override int defW() { return 520; }
    @Override int defH() { return 460; }

    @Override
    @SuppressWarnings("deprecation")
    View createView() {
        ScrollView sv = new ScrollView(ctx);
        sv.setBackgroundColor(0xff262626);
        // col has to exist before the first head() call, because head() adds each new card to col.
        col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(12), dp(8), dp(12), dp(12));
        sv.addView(col);

        // ---- Sobre (ícone + info) ----
        head(Tr.t("Sobre o Valrito"));
        LinearLayout ab = Ui.row(ctx);
        ab.addView(Ui.img(ctx, "ic_launcher"), new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout tx = new LinearLayout(ctx); tx.setOrientation(LinearLayout.VERTICAL);
        tx.setPadding(dp(14), 0, 0, 0);
        tx.addView(Ui.label(ctx, "Valrito", 18, Ui.TEXT));
        tx.addView(Ui.label(ctx, Tr.t("Versão") + " " + version(), 13, Ui.SUB));
        tx.addView(Ui.label(ctx, Tr.t("Desenvolvedor") + ": Rafael Souza", 13, Ui.SUB));
        ab.addView(tx); card.addView(ab);

        // ---- Aparência ----
        head(Tr.t("Aparência"));
        LinearLayout w = Ui.row(ctx);
        final String[] wn = {"berinjela", "azul", "laranja", "escuro"};
        for (int i = 0; i < wn.length; i++) {
            // The listener captures this copy of the loop position, so thumbnail i passes i to
            // setWallpaper. Reordering wn changes which index each thumbnail sends.
            final int index = i;
            ImageView th = new ImageView(ctx);
            th.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each name becomes a drawable name such as "wp_azul", which matches the wp_ entries
            // in R.drawable.
            th.setImageBitmap(Ui.bitmapRes(ctx, "wp_" + wn[i], 160, true));
            th.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ctx.setWallpaper(index); } });
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(92), dp(58));
            tp.rightMargin = dp(8); w.addView(th, tp);
        }
        card.addView(w);
        Button img = Ui.button(ctx, Tr.t("Usar uma imagem como papel de parede..."));
        img.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Only files with these extensions are offered. Once a file is chosen, it goes
            // straight to setWallpaperFile.
            Pick.file(ctx, null, new String[]{"png", "jpg", "jpeg", "webp", "bmp"},
                new Pick.Cb() { @Override public void picked(File f) { ctx.setWallpaperFile(f); } });
        } });
        card.addView(img);
        CheckBox h24 = new CheckBox(ctx); h24.setText(Tr.t("Relógio de 24 horas")); h24.setTextColor(Ui.TEXT);
        // When "h24" has never been saved, the box starts checked, so the 24-hour clock is the
        // default.
        h24.setChecked(ctx.prefs.getBoolean("h24", true));
        h24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                // commit() writes synchronously, so updateStatus() on the next line reads the new
                // value.
                ctx.prefs.edit().putBoolean("h24", on).commit();
                ctx.updateStatus();
            }
        });
        card.addView(h24);

        // ---- Tela inicial ----
        head(Tr.t("Tela inicial"));
        Button home = Ui.button(ctx, Tr.t("Definir o Valrito como tela inicial"));
        home.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ctx.chooseLauncher(); } });
        card.addView(home);

        // ---- Configurações do sistema ----
        head(Tr.t("Configurações do Android"));
        LinearLayout r1 = Ui.row(ctx), r2 = Ui.row(ctx);
        sys(r1, "Wi-Fi", android.provider.Settings.ACTION_WIFI_SETTINGS);
        sys(r1, "Bluetooth", android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        sys(r1, Tr.t("Tela"), android.provider.Settings.ACTION_DISPLAY_SETTINGS);
        sys(r1, Tr.t("Som"), android.provider.Settings.ACTION_SOUND_SETTINGS);
        sys(r2, Tr.t("Armazenamento"), android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        sys(r2, "Apps", android.provider.Settings.ACTION_APPLICATION_SETTINGS);
        sys(r2, Tr.t("Data e hora"), android.provider.Settings.ACTION_DATE_SETTINGS);
        sys(r2, Tr.t("Todas"), android.provider.Settings.ACTION_SETTINGS);
        card.addView(r1); card.addView(r2);

        // ---- Idioma ----
        head(Tr.t("Idioma"));
        LinearLayout lg = Ui.row(ctx);
        // Each pair is a button label and the code passed to setLanguage. Only the label goes
        // through Tr.
        final String[][] langs = {{Tr.t("Automático"), "auto"}, {"Português", "pt"}, {"English", "en"}};
        for (final String[] l : langs) {
            Button b = Ui.button(ctx, l[0]);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ctx.setLanguage(l[1]); } });
            // -2 is WRAP_CONTENT for both width and height, so the buttons take only the space
            // they need in the row.
            lg.addView(b, new LinearLayout.LayoutParams(-2, -2));
        }
        card.addView(lg);

        // ---- Navegador ----
        head(Tr.t("Navegador"));
        // The engine status is read once, when the view is built. Pressing an engine button below
        // does not refresh this label.
        card.addView(Ui.label(ctx, Tr.t("Motor em uso") + ": " + Tr.t(Engines.status(ctx)), 13, Ui.TEXT));
        LinearLayout en = Ui.row(ctx);
        final String[][] engs = {{Tr.t("Automático"), "auto"}, {Tr.t("WebView do sistema"), "system"}};
        for (final String[] e : engs) {
            Button b = Ui.button(ctx, e[0]);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Saving a new engine choice also resets "xw_trying" to false. The toast tells the
                // user the choice applies to tabs opened later.
                ctx.prefs.edit().putString("engine", e[1]).putBoolean("xw_trying", false).commit();
                Ui.toast(ctx, Tr.t("Vale para as próximas abas"));
            } });
            en.addView(b, new LinearLayout.LayoutParams(-2, -2));
        }
        card.addView(en);

        // ---- Sobre este aparelho ----
        head(Tr.t("Sobre este aparelho"));
        TextView t = Ui.label(ctx, Device.info(ctx), 13, Ui.TEXT);
        card.addView(t);
        return sv;
    }

    /**
     * Returns the installed versionName. Any failure during the lookup gives "?" instead.
     */
    private String version() {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /**
     * Starts a new section: it creates a card, appends it to col, and adds the orange title as the
     * card's first child. Later card.addView calls fill this card until the next head().
     */
    private void head(String t) {
        card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundDrawable(Ui.rect(0xff343434, 10));
        card.setPadding(dp(14), dp(10), dp(14), dp(12));
        // -1 is MATCH_PARENT, so the card spans the column width, and its height wraps the
        // content. The 10dp top margin separates consecutive cards.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(10);
        col.addView(card, p);
        TextView x = Ui.label(ctx, t, 15, Ui.ORANGE);
        x.setPadding(0, 0, 0, dp(6)); card.addView(x);
    }

    /**
     * Adds a button to the given row that opens the system settings screen for the given Intent
     * action.
     */
    private void sys(LinearLayout row, String name, final String action) {
        Button b = Ui.button(ctx, name);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            go(new Intent(action));
        } });
        row.addView(b, new LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * If no activity can handle the intent, or starting it fails, the exception is caught and the
     * user sees a toast instead of a crash.
     */
    private void go(Intent i) {
        try { ctx.startActivity(i); }
        catch (Exception e) { Ui.toast(ctx, Tr.t("Não disponível neste aparelho")); }
    }
}
