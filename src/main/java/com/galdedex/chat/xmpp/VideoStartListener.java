/*
 * Declares two callbacks that XmppEndPointService implements, where the send time is subtracted
 * from the current clock in milliseconds.
 */
package com.galdedex.chat.xmpp;

import com.galdedex.chat.data.UserInfo;

public interface VideoStartListener
{
    void onVideoStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime,int p_Encoding);
    void onVideoFreeStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime,int p_Encoding);
}
