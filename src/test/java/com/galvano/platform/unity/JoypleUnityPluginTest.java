/*
 * Checks JoypleUnityPlugin's static entry points. configureWithGameInfo stores the secret, game
 * code and market in Galvano, hands the Unity activity to Joyple and registers the promotion
 * receiver once. An empty secret throws and keeps the earlier settings. A promotion broadcast
 * becomes an OnPromotionEvent sent to JoypleManager. requestGlobalServerInfo answers the named
 * Unity object with the server's JSON, or with a failure. Every test starts through
 * Game.configure, which relaunches the activity and clears the message list and the registration
 * flag, so no test depends on the receivers or messages of another.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvano.android.http.AbstractRequest;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.test.Game;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoypleUnityPluginTest {

    /**
     * Matched against the registered receivers by its action only.
     */
    private static final Intent PROMOTION = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    /**
     * Counts the application's receivers matching the promotion action: 1 means registered once, 0
     * means unregistered.
     */
    private static int promotionReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(PROMOTION).size();
    }

    @Test
    public void configureGivesTheGameInfoAndRegistersThePromotionReceiverOnce() {
        JoypleUnityActivity activity = Game.configure(GameInfoManager.Market.NAVER.getCode());
        // A second configure with the same values; the count of 1 below shows it does not register
        // a second receiver.
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, Game.GAME_CODE, GameInfoManager.Market.NAVER.getCode(), 3);
        assertEquals(Game.SECRET, Galvano.getClientSecret());
        assertEquals(Game.GAME_CODE, Galvano.getGameCode());
        assertSame(GameInfoManager.Market.NAVER, Galvano.getMarket());
        // The activity Joyple keeps must be the very one Game.configure launched.
        assertSame(activity, com.galvano.platform.account.core.Joyple.getInstance().joypleActivity);
        assertEquals(1, promotionReceivers());

        // onDestroy must unregister the receiver. The configure that follows must register it
        // again, so destroy resets the once-only rule.
        JoypleUnityPlugin.getInstance().onDestroy();
        assertEquals(0, promotionReceivers());
        JoypleUnityPlugin.configureWithGameInfo(Game.SECRET, Game.GAME_CODE, GameInfoManager.Market.NAVER.getCode(), 3);
        assertEquals(1, promotionReceivers());
    }

    @Test
    public void emptySecretConfiguresNothing() {
        Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        try {
            // An empty secret with another game code (99) and another market; fail() is reached
            // only if no JoypleRuntimeException is thrown.
            JoypleUnityPlugin.configureWithGameInfo("", 99, GameInfoManager.Market.TSTORE.getCode(), 3);
            fail();
        } catch (JoypleRuntimeException expected) {
            // The values from Game.configure survive, so the secret is checked before anything is
            // stored.
            assertEquals(Game.GAME_CODE, Galvano.getGameCode());
            assertSame(GameInfoManager.Market.GOOGLE, Galvano.getMarket());
        }
    }

    @Test
    public void promotionBroadcastReachesUnity() throws Exception {
        Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        // Sent on the application context; the receiver registered by Game.configure must forward
        // it to Unity as a HandleNativeEvent message.
        RuntimeEnvironment.getApplication().sendBroadcast(PROMOTION);
        String[] message = Game.message("JoypleManager");
        assertEquals("HandleNativeEvent", message[0]);
        assertEquals("OnPromotionEvent", new JSONObject(message[1]).getJSONObject("result").getString("eventKey"));
    }

    @Test
    public void globalServerInfoArrivesAsTheServerGaveIt() throws Exception {
        Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        // Asks for branch qa's server info; the answer goes to the Unity object named Lobby.
        JoypleUnityPlugin.requestGlobalServerInfo("qa", "Lobby");
        String[] message = Game.message("Lobby");
        assertEquals("asyncCallSucceeded", message[0]);
        JSONObject info = new JSONObject(message[1]);
        // The fields come back as the server gave them: the branch, plus the game and market codes
        // configure set (7 and GOOGLE's code).
        assertEquals("qa", info.getString("branch"));
        assertEquals(Game.GAME_CODE, info.getInt("game_code"));
        assertEquals(GameInfoManager.Market.GOOGLE.getCode(), info.getInt("market_code"));
    }

    @Test
    public void unknownBranchOrNoServerFails() throws Exception {
        Game.configure(GameInfoManager.Market.GOOGLE.getCode());
        // A branch the server does not know must fail, with error code -3003 under result.error.
        JoypleUnityPlugin.requestGlobalServerInfo("nowhere", "Lobby");
        String[] refused = Game.message("Lobby");
        assertEquals("asyncCallFailed", refused[0]);
        JSONObject error = new JSONObject(refused[1]).getJSONObject("result").getJSONObject("error");
        assertEquals(-3003, error.getInt("error_code"));

        // Keeps the address set by Game's static initializer so finally can restore it for later
        // tests.
        String server = System.getProperty(AbstractRequest.SERVER_PROPERTY);
        // Port 1 on loopback is expected to refuse the connection, so the call fails without any
        // answer from the server.
        System.setProperty(AbstractRequest.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            JoypleUnityPlugin.requestGlobalServerInfo("qa", "Lobby");
            String[] unanswered = Game.message("Lobby");
            assertEquals("asyncCallFailed", unanswered[0]);
            // Only checks that error_message is present; getString throws when it is missing,
            // which fails the test.
            new JSONObject(unanswered[1]).getJSONObject("result").getJSONObject("error").getString("error_message");
        } finally {
            System.setProperty(AbstractRequest.SERVER_PROPERTY, server);
        }
    }
}
