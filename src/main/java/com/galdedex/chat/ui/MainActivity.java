package com.galdedex.chat.ui;

import android.app.Activity;

import com.galdedex.chat.ApplicationSetting;

/**
 * The main screen; while it is resumed the app counts as open.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().onoffApp = true;
    }

    @Override
    protected void onPause()
    {
        ((ApplicationSetting) getApplicationContext()).getXmppEndPoint().onoffApp = false;
        super.onPause();
    }
}
