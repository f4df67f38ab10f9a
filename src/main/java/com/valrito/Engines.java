package com.valrito;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Escolha do motor de navegação. No modo automático usa o Crosswalk se ele estiver no APK, o aparelho
 * tiver NEON e o Android for até a API 20; senão usa o WebView do sistema. A flag "xw_trying" marca
 * uma tentativa de iniciar o Crosswalk, para não repetir uma que já falhou.
 */
final class Engines {

    /** A classe do Crosswalk está no APK deste build? */
    static boolean xwalkPresent() {
        try {
            Class.forName("org.xwalk.core.XWalkView");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Crosswalk é o motor padrão aqui? Só até a API 20; dali pra cima fica o WebView do sistema. */
    static boolean useXwalk(ValritoActivity a) {
        // Device.neon() reads /proc/cpuinfo on every call, so it runs last and only after the
        // cheaper checks pass.
        return a.prefs.getString("engine", "auto").equals("auto")
                && Build.VERSION.SDK_INT <= 20
                && xwalkPresent()
                && Device.neon();
    }

    /** Cria o motor, levando em conta a flag de tentativa. */
    static WebEngine create(ValritoActivity a, WebEngine.Host host) {
        // A flag still set here means create() set it and xwalkOk() never cleared it, so the last
        // Crosswalk start never finished. The engine is switched to "system" for good, so auto
        // mode stops retrying.
        if (a.prefs.getBoolean("xw_trying", false)) {
            // a tentativa anterior não chegou a confirmar o Crosswalk: passa para o WebView do sistema e avisa.
            a.prefs.edit().putBoolean("xw_trying", false).putString("engine", "system").commit();
            Ui.toast(a, Tr.t("O Crosswalk falhou antes; usando o WebView do sistema"));
        } else if (useXwalk(a)) {
            // Set and committed before construction, so a crash inside XWalkEngine leaves the flag
            // set for the next start.
            a.prefs.edit().putBoolean("xw_trying", true).commit();
            try {
                return new XWalkEngine(a, host);
            } catch (Throwable t) {
                // A thrown error, unlike a crash, clears the flag and falls back for this run
                // only. The "auto" setting is kept.
                a.prefs.edit().putBoolean("xw_trying", false).commit();
            }
        }
        return new SystemEngine(a, host);
    }

    /** O Crosswalk iniciou: limpa a flag de tentativa. */
    static void xwalkOk(ValritoActivity a) {
        if (a.prefs.getBoolean("xw_trying", false)) a.prefs.edit().putBoolean("xw_trying", false).commit();
    }

    /** Descrição do motor em uso. */
    static String status(ValritoActivity a) {
        if (a.prefs.getString("engine", "auto").equals("system"))
            return Tr.t("WebView do sistema (escolhido por você)");
        // Checked in the same order as useXwalk(), so the message names the first reason Crosswalk
        // is not used.
        if (!xwalkPresent()) return Tr.t("WebView do sistema (este APK não inclui o Crosswalk)");
        if (Build.VERSION.SDK_INT > 20) return Tr.t("WebView do sistema (Android 5+ tem um WebView atualizável)");
        if (!Device.neon()) return Tr.t("WebView do sistema (este aparelho não tem NEON)");
        return "Crosswalk";
    }

    /** Baixa pelo DownloadManager do sistema, para a pasta Downloads. */
    static void download(Context c, String url, String ua, String cd, String mime) {
        // Any exception, e.g. a non-HTTP URI rejected by Request, becomes a toast instead of
        // propagating.
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.setMimeType(mime);
            r.addRequestHeader("User-Agent", ua);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name comes from Content-Disposition when present, otherwise from the URL
            // and mime type.
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, cd, mime));
            ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(r);
            Ui.toast(c, Tr.t("Baixando para Downloads..."));
        } catch (Exception e) {
            Ui.toast(c, Tr.t("Não foi possível baixar"));
        }
    }
}
