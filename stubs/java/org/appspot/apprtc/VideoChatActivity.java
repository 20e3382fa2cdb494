/*
 * Raises the end point's playVideo flag on create and lowers it in onDestroy; the end button
 * returns RESULT_OK with whole elapsed seconds, zero coins and the DeviceTime, ToUser and FromUser
 * extras it was given.
 */
package org.appspot.apprtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdedex.chat.ApplicationSetting;

/**
 * Stand-in for the WebRTC video-chat screen (camera, renderer), which is not rebuilt here: it shows
 * the room it was given and a button that ends the call, then returns the result the call screen
 * reads.
 */
public class VideoChatActivity extends Activity
{
    private long m_startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_startTime = SystemClock.elapsedRealtime();
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().playVideo = true;

        LinearLayout w_layout = new LinearLayout(this);
        w_layout.setOrientation(LinearLayout.VERTICAL);
        TextView w_room = new TextView(this);
        w_room.setText(getIntent().getStringExtra("roomId"));
        w_layout.addView(w_room);
        Button w_end = new Button(this);
        w_end.setText("End call");
        w_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent w_data = new Intent();
                w_data.putExtra("ChatTimeInSeconds", (int) ((SystemClock.elapsedRealtime() - m_startTime) / 1000));
                w_data.putExtra("AutoDisconnected", false);
                w_data.putExtra("DeviceTime", getIntent().getStringExtra("DeviceTime"));
                w_data.putExtra("ToUser", getIntent().getStringExtra("ToUser"));
                w_data.putExtra("FromUser", getIntent().getStringExtra("FromUser"));
                w_data.putExtra("ReturnCoin", 0);
                w_data.putExtra("GiftCoin", 0);
                setResult(RESULT_OK, w_data);
                finish();
            }
        });
        w_layout.addView(w_end);
        setContentView(w_layout);
    }

    @Override
    protected void onDestroy()
    {
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().playVideo = false;
        super.onDestroy();
    }
}
