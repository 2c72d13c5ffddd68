package com.facebook;

import android.app.Activity;

/**
 * Stand-in for the Facebook login screen. Session.openForRead starts it for result with
 * {@link Session#DEFAULT_AUTHORIZE_ACTIVITY_CODE}; whoever plays the user ends it with RESULT_OK and
 * the access token in {@link #ACCESS_TOKEN}, with RESULT_CANCELED, or with a failure text in
 * {@link #ERROR}.
 */
public class LoginActivity extends Activity {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String ERROR = "error";
}
