package com.galdedex.chat.ui;

/**
 * The free incoming-call screen: the call screen under its own name.
 */
public class VideoTollFreeActivity extends VideoConnectActivity
{
}
