/*
 * Helper that createInstance returns below API 11; it only stores the activity.
 */
package de.ralnonor.supportlibrary.tabs;

import android.app.Activity;

public class TabsHelperBase extends TabsHelper {

    protected TabsHelperBase(Activity activity) {
        super(activity);
    }

}
