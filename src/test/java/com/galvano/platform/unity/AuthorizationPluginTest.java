/*
 * Calls the Unity-facing static plugin methods as Unity would, against the account server behind
 * AccountRoutes; each test starts from a freshly configured Google-market game, a logged-out
 * Joyple and a new account. Replies reach Unity objects as messages, which Game.message returns as
 * the method name and a JSON string. Screens are followed through the activity-for-result the
 * Unity activity starts: page() builds it, go() hands it an address, link() reads addresses from
 * the served HTML, and returnFrom() passes the finished result back. The page() call must
 * therefore come before go() or returnFrom() on that page.
 */
package com.galvano.platform.unity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleWebActivity;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.server.AccountRoutes;
import com.galvano.test.Game;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Joyple's logins, session, account requests and screens, called as Unity calls the plugins. A
 * test plays a Joyple page by handing its WebViewClient the joyple:// address the user follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationPluginTest {

    /**
     * Unity object the plugin calls answer to; Game.message(OBJ) reads the last message it
     * received.
     */
    private static final String OBJ = "LoginObject";
    /**
     * Success payloads for an opened and a closed session; failures share this shape with an error
     * object added, built by failure().
     */
    private static final String OPEN = "{\"result\":{\"state\":\"OPEN\"}}";
    private static final String CLOSED = "{\"result\":{\"state\":\"CLOSED\"}}";

    /**
     * Recreated by Game.configure in setUp and again in the EULA test; page() and returnFrom()
     * read its started activities and deliver results through its shadow.
     */
    private JoypleUnityActivity unity;
    /**
     * Set by page() and read by returnFrom(), so returnFrom only works for the page that page()
     * created last.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Made unique with System.nanoTime, so each test joins a fresh account and withdrawals or
     * merges in one test never touch another's.
     */
    private String email;
    private String nickname;
    private int userkey;

    @Before
    public void setUp() {
        // Granted before Game.configure starts the Unity activity, which asks for this permission
        // on its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        unity = Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        // Joyple.getInstance() is shared across tests, so a session left by an earlier test is
        // dropped here.
        Joyple.getInstance().logout();
        // Reset because another test sets 3, which then shows up as JAPANESE in requests and page
        // addresses.
        AuthorizationPlugin.setGameLanguage(0);
        // Emptied so Game.message and the isEmpty checks see only what this test produced.
        UnityPlayer.messages.clear();
        nickname = "nick" + System.nanoTime();
        email = nickname + "@example.com";
        // The returned key is what the profile and merge replies are expected to carry.
        userkey = AccountRoutes.join(email, "secret", nickname);
    }

    /** The page the Unity activity started last, for that request code, created as Android does. */
    private JoypleWebActivity page(int requestCode) {
        // Takes the next activity-for-result from the shadow's queue; if nothing was started it is
        // null and the test fails here.
        started = shadowOf(unity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // setup() runs create, start and resume with the intent the Unity activity sent, so the
        // page loads its address as on a device.
        return Robolectric.buildActivity(JoypleWebActivity.class, started.intent).setup().get();
    }

    static WebView view(Activity page) {
        // The WebView is taken as the first child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loaded(Activity page) {
        return shadowOf(view(page)).getLastLoadedUrl();
    }

    /** The user follows that address on the page. */
    static void go(Activity page, String address) {
        // The client must claim the address; a false return would mean the WebView loads it
        // itself, and the test fails.
        assertTrue(shadowOf(view(page)).getWebViewClient().shouldOverrideUrlLoading(view(page), address));
    }

    /** The page the server serves at the loaded address. */
    static String html(Activity page) throws IOException {
        // Fetches the loaded address over HTTP with URL.openStream rather than through the
        // WebView, giving the markup the server returns there.
        return new String(new URL(loaded(page)).openStream().readAllBytes(), UTF_8);
    }

    /** The address of the link with that id on the page the server serves at the loaded address. */
    static String link(Activity page, String id) throws IOException {
        String html = html(page);
        // Expects the id attribute directly followed by href; any other attribute order makes the
        // find fail, with the page in the failure message.
        Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, matcher.find());
        return matcher.group(1);
    }

    /** Hands the finished page's result to the Unity activity, as Android does. */
    private void returnFrom(Activity page) {
        // A page must have finished itself before its result is delivered; receiveResult matches
        // the pending request through started.intent.
        assertTrue(page.isFinishing());
        shadowOf(unity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private String signIn(String password) {
        // The address the login form would follow, with the account's email and the given password
        // in the query unencoded.
        return "joyple://login?email=" + email + "&password=" + password;
    }

    private void login() {
        AuthorizationPlugin.LoginByUI(OBJ);
        go(page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE), signIn("secret"));
        // Every later step assumes this: signing in on the UI login page reports OPEN to OBJ.
        assertArrayEquals(new String[]{"asyncCallSucceeded", OPEN}, Game.message(OBJ));
    }

    private static String failure(String state, int code, String type) {
        // For example failure("CLOSED", -3001, "missing field access_token") gives
        // {"result":{"state":"CLOSED","error":{"error_code":-3001,"error_message":"missing field
        // access_token"}}}, the message quoted as a string.
        return "{\"result\":{\"state\":\"" + state + "\",\"error\":{\"error_code\":" + code
                + ",\"error_message\":\"" + type + "\"}}}";
    }

    private static void assertFailed(String expected, String object) {
        // Failures arrive as asyncCallFailed with the JSON string as the second element.
        assertArrayEquals(new String[]{"asyncCallFailed", expected}, Game.message(object));
    }

    @Test
    public void loginWithAStoredRefreshTokenReissuesTheTokensAndARefusedOneFails() {
        // With no stored tokens every session check is false and both token getters return empty
        // strings, not null.
        assertFalse(AuthorizationPlugin.hasToken() || AuthorizationPlugin.isOpened() || AuthorizationPlugin.isAlreadyLogin());
        assertEquals("", AuthorizationPlugin.getAccessToken());
        assertEquals("", AuthorizationPlugin.getRefreshToken());
        login();
        String access = AuthorizationPlugin.getAccessToken();
        String refresh = AuthorizationPlugin.getRefreshToken();

        // Login with the stored refresh token opens no page: both tokens are replaced and no
        // activity is started.
        AuthorizationPlugin.Login(OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", OPEN}, Game.message(OBJ));
        assertTrue(AuthorizationPlugin.hasToken() && AuthorizationPlugin.isOpened() && AuthorizationPlugin.isAlreadyLogin());
        assertNotEquals(access, AuthorizationPlugin.getAccessToken());
        assertNotEquals(refresh, AuthorizationPlugin.getRefreshToken());
        assertNull(shadowOf(unity).getNextStartedActivityForResult());

        // Restoring the first, already replaced pair makes the server refuse the refresh token
        // with -2001, which also clears the session.
        JoypleSharedPreferenceManager.setTokens(Galvano.getStaticContext(), access, refresh);
        AuthorizationPlugin.Login(OBJ);
        assertFailed(failure("ACCESS_FAILED", -2001, "unknown refresh token"), OBJ);
        assertFalse(AuthorizationPlugin.isOpened() || AuthorizationPlugin.hasToken());
        // After that refusal Login falls back to the UI login page.
        AuthorizationPlugin.Login(OBJ);
        page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE);
    }

    @Test
    public void theLoginPageSignsInRefusesAWrongPasswordAndReportsClosing() {
        AuthorizationPlugin.Login(OBJ);
        JoypleWebActivity page = page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE);
        // Without stored tokens Login opens the login page at /joyple/page/login.
        assertTrue(loaded(page).endsWith("/joyple/page/login"));
        go(page, signIn("wrong"));
        // A wrong password reports failure but leaves the same page open, so the retry below signs
        // in on it.
        assertFailed(failure("ACCESS_FAILED", -2002, "wrong password"), OBJ);
        go(page, signIn("secret"));
        assertArrayEquals(new String[]{"asyncCallSucceeded", OPEN}, Game.message(OBJ));
        assertTrue(page.isFinishing());
        assertSame(AuthType.JOYPLE, Joyple.getInstance().getAuthType());

        AuthorizationPlugin.LoginWithType(AuthType.JOYPLE.getLoginType(), OBJ);
        page = page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE);
        go(page, "joyple://close");
        assertFailed(failure("ACCESS_FAILED", -1001, "USER_LOGIN_CANCELED"), OBJ);
        assertTrue(page.isFinishing());

        AuthorizationPlugin.LoginByUI(OBJ);
        page = page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE);
        // HideJoypleStart finishes the open page and sends Unity no message at all.
        AuthorizationPlugin.HideJoypleStart();
        assertTrue(page.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void logoutAndWithdrawCloseTheSessionAndWithdrawNeedsOne() {
        login();
        AuthorizationPlugin.Logout(OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", CLOSED}, Game.message(OBJ));
        assertFalse(AuthorizationPlugin.hasToken() || AuthorizationPlugin.isOpened());

        login();
        // Withdraw answers like logout, with CLOSED, and clears the session.
        AuthorizationPlugin.Withdraw(OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", CLOSED}, Game.message(OBJ));
        assertFalse(AuthorizationPlugin.hasToken() || AuthorizationPlugin.isOpened());
        // A second withdraw has no access token to send and fails with state CLOSED and -3001.
        AuthorizationPlugin.Withdraw(OBJ);
        assertFailed(failure("CLOSED", -3001, "missing field access_token"), OBJ);

        // The withdrawn account can no longer sign in: the server reports -2003 unknown account.
        AuthorizationPlugin.LoginByUI(OBJ);
        go(page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE), signIn("secret"));
        assertFailed(failure("ACCESS_FAILED", -2003, "unknown account " + email), OBJ);
    }

    @Test
    public void profileComesAfterALogin() {
        AuthorizationPlugin.RequestProfile(OBJ);
        // Without a session the profile request fails with -3001, its error_message being the
        // number 0 rather than a text.
        assertFailed("{\"result\":{\"eventType\":\"PROFILE\",\"event\":\"REQUEST_PROFILE\",\"error\":"
                + "{\"error_code\":-3001,\"error_message\":0}}}", OBJ);
        login();
        AuthorizationPlugin.RequestProfile(OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", "{\"result\":{\"eventType\":\"PROFILE\",\"event\":"
                + "\"REQUEST_PROFILE\",\"data\":{\"userkey\":" + userkey + ",\"email\":\"" + email
                + "\",\"nickname\":\"" + nickname + "\"}}}"}, Game.message(OBJ));
    }

    @Test
    public void friendRequestsChangeAndSearchTheList() {
        String pal = "pal" + System.nanoTime();
        int palKey = AccountRoutes.join(pal + "@example.com", "pw", pal);
        // Reply template with the event name left as %s and the pal's status as %d.
        String friends = "{\"result\":{\"eventType\":\"FRIENDS\",\"event\":\"%s\",\"data\":{\"friends\":[{\"userkey\":"
                + palKey + ",\"nickname\":\"" + pal + "\",\"status\":%d}]}}}";
        login();
        // The pal enters the list with status 0; RequestUpdateFriendStatus then sets 2, which
        // RequestFriends lists afterwards.
        FriendsPlugin.ReqeustAddFriend(palKey, OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", String.format(friends, "REQUEST_ADD_FRIENDS", 0)}, Game.message(OBJ));
        FriendsPlugin.RequestUpdateFriendStatus(palKey, 2, OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", String.format(friends, "REQUEST_UPDATE_FRIENDS_STATUS", 2)}, Game.message(OBJ));
        FriendsPlugin.RequestFriends(OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", String.format(friends, "REQUEST_FRIENDS", 2)}, Game.message(OBJ));
        FriendsPlugin.RequestSearchUsers(pal, OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", "{\"result\":{\"eventType\":\"FRIENDS\",\"event\":"
                + "\"REQUEST_SEARCHED_USERS\",\"data\":{\"users\":[{\"userkey\":" + palKey + ",\"nickname\":\""
                + pal + "\"}]}}}"}, Game.message(OBJ));

        // An unknown userkey fails with -2003 and error_message 0.
        FriendsPlugin.ReqeustAddFriend(-5, OBJ);
        assertFailed("{\"result\":{\"eventType\":\"FRIENDS\",\"event\":\"REQUEST_ADD_FRIENDS\",\"error\":"
                + "{\"error_code\":-2003,\"error_message\":0}}}", OBJ);
    }

    @Test
    public void mergeAccountReportsTheServersDataOrError() {
        int other = AccountRoutes.join("other" + email, "pw", "other" + nickname);
        login();
        // A merge reports status 1 with both userkeys; repeating it fails with -2003 because the
        // merged user is gone.
        AuthorizationPlugin.RequestMergeAccount(String.valueOf(other), OBJ);
        assertArrayEquals(new String[]{"asyncCallSucceeded", "{\"result\":{\"status\":1,\"eventKey\":"
                + "\"OnDuplicateAccountFinished\",\"data\":{\"userkey\":" + userkey + ",\"merged_userkey\":"
                + other + "}}}"}, Game.message(OBJ));
        AuthorizationPlugin.RequestMergeAccount(String.valueOf(other), OBJ);
        assertFailed("{\"result\":{\"status\":0,\"eventKey\":\"OnDuplicateAccountFinished\",\"error\":"
                + "{\"error_code\":-2003,\"error_message\":\"unknown user " + other + "\"}}}", OBJ);
    }

    @Test
    public void mainAndProfilePagesReportTheirOutcomesAndEulaOpens() throws IOException {
        login();
        String event = "{\"result\":{\"eventKey\":\"%s\"}}";
        String duplicate = "{\"result\":{\"status\":%d,\"eventKey\":\"OnDuplicateAccount\",\"%s\":{%s}}}";
        // Each row pairs the id of a link on the main page with the HandleNativeEvent payload
        // JoypleManager should receive after following it and returning.
        String[][] outcomes = {
                {"image", String.format(event, "OnChangedProfileImage")},
                {"password", String.format(event, "OnChangedEmailPassword")},
                {"duplicate_failed", String.format(duplicate, 0, "error", "\"error_code\":-2006,\"error_message\":\"linked elsewhere\"")},
                {"close", String.format(event, "OnClosedMain")}};
        for (String[] outcome : outcomes) {
            AuthorizationPlugin.ShowJoypleMain();
            JoypleWebActivity main = page(JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
            // A second ShowJoypleMain while main is open starts no further page.
            AuthorizationPlugin.ShowJoypleMain();
            assertNull(shadowOf(unity).getNextStartedActivityForResult());
            go(main, link(main, outcome[0]));
            returnFrom(main);
            assertArrayEquals(new String[]{"HandleNativeEvent", outcome[1]}, Game.message("JoypleManager"));
        }

        // Type 2 opens the profile page with view=EMAIL_PASSWORD under the main request code.
        AuthorizationPlugin.ShowViewByType(2);
        JoypleWebActivity profile = page(JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
        assertTrue(loaded(profile).contains("/joyple/page/profile?access_token=" + AuthorizationPlugin.getAccessToken() + "&view=EMAIL_PASSWORD"));
        go(profile, link(profile, "image"));
        returnFrom(profile);
        assertArrayEquals(new String[]{"HandleNativeEvent", String.format(event, "OnChangedProfileImage")}, Game.message("JoypleManager"));

        AuthorizationPlugin.ShowEULA();
        // Request code -1 is what Activity.startActivity records, so the EULA page returns no
        // result and is only checked to finish.
        JoypleWebActivity eula = page(-1);
        go(eula, link(eula, "close"));
        assertTrue(eula.isFinishing());

        AuthorizationPlugin.ShowJoypleMain();
        JoypleWebActivity main = page(JoypleActivityHelper.UI_MAIN_REQUEST_CODE);
        // This account's main page offers no duplicate link.
        assertFalse(html(main).contains("id=\"duplicate\""));
        // The withdraw link is resolved against the loaded address and fetched; the Location
        // header of its response is the address the page then follows.
        URL withdraw = new URL(new URL(loaded(main)), link(main, "withdraw"));
        go(main, withdraw.openConnection().getHeaderField("Location"));
        returnFrom(main);
        assertArrayEquals(new String[]{"HandleNativeEvent", String.format(event, "OnWithdraw")}, Game.message("JoypleManager"));
        AuthorizationPlugin.LoginByUI(OBJ);
        go(page(JoypleActivityHelper.UI_LOGIN_REQUEST_CODE), signIn("secret"));
        assertFailed(failure("ACCESS_FAILED", -2003, "unknown account " + email), OBJ);
    }

    @Test
    public void clickWrapReportsOnlyTheAgreement() throws IOException {
        AuthorizationPlugin.ShowClickWrap(OBJ);
        JoypleWebActivity page = page(-1);
        // Agree finishes the page and reports SUCCESS_AGREEMENT; close below finishes it with no
        // message.
        go(page, link(page, "agree"));
        assertTrue(page.isFinishing());
        assertArrayEquals(new String[]{"asyncCallSucceeded", "{\"event\":\"SUCCESS_AGREEMENT\"}"}, Game.message(OBJ));

        AuthorizationPlugin.ShowClickWrap(OBJ);
        page = page(-1);
        go(page, link(page, "close"));
        assertTrue(page.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void eulaConsentOutlivesARestartAndTheGameLanguageReachesRequestsAndPages() {
        // Consent is stored before Game.configure recreates the Unity activity and must still read
        // true afterwards.
        AuthorizationPlugin.setAllowedEULA(true);
        unity = Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        assertTrue(AuthorizationPlugin.isAllowedEULA());

        AuthorizationPlugin.setGameLanguage(3);
        login();
        AuthorizationPlugin.RequestProfile(OBJ);
        // Language 3 is sent as lang JAPANESE, the last field of the profile data.
        assertTrue(Game.message(OBJ)[1].endsWith(",\"lang\":\"JAPANESE\"}}}"));
        AuthorizationPlugin.ShowEULA();
        assertTrue(loaded(page(-1)).endsWith("/joyple/page/eula?access_token=" + AuthorizationPlugin.getAccessToken() + "&lang=JAPANESE"));
    }

    @Test
    public void activityHelperMarksPauses() {
        Joyple joyple = Joyple.getInstance();
        // The flags are set opposite to what onPause should leave, so both assertions show a
        // change.
        joyple.setWelcomeUIStatus(true);
        joyple.set3rdPartyPause(false);
        unity.onPause();
        assertFalse(joyple.getWelcomeUIStatus());
        assertTrue(joyple.is3rdPartyPause());
    }
}
