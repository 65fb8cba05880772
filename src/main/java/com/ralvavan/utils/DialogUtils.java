/*
 * Builds and shows AlertDialogs straight away from the given context: a plain message with an OK
 * button, and a two-button question whose answer reaches a SimpleQuestionListener. Each call makes
 * a new dialog and keeps nothing between calls. Every callback comes from the dialog's own
 * listeners.
 */
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Callbacks for showSimpleQuestionDial; as this class calls them, the tag argument is always
     * null.
     */
    public interface SimpleQuestionListener {
        void dialogResponse(boolean positive, Object tag);

        void dialogCancelled(Object tag);
    }

    /**
     * An information dialog with one OK button; onClose (may be null) runs once the dialog is dismissed.
     */
    public static void showSimpleDialog(Context context, int iconRes, String title, String message, final Runnable onClose) {
        // The OK button has no click listener of its own. A press dismisses the dialog, so the
        // dismiss listener runs onClose however the dialog closes, by OK or by the back key.
        new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                }).show();
    }

    /**
     * A yes/no question; the listener gets the answer, or dialogCancelled when the dialog is cancelled (back key).
     */
    public static void showSimpleQuestionDial(Context context, int iconRes, String title, String message, String positiveLabel, String negativeLabel,
            final SimpleQuestionListener listener) {
        // Each way of closing calls the listener once: a button gives dialogResponse true or
        // false, and a cancel gives dialogCancelled. With a null listener the question is only a
        // notice.
        new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(message)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogResponse(true, null);
                        }
                    }
                })
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogResponse(false, null);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.dialogCancelled(null);
                        }
                    }
                }).show();
    }
}
