/*
 * Declares one callback with no arguments, which implementers receive through onEndAppMessage.
 */
package com.galdedex.chat.xmpp;

public interface EndAppListener
{
    void onEndAppMessage();
}
