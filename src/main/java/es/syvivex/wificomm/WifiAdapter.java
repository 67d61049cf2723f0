/*
 * Renders WifiItem rows by type: 3 is the connected network, 2 a scanned network, 1 a Wi-Fi Direct
 * device and 5 a section header. Network rows get a padlock icon from the capabilities string.
 * They get a save icon when isSaved finds the SSID among the system's configured networks, a list
 * cached in configuredNetworks and reread when the first row is drawn.
 */
package es.syvivex.wificomm;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class WifiAdapter extends ArrayAdapter<WifiItem>
{
	private final Context context;
	private final ArrayList<WifiItem> networks;
	/**
	 * May hold null, since WifiManager.getConfiguredNetworks can return it; isSaved checks for
	 * that.
	 */
	private List<WifiConfiguration> configuredNetworks;
	MainActivity activity;

	public WifiAdapter(Context context, ArrayList<WifiItem> in, MainActivity main)
	{
		super(context, R.layout.row, in);
		activity = main;
		this.context = context;
		networks = in;
		configuredNetworks = activity.wifiManager.getConfiguredNetworks();
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// Rereading only for position 0 limits the system call to once per pass that draws the
		// first row; other rows use the last snapshot.
		if (position == 0) configuredNetworks = activity.wifiManager.getConfiguredNetworks();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row, parent, false);
		TextView textView = rowView.findViewById(R.id.wifiListView);

		ImageView wifiDirectIcon = rowView.findViewById(R.id.imagewifidirect);
		ImageView capabilitiesIcon = rowView.findViewById(R.id.capabilities);
		ImageView savedIcon = rowView.findViewById(R.id.saved);
		ImageView muteMicIcon = rowView.findViewById(R.id.mute);
		ImageView muteSpeakerIcon = rowView.findViewById(R.id.silence);
		ImageView connectedIcon = rowView.findViewById(R.id.button_connected);

		if (networks.size() <= 0)
		{
			textView.setText("No se encontraron Redes a las que conectar");
		}
		else
		{
			if (networks.get(position).type == 3)
			{
				textView.setText(networks.get(position).ssid);
				wifiDirectIcon.setVisibility(View.GONE);

				connectedIcon.setImageResource(R.drawable.connected);
				capabilitiesIcon.setImageResource(R.drawable.padlock_green);

				// A connected row that is not saved keeps the layout's own save icon, unlike type
				// 2, which sets a blank one.
				if (isSaved(position))
				{
					savedIcon.setImageResource(R.drawable.ic_save_black_48dp);
				}
			}
			else if (networks.get(position).type == 2)
			{
				textView.setText(networks.get(position).ssid);
				wifiDirectIcon.setVisibility(View.GONE);

				connectedIcon.setImageResource(R.drawable.disconnected);

				// Capabilities are compared as whole strings, so token order and extra tokens
				// matter. For example, "[WPA2-PSK-CCMP][ESS]" matches no case and gets the red
				// padlock, while "[WPS][ESS]" gets the green one.
				if (networks.get(position).capabilities.equals("[WPS][ESS]"))
				{
					capabilitiesIcon.setImageResource(R.drawable.padlock_green);
				}
				else if (networks.get(position).capabilities.equals("[WPA-PSK-TKIP][ESS]"))
				{
					capabilitiesIcon.setImageResource(R.drawable.padlock_yellow);
				}
				else if (networks.get(position).capabilities.equals("[WPA2-PSK-CCMP][WPS][ESS][P2P]")
						|| networks.get(position).capabilities.equals("[WPA2-PSK-CCMP][WPS][ESS]"))
				{
					capabilitiesIcon.setImageResource(R.drawable.padlock_yellow);
				}
				else if (networks.get(position).capabilities.equals("EMPTY LIST"))
				{
					// The save icon blanked here is replaced right after by the isSaved branch.
					connectedIcon.setImageResource(R.drawable.blanc_image48dp);
					capabilitiesIcon.setImageResource(R.drawable.blanc_image48dp);
					savedIcon.setImageResource(R.drawable.blanc_image48dp);
				}
				else
				{
					capabilitiesIcon.setImageResource(R.drawable.padlock_red);
				}

				if (isSaved(position))
				{
					savedIcon.setImageResource(R.drawable.ic_save_black_48dp);
				}
				else
				{
					savedIcon.setImageResource(R.drawable.blanc_image48dp);
				}
			}
			else if (networks.get(position).type == 1)
			{
				// Device rows show name, not ssid.
				textView.setText(networks.get(position).name);

				String deviceStatus = "";

				WifiItem anItem = networks.get(position);

				// Only WifiP2pDevice's five statuses (0 to 4) have labels; any other value,
				// including the default 5, shows as UNKNOWN.
				if (anItem.status == WifiP2pDevice.CONNECTED)
				{
					deviceStatus = "CONNECTED";
				}
				else if (anItem.status == WifiP2pDevice.INVITED)
				{
					deviceStatus = "INVITED";
				}
				else if (anItem.status == WifiP2pDevice.FAILED)
				{
					deviceStatus = "FAILED";
				}
				else if (anItem.status == WifiP2pDevice.AVAILABLE)
				{
					deviceStatus = "AVAILABLE";
				}
				else if (anItem.status == WifiP2pDevice.UNAVAILABLE)
				{
					deviceStatus = "UNAVAILABLE";
				}
				else
				{
					deviceStatus = "UNKNOWN";
				}

				// Only CONNECTED shows the connected icon; every other status shows disconnected.
				if (deviceStatus.equals("CONNECTED"))
				{
					connectedIcon.setImageResource(R.drawable.connected);
				}
				else
				{
					connectedIcon.setImageResource(R.drawable.disconnected);
				}

				connectedIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View view)
					{
						ImageView thisIcon = view.findViewById(R.id.button_connected);

						thisIcon.getDrawable().equals(R.drawable.connected);
					}
				});

				// Only device rows show the Wi-Fi Direct icon; types 2 and 3 hide it.
				wifiDirectIcon.setImageResource(R.drawable.wifidirecton);
				wifiDirectIcon.setVisibility(View.VISIBLE);
			}
			else if (networks.get(position).type == 5)
			{
				// The separator replaces the row view, so the icons looked up above belong to a
				// view that is not returned.
				rowView = inflater.inflate(R.layout.row_separator, parent, false);
				TextView sep = rowView.findViewById(R.id.row_separator);
				sep.setText(networks.get(position).header);
			}
		}

		// A type other than 1, 2, 3 or 5 reaches here with the row as inflated and no text set.
		return rowView;
	}

	/**
	 * A cached saved flag returns true at once. Otherwise configured SSIDs, which the system
	 * stores in double quotes, are compared with the quoted ssid, so Home matches "Home".
	 */
	private boolean isSaved(int position)
	{
		boolean out = false;

		if (networks.get(position).saved) return true;

		if (configuredNetworks != null)
		{
			// The search runs from the end of the list, so the last matching configuration
			// supplies networkId.
			for (int i = configuredNetworks.size()-1; i >= 0; i--)
			{
				if ((configuredNetworks.get(i)).SSID.equals("\"" + networks.get(position).ssid + "\""))
				{
					// A match is cached on the item, so later calls skip the search. The
					// configured networkId is stored on the item too.
					networks.get(position).saved = true;
					networks.get(position).networkId = configuredNetworks.get(i).networkId;
					out = true;
					break;
				}
			}
		}

		return out;
	}
}
