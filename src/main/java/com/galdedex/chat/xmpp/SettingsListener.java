/*
 * Declares five callbacks with no arguments, each named after one setting.
 */
package com.galdedex.chat.xmpp;

public interface SettingsListener {
    void onSettingsNoti();
    void onSettingsSound();
    void onSettingsVibration();
    void onSettingsVideo();
    void onSettingsFreeVideo();
}
