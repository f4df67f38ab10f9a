/*
 * Keeps the drawer's folders in SharedPreferences: the two built-in folders from SYS plus user
 * folders kept as a JSON array under "folders", each display name overridable by an "fn_<id>"
 * entry. An app's folder is an "fm_<key>" entry that falls back to the catalog's group when unset,
 * and members() gathers both sources and sorts them by label. Writers use commit(), so the change
 * is stored when they return. A malformed "folders" array is swallowed, leaving only what was read
 * before the error.
 */
package com.valrito;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pastas da gaveta: sistema "Escritório"/"Jogos"
 *  + criadas pelo usuário. Composição persistida em SharedPreferences "fm_<chave>". */
final class Folders {
    /**
     * Each row is {id, default label}; the id is what "fm_" entries store and the label is
     * translated only when no user name exists.
     */
    static final String[][] SYS = {{"office", "Escritório"}, {"games", "Jogos"}};

    static boolean exists(SharedPreferences p, String id) {
        // Goes through all(), so both built-in and user ids count, and every name is resolved
        // along the way.
        for (String[] f : all(p)) if (f[0].equals(id)) return true;
        return false;
    }

    static boolean isSystem(String id) {
        for (String[] s : SYS) if (s[0].equals(id)) return true;
        return false;
    }

    static ArrayList<String[]> all(SharedPreferences p) {
        ArrayList<String[]> l = new ArrayList<>();
        // Built-in folders always come first, in SYS order, ahead of user folders in creation
        // order.
        for (String[] s : SYS) l.add(new String[]{s[0], name(p, s[0], s[1])});
        try {
            JSONArray a = new JSONArray(p.getString("folders", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                l.add(new String[]{o.getString("id"), name(p, o.getString("id"), o.getString("name"))});
            }
        } catch (JSONException ignored) {}
        return l;
    }

    static String name(SharedPreferences p, String id) {
        for (String[] f : all(p)) if (f[0].equals(id)) return f[1];
        // An unknown id falls back to the id itself rather than null.
        return id;
    }

    /** Nome exibido da pasta: o nome dado pelo usuário vence; senão rótulo padrão traduzido. */
    private static String name(SharedPreferences p, String id, String def) {
        String n = p.getString("fn_" + id, null);
        return n != null ? n : Tr.t(def);
    }

    static String of(SharedPreferences p, String key) {
        String f = p.getString("fm_" + key, null);
        if (f != null) return f;
        AppDef d = Catalog.def(key);
        // An explicit entry wins even when it is "", which is how delete keeps former members from
        // falling back to their catalog group; "" means no folder.
        return d != null ? d.group : "";
    }

    static void put(SharedPreferences p, String key, String folder) {
        p.edit().putString("fm_" + key, folder).commit();
    }

    /** Membros efetivos: calculados (sistema) + manuais, ordenados por nome. */
    static ArrayList<String> members(Context c, SharedPreferences p, String id) {
        ArrayList<String> l = new ArrayList<>();
        // Apps in Apps.ALL are matched through of(), so a catalog group counts as membership
        // without any stored entry.
        for (AppDef d : Apps.ALL) if (id.equals(of(p, Catalog.key(d)))) l.add(Catalog.key(d));
        for (java.util.Map.Entry<String, ?> e : p.getAll().entrySet()) {
            String k = e.getKey();
            // substring(3) strips "fm_" to recover the "and:..." key; such entries are kept only
            // while Catalog.exists still finds that key.
            if (k.startsWith("fm_and:") && id.equals(e.getValue()) && Catalog.exists(c, k.substring(3)))
                l.add(k.substring(3));
        }
        // Case-insensitive order by displayed label, not by key.
        java.util.Collections.sort(l, (a, b) -> Catalog.label(c, a).compareToIgnoreCase(Catalog.label(c, b)));
        return l;
    }

    static String create(SharedPreferences p, String name) {
        // The id is "u" plus the current time in milliseconds, which also keeps it apart from the
        // SYS ids.
        String id = "u" + System.currentTimeMillis();
        try {
            JSONArray a = new JSONArray(p.getString("folders", "[]"));
            a.put(new JSONObject().put("id", id).put("name", name));
            p.edit().putString("folders", a.toString()).commit();
        } catch (JSONException ignored) {}
        return id;
    }

    /** Renomeia qualquer pasta (sistema inclusa) — valor do usuário vence o padrão. */
    static void rename(SharedPreferences p, String id, String name) {
        p.edit().putString("fn_" + id, name).commit();
    }

    /** Apaga pasta do usuário: app-membros ficam sem pasta e o nome guardado some. */
    static void delete(SharedPreferences p, String id) {
        // Built-in folders cannot be deleted; they can only be renamed.
        if (isSystem(id)) return;
        try {
            // Rebuilds the array without every entry carrying this id, so duplicates are removed
            // too.
            JSONArray a = new JSONArray(p.getString("folders", "[]")), n = new JSONArray();
            for (int i = 0; i < a.length(); i++)
                if (!a.getJSONObject(i).getString("id").equals(id)) n.put(a.getJSONObject(i));
            SharedPreferences.Editor ed = p.edit().putString("folders", n.toString())
                    .remove("fn_" + id);
            // Every app assigned here, including catalog-group apps stored explicitly, is set to
            // "" so it lands in no folder.
            for (java.util.Map.Entry<String, ?> e : p.getAll().entrySet())
                if (e.getKey().startsWith("fm_") && id.equals(e.getValue()))
                    ed.putString(e.getKey(), ""); // app volta pra sem-pasta
            // The folder removal, name removal and member resets are written in one commit.
            ed.commit();
        } catch (JSONException ignored) {}
    }
}
