/*
 * Builds one list row per Peer from the shared row layout. Every getView call inflates a new view,
 * then sets its text and each icon's image and visibility from the peer at that position.
 */
package es.syvivex.wificomm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Peer rows share the row layout with WifiAdapter. The id and the mic and speaker icons are
 * shown, and the Wi-Fi-only icons are hidden.
 */
public final class PeerAdapter extends ArrayAdapter<Peer>
{
	String tag = "PeerItemAdapter";

	private final Context context;
	private final ArrayList<Peer> peers;
	MainActivity activity;

	public PeerAdapter(Context context, ArrayList<Peer> in, MainActivity main)
	{
		super(context, R.layout.row, in);
		activity = main;
		this.context = context;
		peers = in;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row, parent, false);
		TextView textView = rowView.findViewById(R.id.wifiListView);

		ImageView wifiDirectIcon = rowView.findViewById(R.id.imagewifidirect);
		ImageView capabilitiesIcon = rowView.findViewById(R.id.capabilities);
		ImageView savedIcon = rowView.findViewById(R.id.saved);
		ImageView muteMicIcon = rowView.findViewById(R.id.mute);
		ImageView muteSpeakerIcon = rowView.findViewById(R.id.silence);
		ImageView connectedIcon = rowView.findViewById(R.id.button_connected);

		// With an empty list the row shows only the no-networks message and leaves every icon as
		// the layout defines it.
		if (peers.size() <= 0)
		{
			textView.setText("No se encontraron Redes a las que conectar");
		}
		else
		{
			// A null entry yields a blank row with all six icons hidden.
			if (peers.get(position) != null)
			{
				textView.setText(peers.get(position).id);

				// silenced drives the speaker icon and micMuted drives the mic icon, which matches
				// how PeerDatabase stores them in silence and mute.
				if (peers.get(position).silenced) muteSpeakerIcon.setImageResource(R.drawable.muted_speaker);
				else muteSpeakerIcon.setImageResource(R.drawable.speaker);

				if (peers.get(position).micMuted) muteMicIcon.setImageResource(R.drawable.muted_mic);
				else muteMicIcon.setImageResource(R.drawable.mic);

				// Both branches set the visibility of all six icons, so a peer row never depends
				// on the layout's defaults for them.
				muteMicIcon.setVisibility(View.VISIBLE);
				muteSpeakerIcon.setVisibility(View.VISIBLE);

				wifiDirectIcon.setVisibility(View.GONE);
				capabilitiesIcon.setVisibility(View.GONE);
				connectedIcon.setVisibility(View.GONE);
				savedIcon.setVisibility(View.GONE);
			}
			else
			{
				textView.setText("");

				muteMicIcon.setVisibility(View.GONE);
				muteSpeakerIcon.setVisibility(View.GONE);

				wifiDirectIcon.setVisibility(View.GONE);
				capabilitiesIcon.setVisibility(View.GONE);
				connectedIcon.setVisibility(View.GONE);
				savedIcon.setVisibility(View.GONE);
			}
		}

		return rowView;
	}
}
