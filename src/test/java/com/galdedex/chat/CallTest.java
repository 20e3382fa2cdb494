/*
 * Robolectric tests that run the signed-in app against a peer account 1002 from TestSupport and
 * the web API. Each test sets the caller state on the server through Net and drives packets with
 * the peer's send and expect. It then checks which screen starts, what the peer receives, and what
 * ends up in preferences and the database. Asynchronous steps are awaited with waitFor, and
 * delayed timers are reached by advancing the paused main looper.
 */
package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static com.galdedex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.network.Net;
import com.galdedex.chat.ui.MainActivity;
import com.galdedex.chat.ui.VideoConnectActivity;
import com.galdedex.chat.ui.VideoTollFreeActivity;
import com.galdedex.chat.xmpp.XmppEndPointService;
import com.galdedex.chat.xmpp.XmppPacket.PacketSubType;

import java.time.Duration;
import java.util.Calendar;

import org.appspot.apprtc.VideoChatActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Incoming and outgoing calls between the signed-in user 1001 and peers over XMPP. */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
    private ServiceController<XmppEndPointService> service;
    private TestSupport.Peer peer;

    @Before
    public void signIn() throws Exception
    {
        // The ring resource is registered with the shadow media player as 1000 ms long with no
        // preparation delay, so a player given this source can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://com.galdedex.chat/raw/phonebell")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = TestSupport.signedIn();
        peer = new TestSupport.Peer(1002);
    }

    @After
    public void signOut()
    {
        // The peer is closed before the service is destroyed, ending each test's XMPP sessions.
        peer.close();
        service.destroy();
    }

    private static void setVideoCk(int me, int other, int state) throws InterruptedException
    {
        // Blocks until the server acknowledges; a failure reply throws AssertionError from the
        // listener.
        boolean[] done = {false};
        app().getWeb().setVideoCk(app(), me, other, state, listener(r -> done[0] = true));
        waitFor(() -> done[0]);
    }

    private static int getVideoCk(int caller, int me) throws InterruptedException
    {
        // -1 marks no answer yet, since 0 is a real state the tests expect.
        int[] index = {-1};
        app().getWeb().getVideoCk(app(), caller, me, listener(r -> index[0] = ((Net.VideoLogIndex) r).videoIndex));
        waitFor(() -> index[0] >= 0);
        return index[0];
    }

    private static Net.OnResponseListener listener(java.util.function.Consumer<Net.ResponseResult> p_onSuccess)
    {
        return new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) { p_onSuccess.accept(p_result); }

            @Override
            public void onFailure(int p_code, String p_error) { throw new AssertionError(p_error); }
        };
    }

    /** The next screen started of this class, waiting for it. */
    private static Intent started(Class<? extends Activity> p_class) throws InterruptedException
    {
        // Started intents are drained in order, and ones of other classes are discarded. E.g.
        // MainActivity then VideoConnectActivity yields the second and consumes both.
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null; )
                found[0] = p_class.getName().equals(i.getComponent().getClassName()) ? i : null;
            return found[0] != null;
        });
        return found[0];
    }

    private ActivityController<? extends VideoConnectActivity> screen(Class<? extends VideoConnectActivity> p_class, boolean p_sendCall)
    {
        // setup runs create, start and resume, so the screen acts as soon as it is built; SendCall
        // true makes it the caller.
        Intent i = new Intent(app(), p_class).putExtra("user", peer.me).putExtra("SendCall", p_sendCall);
        return Robolectric.buildActivity(p_class, i).setup();
    }

    private static void idleFor(int p_seconds)
    {
        // Advances the paused main looper's clock, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(p_seconds));
    }

    @Test
    public void incomingPaidCallOpensScreenOnlyWhileCallerIsLive() throws Exception
    {
        // Set on the cached user; the saved copy must read false once the incoming call is
        // handled.
        app().getMe().NewUser = true;
        setVideoCk(1002, 1001, 1);
        peer.send(PacketSubType.PacketSubType_Video, "video_call_5");
        Intent call = started(VideoConnectActivity.class);
        assertEquals(1002, ((UserInfo) call.getSerializableExtra("user")).UserId);
        assertFalse(call.getBooleanExtra("SendCall", true));
        assertFalse(UserInfo.load(app()).NewUser);

        // With the caller state 0, the same packet is refused with video_no_time and no screen
        // opens.
        setVideoCk(1002, 1001, 0);
        peer.send(PacketSubType.PacketSubType_Video, "video_call_5");
        peer.expect("video_no_time");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void incomingFreeCallOpensTollFreeScreenInsideTheWindowOnly() throws Exception
    {
        setVideoCk(1002, 1001, 1);
        peer.send(PacketSubType.PacketSubType_Video, "video_tollfree_5");
        assertEquals(1002, ((UserInfo) started(VideoTollFreeActivity.class).getSerializableExtra("user")).UserId);

        // Moves the window to a single minute two hours ahead, so now falls outside it. E.g. at
        // 14:xx both ends become 16:00, and at 23:xx they become 1:00.
        app().m_TimeS_h = app().m_TimeE_h = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        app().m_TimeS_m = app().m_TimeE_m = 0;
        peer.send(PacketSubType.PacketSubType_Video, "video_tollfree_5");
        peer.expect("video_no_time");
    }

    @Test
    public void outgoingCallRingsThePeerLogsItAndGivesUpAfter25s() throws Exception
    {
        ActivityController<? extends VideoConnectActivity> call = screen(VideoConnectActivity.class, true);
        // The peer gets the call packet and then the video marker message, which is stored locally
        // as the localized text.
        peer.expect("video_call_5");
        peer.expect("#msguser#video#");
        assertEquals(1, getVideoCk(1001, 1002));
        assertEquals(app().getString(R.string.msguser_video), app().getDbManager().getMsgList(1002).get(0).message);
        assertEquals("Peer1002", app().getDbManager().getMsgUserList(0).get(0).NickName);

        assertFalse(call.get().isFinishing());
        // An unanswered outgoing call gives up after 25 seconds. Destroying the screen then tells
        // the peer, and the server state reads 0 again.
        idleFor(25);
        assertTrue(call.get().isFinishing());
        call.destroy();
        peer.expect("video_disconnect");
        assertEquals(0, getVideoCk(1001, 1002));
    }

    @Test
    public void restoredCallScreenClosesWithoutCallingAgain() throws Exception
    {
        Intent i = new Intent(app(), VideoConnectActivity.class).putExtra("user", peer.me).putExtra("SendCall", true);
        // Creating with a saved-state Bundle makes the screen a restored one. The sleep and idle
        // leave time for any call to be placed, and the empty message list shows none was.
        Robolectric.buildActivity(VideoConnectActivity.class, i).create(new Bundle()).destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app().getDbManager().getMsgList(1002).isEmpty());
    }

    @Test
    public void incomingScreenRingsAsSetAndRefuseBlockHangUpTellThePeer() throws Exception
    {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // With vibration off the incoming screen must not vibrate; refusing sends video_refusal
        // and closes it.
        app().getMe().NotiVibration = 0;
        ActivityController<? extends VideoConnectActivity> call = screen(VideoConnectActivity.class, false);
        assertFalse(shadowOf(vibrator).isVibrating());
        call.get().findViewById(R.id.vc_refusal).performClick();
        peer.expect("video_refusal");
        assertTrue(call.get().isFinishing());

        // Sound off but vibration on; an unanswered incoming screen closes itself after 20
        // seconds.
        app().getMe().NotiSound = 0;
        app().getMe().NotiVibration = 1;
        call = screen(VideoConnectActivity.class, false);
        assertTrue(shadowOf(vibrator).isVibrating());
        idleFor(20);
        assertTrue(call.get().isFinishing());

        call = screen(VideoConnectActivity.class, false);
        call.get().findViewById(R.id.vc_block).performClick();
        peer.expect("video_refusal");
        // Blocking finishes asynchronously, so the test waits for the database flag.
        waitFor(() -> app().getDbManager().isBlockUser(1002));

        call = screen(VideoConnectActivity.class, true);
        call.get().findViewById(R.id.vc_disconnect).performClick();
        peer.expect("video_disconnect");
    }

    @Test
    public void acceptOpensVideoChatAndCallEndStoresHeartsAndCoins() throws Exception
    {
        // Camera and microphone are granted so that accepting goes on to the video chat.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app().getMe().Heart = 0;
        ActivityController<? extends VideoConnectActivity> call = screen(VideoConnectActivity.class, false);
        call.get().findViewById(R.id.vc_accept).performClick();
        // The peer receives the room URL built from the signal URL, and the chat screen must open
        // with that same value as roomId.
        String room = peer.expect(app().getSignalUrl() + "/?r=liveroom_").Content;
        Intent chat = started(VideoChatActivity.class);
        assertEquals(room, chat.getStringExtra("roomId"));

        Activity chatScreen = Robolectric.buildActivity(VideoChatActivity.class, chat).setup().get();
        assertTrue(app().getXmppEndPoint().playVideo);
        // Clicks the second child of the chat screen's root view, then hands the chat result to
        // the call screen. After that the saved user shows 10 hearts and 5 coins.
        ViewGroup content = (ViewGroup) ((ViewGroup) chatScreen.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        shadowOf(call.get()).receiveResult(chat, Activity.RESULT_OK, shadowOf(chatScreen).getResultIntent());
        waitFor(() -> UserInfo.load(app()).Heart == 10);
        assertEquals(5, UserInfo.load(app()).Coin);
    }

    @Test
    public void newUserAcceptingIsSentToTheShop() throws Exception
    {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A new user who accepts sees video_no_heart, and two seconds later the main screen opens
        // with go_shop 1.
        app().getMe().NewUser = true;
        screen(VideoConnectActivity.class, false).get().findViewById(R.id.vc_accept).performClick();
        assertEquals(app().getString(R.string.video_no_heart), ShadowToast.getTextOfLatestToast());
        idleFor(2);
        assertEquals(1, started(MainActivity.class).getIntExtra("go_shop", 0));
    }

    @Test
    public void peerAnswersCloseTheCallScreenWithTheirMessage() throws Exception
    {
        // Each peer answer is paired with the toast the call screen must show as it closes, e.g.
        // "video_not" with video_refusal_state; video_disconnect shows none.
        Object[][] answers = {{"video_disconnect", null}, {"video_change_heart", R.string.video_change_heart},
                {"video_refusal", R.string.video_refusal}, {"video_not", R.string.video_refusal_state},
                {"video_connect", R.string.video_on_the_phone}, {"video_not_ready", R.string.video_error},
                {"video_no_time", R.string.video_no_time}};
        for (Object[] answer : answers) {
            // Cleared each round so that the latest toast belongs to this answer.
            ShadowToast.reset();
            ActivityController<? extends VideoConnectActivity> call = screen(VideoConnectActivity.class, true);
            peer.expect("video_call_");
            peer.send(PacketSubType.PacketSubType_Video, (String) answer[0]);
            waitFor(() -> call.get().isFinishing());
            assertEquals(answer[1] == null ? null : app().getString((Integer) answer[1]), ShadowToast.getTextOfLatestToast());
            call.destroy();
        }
    }

    @Test
    public void busyForOtherCallersAndPeersRoomOpensVideoChat() throws Exception
    {
        // During an outgoing call a second caller, 1003, is answered with video_connect, and the
        // try block closes that peer.
        screen(VideoConnectActivity.class, true);
        peer.expect("video_call_");
        try (TestSupport.Peer other = new TestSupport.Peer(1003)) {
            other.send(PacketSubType.PacketSubType_Video, "video_call_5");
            other.expect("video_connect");
        }
        // The peer's start packet opens the chat with its room as roomId, and the trailing 7 of
        // the room name comes back as VideoLogIndex.
        peer.send(PacketSubType.PacketSubType_Video_Start, "http://s/?r=liveroom_9_1002_1001_7");
        Intent chat = started(VideoChatActivity.class);
        assertEquals("http://s/?r=liveroom_9_1002_1001_7", chat.getStringExtra("roomId"));
        assertEquals(7, chat.getIntExtra("VideoLogIndex", 0));
    }
}
