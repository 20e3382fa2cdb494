/*
 * Declares one callback that receives the user, a content string and a send time.
 */
package com.galdedex.chat.xmpp;

import com.galdedex.chat.data.UserInfo;

public interface VideoDateListener
{
    void onVideoDateMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime);
}
