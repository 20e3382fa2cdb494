import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.ui.IntroActivity;
import com.galdedex.chat.ui.VideoConnectActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for Android, which loads the app on a phone, and for the phone's user; Robolectric plays
 * Android here. Saves the user given as -Dapp.user and -Dapp.password as the signed-in user, grants
 * the camera and microphone, launches IntroActivity and keeps the main looper turning, its clock in
 * step with the real one, for -Dapp.seconds. It creates each service and screen the app asks to
 * start (one instance a service), runs the screens' lifecycle (a new screen pauses the one below;
 * a finished screen is destroyed, its result goes to the screen that asked for it and the one in
 * front is resumed), and prints what a phone shows: screens and dialogs with their texts, toasts
 * and notifications. The user's hand is the lines of -Dapp.input: tap NAME [N], scroll [up], back,
 * home, notification, call ID.
 * Run: bash stubs/servers.sh app USER PASSWORD SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    private final Application m_app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> m_screens = new ArrayList<ActivityController<? extends Activity>>();
    private final Map<ActivityController<?>, ActivityController<?>> m_requesters = new HashMap<ActivityController<?>, ActivityController<?>>();
    private final Set<ActivityController<?>> m_stopped = new HashSet<ActivityController<?>>();
    private final Map<String, ServiceController<? extends Service>> m_services = new HashMap<String, ServiceController<? extends Service>>();
    private ActivityController<?> m_resumed = null;
    private ShadowActivity m_launcher = null;
    private Dialog m_dialog = null;
    private Notification m_newest = null;
    private int m_nStartId = 0;

    @Test
    public void run() throws Exception
    {
        UserInfo w_me = new UserInfo();
        w_me.UserId = Integer.parseInt(System.getProperty("app.user"));
        w_me.save(m_app);
        m_app.getSharedPreferences("UserInfo", 0).edit().putString("Pw", System.getProperty("app.password")).commit();
        shadowOf(m_app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The ring tone lasts a day: Robolectric's media player doubles its events each time a
        // looping sound starts over, which would soon stall the looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_app, Uri.parse("android.resource://" + m_app.getPackageName() + "/raw/phonebell")),
                new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));

        final LinkedBlockingQueue<String> w_input = new LinkedBlockingQueue<String>();
        Thread w_reader = new Thread() {
            @Override
            public void run() {
                try (BufferedReader w_in = new BufferedReader(new InputStreamReader(new FileInputStream(System.getProperty("app.input"))))) {
                    for (String w_line; (w_line = w_in.readLine()) != null; )
                        w_input.add(w_line.trim());
                } catch (Exception e) {
                    System.out.println("input: " + e);
                }
            }
        };
        w_reader.setDaemon(true);
        w_reader.start();

        open(new Intent(m_app, IntroActivity.class), -1);
        m_launcher = shadowOf(m_screens.get(0).get());
        NotificationManager w_nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> w_shown = new ArrayList<Notification>();
        int w_nToasts = 0;
        long w_end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("app.seconds"));
        for (long w_last = System.currentTimeMillis(), w_now; (w_now = System.currentTimeMillis()) < w_end; w_last = w_now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(w_now - w_last));
            for (Intent w_i; (w_i = shadowOf(m_app).getNextStartedService()) != null; ) {
                String w_name = w_i.getComponent().getClassName();
                if (!m_services.containsKey(w_name))
                    m_services.put(w_name, Robolectric.buildService(Class.forName(w_name).asSubclass(Service.class), w_i).create());
                m_services.get(w_name).withIntent(w_i).startCommand(0, ++m_nStartId);
                System.out.println("service: " + w_i.getComponent().getShortClassName());
            }
            for (ShadowActivity.IntentForResult w_i; (w_i = m_launcher.getNextStartedActivityForResult()) != null; ) {
                if (w_i.intent.getComponent() == null)
                    System.out.println("view: " + w_i.intent.getAction() + " " + w_i.intent.getData());
                else
                    open(w_i.intent, w_i.requestCode);
            }
            closeFinished();
            Dialog w_dialog = ShadowDialog.getLatestDialog();
            if (w_dialog != null && w_dialog.isShowing() && w_dialog != m_dialog) {
                m_dialog = w_dialog;
                System.out.println("dialog:" + texts(w_dialog.getWindow().getDecorView(), new StringBuilder()));
            }
            if (w_nToasts < ShadowToast.shownToastCount()) {
                w_nToasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (Notification w_n : shadowOf(w_nm).getAllNotifications()) {
                if (!w_shown.contains(w_n)) {
                    w_shown.add(w_n);
                    m_newest = w_n;
                    System.out.println("notification: " + w_n.extras.get(Notification.EXTRA_TITLE) + ": " + w_n.extras.get(Notification.EXTRA_TEXT));
                }
            }
            for (String w_line; (w_line = w_input.poll()) != null; )
                act(w_line);
            Thread.sleep(50);
        }
    }

    /**
     * The user's hand: one typed line.
     */
    private void act(String p_line) throws Exception
    {
        ActivityController<?> w_front = front();
        if (p_line.startsWith("tap ")) {
            String w_name = p_line.substring(4);
            int w_n = 1;
            if (w_name.matches(".+ \\d+")) {
                w_n = Integer.parseInt(w_name.substring(w_name.lastIndexOf(' ') + 1));
                w_name = w_name.substring(0, w_name.lastIndexOf(' '));
            }
            Window w_window = m_dialog != null && m_dialog.isShowing() ? m_dialog.getWindow()
                    : w_front == null ? null : w_front.get().getWindow();
            List<View> w_views = w_window == null ? new ArrayList<View>() : find(w_window.getDecorView(), w_name);
            if (w_n < 1 || w_views.size() < w_n)
                System.out.println("no view: " + p_line.substring(4));
            else
                tap(w_window, w_views.get(w_n - 1));
        } else if (p_line.equals("scroll") || p_line.equals("scroll up")) {
            AbsListView w_list = w_front == null ? null : firstList(w_front.get().getWindow().getDecorView());
            if (w_list == null) {
                System.out.println("no list");
            } else {
                w_list.scrollListBy(p_line.equals("scroll") ? w_list.getHeight() : -w_list.getHeight());
                show(w_front);
            }
        } else if (p_line.equals("back") && w_front != null) {
            w_front.get().onBackPressed();
        } else if (p_line.equals("home") && m_resumed != null) {
            m_resumed.pause().stop();
            m_stopped.add(m_resumed);
            m_resumed = null;
        } else if (p_line.equals("notification") && m_newest != null) {
            m_newest.contentIntent.send();
        } else if (p_line.startsWith("call ")) {
            UserInfo w_user = new UserInfo();
            w_user.UserId = Integer.parseInt(p_line.substring(5).trim());
            m_app.startActivity(new Intent(m_app, VideoConnectActivity.class).putExtra("user", w_user).putExtra("SendCall", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            System.out.println("unknown: " + p_line);
        }
    }

    /**
     * Opens a screen in front, pausing the one below; p_nRequestCode 0 or more marks it as started
     * for a result by the screen below.
     */
    private void open(Intent p_intent, int p_nRequestCode) throws Exception
    {
        ActivityController<?> w_below = front();
        if (m_resumed != null)
            m_resumed.pause();
        ActivityController<? extends Activity> w_screen = Robolectric.buildActivity(
                Class.forName(p_intent.getComponent().getClassName()).asSubclass(Activity.class), p_intent).setup();
        m_screens.add(w_screen);
        m_resumed = w_screen;
        if (p_nRequestCode >= 0 && w_below != null)
            m_requesters.put(w_screen, w_below);
        show(w_screen);
    }

    /**
     * Destroys the finished screens, hands each one's result to the screen that asked for it, and
     * resumes the one now in front when the app was in front.
     */
    private void closeFinished()
    {
        boolean w_bFront = false;
        for (int k = m_screens.size() - 1; k >= 0; k--) {
            ActivityController<?> w_screen = m_screens.get(k);
            if (!w_screen.get().isFinishing())
                continue;
            m_screens.remove(k);
            if (w_screen == m_resumed) {
                w_screen.pause();
                m_resumed = null;
                w_bFront = true;
            }
            if (!m_stopped.remove(w_screen))
                w_screen.stop();
            w_screen.destroy();
            System.out.println("closed: " + w_screen.get().getComponentName().getShortClassName());
            ActivityController<?> w_requester = m_requesters.remove(w_screen);
            if (w_requester != null && m_screens.contains(w_requester))
                shadowOf(w_requester.get()).receiveResult(w_screen.get().getIntent(), shadowOf(w_screen.get()).getResultCode(),
                        shadowOf(w_screen.get()).getResultIntent());
            k = m_screens.size();
        }
        if (w_bFront && front() != null) {
            m_resumed = front();
            if (m_stopped.remove(m_resumed))
                m_resumed.restart();
            m_resumed.resume();
            show(m_resumed);
        }
    }

    private ActivityController<?> front()
    {
        return m_screens.isEmpty() ? null : m_screens.get(m_screens.size() - 1);
    }

    private static void show(ActivityController<?> p_screen)
    {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + p_screen.get().getComponentName().getShortClassName()
                + texts(p_screen.get().getWindow().getDecorView(), new StringBuilder()));
    }

    /**
     * The texts of the visible TextViews under p_view, in order.
     */
    private static StringBuilder texts(View p_view, StringBuilder p_out)
    {
        if (p_view.getVisibility() != View.VISIBLE)
            return p_out;
        if (p_view instanceof TextView && ((TextView) p_view).getText().length() > 0)
            p_out.append(p_out.length() == 0 ? " " : " | ").append(((TextView) p_view).getText());
        for (int i = 0; p_view instanceof ViewGroup && i < ((ViewGroup) p_view).getChildCount(); i++)
            texts(((ViewGroup) p_view).getChildAt(i), p_out);
        return p_out;
    }

    /**
     * The views under p_root that show and whose id name (the app's, else android's) or text is
     * p_name, in order.
     */
    private static List<View> find(View p_root, String p_name)
    {
        int w_id = p_root.getResources().getIdentifier(p_name, "id", p_root.getContext().getPackageName());
        if (w_id == 0)
            w_id = p_root.getResources().getIdentifier(p_name, "id", "android");
        List<View> w_views = new ArrayList<View>();
        find(p_root, w_id, p_name, w_views);
        return w_views;
    }

    private static void find(View p_view, int p_nId, String p_name, List<View> p_out)
    {
        if (p_view.getVisibility() != View.VISIBLE)
            return;
        if (((p_nId != 0 && p_view.getId() == p_nId) || (p_view instanceof TextView && p_name.contentEquals(((TextView) p_view).getText())))
                && p_view.getGlobalVisibleRect(new Rect()))
            p_out.add(p_view);
        for (int i = 0; p_view instanceof ViewGroup && i < ((ViewGroup) p_view).getChildCount(); i++)
            find(((ViewGroup) p_view).getChildAt(i), p_nId, p_name, p_out);
    }

    /**
     * Clicks p_view, or where it takes no click, as a label, touches down and up at its centre, so
     * that the view under it gets the touch as it would a finger's.
     */
    private static void tap(Window p_window, View p_view)
    {
        if (p_view.isClickable()) {
            p_view.performClick();
            return;
        }
        int[] w_at = new int[2];
        p_view.getLocationInWindow(w_at);
        float w_x = w_at[0] + p_view.getWidth() / 2f, w_y = w_at[1] + p_view.getHeight() / 2f;
        long w_down = SystemClock.uptimeMillis();
        p_window.getCallback().dispatchTouchEvent(MotionEvent.obtain(w_down, w_down, MotionEvent.ACTION_DOWN, w_x, w_y, 0));
        p_window.getCallback().dispatchTouchEvent(MotionEvent.obtain(w_down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w_x, w_y, 0));
    }

    private static AbsListView firstList(View p_view)
    {
        if (p_view instanceof AbsListView && p_view.isShown())
            return (AbsListView) p_view;
        AbsListView w_list = null;
        for (int i = 0; w_list == null && p_view instanceof ViewGroup && i < ((ViewGroup) p_view).getChildCount(); i++)
            w_list = firstList(((ViewGroup) p_view).getChildAt(i));
        return w_list;
    }
}
