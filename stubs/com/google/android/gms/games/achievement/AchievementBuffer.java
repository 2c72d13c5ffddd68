package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Play Games' AchievementBuffer: loaded achievements, released by close.
 */
public final class AchievementBuffer implements Iterable<Achievement> {

    /**
     * Iteration only; Play Games' buffer adds get and getCount.
     */
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    public void close() {
        achievements.clear();
    }
}
