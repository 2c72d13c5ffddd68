/*
 * Sends the friend-list requests, each to its own path under the friends prefix and with its own
 * JoypleEvent, so the receiver can tell which request answered. The outcome reaches the receiver
 * through JoypleEvent.post.
 */
package com.galvano.platform.account.api;

import com.galvano.platform.account.net.JoypleAppRequest;

/**
 * The open account's friend list. Each request answers with the list as it then is, a search
 * with the users found.
 */
public class Friends {

    /**
     * Each method appends its action to this prefix, so "list" gives /joyple/friends/list.
     */
    private static final String FRIENDS_URI = "/joyple/friends/";

    public static void requestFriends(JoypleEventReceiver receiver) {
        JoypleEvent.REQUEST_FRIENDS.post(new JoypleAppRequest(FRIENDS_URI + "list"), receiver);
    }

    public static void requestAddFriends(int friendUserkey, JoypleEventReceiver receiver) {
        JoypleEvent.REQUEST_ADD_FRIENDS.post(new JoypleAppRequest(FRIENDS_URI + "add")
                .addParameter("friend_userkey", friendUserkey), receiver);
    }

    public static void requestUpdateFriendsStatus(int friendUserkey, int status, JoypleEventReceiver receiver) {
        JoypleEvent.REQUEST_UPDATE_FRIENDS_STATUS.post(new JoypleAppRequest(FRIENDS_URI + "status")
                .addParameter("friend_userkey", friendUserkey).addParameter("status", status), receiver);
    }

    public static void requestSearchedUsers(String nickName, JoypleEventReceiver receiver) {
        JoypleEvent.REQUEST_SEARCHED_USERS.post(new JoypleAppRequest(FRIENDS_URI + "search")
                .addParameter("nickname", nickName), receiver);
    }
}
