/*
 * Holds at most one progress dialog at a time, in a singleton made on first use. show closes any
 * open dialog before building a new one on the given context. hide and dismiss both close it and
 * drop the reference.
 */
package com.mobile.androidapprecharge;

import android.app.ProgressDialog;
import android.content.Context;

// One progress dialog shared by the screens
public class ProgressHelper {

    private static ProgressHelper instance;
    private ProgressDialog dialog;

    /**
     * Synchronized so two threads can't each create their own instance.
     */
    public static synchronized ProgressHelper getInstance() {
        if (instance == null) {
            instance = new ProgressHelper();
        }
        return instance;
    }

    public void show(Context context, String message, boolean cancelable) {
        hide();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        dialog = null;
    }

    public void dismiss() {
        hide();
    }
}
