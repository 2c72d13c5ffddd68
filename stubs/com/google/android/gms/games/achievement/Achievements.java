package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.PlayGamesActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' achievements API. {@link #all} holds the player's achievements by id;
 * a test puts in what the player already has. Calls naming an unknown id change nothing.
 */
public final class Achievements {

    public final Map<String, Achievement> all = new LinkedHashMap<String, Achievement>();

    /**
     * forceReload is ignored; each load snapshots the whole map.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<LoadAchievementsResult>(
                new LoadAchievementsResult(new AchievementBuffer(new ArrayList<Achievement>(all.values()))));
    }

    public void reveal(GoogleApiClient client, String id) {
        Achievement achievement = all.get(id);
        if (achievement != null && achievement.state == Achievement.STATE_HIDDEN) {
            achievement.state = Achievement.STATE_REVEALED;
        }
    }

    public void unlock(GoogleApiClient client, String id) {
        Achievement achievement = all.get(id);
        if (achievement != null) {
            achievement.state = Achievement.STATE_UNLOCKED;
        }
    }

    /** Adds steps up to the total; reaching it unlocks the achievement. */
    public void increment(GoogleApiClient client, String id, int steps) {
        // Any type is stepped here, where Play Games rejects increments on standard achievements;
        // a standard one with total 0 unlocks at once.
        Achievement achievement = all.get(id);
        if (achievement != null) {
            achievement.currentSteps = Math.min(achievement.currentSteps + steps, achievement.getTotalSteps());
            if (achievement.currentSteps == achievement.getTotalSteps()) {
                achievement.state = Achievement.STATE_UNLOCKED;
            }
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return PlayGamesActivity.screen(client, "achievements");
    }

    public static final class LoadAchievementsResult extends Result {

        private final AchievementBuffer achievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            super(0);
            this.achievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }
    }
}
