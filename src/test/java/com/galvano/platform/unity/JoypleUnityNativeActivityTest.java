/*
 * Drives JoypleUnityNativeActivity through Robolectric and checks what it passes on. A pause marks
 * Joyple as paused by a third party. A main-UI quit result reaches Unity as an OnWithdraw event. A
 * canceled Google payment result ends a pending buyItem as user-canceled, and a denied permission
 * reply fails the pending login. The second test also checks that destroying the activity
 * unregisters the promotion receiver, and that configuring after a fresh launch registers exactly
 * one. The tests share process-wide statics (Unity's message list, the plugin's gInitialized flag,
 * the billing service field), so each resets the ones it depends on.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.vending.billing.InAppBillingService;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.billing.GalvanoIabService;
import com.galvano.platform.billing.IabResult;
import com.galvano.test.Game;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JoypleUnityNativeActivityTest {

    /**
     * Used only to count the receivers registered for its action, which tells whether the
     * promotion receiver is in place.
     */
    private static final Intent PROMOTION = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    @Test
    public void forwardsPauseToJoypleGooglePaymentsToBillingAndOtherResultsToThePlugin() throws Exception {
        // setup() runs the whole create, start and resume cycle, so onPause below follows a
        // resumed activity.
        JoypleUnityNativeActivity activity = Robolectric.buildActivity(JoypleUnityNativeActivity.class).setup().get();
        activity.onPause();
        assertTrue(Joyple.getInstance().is3rdPartyPause());

        activity.onActivityResult(JoypleActivityHelper.UI_MAIN_REQUEST_CODE, JoypleActivityHelper.QUIT_COMPLETE_CODE, null);
        // Game.message waits for the next message sent to the JoypleManager object and returns
        // {method, text}, so index 1 is the JSON text.
        JSONObject event = new JSONObject(Game.message("JoypleManager")[1]);
        assertEquals("OnWithdraw", event.getJSONObject("result").getString("eventKey"));

        // Clears the static billing service field by reflection, so startService below starts with
        // no bound service whatever an earlier test left there.
        Field service = GalvanoIabService.class.getDeclaredField("mBillingService");
        service.setAccessible(true);
        service.set(null, null);
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, Game.GAME_CODE, GameInfoManager.Market.GOOGLE.getCode(), 3);
        // With gems on sale, getBuyIntent answers OK and hands out a purchase screen intent
        // instead of answering ITEM_UNAVAILABLE.
        InAppBillingService.sell("gems", "Gems", "1200");
        // Slot 0 receives the startService result and slot 1 the buyItem result; an array lets the
        // lambdas write to them.
        IabResult[] got = new IabResult[2];
        GalvanoIabService.getInstance().startService("player", activity, result -> got[0] = result);
        // buyItem must wait for setup to answer; await idles the main looper until got[0] is set.
        Game.await(() -> got[0] != null);
        GalvanoIabService.getInstance().buyItem("gems", 1200, "Gems", "", (result, purchase) -> got[1] = result);
        // Waits until the purchase screen has been started for a result, so the cancel below
        // answers a pending purchase.
        Game.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // For got[1] to be set, the activity must route the GOOGLE_PAYMENT_RC_CODE result to
        // billing rather than to the plugin.
        activity.onActivityResult(GalvanoIabService.GOOGLE_PAYMENT_RC_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, got[1].getResponse());
    }

    @Test
    public void forwardsPermissionRepliesAndItsEndToThePlugin() {
        UnityPlayer.messages.clear();
        // Resets the plugin's registration flag so the configure below registers its receiver as
        // in a fresh process.
        JoypleUnityPlugin.gInitialized = false;
        ActivityController<JoypleUnityNativeActivity> host = Robolectric.buildActivity(JoypleUnityNativeActivity.class).setup();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Puts a package named for Play services on the shadow package manager before the Google
        // login starts.
        shadowOf(host.get().getPackageManager()).installPackage(playServices);
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, Game.GAME_CODE, GameInfoManager.Market.GOOGLE.getCode(), 3);
        AuthorizationPlugin.LoginWithType(AuthType.GOOGLE.getLoginType(), "Login");
        // Waits until the login has asked Android for a permission, so the reply below answers a
        // pending request.
        Game.await(() -> shadowOf(host.get()).getLastRequestedPermission() != null);
        // Replies to request code 222 with GET_ACCOUNTS denied; the activity must pass this on so
        // the plugin fails the Login call.
        host.get().onRequestPermissionsResult(222, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("asyncCallFailed", Game.message("Login")[0]);

        // Runs the rest of the life cycle; the count of 0 that follows expects destroy to
        // unregister the promotion receiver.
        host.pause().stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(PROMOTION).size());
        // A new launch, then a configure, must leave exactly one receiver again.
        Robolectric.buildActivity(JoypleUnityNativeActivity.class).setup();
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, Game.GAME_CODE, GameInfoManager.Market.GOOGLE.getCode(), 3);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(PROMOTION).size());
    }
}
