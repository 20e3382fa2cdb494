/*
 * Covers sign-in through TestSupport.signIn, which stores user 1001 and a password, sets up
 * IntroActivity and starts the XmppEndPointService it requested. One test checks that the launcher
 * opens MainActivity and that the service runs in the foreground as notification 1337 on a
 * registered channel. It also checks that the end point connects and that destroying the service
 * disconnects it. The other checks that a wrong password gives the login-failed toast and no
 * connection.
 */
package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static com.galdedex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.galdedex.chat.ui.MainActivity;
import com.galdedex.chat.xmpp.XmppEndPointService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The launcher starts the service, which signs in and listens; destroying it disconnects. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    @Test
    public void launcherSignsInAndServiceDisconnectsOnDestroy() throws Exception
    {
        // 'secret' is the password these tests treat as right, the same one Peer logs its users in
        // with.
        ServiceController<XmppEndPointService> service = TestSupport.signIn("secret");
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(channel));
        // The connection may come up only after startCommand returns, so this polls while idling
        // the main looper and fails after 15 s.
        waitFor(() -> app().getXmppEndPoint().isConnected());
        service.destroy();
        assertFalse(app().getXmppEndPoint().isConnected());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception
    {
        TestSupport.signIn("wrong");
        waitFor(() -> app().getString(R.string.xmpp_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app().getXmppEndPoint().isConnected());
    }
}
