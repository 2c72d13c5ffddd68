/*
 * Checks with Robolectric that each of the four Unity activity classes reports game start and stop
 * to VPUnityBinder, counted through the binder's log messages. It also checks that with no binder
 * instance every activity still runs its whole lifecycle while VPExceptionHandler logs
 * NullPointerExceptions.
 */
package com.elbelor.sdk.unity.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPUnityActivitiesTest {

    private static final List<Class<? extends Activity>> ACTIVITIES = Arrays.asList(VPUnityActivity.class,
            VPUnityPlayerActivity.class, VPUnityPlayerNativeActivity.class, VPUnityPlayerProxyActivity.class);

    /**
     * Counts log entries under tag whose message contains text, among the logs ShadowLog kept for
     * this test.
     */
    private static int logged(String tag, String text) {
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void eachActivityTellsTheBinderOfStartAndStop() {
        // Only constructed; the assertions read its effect from the log.
        new VPUnityBinder();
        for (Class<? extends Activity> type : ACTIVITIES) {
            Robolectric.buildActivity(type).setup().pause().stop();
        }
        // Four activities, each set up and then stopped, give four start messages and four stop
        // messages.
        assertEquals(4, logged("VPUnityBinder", "game started"));
        assertEquals(4, logged("VPUnityBinder", "game stopped"));
    }

    @Test
    public void withoutBinderEachActivityReportsAndGoesOn() {
        VPUnityBinder.gInstance = null;
        for (Class<? extends Activity> type : ACTIVITIES) {
            Robolectric.buildActivity(type).setup().pause().stop().destroy();
        }
        // Eight exceptions for four activities means two per activity over setup, pause, stop and
        // destroy. Each is logged, and the loop still reaches the next activity.
        assertEquals(8, ShadowLog.getLogsForTag("VPExceptionHandler").stream()
                .filter(log -> log.throwable instanceof NullPointerException).count());
    }
}
