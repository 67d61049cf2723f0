/*
 * One row of WifiAdapter's list. type selects which fields apply: ssid and capabilities for
 * network results, name and status for Wi-Fi Direct devices (which the second constructor always
 * types as 1), and header for separators.
 */
package es.syvivex.wificomm;

public final class WifiItem
{
	int type;

	// RESULTS
	String ssid;
	String capabilities;
	int index;
	int status = 5;
	int networkId;
	boolean saved = false;

	// GROUPS
	String name;
	private String address;

	// SEPARATOR
	String header;

	public WifiItem(int initType, String aSSID, String aCapabilities, int id)
	{
		type = initType;
		ssid = aSSID;
		capabilities = aCapabilities;
		index = id;
	}

	public WifiItem(String initName, String initAddress, int initStatus, int initId)
	{
		type = 1;
		name = initName;
		address = initAddress;
		index = initId;
		status = initStatus;
	}
}
