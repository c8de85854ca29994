/*
 * Failure handler for an Audio154699 result. run closes dialog 3 and shows a long toast, changing
 * no fields and not ending the request.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.widget.Toast;

final class Audio154699ErrorRunnable
	implements Runnable
{

	Audio154699ErrorRunnable(Audio154699 screen)
	{
		audio = screen;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio154699 audio;
}
