/*
 * Receives Wi-Fi P2P broadcasts and turns each one into a call on the P2PController. A peer change
 * asks the manager for the peer list. A connection that is now up asks for connection and group
 * info. A change to this device's details is passed straight to the controller. In each request
 * the controller is passed as the listener, so it gets the answers asynchronously.
 */
package de.rennotro.cs.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class P2PBroadcastReceiver extends BroadcastReceiver {
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private P2PController controller;
    private String logTag = "midifi";
    
    public P2PBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            P2PController cont) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.controller = cont;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
        	// The value -1 is logged when the intent carries no state extra.
        	Log.d(logTag,"P2P state changed - " + intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1));
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Call WifiP2pManager.requestPeers() to get a list of current peers
        	WifiP2pGroup g = (WifiP2pGroup)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
        	WifiP2pDeviceList dl = (WifiP2pDeviceList)intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
        	// Peer lists are fetched only when a manager was supplied, and the answer goes to the
        	// controller.
        	if(manager != null) manager.requestPeers(channel, controller);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
        	if(manager == null) return;
        	NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        	// A disconnection triggers no request here.
        	if(ni.isConnected()) {
        		manager.requestConnectionInfo(channel, controller);
        		manager.requestGroupInfo(channel, controller);
        	}
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // Respond to this device's wifi state changing
        	WifiP2pDevice d = (WifiP2pDevice)intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
        	controller.updateThisDevice(d);
        }
    }

}
