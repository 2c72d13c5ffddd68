/*
 * Runs one full game session through the plugins: configure, server info for the live branch, web
 * login, profile, friend search and logout. Each call waits for one more message in Unity's list
 * before the next call is made. Messages pile up in UnityPlayer.messages and are printed at the
 * end as object.method text. Apart from the waits, nothing is asserted, so only a timeout or an
 * exception fails the test.
 */
package com.galvano.platform.unity;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.view.ViewGroup;

import com.elbelor.sdk.unity.android.VPUnityBinder;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.account.core.JoypleWebActivity;
import com.galvano.server.AccountRoutes;
import com.galvano.test.Game;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's part: starts the game's server stand-in, launches the Unity activity, calls the
 * plugins' statics as Unity's scripts do, and prints every message Unity received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /** Waits until Unity has received that many messages. */
    private static void answers(int count) {
        // Counts every message, not those for one object, so each step waits for exactly one more
        // answer than the last; Game.await fails after five seconds.
        Game.await(() -> UnityPlayer.messages.size() >= count);
    }

    @Test
    public void playUnity() {
        JoypleUnityActivity unity = Game.startUnity();
        new VPUnityBinder();
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, Game.GAME_CODE, GameInfoManager.Market.GOOGLE.getCode(), 3);
        JoypleUnityPlugin.requestGlobalServerInfo("live", "Lobby");
        // First answer: the live branch's server info, sent to Lobby.
        answers(1);

        // The account must exist on the server before the web login names it.
        AccountRoutes.join("player@example.com", "secret", "Player");
        AuthorizationPlugin.LoginByUI("Login");
        // Robolectric records the started web page without running it, so the test builds it from
        // that intent.
        ShadowActivity.IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
        JoypleWebActivity page = Robolectric.buildActivity(JoypleWebActivity.class, started.intent).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "joyple://login?email=player@example.com&password=secret");
        // The second answer is the login result sent to Login.
        answers(2);

        AuthorizationPlugin.RequestProfile("Profile");
        answers(3);
        FriendsPlugin.RequestSearchUsers("Play", "Friends");
        answers(4);
        AuthorizationPlugin.Logout("Login");
        answers(5);

        // Each entry is {object, method, text}. Nothing was removed, since Game.message is never
        // called here, so all five answers print.
        for (String[] message : UnityPlayer.messages) {
            System.out.println(message[0] + "." + message[1] + " " + message[2]);
        }
    }
}
