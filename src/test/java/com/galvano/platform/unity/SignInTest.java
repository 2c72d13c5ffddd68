/*
 * Runs Facebook and Google login, linking, logout and an account merge through
 * AuthorizationPlugin, reading each answer from the messages sent to SignInObject. Each step takes
 * the activity the Unity activity started for a request code and answers it through receiveResult,
 * so the plugin sees what a login screen would return. setUp relaunches through Game.configure,
 * logs out, clears Unity's messages and SignInActivity's static account and grants, and installs
 * the Play services package. n, taken from nanoTime, keeps tokens, emails and accounts apart from
 * those of other tests on the same server.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.JR;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleWebActivity;
import com.galvano.server.AccountRoutes;
import com.galvano.test.Game;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.SignInActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebook and Google sign-in and linking, called as Unity calls the plugins. A test plays each
 * service's login screen by handing its result to the Unity activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Name of the Unity object the plugin answers; every assertMessage reads the next message sent
     * to it.
     */
    private static final String OBJ = "SignInObject";
    /**
     * The exact text of a successful login or link answer.
     */
    private static final String OPEN = "{\"result\":{\"state\":\"OPEN\"}}";
    /**
     * Login type numbers the plugin takes for each service.
     */
    private static final int FACEBOOK = AuthType.FACEBOOK.getLoginType();
    private static final int GOOGLE = AuthType.GOOGLE.getLoginType();

    private JoypleUnityActivity unity;
    /**
     * nanoTime at setUp, appended to tokens and emails so each test uses accounts that match none
     * from another test on the shared server.
     */
    private long n;

    @Before
    public void setUp() {
        // Only READ_PHONE_STATE is granted up front; GET_ACCOUNTS is left for each test to answer
        // as it needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        unity = Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        // Joyple is a single shared instance, so whatever the previous test left signed in is
        // logged out here.
        Joyple.getInstance().logout();
        UnityPlayer.messages.clear();
        // The chosen account and the grants on SignInActivity are static and outlive a test, so
        // they are reset here.
        SignInActivity.account = null;
        SignInActivity.granted.clear();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(unity.getPackageManager()).installPackage(playServices);
        n = System.nanoTime();
    }

    /** The activity the Unity activity started last for that request code. */
    private ShadowActivity.IntentForResult started(int requestCode) {
        // Runs queued main-looper work first, so a start request still pending there is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the start off the queue, so each call consumes one; a different request code fails
        // the test.
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The Facebook login screen ends with that result. */
    private void facebook(int resultCode, Intent data) {
        // Answers the Facebook login started under Session's default authorize code, as the login
        // screen would.
        shadowOf(unity).receiveResult(started(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE).intent, resultCode, data);
    }

    private static Intent token(String token) {
        // Facebook result data carrying the access token the user got.
        return new Intent().putExtra(LoginActivity.ACCESS_TOKEN, token);
    }

    /** On the Google sign-in screen the user picks that account, or cancels for null. */
    private void google(String account) {
        // Google sign-in must be started with request code 1 and open SignInActivity.
        Intent screen = started(1).intent;
        assertEquals(SignInActivity.class.getName(), screen.getComponent().getClassName());
        // A null account cancels with no data; otherwise the result is the choice SignInActivity
        // builds for that account.
        shadowOf(unity).receiveResult(screen, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                account == null ? null : SignInActivity.choose(screen, account));
    }

    /** The user answers Android's request for GET_ACCOUNTS, and Android hands the answer back. */
    private void accounts(int grant) {
        // The permission request appears as a started activity with request code 222; its result
        // carries the names and grant arrays Android returns.
        shadowOf(unity).receiveResult(started(222).intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.GET_ACCOUNTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    private static void assertMessage(String method, String text) {
        // Compares the whole {method, text} pair, so the JSON text must match character for
        // character, key order included.
        assertArrayEquals(new String[]{method, text}, Game.message(OBJ));
    }

    private static String failed(int code, String type) {
        // For example, failed(-1001, "USER_LOGIN_CANCELED") gives
        // {"result":{"state":"ACCESS_FAILED","error":{"error_code":-1001,"error_message":"USER_LOGIN_CANCELED"}}}.
        return "{\"result\":{\"state\":\"ACCESS_FAILED\",\"error\":{\"error_code\":" + code
                + ",\"error_message\":\"" + type + "\"}}}";
    }

    @Test
    public void facebookLoginAuthorizesWithTheUsersTokenAndReportsCancelAndError() {
        // A token unique to this run; success must also leave Joyple on the Facebook auth type.
        AuthorizationPlugin.LoginWithType(FACEBOOK, OBJ);
        facebook(Activity.RESULT_OK, token("fb-" + n));
        assertMessage("asyncCallSucceeded", OPEN);
        assertSame(AuthType.FACEBOOK, Joyple.getInstance().getAuthType());

        AuthorizationPlugin.LoginWithType(FACEBOOK, OBJ);
        // Canceled with no data counts as the user's cancel, -1001.
        facebook(Activity.RESULT_CANCELED, null);
        assertMessage("asyncCallFailed", failed(-1001, "USER_LOGIN_CANCELED"));

        AuthorizationPlugin.LoginWithType(FACEBOOK, OBJ);
        // Canceled with an error extra is a Facebook error: a network-status toast, then -1002.
        facebook(Activity.RESULT_CANCELED, new Intent().putExtra(LoginActivity.ERROR, "offline"));
        assertEquals(unity.getString(JR.string("joyple_alert_network_status")), ShadowToast.getTextOfLatestToast());
        assertMessage("asyncCallFailed", failed(-1002, "FACEBOOK_ERROR"));
    }

    @Test
    public void googleLoginAsksForAccountsSignsInAndAuthorizesWithTheAccountsToken() {
        String account = "g" + n + "@example.com";
        AuthorizationPlugin.LoginWithType(GOOGLE, OBJ);
        // Refusing GET_ACCOUNTS fails the Google login with -1003.
        accounts(PackageManager.PERMISSION_DENIED);
        assertMessage("asyncCallFailed", failed(-1003, "GOOGLE_ERROR"));

        AuthorizationPlugin.LoginWithType(GOOGLE, OBJ);
        // Also recorded on the application, so later permission checks agree with the grant in the
        // reply below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        accounts(PackageManager.PERMISSION_GRANTED);
        // Once the permission is granted the sign-in screen opens, and cancelling it reports -1001
        // as the Facebook cancel does.
        google(null);
        assertMessage("asyncCallFailed", failed(-1001, "USER_LOGIN_CANCELED"));

        AuthorizationPlugin.LoginWithType(GOOGLE, OBJ);
        // No accounts request this time, because GET_ACCOUNTS is already granted; the next started
        // activity must be the sign-in screen.
        google(account);
        assertMessage("asyncCallSucceeded", OPEN);
        assertSame(AuthType.GOOGLE, Joyple.getInstance().getAuthType());

        // With token fetch refused for this account, the login fails with -1003 and no other
        // message is left behind.
        GoogleAuthUtil.refused.add(account);
        AuthorizationPlugin.LoginWithType(GOOGLE, OBJ);
        assertMessage("asyncCallFailed", failed(-1003, "GOOGLE_ERROR"));
        assertTrue(UnityPlayer.messages.isEmpty());

        // Google asks the user to agree first: once agreed on its screen, the login starts over.
        GoogleAuthUtil.refused.remove(account);
        GoogleAuthUtil.unconsented.add(account);
        AuthorizationPlugin.LoginWithType(GOOGLE, OBJ);
        // The consent screen is started asynchronously, so the test idles until it appears before
        // reading it.
        Game.await(() -> shadowOf(unity).peekNextStartedActivityForResult() != null);
        Intent consent = started(1).intent;
        // The consent intent names the account it asks about.
        assertEquals(account, consent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // Cleared before returning RESULT_OK, so the restarted login can get a token.
        GoogleAuthUtil.unconsented.remove(account);
        shadowOf(unity).receiveResult(consent, Activity.RESULT_OK, null);
        // The restart shows the sign-in screen again, and picking the account completes the login.
        google(account);
        assertMessage("asyncCallSucceeded", OPEN);
    }

    @Test
    public void linkingVerifiesTheServiceAccountAndRefusesOneLinkedElsewhere() throws Exception {
        String email = "link" + n + "@example.com";
        // Creates a Joyple account on the shared server; its userkey must appear in the error when
        // its Facebook link is reused.
        int userkey = AccountRoutes.join(email, "pw", "link" + n);
        AuthorizationPlugin.LoginByUI(OBJ);
        // Robolectric only records started activities, so the web login page is built from the
        // intent the Unity activity started.
        Activity page = Robolectric.buildActivity(JoypleWebActivity.class,
                started(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE).intent).setup().get();
        // The page's WebView is the first child of its content view.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "joyple://login?email=" + email + "&password=pw");
        assertMessage("asyncCallSucceeded", OPEN);

        // Links Facebook to the logged-in account with token fb-n; Google is linked next with an
        // account built from n.
        AuthorizationPlugin.LinkServiceWithAuthType(FACEBOOK, OBJ);
        facebook(Activity.RESULT_OK, token("fb-" + n));
        assertMessage("asyncCallSucceeded", OPEN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AuthorizationPlugin.LinkServiceWithAuthType(GOOGLE, OBJ);
        google("g" + n + "@example.com");
        assertMessage("asyncCallSucceeded", OPEN);

        // Logs in as another Facebook user, so linking fb-n below meets a token already linked to
        // the first account.
        AuthorizationPlugin.LoginWithType(FACEBOOK, OBJ);
        facebook(Activity.RESULT_OK, token("other-" + n));
        assertMessage("asyncCallSucceeded", OPEN);
        AuthorizationPlugin.LinkServiceWithAuthType(FACEBOOK, OBJ);
        facebook(Activity.RESULT_OK, token("fb-" + n));
        // Written out in full because this answer puts error before state and names the user key,
        // unlike failed().
        assertMessage("asyncCallFailed", "{\"result\":{\"error\":{\"error_code\":-2006,\"error_message\":"
                + "\"service account linked to user " + userkey + "\"},\"state\":\"ACCESS_FAILED\"}}");

        AuthorizationPlugin.ShowJoypleMain();
        // The main UI must be started with its request code; its page is built from that intent
        // and driven to finish.
        ShadowActivity.IntentForResult main = started(JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
        page = Robolectric.buildActivity(JoypleWebActivity.class, main.intent).setup().get();
        AuthorizationPluginTest.go(page, AuthorizationPluginTest.link(page, "duplicate"));
        // Hands the page's own result code and data back to the Unity activity under the main
        // request code.
        shadowOf(unity).receiveResult(main.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The duplicate arrives as a JoypleManager message whose result.data names the first
        // account by email and gives its userkey.
        JSONObject duplicate = new JSONObject(Game.message("JoypleManager")[1]).getJSONObject("result").getJSONObject("data");
        assertEquals(email, duplicate.getString("account_id"));
        // Merging with that userkey must report the first account's key as merged_userkey.
        AuthorizationPlugin.RequestMergeAccount(duplicate.getString("userkey"), OBJ);
        assertEquals(userkey, new JSONObject(Game.message(OBJ)[1]).getJSONObject("result").getJSONObject("data").getInt("merged_userkey"));
    }

    @Test
    public void logoutClosesTheFacebookSessionAndTheNextLoginOpensANewOne() {
        AuthorizationPlugin.LoginWithType(FACEBOOK, OBJ);
        facebook(Activity.RESULT_OK, token("fb-" + n));
        assertMessage("asyncCallSucceeded", OPEN);
        // Kept so the test can check that logout closes this very session object.
        Session session = Session.getActiveSession();

        AuthorizationPlugin.Logout(OBJ);
        // Logout must answer with state CLOSED.
        assertMessage("asyncCallSucceeded", "{\"result\":{\"state\":\"CLOSED\"}}");
        assertTrue(session.isClosed());

        AuthorizationPlugin.LoginWithType(FACEBOOK, OBJ);
        facebook(Activity.RESULT_OK, token("fb2-" + n));
        assertMessage("asyncCallSucceeded", OPEN);
        // The next login must open a new session object rather than reuse the closed one.
        assertNotSame(session, Session.getActiveSession());
        assertTrue(Session.getActiveSession().isOpened());
    }
}
