/*
 * Checks three rules directly: whether XmppEndPointService's getAlarm holds at a given local time
 * for a start and end window, how MsgListAdapter's getDayCheck compares two timestamps, and which
 * install referrer broadcasts get stored. alarmAt fakes the local clock by installing a default
 * time zone whose offset puts the current instant at the wanted minute, so restoreZone must put
 * the saved zone back after each test.
 */
package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galdedex.chat.adapter.MsgListAdapter;
import com.galdedex.chat.xmpp.XmppEndPointService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that calls and messages rest on (the alarm window and the date header check) and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone()
    {
        TimeZone.setDefault(zone);
    }

    /** Whether getAlarm holds at local time p_h:p_m for the window p_window (start h, m, end h, m). */
    private static boolean alarmAt(int p_h, int p_m, int... p_window)
    {
        long w_sinceMidnight = System.currentTimeMillis() % 86400000L;
        // The offset moves UTC to the wanted time plus one second: for 12:00 at 10:00:00 UTC it is
        // 43200000 + 1000 − 36000000 = 7201000, giving 12:00:01 local; the extra second keeps a
        // few ms of drift inside the minute.
        TimeZone.setDefault(new SimpleTimeZone((int) (p_h * 3600000L + p_m * 60000L + 1000 - w_sinceMidnight), "T"));
        app().m_TimeS_h = p_window[0];
        app().m_TimeS_m = p_window[1];
        app().m_TimeE_h = p_window[2];
        app().m_TimeE_m = p_window[3];
        // A fresh service, created and started once, so getAlarm reads the window just set.
        return Robolectric.buildService(XmppEndPointService.class).create().startCommand(0, 1).get().getAlarm();
    }

    @Test
    public void alarmWindowSameDayOvernightAndSameHour()
    {
        int[] day = {9, 30, 18, 0};
        // Both ends of a same-day window count.
        assertTrue(alarmAt(12, 0, day) && alarmAt(9, 30, day) && alarmAt(18, 0, day));
        assertFalse(alarmAt(9, 29, day) || alarmAt(18, 1, day) || alarmAt(20, 0, day));

        int[] night = {22, 0, 6, 30};
        // A start later than the end wraps past midnight, both ends included.
        assertTrue(alarmAt(23, 0, night) && alarmAt(3, 0, night) && alarmAt(22, 0, night) && alarmAt(6, 30, night));
        assertFalse(alarmAt(21, 59, night) || alarmAt(6, 31, night) || alarmAt(12, 0, night));

        int[] hour = {10, 10, 10, 40};
        assertTrue(alarmAt(10, 10, hour) && alarmAt(10, 40, hour));
        assertFalse(alarmAt(10, 9, hour) || alarmAt(10, 41, hour) || alarmAt(11, 20, hour));
        int[] wrapped = {10, 40, 10, 10};
        // Start 10:40 after end 10:10 in the same hour wraps as well, so only 10:11 to 10:39 falls
        // outside.
        assertTrue(alarmAt(11, 0, wrapped) && alarmAt(10, 45, wrapped) && alarmAt(10, 5, wrapped));
        assertFalse(alarmAt(10, 20, wrapped));

        // A window from 0:00 to 23:59 holds at both ends.
        assertTrue(alarmAt(0, 0, 0, 0, 23, 59) && alarmAt(23, 59, 0, 0, 23, 59));
    }

    @Test
    public void dayCheckComparesYearMonthAndDay()
    {
        MsgListAdapter adapter = new MsgListAdapter(app(), new ArrayList<>(), null, null);
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.DECEMBER, 31, 10, 0);
        long dec31 = c.getTimeInMillis();
        assertFalse(adapter.getDayCheck(dec31, dec31 + 3600000));
        // One hour later is the same day and gives false; one day later is 1 January and gives
        // true.
        assertTrue(adapter.getDayCheck(dec31, dec31 + 86400000));
        c.set(2026, Calendar.FEBRUARY, 5);
        long feb5 = c.getTimeInMillis();
        c.set(2026, Calendar.JANUARY, 10);
        // An earlier day in an earlier month gives true.
        assertTrue(adapter.getDayCheck(feb5, c.getTimeInMillis()));
        // Five days earlier in the same month, 5 January against 10 January, gives false.
        assertFalse(adapter.getDayCheck(c.getTimeInMillis(), c.getTimeInMillis() - 5 * 86400000L));
    }

    @Test
    public void installReferrerIsStoredWhenComplete()
    {
        SharedPreferences referrer = app().getSharedPreferences("Referrer", 0);
        // One intent reused for both sends; putExtra replaces the referrer each time.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName());
        // Two fields are too few, and nothing is stored.
        app().sendBroadcast(broadcast.putExtra("referrer", "a#7"));
        // Idling the main looper delivers the broadcast to the receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(referrer.contains("Class"));

        // The first field is stored as Class, the second as the int Id and the third as Code.
        app().sendBroadcast(broadcast.putExtra("referrer", "ad#7#x#y"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ad", referrer.getString("Class", null));
        assertEquals(7, referrer.getInt("Id", 0));
        assertEquals("x", referrer.getString("Code", null));
    }
}
