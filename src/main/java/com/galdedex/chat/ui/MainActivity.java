package com.galdedex.chat.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.galdedex.chat.ApplicationSetting;
import com.galdedex.chat.adapter.MsgListAdapter;
import com.galdedex.chat.data.MsgListInfo;
import com.galdedex.chat.data.MsgUserListInfo;
import com.galdedex.chat.db.DBManager;

import java.util.ArrayList;

/**
 * The main screen: the chat rows of the newest conversation. While it is resumed the app counts
 * as open.
 */
public class MainActivity extends FragmentActivity implements MsgListAdapter.OnImageClickListener
{
    private ListView m_lvMsg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_lvMsg = new ListView(this);
        setContentView(m_lvMsg);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().onoffApp = true;
        showMsgList();
    }

    @Override
    protected void onPause()
    {
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().onoffApp = false;
        super.onPause();
    }

    /**
     * Reads the rows of the first conversation of getMsgUserList(0), where the service files every
     * incoming message; none when there is no conversation.
     */
    private void showMsgList()
    {
        DBManager w_db = ((ApplicationSetting) getApplicationContext()).getDbManager();
        ArrayList<MsgUserListInfo> w_users = w_db.getMsgUserList(0);
        ArrayList<MsgListInfo> w_msgs = w_users.isEmpty() ? new ArrayList<MsgListInfo>() : w_db.getMsgList(w_users.get(0).UserId);
        m_lvMsg.setAdapter(new MsgListAdapter(this, w_msgs, this, getSupportFragmentManager()));
    }

    @Override
    public void onImageClickView(String p_strImgUrl)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_strImgUrl)));
    }

    /**
     * A photo was unlocked: the rows are read again so that it shows clear.
     */
    @Override
    public void onImageClick()
    {
        showMsgList();
    }

    @Override
    public void onMessageClickView(String p_message, int p_position) {}

    @Override
    public void onFriendClickView() {}

    @Override
    public void onMessageTollFree() {}

    @Override
    public void onGiftHeart(String p_giftHeart) {}
}
