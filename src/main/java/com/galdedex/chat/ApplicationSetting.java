/*
 * Builds the app-wide services once in onCreate and hands them out through getters. One Volley
 * queue serves both the web client and the image loader. The XMPP client gets this application for
 * its strings, database and user. The signed-in user is read from preferences on first use and
 * then kept. Referrer values go to their own preference file, written in the background by apply.
 */
package com.galdedex.chat;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.db.DBManager;
import com.galdedex.chat.network.Net;
import com.galdedex.chat.xmpp.XmppEndPoint;

/**
 * The app's Application: creates and holds the one local store, web client, XMPP client and
 * image loader, the signed-in user and the alarm window.
 */
public class ApplicationSetting extends Application
{
    private DBManager m_dbManager = null;
    private Net m_web = null;
    private XmppEndPoint m_xmppEndPoint = null;
    private ImageLoader m_imageLoader = null;
    private UserInfo m_Me = null;

    /**
     * Set once XmppEndPointService may sign in.
     */
    public boolean xmppConnect = false;

    /**
     * Alarm window read by XmppEndPointService.getAlarm; the whole day unless changed.
     */
    public int m_TimeS_h = 0;
    public int m_TimeS_m = 0;
    public int m_TimeE_h = 23;
    public int m_TimeE_m = 59;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // One queue for both Net and the image loader, so API calls and image downloads share its
        // threads.
        RequestQueue w_queue = Volley.newRequestQueue(this);

        m_dbManager = new DBManager(this);
        m_web = new Net(w_queue, getString(R.string.api_url));
        m_xmppEndPoint = new XmppEndPoint(this);
        m_imageLoader = new ImageLoader(w_queue, new ImageLoader.ImageCache() {
            // LruCache without a sizeOf override counts entries, so at most 20 bitmaps are kept,
            // keyed by URL, and the least recently used is dropped first.
            private final LruCache<String, Bitmap> m_cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String p_url) {
                return m_cache.get(p_url);
            }

            @Override
            public void putBitmap(String p_url, Bitmap p_bitmap) {
                m_cache.put(p_url, p_bitmap);
            }
        });
    }

    public DBManager getDbManager() { return m_dbManager; }

    public Net getWeb() { return m_web; }

    public XmppEndPoint getXmppEndPoint() { return m_xmppEndPoint; }

    public ImageLoader getImageLoader() { return m_imageLoader; }

    /**
     * The signed-in user as saved in SharedPreferences "UserInfo".
     */
    public UserInfo getMe()
    {
        // Loaded once; later saves made through other UserInfo objects are not seen here, so
        // changes the running app must see go through this instance.
        if (m_Me == null)
            m_Me = UserInfo.load(this);
        return m_Me;
    }

    public String getSignalUrl() { return getString(R.string.signal_url); }

    public void setReferrerClass(String p_strClass) { getReferrer().edit().putString("Class", p_strClass).apply(); }

    public void setReferrerId(int p_nId) { getReferrer().edit().putInt("Id", p_nId).apply(); }

    public void setReferrerCode(String p_strCode) { getReferrer().edit().putString("Code", p_strCode).apply(); }

    private SharedPreferences getReferrer() { return getSharedPreferences("Referrer", MODE_PRIVATE); }
}
