/*
 * Declares one callback that passes an integer state together with an error message string.
 */
package com.galdedex.chat.xmpp;

public interface RandomVideoConnListener {
    void onRandomVideoConnMsg(int state, String ErrMsg);
}
