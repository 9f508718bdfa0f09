/*
 * Shows a toast from a string resource, reusing the caller's Toast when one is passed in. The
 * caller should keep the returned Toast and pass it back next time so the same object is updated.
 */
package com.velnovio.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static Toast showToast(Context context, Toast toast, int resId, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, duration);
        } else {
            toast.setText(resId);
            toast.setDuration(duration);
        }
        toast.show();

        return toast;
    }
}
