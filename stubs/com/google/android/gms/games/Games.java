package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.SignInActivity;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

/**
 * Stand-in for Play Games services: the games scope, and the player's achievements, events,
 * leaderboard scores and quests, kept in memory.
 */
public final class Games {

    private static final String GAMES = "https://www.googleapis.com/auth/games";

    public static final Object API = new Object();
    public static final Scope SCOPE_GAMES = new Scope(GAMES);

    public static final Achievements Achievements = new Achievements();
    public static final Events Events = new Events();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Quests Quests = new Quests();

    /**
     * Signs the player out of Play Games: the default account no longer grants the games scope.
     * Like Play services, it refuses a client that is not connected.
     */
    public static void signOut(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        SignInActivity.granted.remove(GAMES);
    }

    public static final class GamesOptions {

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }
}
