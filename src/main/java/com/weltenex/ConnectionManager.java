package com.weltenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches the network through the connectivity broadcast and tells its listeners when the
 * connection is lost and when it comes back. Listeners hear only changes, not the state at the
 * time they are added.
 */
public class ConnectionManager {

	public interface ConnectionListener {
		void onGotNetworkConnection();

		void onLostNetworkConnection();
	}

	private final WelteNexApplication app;
	private final Set<ConnectionListener> listeners = new LinkedHashSet<ConnectionListener>();
	/**
	 * The state last told to the listeners.
	 */
	private boolean connected;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				connectivityChanged(isConnected());
			}
		}
	};

	public ConnectionManager(WelteNexApplication app) {
		this.app = app;
		connected = isConnected();
		app.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * True when there is an active network that is connected.
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	private void connectivityChanged(boolean nowConnected) {
		if (nowConnected == connected) {
			return;
		}
		connected = nowConnected;
		app.logDebug("ConnectionManager: network %s", nowConnected ? "regained" : "lost");
		// A copy, because a listener may remove itself while it is told.
		List<ConnectionListener> current = new ArrayList<ConnectionListener>(listeners);
		for (ConnectionListener l : current) {
			if (nowConnected) {
				l.onGotNetworkConnection();
			} else {
				l.onLostNetworkConnection();
			}
		}
	}
}
