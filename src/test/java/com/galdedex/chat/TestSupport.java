package com.galdedex.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.ui.IntroActivity;
import com.galdedex.chat.xmpp.XmppEndPointService;
import com.galdedex.chat.xmpp.XmppPacket;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Shared by the tests: waiting on the main looper, the signed-in user and a peer over XMPP. */
public class TestSupport
{
    public static ApplicationSetting app()
    {
        return (ApplicationSetting) RuntimeEnvironment.getApplication();
    }

    /** Turns the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier p_condition) throws InterruptedException
    {
        // The condition is tested before each pass and the deadline only after a failed test, so a
        // condition already true returns at once; each pass idles the looper, then sleeps 20 ms so
        // work posted from other threads gets run.
        for (long end = System.currentTimeMillis() + 15000; !p_condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static UserInfo user(int p_id, String p_nick)
    {
        UserInfo w_user = new UserInfo();
        w_user.UserId = p_id;
        w_user.NickName = p_nick;
        // CallHeart 5 is what XmppPacketTest expects back on ToUser after a JSON round trip.
        w_user.CallHeart = 5;
        return w_user;
    }

    /** Saves user 1001 as the signed-in user, starts the app as the launcher does and lets the service sign in. */
    public static ServiceController<XmppEndPointService> signIn(String p_password) throws Exception
    {
        // Both are stored before the launcher is built so it finds a signed-in user; commit writes
        // the preference synchronously.
        user(1001, "Me").save(app());
        app().getSharedPreferences("UserInfo", 0).edit().putString("Pw", p_password).commit();
        // setup() runs create, start and resume; Robolectric only records the launcher's
        // startService, so the recorded intent is fetched and the service is built with it by
        // hand.
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent w_service = shadowOf(app()).getNextStartedService();
        // Flags 0 and start id 1, as the first start of a service gets.
        return Robolectric.buildService(XmppEndPointService.class, w_service).create().startCommand(0, 1);
    }

    /** signIn with the right password, waiting until the service has signed in and registered its listeners. */
    public static ServiceController<XmppEndPointService> signedIn() throws Exception
    {
        ServiceController<XmppEndPointService> w_controller = signIn("secret");
        waitFor(() -> app().getXmppEndPoint().isConnected());
        // This fixed 300 ms pause after the connection is up is the only wait for the service's
        // work after connecting; nothing checks that it has finished.
        Thread.sleep(300);
        return w_controller;
    }

    /** Another user's client, receiving the packets sent to it. */
    public static class Peer implements AutoCloseable
    {
        public final UserInfo me;
        private final XMPPTCPConnection m_connection;
        private final LinkedBlockingQueue<XmppPacket> m_received = new LinkedBlockingQueue<XmppPacket>();

        public Peer(int p_id) throws Exception
        {
            me = user(p_id, "Peer" + p_id);
            // Logs in as user p_id with password 'secret' on domain localhost, without TLS; the
            // server must already be running and know the user, or connect or login throws out of
            // the constructor.
            m_connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(String.valueOf(p_id), "secret").setXmppDomain("localhost")
                    .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
            m_connection.connect().login();
            // Bodies are parsed on Smack's thread and queued for expect, which reads them on the
            // test thread.
            ChatManager.getInstanceFor(m_connection).addIncomingListener((from, message, chat) -> m_received.add(XmppPacket.fromJSONString(message.getBody())));
        }

        public void send(XmppPacket.PacketSubType p_subType, String p_content) throws Exception
        {
            // Ordinals 0 to 4 are sent as PacketType_Video and 5 upward as PacketType_Message; the
            // packet goes to user 1001 with encoding 0 and the current time.
            XmppPacket w_packet = new XmppPacket(p_subType.ordinal() < 5 ? XmppPacket.PacketType.PacketType_Video : XmppPacket.PacketType.PacketType_Message,
                    p_subType, System.currentTimeMillis(), me, user(1001, "Me"), p_content, 0);
            ChatManager.getInstanceFor(m_connection).chatWith(JidCreate.entityBareFrom("1001@localhost")).send(w_packet.toJSONString());
        }

        /** The next packet received whose content starts with p_prefix, while the main looper turns. */
        public XmppPacket expect(String p_prefix) throws InterruptedException
        {
            // Each pass idles the main looper, then waits up to 20 ms for a packet; packets whose
            // content lacks the prefix are dropped, not requeued, so a later expect cannot see
            // them.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                XmppPacket w_packet = m_received.poll(20, TimeUnit.MILLISECONDS);
                if (w_packet != null && w_packet.Content.startsWith(p_prefix))
                    return w_packet;
            }
            throw new AssertionError("no packet " + p_prefix);
        }

        @Override
        public void close()
        {
            m_connection.disconnect();
        }
    }
}
