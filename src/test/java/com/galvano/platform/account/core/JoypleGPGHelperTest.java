/*
 * Drives JoypleGPGHelper through sign-in, achievements, events, leaderboards and quests. The Unity
 * activity starts each Play Games screen, and the test hands the screen's result back through
 * onActivityResult. Every listener appends to one list, and heard() takes exactly one entry from
 * it, so each step also proves that nothing else was reported. setUp clears the singleton's
 * sign-in and all recorded Games data, and signIn is the shared path to the games scope that most
 * checks need.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.GameInfoManager;
import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.JoypleUnityPlugin;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayGamesActivity;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The Play Games calls a game makes once the player signed in, against the Play services stand-in.
 * The Unity activity hands its results on, in a run with no Google login through the plugin.
 */
@RunWith(RobolectricTestRunner.class)
public class JoypleGPGHelperTest {

    /**
     * The shared singleton, so a sign-in from one test would carry into the next unless setUp
     * signs it out.
     */
    private final JoypleGPGHelper helper = JoypleGPGHelper.getInstance();
    /** What the listeners heard, in order: "ok" or the error type for sign-in, booleans, quest JSON. */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Records a success as "ok" and a failure by its API error type, so tests compare strings such
     * as USER_LOGIN_CANCELED.
     */
    private final JoypleGPGHelper.JoypleGPGSignListener signListener =
            (success, e) -> heard.add(success ? "ok" : e.getAPIError().getErrorType());
    private final JoypleGPGHelper.JoypleGPGStatusListener statusListener = heard::add;
    private final JoypleGPGHelper.JoypleGPGResponseListener questListener = heard::add;
    private JoypleUnityActivity activity;

    @Before
    public void setUp() throws Exception {
        // The field is reached by reflection and changed before the activity is built.
        Field useGooglePlus = Joyple.class.getDeclaredField("useGooglePlus");
        useGooglePlus.setAccessible(true);
        useGooglePlus.set(Joyple.getInstance(), false);
        activity = Robolectric.buildActivity(JoypleUnityActivity.class).setup().get();
        JoypleUnityPlugin.configureWithGameInfo("secret", 1, GameInfoManager.Market.GOOGLE.getCode(), 3);
        // Signs out only when connected, with no listener, so nothing lands in heard before a test
        // starts.
        if (helper.isConnectedGames()) {
            helper.signOut(activity, null);
        }
        // Clears the chosen account, the granted scopes, and every recorded achievement, event
        // count, score and quest, so each test starts from an empty Play Games record.
        SignInActivity.account = null;
        SignInActivity.granted.clear();
        Games.Achievements.all.clear();
        Games.Events.counts.clear();
        Games.Leaderboards.scores.clear();
        Games.Quests.all.clear();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted callbacks reach the listeners before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one thing a listener heard since the last call. */
    private Object heard() {
        // The list's contents are the failure message, so an unexpected extra report shows what
        // was heard.
        assertEquals(heard.toString(), 1, heard.size());
        return heard.remove(0);
    }

    /** The screen the helper started for that request code. */
    private Intent screen(int requestCode) {
        // Taking the next started activity also removes it from the shadow's queue, and the check
        // fails if that screen was started for another request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private void finish(int requestCode, int resultCode, Intent data) {
        activity.onActivityResult(requestCode, resultCode, data);
        idle();
    }

    private void signIn() {
        helper.signIn(activity, signListener);
        idle();
        // The sign-in screen must be answered with a chosen account and RESULT_OK before the
        // helper reports "ok".
        Intent screen = screen(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN);
        finish(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN, Activity.RESULT_OK, SignInActivity.choose(screen, "player@example.com"));
        assertEquals("ok", heard());
    }

    private boolean report(String achievementId, double progress) {
        helper.reportProgress(achievementId, progress, statusListener);
        idle();
        return (Boolean) heard();
    }

    private static Achievement achievement(String id, int type, int totalSteps) {
        Achievement achievement = new Achievement(id, type, totalSteps);
        Games.Achievements.all.put(id, achievement);
        return achievement;
    }

    @Test
    public void signInHoldsTheGamesScopeUntilSignOutAlsoAfterARestart() {
        // A cancelled sign-in screen reports USER_LOGIN_CANCELED and grants no games scope.
        helper.signIn(activity, signListener);
        idle();
        screen(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN);
        finish(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_SIGNIN, Activity.RESULT_CANCELED, null);
        assertEquals("USER_LOGIN_CANCELED", heard());
        assertFalse(helper.hasGamesScope());

        signIn();
        assertTrue(helper.hasGamesScope());
        // A new helper instance also sees the scope, so the scope outlives the instance that
        // signed in.
        assertTrue(new JoypleGPGHelper().hasGamesScope());
        // A second signIn while signed in reports GOOGLE_ERROR without idle being called.
        helper.signIn(activity, signListener);
        assertEquals("GOOGLE_ERROR", heard());

        // Cancelling the Play services recovery screen shows the install toast.
        finish(JoypleGPGHelper.REQUEST_CODE_RECOVER_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
        helper.signOut(activity, signListener);
        assertEquals("ok", heard());
        assertFalse(helper.hasGamesScope());
        assertFalse(new JoypleGPGHelper().hasGamesScope());

        // After a restart no client is built yet; signing out still clears the scope.
        signIn();
        // Signing out through a helper that never built a client must still clear the scope the
        // earlier sign-in left.
        JoypleGPGHelper restarted = new JoypleGPGHelper();
        restarted.signOut(activity, signListener);
        assertEquals("ok", heard());
        assertFalse(restarted.hasGamesScope());
    }

    @Test
    public void reportProgressStepsUnlocksAndRevealsOnlyWithTheGamesScope() {
        Achievement steps = achievement("steps", Achievement.TYPE_INCREMENTAL, 10);
        Achievement trophy = achievement("trophy", Achievement.TYPE_STANDARD, 0);
        Achievement hidden = achievement("hidden", Achievement.TYPE_STANDARD, 0);
        signIn();

        // 50 percent of a 10-step achievement sets 5 steps and reports true. Reporting 50 again
        // leaves 5 steps and reports false, so progress sets the step count rather than adding to
        // it.
        assertTrue(report("steps", 50));
        assertEquals(5, steps.getCurrentSteps());
        assertFalse(report("steps", 50));
        assertEquals(5, steps.getCurrentSteps());

        // On a standard achievement, anything under 100 reports false and leaves it hidden; 100
        // unlocks it.
        assertFalse(report("trophy", 99.9));
        assertEquals(Achievement.STATE_HIDDEN, trophy.getState());
        assertTrue(report("trophy", 100));
        assertEquals(Achievement.STATE_UNLOCKED, trophy.getState());

        // Progress 0 on a standard achievement reveals it and reports true.
        assertTrue(report("hidden", 0));
        assertEquals(Achievement.STATE_REVEALED, hidden.getState());

        helper.signOut(activity, null);
        // After sign-out the report answers false and the steps stay at 5.
        assertFalse(report("steps", 100));
        assertEquals(5, steps.getCurrentSteps());
    }

    @Test
    public void incrementEventAddsStepsOnlyWithTheGamesScope() {
        signIn();
        // Increments add up, so 2 then 3 give 5, with no looper flush needed; after sign-out the 4
        // is dropped.
        helper.incrementEvent("kills", 2);
        helper.incrementEvent("kills", 3);
        assertEquals(Integer.valueOf(5), Games.Events.counts.get("kills"));

        helper.signOut(activity, null);
        helper.incrementEvent("kills", 4);
        assertEquals(Integer.valueOf(5), Games.Events.counts.get("kills"));
    }

    @Test
    public void screensReportTheirResultsAndScoresNeedTheGamesScope() {
        signIn();
        helper.showAchievements(activity, statusListener);
        // The achievements screen is opened with SCREEN set to achievements, and RESULT_OK on it
        // reports true.
        assertEquals("achievements", screen(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_ACHIEVEMENT).getStringExtra(PlayGamesActivity.SCREEN));
        finish(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_ACHIEVEMENT, Activity.RESULT_OK, null);
        assertEquals(true, heard());

        helper.showLeaderBoardById(activity, "best", statusListener);
        assertEquals("best", screen(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_LEADERBOARD).getStringExtra(PlayGamesActivity.LEADERBOARD));
        // RESULT_CANCELED on a leaderboard reports false; a null id opens the screen of all
        // leaderboards instead of one board.
        finish(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_LEADERBOARD, Activity.RESULT_CANCELED, null);
        assertEquals(false, heard());
        helper.showLeaderBoardById(activity, null, statusListener);
        assertEquals("leaderboards", screen(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_LEADERBOARD).getStringExtra(PlayGamesActivity.SCREEN));

        // submitScore answers without a looper flush. After sign-out it reports false and the
        // stored 1200 stays.
        helper.submitScore(1200, "best", statusListener);
        assertEquals(true, heard());
        assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("best"));
        helper.signOut(activity, null);
        helper.submitScore(1500, "best", statusListener);
        assertEquals(false, heard());
        assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("best"));
    }

    /** The JSON convertQuestToJSONObject builds for quest q1 in that state. */
    private static String q1(int state, int count, int milestoneState) {
        // Compared as text with the JSONObject's toString, so the keys must appear in the order
        // the built object prints them.
        return "{\"status\":0,\"id\":\"q1\",\"name\":\"Hunter\",\"description\":\"Beat two bosses\","
                + "\"bannerurl\":\"banner.png\",\"iconurl\":\"icon.png\",\"starttime\":1000,\"expirationtime\":9000,"
                + "\"acceptedtime\":2000,\"state\":" + state + ",\"milestone\":{\"id\":\"m1\",\"eventid\":\"bosses\","
                + "\"questid\":\"q1\",\"currentcount\":" + count + ",\"targetcount\":2,\"completionrewarddata\":\"gold\","
                + "\"milestonestatus\":" + milestoneState + "}}";
    }

    /**
     * Runs call, flushes the looper and returns the single reported quest as JSON text.
     */
    private String quest(Runnable call) {
        call.run();
        idle();
        return ((JSONObject) heard()).toString();
    }

    @Test
    public void questsComeAsJsonAndFailuresAsFoldedStatus() {
        // Quest q1's milestone needs two bosses events, and its reward is given as bytes that the
        // JSON shows as the text gold.
        Quest quest = new Quest("q1", "Hunter", "Beat two bosses", "banner.png", "icon.png", 1000, 9000, 2000,
                new Milestone("m1", "bosses", 2, "gold".getBytes()));
        Games.Quests.all.put("q1", quest);
        signIn();
        String open = q1(Quest.STATE_ACCEPTED, 0, Milestone.STATE_NOT_COMPLETED);

        helper.showAllQuestsUI(activity, questListener);
        screen(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_QUEST);
        // The quest screen's result intent carries the quest, and the listener gets the same JSON
        // as a fetch by id.
        assertEquals(open, quest(() -> finish(JoypleGPGHelper.REQUEST_CODE_GPGHELPER_QUEST, Activity.RESULT_OK,
                new Intent().putExtra("quest", quest))));
        assertEquals(open, quest(() -> helper.fetchQuestById("q1", questListener)));
        // An unknown quest id comes back as a bare status object with no quest fields.
        assertEquals("{\"status\":-2}", quest(() -> helper.fetchQuestById("q2", questListener)));

        // Claiming before the event reaches its target fails with a status. After two bosses
        // events the claim completes the quest and marks the milestone claimed. A repeat claim
        // fails with another status, and an unknown milestone id fails with a third.
        assertEquals("{\"status\":6}", quest(() -> helper.claimMilestone("q1", "m1", questListener)));
        helper.incrementEvent("bosses", 2);
        assertEquals(q1(Quest.STATE_COMPLETED, 2, Milestone.STATE_CLAIMED),
                quest(() -> helper.claimMilestone("q1", "m1", questListener)));
        assertEquals("{\"status\":5}", quest(() -> helper.claimMilestone("q1", "m1", questListener)));
        assertEquals("{\"status\":2}", quest(() -> helper.claimMilestone("q1", "m9", questListener)));
    }
}
