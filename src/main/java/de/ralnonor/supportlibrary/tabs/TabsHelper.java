/*
 * Picks a tabs helper subclass by the device's API level and keeps the given activity for
 * subclasses to use.
 */
package de.ralnonor.supportlibrary.tabs;

import android.app.Activity;
import android.os.Build;

public abstract class TabsHelper {

    protected Activity mActivity;

    public static TabsHelper createInstance(Activity activity) {
        // Checked from the highest level down, so 14 and above gets ICS, 11 to 13 Honeycomb, and
        // anything below 11 the base helper.
        if (Build.VERSION.SDK_INT >= 14) {
            return new TabsHelperICS(activity);
        } else if (Build.VERSION.SDK_INT >= 11) {
            return new TabsHelperHoneycomb(activity);
        } else {
            return new TabsHelperBase(activity);
        }
    }

    protected TabsHelper(Activity activity) {
        mActivity = activity;
    }



}
