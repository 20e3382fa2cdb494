package com.galdedex.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdedex.chat.ApplicationSetting;
import com.galdedex.chat.xmpp.XmppEndPointService;

/**
 * The launcher: starts the XMPP service, lets it sign in and opens the main screen.
 */
public class IntroActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, XmppEndPointService.class));
        ((ApplicationSetting) getApplicationContext()).xmppConnect = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
