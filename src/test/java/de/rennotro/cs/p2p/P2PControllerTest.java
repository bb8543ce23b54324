/*
 * Checks that P2PController reacts to WiFi Direct connection broadcasts. A disconnect leaves its
 * bound view showing the preference title; a connect makes it ask WifiP2pManager for connection
 * info and show the group role. A test-only shadow turns peer discovery into no-ops.
 * connectionChanged builds the broadcast around a shadow NetworkInfo and idles the main looper, so
 * the receiver runs before the assertions. The controller's private channel is read by reflection,
 * so the canned WifiP2pInfo can be stored for exactly that channel.
 */
package de.rennotro.cs.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** WiFi Direct: connection broadcasts reach P2PController's connection request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2PControllerTest.DiscoveryShadow.class)
public class P2PControllerTest {
    /** Robolectric's WifiP2pManager shadow leaves peer discovery to the framework, which needs a service. */
    @Implements(WifiP2pManager.class)
    public static class DiscoveryShadow extends ShadowWifiP2pManager {
        /**
         * Both are empty so the controller can start and stop discovery without the framework
         * side.
         */
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { }
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) { }
    }


    private static void connectionChanged(Context ctx, boolean connected) {
        // The NetworkInfo carries CONNECTED or DISCONNECTED in both its detailed and its plain
        // state, with type WiFi, subtype 0, and available set to true.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ctx.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ni));
        // The broadcast is queued on the main looper; without idling, the receiver would not have
        // run by the time the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionBroadcastRequestsConnectionInfoOnlyWhenConnected() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        P2PPreference pref = new P2PPreference(ctx, Robolectric.buildAttributeSet().build());
        pref.setTitle("WiFi Direct");
        P2PController controller = new P2PController(ctx, pref);
        FrameLayout view = new FrameLayout(ctx);
        // bindView gives the controller the view whose first child holds its text.
        controller.bindView(view);
        // Activation comes before the broadcasts, so the controller is listening when they arrive.
        controller.setActive(true);

        Field f = P2PController.class.getDeclaredField("channel");
        f.setAccessible(true);
        // groupFormed and isGroupOwner both set to true are what should turn into the "Group
        // owner" text.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        WifiP2pManager manager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        // The shadow answers connection-info requests per channel, so the info must be set on the
        // controller's own channel.
        shadowOf(manager).setConnectionInfo((WifiP2pManager.Channel) f.get(controller), info);

        connectionChanged(ctx, false);
        // A disconnect must not lead to a connection-info request, so the text stays as the title.
        assertEquals("WiFi Direct", ((TextView) view.getChildAt(0)).getText().toString());

        connectionChanged(ctx, true);
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().contains("Group owner"));
        // The controller is released at the end, so it stops before the test finishes.
        controller.release();
    }
}
