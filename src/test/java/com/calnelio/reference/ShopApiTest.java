/*
 * Calls the shop API client directly, without the UI, to reach two error paths. A push receipt
 * sent to a port with nothing listening must throw NetworkingException as it is. A body that does
 * not parse as the expected JSON must become an ExecutingException that carries the JSONException
 * and the app's internal-error text.
 */
package com.calnelio.reference;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.networking.ApiExecutor;
import com.calnelio.framework.networking.NetworkingException;
import com.calnelio.framework.shop.ShopApiExecutor;
import com.calnelio.framework.shop.ShopApiInterface;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The shop API client's own error paths that no other test reaches. */
public class ShopApiTest extends AppTestBase {

    @Test
    public void pushReceiptsPassNetworkFailuresThroughAndBadBodiesBecomeInternalErrors() throws Exception {
        // Push receipts are retried only on network failures, so those pass through unwrapped.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Port 0 picks a free port; closing the socket right after leaves nothing listening there,
        // so the request cannot connect.
        ShopApiExecutor closed = executor("http://127.0.0.1:" + socket.getLocalPort() + "/processor.ashx?shopId=1");
        socket.close();
        try {
            closed.notifyMessageReceived("task");
            fail();
        } catch (NetworkingException e) {
            // expected
        }

        try {
            // The about page on the running server is not the JSON loadBanners parses, so parsing
            // fails with a JSONException.
            executor("http://127.0.0.1:18765/pages/about?shopId=1").loadBanners();
            fail();
        } catch (ExecutingException e) {
            assertTrue(e.getCause() instanceof JSONException);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_internal_server_error), e.getMessage());
        }
    }

    /**
     * Each call builds a fresh executor for its URL, so the two cases share no client state.
     */
    private static ShopApiExecutor executor(String url) {
        ReferenceApplication app = (ReferenceApplication) RuntimeEnvironment.getApplication();
        return new ShopApiExecutor(app, new ApiExecutor(new ShopApiInterface(app, false, url,
                "device", "installation", "1.0", "build", "android_3")));
    }
}
