/*
 * Signs a user in with Google through JoypleGPGHelper, fetches an OAuth access token for that
 * account on a background task, and hands the token to the platform's login or to a server-side
 * verification. thirdPartyLogin builds the helper's API client around mSignInListener, and
 * googleLogin then connects it or runs the Play services check. When sign-in succeeds, the
 * listener stores the account name and starts accountInfoAccessTask. The task's onPostExecute
 * chooses the next step from the request code saved in the static mServiceType: 1 calls
 * Joyple.authorize, and 2 calls verifyGoogleAccounts and then connectGoogleAccounts. authorize is
 * a separate server path: it restores tokens on success and expires the session on error.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder class creates the singleton lazily, but the public constructor still allows other
 * instances; each has its own account and activity fields but shares the static mServiceType and
 * googleToken.
 */
public class AuthClientGoogle extends AuthClient {
    private final String TAG = "[AuthClientGoogle]";

    public static AuthClientGoogle getInstance() {
        return AuthClientHolder.instance;
    }

    private static final class AuthClientHolder {
        public static final AuthClientGoogle instance = new AuthClientGoogle();
    }

    public AuthClientGoogle() {
    }

    /*
     * Variables
     */
    private String mCurrentAccount;

    /**
     * Set only by googleLogin. While it is null, accountInfoAccessTask reports ACCESS_FAILED
     * instead of starting a fetch, so calling getToken before any googleLogin fails this way.
     */
    private Activity mActivity;
    /**
     * The same value 1 is used three ways: as the mServiceType that sends a fetched token to
     * Joyple.authorize, as the request code for the recovery screen, and as a code
     * onActivityResult forwards to the helper.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;

    /**
     * Sent as the "on" parameter of the on/off call once the server has accepted the Google token.
     */
    private static final int ACCOUNT_ON = 1;

    /**
     * Holds the last requestCode given to googleLogin, or 1 after getToken. Each task copies it
     * when created, so a later change does not redirect a fetch already running.
     */
    static int mServiceType;

    /**
     * Holds the last token fetched. The next fetchToken clears it from Google's cache first, and
     * getToken returns it.
     */
    static String googleToken;

    /**
     * Builds the scope string from the "oauth2:" prefix followed by the scopes joined with single
     * spaces, which is the format GoogleAuthUtil.getToken expects for an access token.
     */
    private static final String ACCESS_SCOPE = "oauth2:" + TextUtils.join(" ", new String[]{
            "https://www.googleapis.com/auth/plus.login",
            "https://www.googleapis.com/auth/plus.me",
            "profile",
            "https://www.googleapis.com/auth/userinfo.email"
    });

    /**
     * On failure, reports ACCESS_FAILED with the helper's exception and hides the progress UI. On
     * success, reads the account name and starts the token fetch.
     */
    private JoypleGPGHelper.JoypleGPGSignListener mSignInListener = new JoypleGPGHelper.JoypleGPGSignListener() {
        @Override
        public void onSignInResult(boolean isSuccess, JoypleException exception) {
            Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnected() ");
            if (!isSuccess) {
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED, exception);
                Joyple.getInstance().hideProgress();
                return;
            }

            mCurrentAccount = JoypleGPGHelper.getInstance().getAccountName();
            Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnected() mCurrentEmail: " + mCurrentAccount);
            // A null account name ends here with only a log line, so joypleStatusCallback receives
            // nothing on this path.
            if (mCurrentAccount != null) { // check login info
                accountInfoAccessTask();
            } else {
                Logger.d(TAG + " GoogleApiClient.ConnectionCallbacks onConnected()!!!");
            }
        }
    };


    @Override
    public void authorize(Context context, Map<String, Object> innerUserData,
                          final TokenManager.TokenListener tokenListener) {
        // Both arguments are checked before any state changes, so a rejected call leaves context
        // untouched.
        if (innerUserData == null) {
            throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
        }

        if(tokenListener == null) {
            throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
        }

        // Kept in the inherited context field before the request is sent.
        this.context = context;
        // [START] make request
        Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI,
                innerUserData, new ObjectCallback<JoypleToken>() {

                    @Override
                    public void onComplete(JoypleToken tokens, Response response) {
                        doTokenRestore(tokens, tokenListener);
                    }

                    @Override
                    public void onError(Response response) {
                        // Errors go through this class's handleException, which also expires the
                        // session and clears the stored account.
                        handleException(response);
                    }
                });
        Logger.i(TAG + " authorizationCallback GOOGLE !!!!!!!!!!!!!!!!!!!!!!!!!!");
        JoypleAPI.requestAPI(request);
    }

    @Override
    AuthType getAuthType() {
        return AuthType.GOOGLE;
    }

    @Override
    final void notifySessionStatus() {
        Logger.d(TAG + "notify Session status");
        // The auth type is set before the callback, so the receiver already sees GOOGLE as the
        // active type.
        joyple.setAuthType(getAuthType());
        joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
    }


    @Override
    final synchronized void handleException(Response response) {
        // The base handling runs first, then doExpiresSession, which ends in expires(). Because
        // the method is synchronized, concurrent error responses are handled one at a time on this
        // instance.
        super.handleException(response);
        doExpiresSession();
        Logger.i("[AuthClientGoogle], Google session expires() called");
    }


    @Override
    final void doExpiresSession() {
        // After the base expiry, mCurrentAccount becomes empty. accountInfoAccessTask then reports
        // ACCESS_FAILED until the sign-in listener stores a new name.
        super.doExpiresSession();
        expires();
        Logger.i("[AuthClientGoogle], Google doExpiresSession() called. expires() called.");
    }

    @Override
    public void thirdPartyLogin(Activity activity, int requestCode, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        // Stored first because the sign-in listener and the token task both report through this
        // callback.
        this.joypleStatusCallback = joypleStatusCallback;
        Logger.d("thidPartyLogin!!!");
        //Initialize SignCompleteListener to ApiClient Build. do not call methods before build.
        int gpgRequests = JoypleGPGHelper.CLIENT_PLUS;

        // gpgRequests is a bit set starting with Plus. Outside GOOGLE_BETA, games is added when
        // the user is not yet logged in or the helper already holds the games scope.
        if (Galvano.getMarket() != GameInfoManager.Market.GOOGLE_BETA) {
            if (!Joyple.getInstance().isAlreadyLogin() || JoypleGPGHelper.getInstance().hasGamesScope()) {
                Logger.d("PLUS + GAMES");
                gpgRequests = gpgRequests | JoypleGPGHelper.CLIENT_GAMES;
            }
        }

        JoypleGPGHelper.getInstance().createApiClientBuilder(activity, gpgRequests, mSignInListener);
        googleLogin(activity, requestCode);
    }

    /**
     * Stores the activity and request code that a later token fetch will use. If Play services are
     * available it connects, and the result arrives in mSignInListener; otherwise the helper runs
     * its availability check and reports through joypleStatusCallback.
     */
    public void googleLogin(Activity activity, int requestCode) {

        Logger.d(TAG + " activity:" + activity);

        mActivity = activity;
        // This code decides what onPostExecute does with a token. For example, 1 leads to
        // Joyple.authorize and 2 to verifyGoogleAccounts; any other value stores the token and
        // makes no further call.
        mServiceType = requestCode;
        if (JoypleGPGHelper.getInstance().isGooglePlayServicesAvailableState(mActivity)) {
            Logger.d(TAG + " isGooglePlayServicesAvailable SUCCESS!!!!!!!!!!!!!!!!!!!!!!");
            JoypleGPGHelper.getInstance().connect();
        } else {
            Logger.d(TAG + " isGooglePlayServicesAvailable false!!!!!!!!!!!!!!!!!!!!!!");
            JoypleGPGHelper.getInstance().checkGooglePlayServicesAvailable(mActivity, joypleStatusCallback);
        }
    }

    @Override
    public boolean isLogin() {
        return isGoogleLogin();
    }

    public boolean isGoogleLogin() {
        // Reflects only the helper's connection state, not whether a token has been fetched.
        return JoypleGPGHelper.getInstance().isConnected();
    }

    public void expires() {
        // Set to an empty string rather than null; accountInfoAccessTask treats both as no
        // account.
        mCurrentAccount = "";
        Logger.d(TAG + " expires()");
    }

    @Override
    public String getToken() {
        // Forces the sign-in path and then returns googleToken at once. The task started here runs
        // asynchronously, so the returned value comes from an earlier fetch, or is null if there
        // has been none; the new token goes to Joyple.authorize when the task finishes.
        mServiceType = REQUEST_CODE_SIGN_IN;
        accountInfoAccessTask();
        return googleToken;
    }

    void accountInfoAccessTask() {
        Logger.d(TAG + " userAccountInfoTask()!!!!!!!!!!!!!!!!!! ");

        // A fetch needs an activity for GoogleAuthUtil and a non-empty account name. If either is
        // missing, the failure is reported synchronously below.
        if (mActivity != null && mCurrentAccount != null && !mCurrentAccount.equals("")) {

            Logger.d(TAG + " userAccountInfoTask() GoogleAccountInfoTask start!!!!!!!!!!!!!!!!!! ");
            // The task takes copies of these values, so later changes to the fields do not affect
            // this fetch.
            GoogleAccountInfoTask googleAccountInfoTask = new GoogleAccountInfoTask(mActivity, mCurrentAccount,
                    ACCESS_SCOPE, mServiceType);

            // doInBackground runs off the main thread; onPostExecute then runs on the main thread,
            // where the activity can be started and the callbacks called.
            googleAccountInfoTask.execute();
        } else {
            joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED,
                    JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            Logger.d(TAG + " userAccountInfoTask() stop!!!!!!!!!!!!!!!!!! ");
        }
    }

    /**
     * As an inner class, the task reads and writes the outer class's static googleToken and calls
     * its joypleStatusCallback and expires().
     */
    private class GoogleAccountInfoTask extends AsyncTask<Object, Object, Object> {
        private String mAccount;
        private String mScope;
        /**
         * This field hides the outer mActivity, so the task keeps using the activity it was
         * created with.
         */
        private Activity mActivity;
        private int mType;
        /** Google's screen for a refusal the user can resolve, kept by fetchToken. */
        private Intent mRecoverIntent;

        GoogleAccountInfoTask(Activity activity, String account,
                              String scope, int type) {

            mActivity = activity;
            mAccount = account;
            mScope = scope;
            mType = type;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String token = null;
            try {
                token = fetchToken();
            } catch (IOException e) {
                // The fetchToken() method handles Google-specific exceptions,
                // so this indicates something went wrong at a higher level,
                // e.g. network problems. A null result is reported as a failure.
            }
            return token;
        }

        /*-- POST EXECUTE --*/
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            Logger.d(TAG + " GoogleAccountInfoTask onPostExecute()");

            if (result != null) {
                Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() token received");
                Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() mType:" + mType);

                // Stored in the static field so the next fetchToken can clear it and getToken can
                // return it.
                googleToken = result.toString();

                // mType was copied from mServiceType when the task was created.
                if (mType == REQUEST_CODE_SIGN_IN) {
                    Joyple.getInstance().authorize(AuthType.GOOGLE, googleToken, null, joypleStatusCallback);

                } else if (mType == 2) {
                    AuthClientGoogle.getInstance().verifyGoogleAccounts(googleToken);
                }
            } else if (mRecoverIntent != null) {
                // Request code 1 hands the screen's result to the helper: a success restarts the
                // login, a cancel reports it.
                mActivity.startActivityForResult(mRecoverIntent, REQUEST_CODE_SIGN_IN);
            } else {
                // Every other null result ends here, including an IOException from the network.
                Logger.d(TAG + " GoogleAccountInfoTask onPostExecute() result null");
                joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.State.ACCESS_FAILED,
                        JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
            }
        }

        /*
         * Clears the cached authentication token and fetches a new one. A
         * recoverable error keeps Google's screen for onPostExecute to start, and its result
         * restarts the Google login; any other Google error leaves the token null, which
         * onPostExecute reports as an access failure.
         */
        protected String fetchToken() throws IOException {
            // The token stays null after any Google error, which onPostExecute tells apart by
            // whether mRecoverIntent was set.
            String token = null;

            try {
                if (googleToken != null) {
                    // Clearing the previous token from Google's cache makes getToken return a new
                    // token instead of the cached one.
                    GoogleAuthUtil.clearToken(mActivity, googleToken);
                }
                // This call blocks on the network, which is why it runs from doInBackground and
                // not on the main thread.
                token = GoogleAuthUtil.getToken(mActivity, mAccount, mScope);
            } catch (UserRecoverableAuthException userAuthEx) {

                // The restarted login uses the outer static mServiceType, not this task's mType.
                AuthClientGoogle.this.expires();
                // The intent is only kept here; it is started later by onPostExecute on the main
                // thread.
                mRecoverIntent = userAuthEx.getIntent();

            } catch (GoogleAuthException authEx) {
                // This is likely unrecoverable. The null token is reported once, by onPostExecute.
            }
            return token;
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
        // Only the status callback is stored here; no Google client is created until
        // thirdPartyLogin.
        this.joypleStatusCallback = joypleStatusCallback;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
        Logger.d(TAG + " onActivityResult requestCode:" + requestCode + " resultCode:" + responseCode);

        // A cancelled sign-in hides the progress UI here only on GOOGLE_BETA. On other markets,
        // the cancel is left to the helper, which still receives the result below.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            Logger.d(TAG + " onActivityResult REQUEST_CODE_SIGN_IN:" + requestCode + " resultCode:" + responseCode);

            if (responseCode == Activity.RESULT_CANCELED) {
                if (Galvano.getMarket() == GameInfoManager.Market.GOOGLE_BETA) {
                    Joyple.getInstance().hideProgress();
                }
            }
        }

        // REQUEST_CODE_RECOVER_PLAY_SERVICES is handled here and is not forwarded to the helper. A
        // cancel re-checks the Play services install on the given activity, which is there also
        // without a Google login.
        if (requestCode == JoypleGPGHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (responseCode == Activity.RESULT_CANCELED) {
                JoypleGPGHelper.getInstance().checkPlayServicesInstalled(activity, joypleStatusCallback);
            }
        } else {
            // Only the sign-in code and codes from the helper's own sign-in code up reach it.
            if (requestCode == REQUEST_CODE_SIGN_IN || requestCode >= JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN) {
                JoypleGPGHelper.getInstance().onActivityResult(activity, requestCode, responseCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed straight to the helper without checking the request code.
        JoypleGPGHelper.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);

    }

    /**
     * onStart and onStop connect and disconnect the helper, keeping its connection tied to the
     * host activity's visible lifetime.
     */
    public void onStart() {
        JoypleGPGHelper.getInstance().connect();
    }

    public void onStop() {
        JoypleGPGHelper.getInstance().disconnect();
    }


    /**
     * Posts the token to the verify endpoint. On success it switches the Google link on through
     * connectGoogleAccounts(ACCOUNT_ON); on error it passes the API error code and type to the
     * inherited callback, if one is set.
     */
    private void verifyGoogleAccounts(final String token) {
        JoypleAppRequest appRequest = new JoypleAppRequest(GalvanoAccounts.GOOGLE_SERVICE_VERIFY_URI);

        appRequest.addParameter("google_access_token", token);
        appRequest.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject object, Response response) throws JSONException {
                connectGoogleAccounts(ACCOUNT_ON);
            }

            @Override
            public void onError(Response response) {
                // The inherited callback may be null; the error is logged either way.
                if (callback != null)
                    callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());

                Logger.i("[" + AuthClientGoogle.class.getSimpleName() + "]GoogleServiceCallback, errorCode:%s", response.getAPIError().getErrorCode() + "");
            }
        });
    }

    /**
     * Posts the on/off flag together with Google's login type and passes the resulting JSON to
     * callback.success, if a callback is set.
     */
    private void connectGoogleAccounts(int on) {
        JoypleAppRequest appRequest = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);

        appRequest.addParameter("on", on);
        appRequest.addParameter("login_type", AuthType.GOOGLE.getLoginType());
        appRequest.post(new JoypleAppResponse() {

            @Override
            public void onError(Response response) {
                if (callback != null)
                    callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
            }

            @Override
            public void onComplete(JSONObject result, Response response) throws JSONException {
                if (callback != null) {
                    callback.success(result);
                }
            }

        });
    }

}
