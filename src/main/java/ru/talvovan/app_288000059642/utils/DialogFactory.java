/*
 * Builds untitled AlertDialogs around a caller-supplied content view. One variant applies a given
 * style resource, and the other uses the context's default style.
 */
package ru.talvovan.app_288000059642.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class DialogFactory {
    
    
    /**
     * styleId goes to the AlertDialog.Builder theme constructor, and the title is cleared so that
     * only the content view shows.
     */
    public static Dialog createStyledDialog(Context context, int styleId, View dialogContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, styleId);
        builder.setTitle(null);
        builder.setView(dialogContent);
        return builder.create();
    }
    
    
    
    public static Dialog createDialog(Context context, View dialogContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setTitle(null);
        builder.setView(dialogContent);
        return builder.create();
    } //createDialog
    
}
