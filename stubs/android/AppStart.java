import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.ui.IntroActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for Android, which loads the app on a phone; Robolectric plays it here. Saves the user
 * given as -Dapp.user and -Dapp.password as the signed-in user, launches IntroActivity, creates each
 * service and screen the app asks to start, keeps the main looper turning for -Dapp.seconds and
 * prints what a phone would show: screens with their extras, toasts and notifications.
 * Run: bash stubs/servers.sh app USER PASSWORD SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void run() throws Exception
    {
        Application w_app = RuntimeEnvironment.getApplication();
        UserInfo w_me = new UserInfo();
        w_me.UserId = Integer.parseInt(System.getProperty("app.user"));
        w_me.save(w_app);
        w_app.getSharedPreferences("UserInfo", 0).edit().putString("Pw", System.getProperty("app.password")).commit();

        Robolectric.buildActivity(IntroActivity.class).setup();
        NotificationManager w_nm = (NotificationManager) w_app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> w_shown = new ArrayList<Notification>();
        int w_nToasts = 0;
        long w_end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("app.seconds"));
        while (System.currentTimeMillis() < w_end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent w_i; (w_i = shadowOf(w_app).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(w_i.getComponent().getClassName()).asSubclass(Service.class), w_i).create().startCommand(0, 1);
                System.out.println("service: " + w_i.getComponent().getShortClassName());
            }
            for (Intent w_i; (w_i = shadowOf(w_app).getNextStartedActivity()) != null; ) {
                System.out.println("screen: " + w_i.getComponent().getShortClassName() + extras(w_i.getExtras()));
                Robolectric.buildActivity(Class.forName(w_i.getComponent().getClassName()).asSubclass(Activity.class), w_i).setup();
            }
            if (w_nToasts < ShadowToast.shownToastCount()) {
                w_nToasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification w_n : shadowOf(w_nm).getAllNotifications()) {
                if (!w_shown.contains(w_n)) {
                    w_shown.add(w_n);
                    System.out.println("notification: " + w_n.extras.get(Notification.EXTRA_TITLE) + ": " + w_n.extras.get(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(50);
        }
    }

    private static String extras(Bundle p_extras)
    {
        StringBuilder w_text = new StringBuilder();
        for (String w_key : p_extras == null ? new ArrayList<String>() : p_extras.keySet())
            w_text.append(' ').append(w_key).append('=').append(p_extras.get(w_key));
        return w_text.toString();
    }
}
