/*
 * Declares a callback that hands each new message to implementers as a MsgListInfo.
 */
package com.galdedex.chat.xmpp;

import com.galdedex.chat.data.MsgListInfo;

public interface MessagListener
{
    void onNewMessage(MsgListInfo p_MsgInfo);
}
