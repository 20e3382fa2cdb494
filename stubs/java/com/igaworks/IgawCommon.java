package com.igaworks;

import android.app.Activity;

/**
 * Stand-in for the analytics/ad SDK's session calls, which are not rebuilt here: they do nothing.
 */
public class IgawCommon
{
    public static void startSession(Activity p_activity) {}

    public static void endSession() {}
}
