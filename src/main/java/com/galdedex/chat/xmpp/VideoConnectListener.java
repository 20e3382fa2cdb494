/*
 * Declares two callbacks with the same arguments: the user, a content string and a send time.
 */
package com.galdedex.chat.xmpp;

import com.galdedex.chat.data.UserInfo;

public interface VideoConnectListener
{
    void onVideoConnMessage(UserInfo p_userInfo, String p_Content, Long SendTime);
    void onVideoConnOkMessage(UserInfo p_userInfo, String p_Content, Long SendTime);
}
