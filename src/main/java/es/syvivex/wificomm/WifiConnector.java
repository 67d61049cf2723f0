/*
 * Joins a Wi-Fi network through WifiManager, either a saved one by networkId or a new
 * pre-shared-key configuration. It then records the ssid, passphrase and networkId in the
 * service's chatState and sets the connection state and role 2.
 */
package es.syvivex.wificomm;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public final class WifiConnector
{
	/**
	 * Holds the id of the network that was connected before each switch, appended by
	 * enableSavedNetwork.
	 */
	List<Integer> savedNetworkIds = new ArrayList<>();
	private Wificomm_Service service;
	String tag = "WifiConnector";

	WifiManager wifiManager;

	WifiConnector(Wificomm_Service in)
	{
		service = in;
		wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	final void connect(String ssid, String password, boolean saved, int networkId)
	{
		WifiConfiguration newnetwork = new WifiConfiguration();

		if (saved)
		{
			enableSavedNetwork(networkId);
			applyConnection(networkId,ssid,null);
		}
		else
		{
			// An ssid may carry its password after "//.", so "Home//.secret" gives ssid Home and
			// password secret. split takes a regex, in which the dot matches any character.
			if (ssid.contains("//."))
			{
				String[] parts = ssid.split("//.");
				password = parts[1];
				ssid = parts[0];
			}

			newnetwork.SSID = "\"" + ssid + "\"";   // Please note the quotes. String should contain ssid in quotes
			newnetwork.preSharedKey = "\"" + password + "\"";

			newnetwork.status = WifiConfiguration.Status.ENABLED;
			int actualNetworkId = wifiManager.addNetwork(newnetwork);
			// -1: the system refused the configuration, so nothing is joined or recorded
			if (actualNetworkId == -1) return;
			enableSavedNetwork(actualNetworkId);
			applyConnection(actualNetworkId,ssid,password);
		}
	}

	private void enableSavedNetwork(int networkId)
	{
		int actualNetworkId = wifiManager.getConnectionInfo().getNetworkId();
		savedNetworkIds.add(actualNetworkId);

		wifiManager.disconnect();
		// The previous network is disabled so the system does not rejoin it; enableNetwork with
		// true then tries the requested one.
		wifiManager.disableNetwork(savedNetworkIds.get(savedNetworkIds.size() - 1));
		wifiManager.disconnect();
		wifiManager.enableNetwork(networkId,true);
		wifiManager.saveConfiguration();
		wifiManager.reconnect();
	}

	private void applyConnection(int networkId, String ssid, String password)
	{
		service.chatState.setNetwork(ssid,password);
		service.chatState.networkId = networkId;
		service.setConnectionState(true);
		service.setRole(2);
	}
}
