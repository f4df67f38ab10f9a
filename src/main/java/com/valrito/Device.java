/*
 * Reports device facts. neon() scans /proc/cpuinfo for a features line that names NEON or ASIMD.
 * info() builds newline-separated text with the maker and model, the Android release and API
 * level, the CPU ABIs, the NEON result, the screen size and density, and the per-app memory class.
 */
package com.valrito;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/**
 * Leituras do aparelho: modelo, versão do Android, CPU, tela e memória.
 */
final class Device {

    /** Este processador tem NEON (ou ASIMD, como aparece nos processadores 64-bit)? */
    static boolean neon() {
        // Any failure opening or reading the file ends here with false, as does a file with no
        // matching line.
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.toLowerCase(Locale.US);
                    if (line.startsWith("features")) {
                        // The lowercased line is matched with a leading space; for example
                        // "features : fp asimd evtstrm" returns true.
                        if (line.contains(" neon") || line.contains(" asimd")) return true;
                    }
                }
            } finally {
                br.close();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Texto com os dados do aparelho, um por linha. */
    static String info(Context c) {
        DisplayMetrics d = c.getResources().getDisplayMetrics();
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Density is a scale over 160 dpi, so 2.0 gives 320; the second ABI is appended only when
        // it is non-empty.
        return Tr.t("Modelo: ") + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nCPU (ABI): " + Build.CPU_ABI
                + (Build.CPU_ABI2 != null && Build.CPU_ABI2.length() > 0 ? ", " + Build.CPU_ABI2 : "")
                + "\nNEON: " + Tr.t(neon() ? "sim" : "não (o Valrito usa só Java, funciona igual)")
                + Tr.t("\nTela: ") + d.widthPixels + "x" + d.heightPixels + " px, "
                + (int) (d.density * 160f) + " dpi"
                + Tr.t("\nMemória por app: ") + am.getMemoryClass() + " MB";
    }
}
