/*
 * Fields are fixed by the constructor. Only the state changes, following the claimed flag that
 * Quests.claim sets on the shared milestone.
 */
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Games;

/**
 * Stand-in for a Play Games quest the player accepted, with its one milestone. It is completed once
 * the milestone is claimed. Parcelled by id, it comes back as the player's quest of that id.
 */
public class Quest implements Parcelable {

    public static final int STATE_ACCEPTED = 3;
    public static final int STATE_COMPLETED = 4;

    private final String id;
    private final String name;
    private final String description;
    private final String bannerImageUrl;
    private final String iconImageUrl;
    private final long startTimestamp;
    private final long endTimestamp;
    private final long acceptedTimestamp;
    final Milestone milestone;

    public Quest(String id, String name, String description, String bannerImageUrl, String iconImageUrl,
                 long startTimestamp, long endTimestamp, long acceptedTimestamp, Milestone milestone) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.bannerImageUrl = bannerImageUrl;
        this.iconImageUrl = iconImageUrl;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.acceptedTimestamp = acceptedTimestamp;
        this.milestone = milestone;
    }

    public String getQuestId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getAcceptedTimestamp() {
        return acceptedTimestamp;
    }

    public int getState() {
        return milestone.claimed ? STATE_COMPLETED : STATE_ACCEPTED;
    }

    public Milestone getCurrentMilestone() {
        return milestone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written, and createFromParcel looks it up in Games.Quests.all, so an id
        // not there gives null, unlike the library, whose quests carry their data in the parcel.
        dest.writeString(id);
    }

    public static final Creator<Quest> CREATOR = new Creator<Quest>() {
        @Override
        public Quest createFromParcel(Parcel source) {
            return Games.Quests.all.get(source.readString());
        }

        @Override
        public Quest[] newArray(int size) {
            return new Quest[size];
        }
    };
}
