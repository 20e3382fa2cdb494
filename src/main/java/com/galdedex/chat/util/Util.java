/*
 * Static helper that publishes an unread count to the home screen icon through a broadcast.
 */
package com.galdedex.chat.util;

import android.content.Context;
import android.content.Intent;

public class Util
{
    /**
     * Sets the launcher icon's badge with the badge-count broadcast that launchers listen to.
     */
    public static void setIconBadgeCount(Context p_context, int p_nCount)
    {
        Intent w_launch = p_context.getPackageManager().getLaunchIntentForPackage(p_context.getPackageName());
        Intent w_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        w_intent.putExtra("badge_count", p_nCount);
        w_intent.putExtra("badge_count_package_name", p_context.getPackageName());
        // The class name extra is added only when the package has a launch activity. The broadcast
        // goes out either way, with the count and the package name.
        if (w_launch != null && w_launch.getComponent() != null)
            w_intent.putExtra("badge_count_class_name", w_launch.getComponent().getClassName());
        p_context.sendBroadcast(w_intent);
    }
}
