package com.google.android.gms.games.achievement;

/**
 * Stand-in for a Play Games achievement of the player: its type, steps and state.
 */
public class Achievement {

    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String id;
    private final int type;
    private final int totalSteps;
    int currentSteps;
    int state = STATE_HIDDEN;

    /** A hidden achievement with no steps taken; totalSteps counts only for TYPE_INCREMENTAL. */
    public Achievement(String id, int type, int totalSteps) {
        this.id = id;
        this.type = type;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getState() {
        return state;
    }
}
