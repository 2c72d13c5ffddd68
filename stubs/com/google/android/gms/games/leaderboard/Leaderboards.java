package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' leaderboards: the player's best score on each board.
 */
public final class Leaderboards {

    public final Map<String, Long> scores = new HashMap<String, Long>();

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return PlayGamesActivity.screen(client, "leaderboards");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return PlayGamesActivity.screen(client, "leaderboard").putExtra(PlayGamesActivity.LEADERBOARD, leaderboardId);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        // Always keeps the larger score, ignoring a board that ranks lower scores first.
        scores.merge(leaderboardId, score, Math::max);
    }
}
