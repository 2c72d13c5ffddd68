package com.galvano.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.android.http.AbstractRequest;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.JoypleUnityPlugin;
import com.galvano.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the game's server stand-in on a free loopback port, and waiting for the
 * messages that reach Unity.
 */
public class Game {

    public static final String SECRET = "test-secret";
    public static final int GAME_CODE = 7;
    public static final GameServer SERVER = new GameServer(SECRET);

    static {
        try {
            System.setProperty(AbstractRequest.SERVER_PROPERTY, SERVER.start());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the Unity activity as Unity's launcher does, in a fresh process: the promotion
     * receiver that an earlier test registered is gone with that test.
     */
    public static JoypleUnityActivity startUnity() {
        UnityPlayer.messages.clear();
        try {
            Field registered = JoypleUnityPlugin.class.getDeclaredField("gInitialized");
            registered.setAccessible(true);
            registered.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(JoypleUnityActivity.class).setup().get();
    }

    /** Launches the Unity activity and configures the game for that market, as Unity does. */
    public static JoypleUnityActivity configure(int marketCode) {
        JoypleUnityActivity activity = startUnity();
        JoypleUnityPlugin.configureWithGameInfo(SECRET, GAME_CODE, marketCode, 3);
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next message to that object and returns {method, text}. */
    public static String[] message(String object) {
        String[][] found = new String[1][];
        await(() -> {
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages) {
                    if (m[0].equals(object)) {
                        UnityPlayer.messages.remove(m);
                        found[0] = new String[]{m[1], m[2]};
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
