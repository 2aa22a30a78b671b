/*
 * Static helpers for the app's display name: one reads the label resource id from ApplicationInfo,
 * and the other resolves an id that the caller stored to its string.
 */
package com.teldeto.deutschrap;

import android.content.Context;

/**
 * The app's name, as its manifest labels it.
 */
final class AppIdentity {

    private AppIdentity() {
    }

    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
