/*
 * Quests are read from the shared all map, and claim marks the stored milestone claimed, so the
 * quest itself then reports completed.
 */
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.PlayGamesActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' quests API. {@link #all} holds the player's quests by id; a test puts
 * in what the player already has.
 */
public final class Quests {

    /**
     * Empty in this stub, while the library's constant lists every quest selector.
     */
    public static final int[] SELECT_ALL_QUESTS = {};

    public final Map<String, Quest> all = new LinkedHashMap<String, Quest>();

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return PlayGamesActivity.screen(client, "quests");
    }

    /** The known quests among the ids; unknown ids are left out. */
    public PendingResult<LoadQuestsResult> loadByIds(GoogleApiClient client, boolean forceReload, String... questIds) {
        List<Quest> quests = new ArrayList<Quest>();
        for (String id : questIds) {
            if (all.containsKey(id)) {
                quests.add(all.get(id));
            }
        }
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(new QuestBuffer(quests)));
    }

    /**
     * Status 1 for an unknown quest or milestone, 8000 when claimed before, 8001 when not reached.
     */
    public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
        Quest quest = all.get(questId);
        Milestone milestone = quest == null || !quest.milestone.getMilestoneId().equals(milestoneId) ? null : quest.milestone;
        int status = 0;
        if (milestone == null) {
            status = 1;
        } else if (milestone.claimed) {
            status = 8000;
        } else if (milestone.getState() != Milestone.STATE_COMPLETED_NOT_CLAIMED) {
            status = 8001;
        } else {
            milestone.claimed = true;
        }
        return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult(status, quest, milestone));
    }

    public static final class LoadQuestsResult extends Result {

        private final QuestBuffer quests;

        LoadQuestsResult(QuestBuffer quests) {
            super(0);
            this.quests = quests;
        }

        public QuestBuffer getQuests() {
            return quests;
        }
    }

    public static final class ClaimMilestoneResult extends Result {

        private final Quest quest;
        private final Milestone milestone;

        ClaimMilestoneResult(int statusCode, Quest quest, Milestone milestone) {
            super(statusCode);
            this.quest = quest;
            this.milestone = milestone;
        }

        public Quest getQuest() {
            return quest;
        }

        public Milestone getMilestone() {
            return milestone;
        }
    }
}
