package es.syvivex.wificomm;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

/**
 * Holds the current network's ssid, passphrase and interface. state is 1 while this device's access
 * point is up and 0 when inactive.
 */
public final class NetworkData implements WifiP2pManager.GroupInfoListener
{
	String ssid = "";
	String passphrase = "";
	int networkId = -1;
	String interfaceName = "";
	int state = 0;
	int role = 0;

	private InetAddress address = null;
	private String tag = "NetworkData";

	@Override
	public final void onGroupInfoAvailable(WifiP2pGroup group)
	{
		if (group != null)
		{
			if ( ssid != null & passphrase != null)
			{
				ssid = group.getNetworkName();
				passphrase = group.getPassphrase();
				interfaceName = group.getInterface();
			}
		}
	}

	/**
	 * True only when state is exactly 1.
	 */
	final boolean isApActive()
	{
		boolean out = false;

		if (state == 1) out = true;

		return out;
	}

	/**
	 * Any non-zero state counts as active, so a value other than 0 or 1 is active but is not
	 * the access point.
	 */
	final boolean isActive()
	{
		boolean out = false;

		if (state != 0) out = true;

		return out;
	}

	final void setNetwork(String in, String pwd)
	{
		ssid = in;
		// A null password is stored as "", so this method never sets passphrase to null.
		if (pwd != null)
		{
			passphrase = pwd;
		}
		else
		{
			passphrase = "";
		}
	}

	final void setState(boolean in)
	{
		if (in)
		{
			state = 1;
		}
		else
		{
			state = 0;
		}
	}

	final void reset()
	{
		ssid = "";
		passphrase = "";
		state = 0;
		interfaceName = "";
		address = null;
	}
}
