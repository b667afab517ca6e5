package com.mivorio.dev245803.app668938;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's id is the string resource of its label in the manifest (0 when it has none), and
 * its name is that label.
 */
final class ActivityIds {

    private ActivityIds() {
    }

    static int getIndex(Context context) {
        return getId(context, context.getClass().getName());
    }

    static int getId(Context context, String className) {
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * An id of 0 names the app itself.
     */
    static String getName(Context context, int id) {
        return context.getString(id != 0 ? id : R.string.app_name);
    }
}
