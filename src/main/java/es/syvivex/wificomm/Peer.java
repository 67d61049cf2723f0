package es.syvivex.wificomm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.net.InetAddress;

public final class Peer
{
	String ssid;
	InetAddress address;
	int priority = 0;
	AudioTrack audioTrack;
	boolean muted = false;
	boolean micMuted = false;

	/**
	 * Both string arguments must be non-null. A flag is true only for the exact text "true"; any
	 * other value gives false.
	 */
	public Peer(String initSsid, String initMicMuted, String initMuted)
	{
		ssid = initSsid;

		if (initMicMuted.equals("true")) micMuted = true;
		else micMuted = false;

		if (initMuted.equals("true")) muted = true;
		else muted = false;
	}

	/**
	 * Creates and starts a mono voice-call stream. The service fields fill the rate, encoding and
	 * buffer-size arguments in that order.
	 */
	public Peer(InetAddress in, String initSsid, Wificomm_Service service)
	{
		ssid = initSsid;
		address = in;
		audioTrack = new AudioTrack
				(
						AudioManager.STREAM_VOICE_CALL,
						service.sessionMode,
						AudioFormat.CHANNEL_OUT_MONO,
						service.channelCount,
						service.pendingState,
						AudioTrack.MODE_STREAM
				);

		float max = AudioTrack.getMaxVolume();

		// setVolume exists only from API 21, so older versions set both channels through
		// setStereoVolume.
		if (Build.VERSION.SDK_INT >= 21)
			audioTrack.setVolume(max);
		else
			audioTrack.setStereoVolume(max, max);

		audioTrack.play();
	}
}
