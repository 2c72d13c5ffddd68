package com.google.android.gms.games.quest;

import com.google.android.gms.games.Games;

/**
 * Stand-in for a Play Games quest milestone: reached when its event's count meets the target, then
 * claimed once for its reward.
 */
public class Milestone {

    public static final int STATE_NOT_COMPLETED = 2;
    public static final int STATE_COMPLETED_NOT_CLAIMED = 3;
    public static final int STATE_CLAIMED = 4;

    private final String id;
    private final String eventId;
    private final long targetProgress;
    private final byte[] rewardData;
    boolean claimed;

    public Milestone(String id, String eventId, long targetProgress, byte[] rewardData) {
        this.id = id;
        this.eventId = eventId;
        this.targetProgress = targetProgress;
        this.rewardData = rewardData;
    }

    public String getMilestoneId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public long getCurrentProgress() {
        return Math.min(Games.Events.counts.getOrDefault(eventId, 0), targetProgress);
    }

    public long getTargetProgress() {
        return targetProgress;
    }

    public byte[] getCompletionRewardData() {
        return rewardData;
    }

    public int getState() {
        if (claimed) {
            return STATE_CLAIMED;
        }
        // Never reports Play Games' not-started state; e.g. event count 7, target 5 caps progress
        // at 5 and reads as completed.
        return getCurrentProgress() < targetProgress ? STATE_NOT_COMPLETED : STATE_COMPLETED_NOT_CLAIMED;
    }
}
