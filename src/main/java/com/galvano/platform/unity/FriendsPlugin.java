/*
 * Exposes four friend-list operations to Unity scripts. Each static entry point reaches the single
 * lazily created instance, which stores the caller's object name in the inherited
 * callbackObjectName field and starts the matching Friends request. All four pass the same
 * inherited eventReceiver, so every result comes back along one path.
 */
package com.galvano.platform.unity;

import com.galvano.platform.account.api.Friends;

public class FriendsPlugin extends UnityCommon implements UnityMessageReceiver {

	private static final class FriendsPluginHolder {
		public static final FriendsPlugin instance = new FriendsPlugin();
	}

	public static FriendsPlugin getInstance() {
		return FriendsPluginHolder.instance;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Joyple Unity 전용 Interface
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void RequestFriends(String funcCallObjectName) {
		getInstance().requestFriends(funcCallObjectName);
	}

	/**
	 * The Unity-facing userKey is the key of the user to add and is passed unchanged as the friend
	 * key.
	 */
	public static void ReqeustAddFriend(int userKey, String funcCallObjectName) {
		getInstance().requestAddFriends(userKey, funcCallObjectName);
	}

	public static void RequestUpdateFriendStatus(int friendUserKey, int status, String funcCallObjectName) {
		getInstance().requestUpdateFriendsStatus(friendUserKey, status, funcCallObjectName);
	}

	public static void RequestSearchUsers(String nickName, String funcCallObjectName) {
		getInstance().requestSearchedUsers(nickName, funcCallObjectName);
	}

	/**
	 * The target name is set before the request starts, so it is in place when the shared receiver
	 * answers.
	 */
	private void requestFriends(String funcCallObjectName) {
		this.callbackObjectName = funcCallObjectName;
		Friends.requestFriends(eventReceiver);
	}

	private void requestAddFriends(int friendUserKey, String funcCallObjectName) {
		this.callbackObjectName = funcCallObjectName;
		Friends.requestAddFriends(friendUserKey, eventReceiver);
	}

	private void requestUpdateFriendsStatus(int friendUserKey, int status, String funcCallObjectName) {
		this.callbackObjectName = funcCallObjectName;
		Friends.requestUpdateFriendsStatus(friendUserKey, status, eventReceiver);
	}

	private void requestSearchedUsers(String nickName, String funcCallObjectName) {
		this.callbackObjectName = funcCallObjectName;
		Friends.requestSearchedUsers(nickName, eventReceiver);
	}

}
