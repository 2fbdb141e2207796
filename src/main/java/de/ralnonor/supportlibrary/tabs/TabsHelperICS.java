/*
 * Helper that createInstance returns from API 14 up; it only stores the activity.
 */
package de.ralnonor.supportlibrary.tabs;

import android.app.Activity;

public class TabsHelperICS extends TabsHelper {

    protected TabsHelperICS(Activity activity) {
        super(activity);
    }
}
