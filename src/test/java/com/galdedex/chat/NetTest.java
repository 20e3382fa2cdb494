/*
 * Sends a user-item request through Net to port 1 on the loopback address, where it cannot
 * connect, and checks that the failure names the network error string.
 */
package com.galdedex.chat;

import static com.galdedex.chat.TestSupport.app;
import static com.galdedex.chat.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.android.volley.toolbox.Volley;
import com.galdedex.chat.network.Net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Net's path when the web API server cannot be reached: a failure named by a string resource. */
@RunWith(RobolectricTestRunner.class)
public class NetTest
{
    @Test
    public void unreachableServerFailsWithNetworkError() throws Exception
    {
        // A one-element array so the listener can set it while waitFor polls.
        String[] error = {null};
        new Net(Volley.newRequestQueue(app()), "http://127.0.0.1:1/").getUserItem(app(), 1001, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {}

            @Override
            public void onFailure(int p_code, String p_error) { error[0] = p_error; }
        });
        waitFor(() -> error[0] != null);
        // The failure passes a string resource name rather than text, so it is resolved by
        // getIdentifier and compared with network_error.
        assertEquals(app().getString(R.string.network_error),
                app().getString(app().getResources().getIdentifier(error[0], "string", app().getPackageName())));
    }
}
