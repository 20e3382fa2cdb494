/*
 * Logs the signed-in user into XMPP in the background, then reacts to incoming video-start
 * requests and new chat messages. onStartCommand starts a worker thread that waits for the
 * application's xmppConnect flag and connects with the stored or default password. Only when that
 * connect succeeds does it register this service as the endpoint's video-start and message
 * listener; onDestroy later disconnects and removes both registrations. A video start is checked
 * with the web service before a call screen opens, and a new message becomes a notification only
 * while getAlarm reports that the current time is inside the configured window.
 */
package com.galdedex.chat.xmpp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.galdedex.chat.ApplicationSetting;
import com.galdedex.chat.R;
import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.network.Net;
import com.galdedex.chat.ui.IntroActivity;
import com.galdedex.chat.ui.MainActivity;
import com.galdedex.chat.ui.VideoConnectActivity;
import com.galdedex.chat.ui.VideoTollFreeActivity;
import com.galdedex.chat.util.Util;

import java.util.Calendar;

public class XmppEndPointService extends Service implements VideoStartListener, MessagListener
{
    private static final String TAG = "XmppEndPointService";

    /**
     * Null until onStartCommand runs. Every handler and getAlarm read the profile and the time
     * window through it.
     */
    private ApplicationSetting m_app = null;
    /**
     * Set only after a successful connect. onDestroy uses it to tell whether the listeners were
     * registered.
     */
    private XmppEndPoint m_xmppEndpoint = null;

    /**
     * notifyNewMessage rewrites these three fields on every call from Android O on.
     */
    String CHANNEL_ID;
    NotificationChannel channel;
    Notification notification;

    /**
     * Created in onStartCommand, which runs on the main thread, so the worker thread can post
     * Toasts back to that thread through it.
     */
    private Handler m_hUIThread = null;
    /**
     * Read from the "Pw" entry of the "UserInfo" preferences. The worker thread may replace it
     * with the default password.
     */
    private String m_Password = "";

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O the service runs in the foreground, on a channel of its own, so the
        // message channel keeps the lights and vibration notifyNewMessage gives it. Id 1337
        // differs from id 1 used for message notifications, so those never replace this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            // The channel id also serves as its visible name: the app name followed by " service".
            String w_channelId = getString(R.string.app_name) + " service";
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(w_channelId, w_channelId, NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, w_channelId)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name))
                    .setContentIntent(pendingIntent).build();
            startForeground(1337, notification);
        }
    }

    /**
     * Each call creates a new Handler, reads the application object again and starts a new connect
     * thread. START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent p_intent, int p_nFlags, int p_nServiceId)
    {
        super.onStartCommand(p_intent, p_nFlags, p_nServiceId);

        m_hUIThread = new Handler();
        m_app = (ApplicationSetting)getApplicationContext();

        // Without a valid signed-in user, no connect is attempted, yet the service still returns
        // START_STICKY.
        if (m_app == null || m_app.getMe() == null || !m_app.getMe().isValid())
            return START_STICKY;

        // If the preference is absent, m_Password keeps its empty default.
        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (w_sp != null) {
            m_Password = w_sp.getString("Pw", "");
        }

        // Polling and connecting happen on this thread so the main thread is never blocked while
        // it waits.
        final Thread w_threadConnect = new Thread() {
            @Override
            public void run() {

                // Checks xmppConnect every 100 ms. There is no limit on the number of checks, so
                // the thread waits as long as the flag stays false.
                while (!m_app.xmppConnect) {
                    try {
                        sleep(100);
                    } catch (Exception ex) {
                    }
                }

                boolean w_bSuccess = false;

                // An empty stored password is replaced by the default of the settings, so the next
                // check always passes.
                if ("".equals(m_Password) || m_Password.isEmpty()) {
                    m_Password = getString(R.string.xmpp_default_password);
                }
                if (!m_Password.isEmpty())
                    w_bSuccess = m_app.getXmppEndPoint().doConnect(String.valueOf(m_app.getMe().UserId), m_Password);

                if (!w_bSuccess) {
                    // A Toast has to be shown on the main thread, so the login failure is posted
                    // through m_hUIThread.
                    m_hUIThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(XmppEndPointService.this, R.string.xmpp_login_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // When login fails, m_xmppEndpoint stays null, nothing is registered, and no
                    // video or message events reach this service.
                    m_xmppEndpoint = m_app.getXmppEndPoint();
                    m_xmppEndpoint.setVideoStartListener(XmppEndPointService.this);
                    m_xmppEndpoint.addMessagListener(XmppEndPointService.this);
                }
            }
        };
        w_threadConnect.start();

        return START_STICKY;
    }

    /**
     * Tears down only when a connect succeeded. It calls doDisconnect until isConnected reports
     * false, then unregisters both listeners so the endpoint no longer calls into a destroyed
     * service.
     */
    @Override
    public void onDestroy()
    {
        if (m_app != null &&  m_xmppEndpoint != null) {
            while (m_app.getXmppEndPoint().isConnected()) {
                if (m_app.getXmppEndPoint().isConnected())
                    m_app.getXmppEndPoint().doDisconnect();
            }
            m_xmppEndpoint.setVideoStartListener(null);
            m_xmppEndpoint.removeMessagListener(this);
        }
        super.onDestroy();
    }

    /**
     * Elapsed time since the request was sent. Both start handlers write it, and each async
     * callback reads the copy its own request took.
     */
    Long nowTime;

    /**
     * Handles an incoming video start only when the app is in play or getAlarm is true; otherwise
     * the request is ignored and no reply is sent. The web service then decides: a videoIndex of 1
     * opens VideoConnectActivity, and any other value sends "video_no_time" back and returns the
     * endpoint to VideoState_Ready.
     */
    @Override
    public void onVideoStartMessage(final UserInfo p_userInfo, final String p_Content, final Long p_SendTime, final int p_Encoding)
    {
        if (m_xmppEndpoint.checkPlayApp() || getAlarm()) {
            nowTime=System.currentTimeMillis();
            // For example, a request sent at 1,000,000 ms and received at 1,015,000 ms gives
            // 15,000 ms, which is within the 20,000 ms limit checked in the callback.
            nowTime=(nowTime - p_SendTime);
            final Long w_nowTime = nowTime;

            final Intent intent = new Intent(XmppEndPointService.this, VideoConnectActivity.class);

            m_app.getWeb().getVideoCk(XmppEndPointService.this, p_userInfo.UserId, m_app.getMe().UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.VideoLogIndex w_result = (Net.VideoLogIndex)p_result;
                    if (w_result.videoIndex == 1) {
                        // A request older than 20,000 ms is dropped without a word: no activity
                        // opens and no reply is sent.
                        if (w_nowTime <= 20000) {
                            intent.putExtra("user", p_userInfo);
                            intent.putExtra("SendCall", false);
                            intent.putExtra("Encoding", p_Encoding);
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The first accepted call clears NewUser and saves the profile, so
                            // later calls skip this step.
                            if (m_app.getMe().NewUser) {
                                m_app.getMe().NewUser = false;
                                m_app.getMe().save(XmppEndPointService.this);
                            }
                            XmppEndPointService.this.startActivity(intent);
                        }
                    } else {
                        m_xmppEndpoint.sendMsg(p_userInfo, "video_no_time");
                        m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
                    }
                }

                @Override
                public void onFailure(int p_intErrCode, String p_strErrorMsg) {
                    //VideoLogIndex 실행 에러일 때 처리
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                    Toast.makeText(XmppEndPointService.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Follows the same flow as onVideoStartMessage, except that it opens VideoTollFreeActivity and
     * never touches NewUser. Unlike that method, when the app is not in play and getAlarm is
     * false, it immediately replies "video_no_time" and resets the video state, rather than
     * ignoring the request.
     */
    @Override
    public void onVideoFreeStartMessage(final UserInfo p_userInfo, final String p_Content, final Long p_SendTime, final int p_Encoding) {
        if (!m_xmppEndpoint.checkPlayApp() && !getAlarm()) {
            m_xmppEndpoint.sendMsg(p_userInfo, "video_no_time");
            m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        } else {
            nowTime = System.currentTimeMillis();
            nowTime = (nowTime - p_SendTime);
            final Long w_nowTime = nowTime;

            final Intent intent = new Intent(XmppEndPointService.this, VideoTollFreeActivity.class);

            m_app.getWeb().getVideoCk(XmppEndPointService.this, p_userInfo.UserId, m_app.getMe().UserId, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.VideoLogIndex w_result = (Net.VideoLogIndex) p_result;
                    if (w_result.videoIndex == 1) {
                        // Here too, a request older than 20,000 ms opens nothing and sends no
                        // reply.
                        if (w_nowTime <= 20000) {
                            intent.putExtra("user", p_userInfo);
                            intent.putExtra("SendCall", false);
                            intent.putExtra("Encoding", p_Encoding);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            XmppEndPointService.this.startActivity(intent);
                        }
                    } else {
                        m_xmppEndpoint.sendMsg(p_userInfo, "video_no_time");
                        m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
                    }
                }

                @Override
                public void onFailure(int p_intErrCode, String p_strErrorMsg) {
                    //VideoLogIndex 실행 에러일 때 처리
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                    Toast.makeText(XmppEndPointService.this, serverErrCode == 0 ? p_strErrorMsg : getString(serverErrCode), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts the message notification under id 1, so each new message replaces the one before it.
     * The auto-cancel notification's tap target is MainActivity when the app is in play, otherwise
     * IntroActivity.
     */
    @SuppressLint("WrongConstant")
    private void notifyNewMessage(final String p_strTitle, String p_strMsg, String p_strTicker)
    {
        // Exit messages show only the text between the first and second underscore:
        // "###EXIT###_Bye" shows "Bye", "###EXIT###_" shows "".
        if (p_strMsg.startsWith("###EXIT###_")){
            String[] array = p_strMsg.split("_", -1);
            p_strMsg = array[1];
            p_strTicker = array[1];
        }

                Intent w_notificationIntent;
                if(m_xmppEndpoint.checkPlayApp())
                    w_notificationIntent = new Intent(XmppEndPointService.this, MainActivity.class);
                else
                    w_notificationIntent = new Intent(XmppEndPointService.this, IntroActivity.class);

                w_notificationIntent.putExtra("NewMsg", true);
                // SINGLE_TOP together with CLEAR_TOP reuses a running instance of the target
                // activity instead of stacking a new one on top.
                w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent
                // and overwrite its target and extras.
                PendingIntent w_pendingIntentToApp = PendingIntent.getActivity(XmppEndPointService.this, 0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                NotificationManager w_nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);

                // From Android O on, the channel's own settings control lights and vibration. The
                // user's NotiSound and NotiVibration flags are read only in the older branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION.SDK_INT >= 오레오버전
                    CHANNEL_ID = getString(R.string.app_name); // The id of the channel.
                    // IMPORTANCE_HIGH lets the notification make a sound and appear as a heads-up
                    // alert.
                    channel = new NotificationChannel(CHANNEL_ID,CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH); // The user-visible name of the channel.

                    //푸시 시 LED 불빛 색상 지정
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    //푸시 시 진동여부 및 진동 패턴 지정
                    channel.enableVibration(true);
                    // The pattern alternates off and on durations in milliseconds, starting with a
                    // 100 ms wait before the first vibration.
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    
                    channel.setShowBadge(false);

                    // Recreating a channel that already exists keeps the lights and vibration it
                    // was given when first created; only changes made before that first creation
                    // take effect.
                    w_nm.createNotificationChannel(channel);

                    notification = new NotificationCompat.Builder(this,CHANNEL_ID)
                            .setLargeIcon(bm)
                            .setSmallIcon(R.mipmap.icon)
                            .setTicker(p_strTicker)
                            .setContentTitle(p_strTitle)
                            .setContentText(p_strMsg)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(p_strMsg))
                            .setContentIntent(w_pendingIntentToApp).build();

                    w_nm.notify(1, notification);

                } else {
                    NotificationCompat.Builder w_builder = new NotificationCompat.Builder(this)
                            .setLargeIcon(bm)
                            .setSmallIcon(R.mipmap.icon)
                            .setTicker(p_strTicker)
                            .setContentTitle(p_strTitle)
                            .setContentText(p_strMsg)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(p_strMsg))
                            .setContentIntent(w_pendingIntentToApp);


                    // If both flags are 1, sound and vibration are used; if only one is 1, only
                    // that one is used. When both are 0, or the flags hold any other values, no
                    // defaults are set.
                    if (m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1) {
                        w_builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    } else if (m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0) {
                        w_builder.setDefaults(Notification.DEFAULT_SOUND);
                    } else if (m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1) {
                        w_builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                    // The same id 1 as the Android O branch, so message notifications never stack.
                    w_nm.notify(1, w_builder.build());
                }
    }

    @Override
    public void onNewMessage(MsgListInfo p_MsgListInfo)
    {
        // The launcher badge is updated to the database's unread count for every message, even
        // when no notification follows.
        Util.setIconBadgeCount(this, m_app.getDbManager().getNewMsgCount());

        // Notifies only when onoffApp and playVideo are both false, the current time is inside the
        // getAlarm window, and the Notification setting is 1.
        if(!m_xmppEndpoint.onoffApp && getAlarm() && !m_xmppEndpoint.playVideo && m_app.getMe().Notification == 1){
            String strMsg = "";
            // Types 1, 4 and 5 show a fixed resource text instead of their content; every other
            // type shows the message text itself.
            if(p_MsgListInfo.type == 1)
                strMsg = getString(R.string.xmpp_noti_image);
            else if (p_MsgListInfo.type == 4)
                strMsg = getString(R.string.xmpp_noti_heart);
            else if (p_MsgListInfo.type == 5)
                strMsg = getString(R.string.msguser_emoticon);
            else
                strMsg = p_MsgListInfo.message;

            Log.e(TAG, "MsgInfo : "+ p_MsgListInfo.type +" / " + p_MsgListInfo.NickName + " / " + strMsg);
            // The sender's nickname becomes the title, and the same text is used for both the body
            // and the ticker.
            notifyNewMessage(p_MsgListInfo.NickName, strMsg, strMsg);
        }
    }

    /**
     * Reports whether the current local hour and minute fall inside the start-to-end window stored
     * on the application object. Both ends are inclusive, and the window wraps past midnight when
     * the start comes after the end.
     */
    public  boolean  getAlarm() {
        boolean w_bInWindow = false;

        Calendar today = Calendar.getInstance();

        int w_hour = today.get(Calendar.HOUR_OF_DAY);
        int w_min = today.get(Calendar.MINUTE);

        int w_Shour = m_app.m_TimeS_h;
        int w_Smin = m_app.m_TimeS_m;
        int w_Ehour = m_app.m_TimeE_h;
        int w_Emin = m_app.m_TimeE_m;

        // This is a same-day window. With 9:30 to 18:00, 12:00 is inside by hour, 9:45 passes the
        // start-minute test, 18:00 passes the end-minute test, and 9:10 and 18:01 are outside.
        if (w_Shour < w_Ehour) {
            if ((w_Shour < w_hour) && (w_hour < w_Ehour)) {
                w_bInWindow = true;
            } else if (w_Shour == w_hour) {
                if (w_Smin <= w_min)
                    w_bInWindow = true;
            } else if (w_Ehour == w_hour) {
                if (w_Emin >= w_min)
                    w_bInWindow = true;
            }

        } else if (w_Shour > w_Ehour) {
            // This is an overnight window. With 22:30 to 7:00, 23:10 and 3:00 fall outside the
            // hours 7 to 22 and count at once. 22:45 passes the start-minute test, 7:00 passes the
            // end-minute test, and 12:00 is outside.
            if (!((w_Shour >= w_hour) && (w_hour >= w_Ehour))) {
                w_bInWindow = true;
            } else if (w_Shour == w_hour) {
                if (w_Smin <= w_min)
                    w_bInWindow = true;
            } else if (w_Ehour == w_hour) {
                if (w_Emin >= w_min)
                    w_bInWindow = true;
            }

        } else if (w_Shour == w_Ehour) {
            // Start and end are in the same hour. With 10:10 to 10:50, only 10:10 through 10:50
            // count, and 10:10 to 10:10 allows a single minute.
            if(w_Smin <= w_Emin){
                if (w_Shour == w_hour && w_Smin <= w_min && w_min <= w_Emin)
                    w_bInWindow = true;
            }else{
                // When the start minute comes after the end minute, the window covers almost the
                // whole day. With 10:50 to 10:10, every other hour counts, and only 10:11 through
                // 10:49 is outside.
                if (w_Shour != w_hour || w_Smin <= w_min || w_min <= w_Emin)
                    w_bInWindow = true;
            }
        }

        return w_bInWindow;
    }
}
