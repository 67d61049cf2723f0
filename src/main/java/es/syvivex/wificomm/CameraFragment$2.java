package es.syvivex.wificomm;

/**
 * Runnable that sets the fragment's camera to "continuous-picture" focus when run.
 */
final class CameraFragment$2 implements Runnable
{
	final CameraFragment fragment;

	CameraFragment$2(CameraFragment in)
	{
		fragment = in;
	}

	@Override
	public final void run()
	{
		CameraFragment.setFocusMode(fragment.camera, "continuous-picture");
	}
}
