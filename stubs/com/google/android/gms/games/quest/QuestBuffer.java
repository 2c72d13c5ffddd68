package com.google.android.gms.games.quest;

import java.util.List;

/**
 * Stand-in for Play Games' QuestBuffer: loaded quests, released by close.
 */
public final class QuestBuffer {

    private final List<Quest> quests;

    QuestBuffer(List<Quest> quests) {
        this.quests = quests;
    }

    public int getCount() {
        return quests.size();
    }

    public Quest get(int position) {
        return quests.get(position);
    }

    public void close() {
        quests.clear();
    }
}
