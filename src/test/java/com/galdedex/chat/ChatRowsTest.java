package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static com.galdedex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdedex.chat.adapter.MsgListAdapter;
import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.UserInfo;
import com.galdedex.chat.db.DBManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9, chat rows, and job 10, unlocking a blurred image through the web API. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest implements MsgListAdapter.OnImageClickListener
{
    private final DBManager db = app().getDbManager();
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private final FrameLayout parent = new FrameLayout(activity);
    private final long now = System.currentTimeMillis();
    private int imageClicks = 0;

    private MsgListAdapter adapter()
    {
        return new MsgListAdapter(activity, db.getMsgList(1002), this, activity.getSupportFragmentManager());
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
        String[] you = {"hi", "###EXIT###_bye_x", "http://127.0.0.1:1/img/a.jpg", "5", "video", "30_x", "http://e/1.png", "free"};
        for (int type = 0; type < 7; type++)
            db.addMessage(1002, you[type + (type > 0 ? 1 : 0)], now + type, 0, 1, type);
        db.addMessage(1002, you[1], now + 86400000L, 0, 1, 0);
        String[] mine = {"mine", "http://h/p/a.jpg", "6", "x", "x", "http://e/2.png"};
        for (int type = 0; type < 6; type++)
            db.addMessage(1002, mine[type], now + 86400000L, 1, 0, type);

        MsgListAdapter adapter = adapter();
        View[] rows = new View[adapter.getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = adapter.getView(i, null, parent);

        assertEquals("hi", text(rows[0], R.id.msg_you_msg));
        assertTrue(shown(rows[0], R.id.msg_bg_ydatebg) && !shown(rows[1], R.id.msg_bg_ydatebg) && shown(rows[7], R.id.msg_bg_ydatebg));
        assertTrue(shown(rows[7], R.id.chat_msg_you_exit) && !shown(rows[7], R.id.chat_msg_you));
        assertTrue(text(rows[7], R.id.chat_msg_you_exit_txt).endsWith("\nbye"));
        assertTrue(shown(rows[1], R.id.msg_you_image) && !shown(rows[1], R.id.msg_you_msg));
        assertEquals(" \u00d7 5", text(rows[2], R.id.msg_you2_txt));
        assertTrue(shown(rows[3], R.id.msg_you_btn_friend));
        assertEquals(" \u00d7 30", text(rows[4], R.id.msg_you2_txt));
        assertTrue(shown(rows[4], R.id.msg_you_btn_giftheart));
        assertTrue(shown(rows[5], R.id.msg_you_emoticon) && !shown(rows[5], R.id.msg_you_box));
        assertTrue(shown(rows[6], R.id.msg_you_btn_tollfree));
        assertEquals(adapter.getTimeChange(now), text(rows[0], R.id.msg_you_date));

        assertTrue(!shown(rows[8], R.id.msg_bg_mdatebg) && "mine".equals(text(rows[8], R.id.msg_me_msg)));
        Field url = NetworkImageView.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        assertEquals("http://h/p/s_a.jpg", url.get(rows[9].findViewById(R.id.msg_me_image)));
        assertEquals(" \u00d7 6", text(rows[10], R.id.msg_me2_txt));
        assertEquals("x", text(rows[11], R.id.msg_me_msg));
        assertTrue(shown(rows[13], R.id.msg_me_emoticon) && !shown(rows[13], R.id.msg_me_box));
    }

    private void unlock(int p_position)
    {
        adapter().getView(p_position, null, parent).findViewById(R.id.msg_you_image).performClick();
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.executePendingTransactions();
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag("YorNDialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void lockedImageIsUnlockedForHeartsUntilTheServerRefuses() throws Exception
    {
        app().getMe().UserId = 5000 + (int) (now % 1000000);
        for (int i = 0; i < 4; i++)
            db.addMessage(1002, "http://127.0.0.1:1/img/" + i + ".jpg", now, 0, 1, 1);
        ArrayList<MsgListInfo> list = db.getMsgList(1002);

        unlock(0);
        waitFor(() -> imageClicks == 1);
        assertEquals(0, db.getimgMsg(list.get(0).no));
        assertEquals(7, UserInfo.load(app()).Heart);

        unlock(1);
        waitFor(() -> imageClicks == 2);
        unlock(2);
        waitFor(() -> imageClicks == 3);
        unlock(3);
        waitFor(() -> app().getString(R.string.server_no_heart).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, db.getimgMsg(list.get(3).no));
        assertEquals(1, UserInfo.load(app()).Heart);
        assertEquals(3, imageClicks);
    }

    @Override
    public void onImageClick() { imageClicks++; }

    @Override
    public void onImageClickView(String p_strImgUrl) {}

    @Override
    public void onMessageClickView(String p_message, int p_position) {}

    @Override
    public void onFriendClickView() {}

    @Override
    public void onMessageTollFree() {}

    @Override
    public void onGiftHeart(String p_giftHeart) {}
}
