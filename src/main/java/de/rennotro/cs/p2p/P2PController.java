/*
 * Drives WiFi Direct pairing inside a bound view. While it is active, it registers a
 * P2PBroadcastReceiver and starts peer discovery, and the manager answers through the three
 * listener callbacks here. Each callback stores its part of the state and calls show(), which
 * rebuilds the view from scratch. Tapping a listed peer asks the manager to connect to that peer's
 * address, and release() stops discovery and drops the view.
 */
package de.rennotro.cs.p2p;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * WiFi Direct pairing behind a P2PPreference, written from its callers (P2PPreference,
 * P2PBroadcastReceiver): while active it registers a P2PBroadcastReceiver, searches for peers and
 * lists them in the bound view (a ViewGroup); tapping a peer connects to it. Connection and group
 * info arrive through the listener interfaces.
 */
public class P2PController implements WifiP2pManager.PeerListListener,
		WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {

	private Context context;
	private P2PPreference preference;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private P2PBroadcastReceiver receiver;
	private ViewGroup view;
	private String thisDevice = "", connection = "", group = "";
	private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	public P2PController(Context context, P2PPreference preference) {
		this.context = context;
		this.preference = preference;
		manager = (WifiP2pManager)context.getSystemService(Context.WIFI_P2P_SERVICE);
		// manager is null where the platform offers no WiFi P2P service, and channel then stays
		// null too.
		if(manager != null) channel = manager.initialize(context, context.getMainLooper(), null);
	}

	public void bindView(View v) {
		view = (ViewGroup)v;
		show();
	}

	public void setActive(boolean active) {
		// receiver doubles as the active flag, so a second setActive(true) does nothing and
		// setActive(false) acts only once.
		if(active && receiver == null) {
			receiver = new P2PBroadcastReceiver(manager, channel, this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			context.registerReceiver(receiver, filter);
			try {
				// A SecurityException, which the platform throws when a needed permission is
				// missing, is only printed, and the receiver stays registered.
				if(manager != null) manager.discoverPeers(channel, null);
			} catch(SecurityException e) {
				e.printStackTrace();
			}
		} else if(!active && receiver != null) {
			context.unregisterReceiver(receiver);
			// Nulling receiver lets a later setActive(true) register a fresh one.
			receiver = null;
			if(manager != null) manager.stopPeerDiscovery(channel, null);
		}
	}

	public void release() {
		setActive(false);
		view = null;
	}

	public void updateThisDevice(WifiP2pDevice d) {
		thisDevice = d == null ? "" : d.deviceName;
		show();
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList list) {
		peers = new ArrayList<WifiP2pDevice>(list.getDeviceList());
		show();
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// Without a formed group the text is empty; the group owner shows "Group owner", and a
		// client shows "Connected to" plus the owner's host address, or "?" when none is given.
		connection = info == null || !info.groupFormed ? "" : (info.isGroupOwner ? "Group owner" : "Connected to "
				+ (info.groupOwnerAddress == null ? "?" : info.groupOwnerAddress.getHostAddress()));
		show();
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup g) {
		group = g == null ? "" : g.getNetworkName() + " (" + g.getInterface() + ")";
		show();
	}

	private void show() {
		if(view == null) return;
		// Each call removes all child views and rebuilds the header and one row per peer.
		view.removeAllViews();
		TextView t = new TextView(context);
		// The header is the preference title, followed by ": name", the connection line and the
		// group line, each added only when it is not empty.
		t.setText(preference.getTitle() + (thisDevice.length() > 0 ? ": " + thisDevice : "")
				+ (connection.length() > 0 ? "\n" + connection : "") + (group.length() > 0 ? "\n" + group : ""));
		view.addView(t);
		for(final WifiP2pDevice d : peers) {
			t = new TextView(context);
			t.setText(d.deviceName + " [" + d.deviceAddress + "]");
			t.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WifiP2pConfig config = new WifiP2pConfig();
					config.deviceAddress = d.deviceAddress;
					try {
						manager.connect(channel, config, null);
					} catch(SecurityException e) {
						e.printStackTrace();
					}
				}
			});
			view.addView(t);
		}
	}
}
