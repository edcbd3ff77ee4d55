/*
 * Builds and shows a message dialog with a positive button and, only when the negative text is not
 * null, a negative button, each running the listener passed for it.
 */
package com.pritaria.dollartaxi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs of the screens: one button, or two when a negative text is given.
 */
public class PopupDialog {

    public static void showAlertDialog(Context context, String message, String positiveText, String negativeText,
                                       DialogInterface.OnClickListener onPositive,
                                       DialogInterface.OnClickListener onNegative) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(message);
        // Not cancelable, so back or an outside tap cannot close it; the dialog goes away only
        // through a button and its listener.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(positiveText, onPositive);
        // With a null negative text the dialog has one button and onNegative is ignored.
        if (negativeText != null)
            alertBuilder.setNegativeButton(negativeText, onNegative);
        alertBuilder.create().show();
    }
}
