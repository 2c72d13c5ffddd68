package com.galvano.platform.account.api.ui;

import android.app.Activity;

import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleWebActivity;

/**
 * Joyple's main screen.
 */
public class Application {

    /** True while the main page is open; JoypleActivityHelper clears it when the page returns. */
    public static boolean mainFlag = false;

    public static void main(Activity activity) {
        if (!mainFlag) {
            mainFlag = true;
            JoypleWebActivity.open(activity, "main", null, JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
        }
    }
}
