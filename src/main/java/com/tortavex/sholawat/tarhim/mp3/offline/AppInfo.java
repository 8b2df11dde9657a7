package com.tortavex.sholawat.tarhim.mp3.offline;

import android.content.Context;

/**
 * The application's name, for texts such as "Listening to Sholawat Tarhim".
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the label from the package manager when resId is 0 or -1. */
    public static String getAppName(Context context, int resId) {
        // Both 0 and -1 mean no resource id; the package manager's label also covers a label that
        // is given as plain text.
        if (resId == 0 || resId == -1) {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                    .toString();
        }
        return context.getString(resId);
    }
}
