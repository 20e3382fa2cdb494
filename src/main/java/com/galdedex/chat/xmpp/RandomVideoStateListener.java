/*
 * Declares three callbacks that each receive the user; one of them also receives a room id string.
 */
package com.galdedex.chat.xmpp;

import com.galdedex.chat.data.UserInfo;

public interface RandomVideoStateListener {
    void onVideoStateRequest(UserInfo p_userInfo);
    void onVideoStartRoomId(UserInfo p_userInfo, String roomId);
    void onVideoStartConnectFail(UserInfo p_userInfo);
}
