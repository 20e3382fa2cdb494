/*
 * Reads the install-referrer broadcast and stores its three '#'-separated fields on the
 * application object, which must be an ApplicationSetting.
 */
package com.galdedex.chat.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdedex.chat.ApplicationSetting;

public class ReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction() != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        {
            try {
                // referrer format: class#id#code
                String[] w_arrParams = intent.getStringExtra("referrer").split("#");
                // With fewer than three fields nothing is stored, and any fields after the third
                // are ignored. For example, "a#12#x" stores class "a", id 12 and code "x".
                if (w_arrParams.length >= 3) {
                    String w_strReferrerClass = w_arrParams[0];
                    int w_nReferrerId = Integer.parseInt(w_arrParams[1]);
                    String w_strReferrerCode = w_arrParams[2];

                    ApplicationSetting w_app = (ApplicationSetting) context.getApplicationContext();
                    w_app.setReferrerClass(w_strReferrerClass);
                    w_app.setReferrerId(w_nReferrerId);
                    w_app.setReferrerCode(w_strReferrerCode);
                }
            }
            catch (Exception e)       {
                e.printStackTrace();
            }
        }
    }
}
