/*
 * Wraps one Smack TCP connection. doConnect signs in and registers this object for incoming chats.
 * The send methods turn content into an XmppPacket whose JSON text goes out as the body of a chat
 * to userId@domain. Bodies arriving on Smack's thread are parsed there, then posted to the main
 * looper, so onPacket, the database writes and every listener call run on the main thread.
 * onPacket drops blocked senders and routes each packet by subtype, using the video state and
 * listeners set from outside.
 */
package com.galdedex.chat.xmpp;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galdedex.chat.ApplicationSetting;
import com.galdedex.chat.R;
import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.UserInfo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * The XMPP client: signs in, sends XmppPackets as chat message bodies and hands the received ones
 * to the listeners on the main thread.
 */
public class XmppEndPoint implements IncomingChatMessageListener
{
    public enum VideoState
    {
        VideoState_Ready,
        VideoState_Connect
    }

    private final ApplicationSetting m_app;
    private final Handler m_hMain = new Handler(Looper.getMainLooper());
    private XMPPTCPConnection m_connection = null;
    /**
     * Ready lets incoming call packets reach the start listener; in any other state they go to the
     * connect listener.
     */
    private VideoState m_VideoState = VideoState.VideoState_Ready;
    private VideoStartListener m_VideoStartListener = null;
    private VideoConnectListener m_VideoConnectListener = null;
    private final ArrayList<MessagListener> m_MessagListeners = new ArrayList<MessagListener>();

    public int m_VideoReady_First = -1;
    public boolean onoffApp = false;       // a screen of the app is open
    public boolean playVideo = false;      // a video chat is on

    public XmppEndPoint(ApplicationSetting p_app)
    {
        m_app = p_app;
    }

    /**
     * Signs in as p_strUser at the server the settings name; false on any failure. While
     * connected it keeps the one session.
     */
    public synchronized boolean doConnect(String p_strUser, String p_strPassword)
    {
        // An open session is reused, and synchronized keeps two callers from opening two
        // connections at once.
        if (isConnected())
            return true;
        try {
            // A port that is not a number, a host that cannot be resolved or a refused login all
            // land in the catch. Host lookup and connect use the network, which Android refuses on
            // the main thread, so call this from a worker.
            XMPPTCPConnectionConfiguration w_config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(p_strUser, p_strPassword)
                    .setXmppDomain(m_app.getString(R.string.xmpp_domain))
                    .setHostAddress(InetAddress.getByName(m_app.getString(R.string.xmpp_host)))
                    .setPort(Integer.parseInt(m_app.getString(R.string.xmpp_port)))
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .build();
            XMPPTCPConnection w_connection = new XMPPTCPConnection(w_config);
            w_connection.connect().login();
            // The incoming listener is added before m_connection is set, so isConnected turns true
            // only once packets can be received.
            ChatManager.getInstanceFor(w_connection).addIncomingListener(this);
            m_connection = w_connection;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isConnected()
    {
        return m_connection != null && m_connection.isConnected();
    }

    /**
     * The connection object is kept, but isConnected becomes false, so the next doConnect builds a
     * new one.
     */
    public void doDisconnect()
    {
        if (m_connection != null)
            m_connection.disconnect();
    }

    /**
     * Content goes as the generic video subtype, which the receiver routes by its prefix in
     * onPacket; the time is now and the encoding 0.
     */
    public void sendMsg(UserInfo p_toUser, String p_strContent)
    {
        send(p_toUser, new XmppPacket(XmppPacket.PacketType.PacketType_Video, XmppPacket.PacketSubType.PacketSubType_Video,
                System.currentTimeMillis(), m_app.getMe(), p_toUser, p_strContent, 0));
    }

    public void sendMsgText(UserInfo p_toUser, String p_strText, long p_time)
    {
        send(p_toUser, new XmppPacket(XmppPacket.PacketType.PacketType_Message, XmppPacket.PacketSubType.PacketSubType_Message_Text,
                p_time, m_app.getMe(), p_toUser, p_strText, 0));
    }

    public void sendVideoStartMsg(UserInfo p_toUser, String p_strRoomId)
    {
        send(p_toUser, new XmppPacket(XmppPacket.PacketType.PacketType_Video, XmppPacket.PacketSubType.PacketSubType_Video_Start,
                System.currentTimeMillis(), m_app.getMe(), p_toUser, p_strRoomId, 0));
    }

    /**
     * The address is the user id at the XMPP domain, e.g. user 1002 becomes 1002@ followed by the
     * domain resource. Any exception is printed and the packet is dropped, and the caller is not
     * told.
     */
    private void send(UserInfo p_toUser, XmppPacket p_packet)
    {
        try {
            EntityBareJid w_jid = JidCreate.entityBareFrom(p_toUser.UserId + "@" + m_app.getString(R.string.xmpp_domain));
            ChatManager.getInstanceFor(m_connection).chatWith(w_jid).send(p_packet.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoState(VideoState p_state) { m_VideoState = p_state; }

    public void setVideoStartListener(VideoStartListener p_listener) { m_VideoStartListener = p_listener; }

    public void setVideoConnectListener(VideoConnectListener p_listener) { m_VideoConnectListener = p_listener; }

    public void addMessagListener(MessagListener p_listener)
    {
        // Adding a listener twice has no effect, so one removeMessagListener call removes it.
        if (!m_MessagListeners.contains(p_listener))
            m_MessagListeners.add(p_listener);
    }

    public void removeMessagListener(MessagListener p_listener) { m_MessagListeners.remove(p_listener); }

    /**
     * Whether the app is running: it has a task with screens in it.
     */
    public boolean checkPlayApp()
    {
        // getAppTasks lists only this app's tasks, and one task holding any activity is enough.
        ActivityManager w_am = (ActivityManager) m_app.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask w_task : w_am.getAppTasks()) {
            if (w_task.getTaskInfo().numActivities > 0)
                return true;
        }
        return false;
    }

    @Override
    public void newIncomingMessage(EntityBareJid p_from, Message p_message, Chat p_chat)
    {
        final XmppPacket w_packet = XmppPacket.fromJSONString(p_message.getBody());
        // Bodies that give no packet, or a packet without a sender, are ignored.
        if (w_packet == null || w_packet.FromUser == null)
            return;
        // Everything after parsing runs on the main thread.
        m_hMain.post(new Runnable() {
            @Override
            public void run() {
                onPacket(w_packet);
            }
        });
    }

    private void onPacket(XmppPacket p_packet)
    {
        UserInfo w_from = p_packet.FromUser;
        // Packets from a blocked user are dropped before any listener or database write sees them.
        if (m_app.getDbManager().isBlockUser(w_from.UserId))
            return;

        switch (p_packet.SubType) {
            case PacketSubType_Video:
                // E.g. in Ready with a start listener, "video_call_5" goes to onVideoStartMessage
                // and "video_tollfree_5" to onVideoFreeStartMessage. Any other content, or any
                // content while not ready, goes to the connect listener if one is set and is
                // otherwise lost.
                boolean w_bReady = m_VideoState == VideoState.VideoState_Ready && m_VideoStartListener != null;
                if (w_bReady && p_packet.Content.startsWith("video_call_"))
                    m_VideoStartListener.onVideoStartMessage(w_from, p_packet.Content, p_packet.SendTime, p_packet.Encoding);
                else if (w_bReady && p_packet.Content.startsWith("video_tollfree_"))
                    m_VideoStartListener.onVideoFreeStartMessage(w_from, p_packet.Content, p_packet.SendTime, p_packet.Encoding);
                else if (m_VideoConnectListener != null)
                    m_VideoConnectListener.onVideoConnMessage(w_from, p_packet.Content, p_packet.SendTime);
                break;
            case PacketSubType_Video_Start:
                // Handed to the connect listener in every video state; with none set it is
                // dropped.
                if (m_VideoConnectListener != null)
                    m_VideoConnectListener.onVideoConnOkMessage(w_from, p_packet.Content, p_packet.SendTime);
                break;
            case PacketSubType_Message_Text:
            case PacketSubType_Message_Image:
                MsgListInfo w_msg = new MsgListInfo();
                w_msg.userId = w_from.UserId;
                // The "#msguser#video#" marker is stored as the localized msguser_video text
                // instead.
                w_msg.message = "#msguser#video#".equals(p_packet.Content) ? m_app.getString(R.string.msguser_video) : p_packet.Content;
                w_msg.time = p_packet.SendTime;
                w_msg.status = 1;
                w_msg.type = p_packet.SubType == XmppPacket.PacketSubType.PacketSubType_Message_Image ? 1 : 0;
                w_msg.NickName = w_from.NickName;
                m_app.getDbManager().addMessage(w_msg.userId, w_msg.message, w_msg.time, 0, w_msg.status, w_msg.type);
                // Besides the message row, the conversation row is written with the sender's
                // profile from the packet and this message and time.
                m_app.getDbManager().addMsgUser(w_from.UserId, w_from.ImageUrl, w_from.NickName, w_from.Sex, w_msg.time, w_msg.message, true, w_from.Vip);
                // Listeners run only after both writes, so a reload from the database already
                // shows the message.
                for (MessagListener w_listener : m_MessagListeners)
                    w_listener.onNewMessage(w_msg);
                break;
            default:
                break;
        }
    }
}
