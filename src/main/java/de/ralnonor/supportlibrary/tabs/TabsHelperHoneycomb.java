/*
 * Helper that createInstance returns for API 11 through 13; it only stores the activity.
 */
package de.ralnonor.supportlibrary.tabs;

import android.app.Activity;

public class TabsHelperHoneycomb extends TabsHelper {

    protected TabsHelperHoneycomb(Activity activity) {
        super(activity);
    }

}
