package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games screens (achievements, leaderboards, quests): {@link #SCREEN} names
 * the one shown, {@link #LEADERBOARD} the board when one is shown alone. Whoever plays the player
 * ends it with a result (for quests, RESULT_OK with the chosen quest in the "quest" extra).
 */
public class PlayGamesActivity extends Activity {

    public static final String SCREEN = "screen";
    public static final String LEADERBOARD = "leaderboard";

    public static Intent screen(GoogleApiClient client, String screen) {
        return new Intent(client.getContext(), PlayGamesActivity.class).putExtra(SCREEN, screen);
    }
}
