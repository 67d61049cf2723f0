/*
 * One remote participant: its id and mute flags and, when built with an address, an AudioTrack
 * that plays its voice as a stream.
 */
package es.syvivex.wificomm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.net.InetAddress;

public final class Peer
{
	String id;
	InetAddress address;
	int missedRounds = 0;
	AudioTrack audioTrack;
	boolean silenced = false;
	boolean micMuted = false;

	/**
	 * Only the exact string "true" sets a flag; any other value gives false, and a null argument
	 * throws NullPointerException.
	 */
	public Peer(String initId, String initMicMuted, String initSilenced)
	{
		id = initId;

		if (initMicMuted.equals("true")) micMuted = true;
		else micMuted = false;

		if (initSilenced.equals("true")) silenced = true;
		else silenced = false;
	}

	public Peer(InetAddress in, String initId, Wificomm_Service service)
	{
		id = initId;
		address = in;
		audioTrack = new AudioTrack
				(
						AudioManager.STREAM_VOICE_CALL,
						service.sampleRate,
						AudioFormat.CHANNEL_OUT_MONO,
						service.audioEncoding,
						service.minBufferSize,
						AudioTrack.MODE_STREAM
				);

		float max = AudioTrack.getMaxVolume();

		// AudioTrack.setVolume exists from API 21; older systems set both channels through
		// setStereoVolume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			audioTrack.setVolume(max);
		else
			audioTrack.setStereoVolume(max, max);

		audioTrack.play();
	}
}
