package co.lanvolor.uberplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ToyServer;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    ToyServer server;
    UnityHost host;

    @Before
    public void start() throws Exception {
        server = new ToyServer();
        server.addToy("CODE1");
        host = new UnityHost();
        host.call("bittoys_Config", "{\"authenticationKey\":\"k\"}");
        host.call("bittoys_Init", "user1", "app1", server.url());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void claimToy() throws Exception {
        assertEquals(true, host.call("bittoys_ClaimToy", "CODE1", "extra"));
        String msg = host.await("_callback_onClaimToy_Succeeded");
        assertTrue(msg, msg.contains("\"ownerId\":\"user1\""));
    }
}
