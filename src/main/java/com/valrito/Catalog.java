/*
 * Maps launch targets to string keys of two kinds, "app:" plus an internal app id or "and:" plus a
 * short flattened Android component name. It resolves each key to existence, label, icon and
 * launch. Each lookup tries def first and otherwise asks the PackageManager through comp. A key
 * with neither prefix makes both return null, so the PackageManager call throws and the catch
 * answers false, "?" or the system default icon.
 */
package com.valrito;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Catálogo de destinos lançáveis: apps nossos + qualquer app Android.
  * Id "app:&lt;id&gt;" ou "and:&lt;ComponentName&gt;". Ícones/rótulos reais. */
final class Catalog {
    static String key(AppDef a){return "app:"+a.id;}
    static String key(ComponentName c){return "and:"+c.flattenToShortString();}
    /**
     * substring(4) strips the four-character prefix.
     */
    static AppDef def(String id){return id.startsWith("app:")?Apps.byId(id.substring(4)):null;}
    static ComponentName comp(String id){
        return id.startsWith("and:")?ComponentName.unflattenFromString(id.substring(4)):null;
    }

    static boolean exists(Context c,String id){
        if(def(id)!=null)return true;
        // getActivityInfo throws for an uninstalled component or a null comp, which the catch
        // turns into false.
        try{c.getPackageManager().getActivityInfo(comp(id),0);return true;}
        catch(Exception e){return false;}
    }

    static String label(Context c,String id){
        AppDef a=def(id);
        if(a!=null)return Tr.t(a.name);
        try{return String.valueOf(c.getPackageManager().getActivityInfo(comp(id),0).loadLabel(c.getPackageManager()));}
        catch(Exception e){return "?";}
    }

    static Drawable drawable(Context c,String id){
        AppDef a=def(id);
        if(a!=null)return Ui.res(c,"ic_"+a.id);
        try{return c.getPackageManager().getActivityIcon(comp(id));}
        catch(Exception e){return c.getResources().getDrawable(android.R.drawable.sym_def_app_icon);}
    }

    static View icon(Context c,String id){return Ui.imgD(c,drawable(c,id));}

    static void launch(ValritoActivity act,String id){
        AppDef a=def(id);
        if(a!=null){act.launch(a,null);return;}
        try{
            // The new-task flag is set so the external app starts as its own task.
            Intent i=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(comp(id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            act.startActivity(i);
        }catch(Exception e){Ui.toast(act,Tr.t("Não foi possível abrir este aplicativo"));}
    }
}
