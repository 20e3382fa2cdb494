/*
 * Runs the signed-in chat service against a test peer that sends chat packets, then checks the
 * stored message, the conversation's unread mark, the badge broadcast and the notification with
 * its tap target. receive() sends one packet and waits until the store holds the given total for
 * peer 1002, so each step counts on the ones before it. Later steps cover an app task being
 * present, the app marked open, a blocked sender and a second service start that must not double
 * any handling.
 */
package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static com.galdedex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.db.DBManager;
import com.galdedex.chat.ui.IntroActivity;
import com.galdedex.chat.ui.MainActivity;
import com.galdedex.chat.xmpp.XmppPacket.PacketSubType;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

/** A peer's chat message is stored unread, counted on the badge and notified. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest
{
    private final DBManager db = app().getDbManager();

    private String notified()
    {
        // Notification id 1 is read each time, so it holds the latest message; null when nothing
        // has been posted.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String tapTarget()
    {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The class of the component in the intent saved inside the notification's PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    private MsgListInfo receive(TestSupport.Peer p_peer, PacketSubType p_type, String p_text, int p_count) throws Exception
    {
        p_peer.send(p_type, p_text);
        // Waits on the count, so p_count must be the running total of messages stored for 1002.
        waitFor(() -> db.getMsgList(1002).size() == p_count);
        return db.getMsgList(1002).get(p_count - 1);
    }

    @Test
    public void messagesAreStoredUnreadCountedAndNotified() throws Exception
    {
        TestSupport.signedIn();
        try (TestSupport.Peer peer = new TestSupport.Peer(1002)) {
            MsgListInfo msg = receive(peer, PacketSubType.PacketSubType_Message_Text, "hello", 1);
            assertEquals(0, msg.me);
            assertEquals(1, msg.status);
            assertEquals(1, db.getMsgUserList(0).get(0).Read);
            assertEquals("Peer1002: hello", notified());
            List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
            // The last broadcast carries the badge count, 1 after the first message.
            assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", 0));
            // With no app task registered, a tap leads to IntroActivity.
            assertEquals(IntroActivity.class.getName(), tapTarget());

            assertEquals(1, receive(peer, PacketSubType.PacketSubType_Message_Image, "http://h/a.jpg", 2).type);
            assertEquals("Peer1002: " + app().getString(R.string.xmpp_noti_image), notified());
            // A fake app task with one activity; once it is registered, taps lead to MainActivity
            // instead.
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.numActivities = 1;
            shadowOf(task).setTaskInfo(info);
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
            receive(peer, PacketSubType.PacketSubType_Message_Text, "###EXIT###_Bye_now", 3);
            // Only the part after the marker up to the next underscore, "Bye", reaches the
            // notification.
            assertEquals("Peer1002: Bye", notified());
            assertEquals(MainActivity.class.getName(), tapTarget());
            // The "#msguser#video#" text is stored as the msguser_video string.
            assertEquals(app().getString(R.string.msguser_video), receive(peer, PacketSubType.PacketSubType_Message_Text, "#msguser#video#", 4).message);

            // With onoffApp set, the message is stored and counted but the notification keeps its
            // previous text.
            app().getXmppEndPoint().onoffApp = true;
            receive(peer, PacketSubType.PacketSubType_Message_Text, "while open", 5);
            assertEquals("Peer1002: " + app().getString(R.string.msguser_video), notified());
            assertEquals(5, db.getNewMsgCount());

            db.addBlockUser(1002);
            peer.send(PacketSubType.PacketSubType_Message_Text, "blocked");
            try (TestSupport.Peer other = new TestSupport.Peer(1003)) {
                other.send(PacketSubType.PacketSubType_Message_Text, "x");
                // A later message from another peer is waited for, giving the blocked message time
                // to be handled before the count is checked.
                waitFor(() -> db.getMsgList(1003).size() == 1);
            }
            assertEquals(5, db.getMsgList(1002).size());
        }
    }

    @Test
    public void aSecondStartKeepsOneSessionAndHandlesEachMessageOnce() throws Exception
    {
        // A second start of the same service, with start id 2, on top of the first.
        TestSupport.signedIn().startCommand(0, 2);
        Thread.sleep(500);
        try (TestSupport.Peer peer = new TestSupport.Peer(1002)) {
            receive(peer, PacketSubType.PacketSubType_Message_Text, "once", 1);
            Thread.sleep(500);
            waitFor(() -> true);
            assertEquals(1, db.getMsgList(1002).size());
            // One broadcast in all; a duplicate session would have stored and broadcast the
            // message twice.
            assertEquals(1, shadowOf(app()).getBroadcastIntents().size());
        }
    }
}
