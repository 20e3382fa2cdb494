/*
 * Renders MainActivity's chat list over messages seeded in the local store and checks what each
 * row shows, then drives the paid unlocking of blurred images through the web API. Both tests seed
 * the store first and only then call open(), so the list is built from rows already there; row()
 * then inflates each row fresh from the list's adapter. An unlock goes from the image click
 * through a confirmation dialog to a server call, and a successful one installs a new adapter,
 * which the test waits on. For a scripted refusal, the application's private web client is swapped
 * for one aimed at a local HTTP server.
 */
package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static com.galdedex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.galdedex.chat.adapter.MsgListAdapter;
import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.db.DBManager;
import com.galdedex.chat.network.Net;
import com.galdedex.chat.ui.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Chat rows in MainActivity, and unlocking a blurred image there through the web API. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest
{
    /**
     * The application's own store, so messages added here are the ones MainActivity lists.
     */
    private final DBManager db = app().getDbManager();
    /**
     * One instant per test, so messages stamped now share a calendar day and now + 86400000 ms
     * always falls on the next day.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity activity;
    private ListView list;

    /** Opens MainActivity on the conversation with user 1002. */
    private void open()
    {
        // The conversation entry gives the peer the name Peer1002; its messages come only from the
        // addMessage calls made before open().
        db.addMsgUser(1002, "", "Peer1002", 0, now, "", false, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on MainActivity's content frame holding the ListView as its first child.
        list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View row(int p_position)
    {
        // A null recycled view makes the adapter inflate a new row on every call, so rows fetched
        // in turn never share one view.
        return list.getAdapter().getView(p_position, null, list);
    }

    private static String text(View p_row, int p_id)
    {
        return ((TextView) p_row.findViewById(p_id)).getText().toString();
    }

    private static boolean shown(View p_row, int p_id)
    {
        return p_row.findViewById(p_id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void everyTypeRendersForBothSides() throws Exception
    {
        app().getMe().Sex = 1;
        // The loop reads you[type + 1] for every type above 0: type 0 gets "hi", type 1 the image
        // URL, on to type 6 with "free". The exit text at index 1 is skipped there and added on
        // its own one day later.
        String[] you = {"hi", "###EXIT###_bye_x", "http://127.0.0.1:1/img/a.jpg", "5", "video", "30_x", "http://e/1.png", "free"};
        for (int type = 0; type < 7; type++)
            db.addMessage(1002, you[type + (type > 0 ? 1 : 0)], now + type, 0, 1, type);
        db.addMessage(1002, you[1], now + 86400000L, 0, 1, 0);
        String[] mine = {"mine", "http://h/p/a.jpg", "6", "x", "x", "http://e/2.png"};
        for (int type = 0; type < 6; type++)
            db.addMessage(1002, mine[type], now + 86400000L, 1, 0, type);
        // An exit marker with nothing after it, one ms after the rest, so it sorts last as row 14.
        db.addMessage(1002, "###EXIT###_", now + 86400001L, 0, 1, 0);

        open();
        // Rows: 0 to 6 are the peer's types 0 to 6 today, 7 the "bye" exit the next day, 8 to 13
        // own types 0 to 5 at that same time, 14 the empty exit.
        View[] rows = new View[list.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = row(i);

        assertEquals("hi", text(rows[0], R.id.msg_you_msg));
        // The date header shows on row 0, is left off row 1 (same day) and shows again on row 7,
        // the first message of the next day.
        assertTrue(shown(rows[0], R.id.msg_bg_ydatebg) && !shown(rows[1], R.id.msg_bg_ydatebg) && shown(rows[7], R.id.msg_bg_ydatebg));
        assertTrue(shown(rows[7], R.id.chat_msg_you_exit) && !shown(rows[7], R.id.chat_msg_you));
        // From "###EXIT###_bye_x" the row keeps only "bye", the part between the marker's
        // underscore and the next one, after a line break.
        assertTrue(text(rows[7], R.id.chat_msg_you_exit_txt).endsWith("\nbye"));
        assertTrue(shown(rows[1], R.id.msg_you_image) && !shown(rows[1], R.id.msg_you_msg));
        assertEquals(" \u00d7 5", text(rows[2], R.id.msg_you2_txt));
        assertTrue(shown(rows[3], R.id.msg_you_btn_friend));
        // From "30_x" only the part before the underscore is shown as the count.
        assertEquals(" \u00d7 30", text(rows[4], R.id.msg_you2_txt));
        assertTrue(shown(rows[4], R.id.msg_you_btn_giftheart));
        assertTrue(shown(rows[5], R.id.msg_you_emoticon) && !shown(rows[5], R.id.msg_you_box));
        assertTrue(shown(rows[6], R.id.msg_you_btn_tollfree));
        assertEquals(((MsgListAdapter) list.getAdapter()).getTimeChange(now), text(rows[0], R.id.msg_you_date));

        assertTrue(!shown(rows[8], R.id.msg_bg_mdatebg) && "mine".equals(text(rows[8], R.id.msg_me_msg)));
        // NetworkImageView keeps its URL in the private field mUrl; reading it shows which URL the
        // row requested without loading anything.
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        // For an own image the file name gets an "s_" prefix: a.jpg becomes s_a.jpg.
        assertEquals("http://h/p/s_a.jpg", url.get(rows[9].findViewById(R.id.msg_me_image)));
        assertEquals(" \u00d7 6", text(rows[10], R.id.msg_me2_txt));
        assertEquals("x", text(rows[11], R.id.msg_me_msg));
        assertTrue(shown(rows[13], R.id.msg_me_emoticon) && !shown(rows[13], R.id.msg_me_box));
        // With nothing after the marker the exit text is just the line break.
        assertTrue(text(rows[14], R.id.chat_msg_you_exit_txt).endsWith("\n"));
    }

    private void unlock(int p_position)
    {
        row(p_position).findViewById(R.id.msg_you_image).performClick();
        FragmentManager manager = activity.getSupportFragmentManager();
        // Runs the pending transaction at once so the dialog fragment can be found by its tag
        // right after the click.
        manager.executePendingTransactions();
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag("YorNDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void lockedImageIsUnlockedForHeartsUntilTheServerRefuses() throws Exception
    {
        // A user id taken from the current time, so runs differ in the id the server is asked
        // about.
        app().getMe().UserId = 5000 + (int) (now % 1000000);
        // Four images from the peer; type 1 rows start with the image flag at 1, locked.
        for (int i = 0; i < 4; i++)
            db.addMessage(1002, "http://127.0.0.1:1/img/" + i + ".jpg", now, 0, 1, 1);
        open();
        // Read once before any unlock so the row numbers (no) can be checked after the list is
        // rebuilt.
        ArrayList<MsgListInfo> msgs = db.getMsgList(1002);
        for (int i = 0; i < 3; i++) {
            ListAdapter shown = list.getAdapter();
            unlock(i);
            // A successful unlock replaces the list's adapter, so waiting for a different instance
            // means the server call has returned.
            waitFor(() -> list.getAdapter() != shown);
        }
        assertEquals(0, db.getimgMsg(msgs.get(0).no));
        // After three unlocks the stored profile has one heart left.
        assertEquals(1, UserInfo.load(app()).Heart);
        row(0).findViewById(R.id.msg_you_image).performClick();
        // Clicking an unlocked image starts an activity whose data is the message's image URL.
        assertEquals(msgs.get(0).message, shadowOf(activity).getNextStartedActivity().getDataString());

        unlock(3);
        // The fourth unlock is refused and the server_no_heart text is shown as a toast.
        waitFor(() -> app().getString(R.string.server_no_heart).equals(ShadowToast.getTextOfLatestToast()));

        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A response length of 0 makes HttpServer send a chunked body of any size.
            ex.sendResponseHeaders(200, 0);
            // Result 1 with an error text; the text itself is expected as the toast.
            ex.getResponseBody().write("{\"result\":1,\"error\":\"Busy\"}".getBytes());
            ex.close();
        });
        server.start();
        Field web = ApplicationSetting.class.getDeclaredField("m_web");
        web.setAccessible(true);
        // Replaces the application's private web client so the next unlock goes to the local
        // server.
        web.set(app(), new Net(Volley.newRequestQueue(app()), "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        unlock(3);
        waitFor(() -> "Busy".equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
        // A refused unlock leaves the image locked and the heart count unchanged.
        assertEquals(1, db.getimgMsg(msgs.get(3).no));
        assertEquals(1, UserInfo.load(app()).Heart);
    }
}
