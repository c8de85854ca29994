/*
 * Runs against the owner Audio154717: it closes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154717ErrorRunnable implements Runnable
{
	Audio154717ErrorRunnable(Audio154717 instance)
	{
		this.owner = instance;
	}
	
    @Override
    public final void run()
    {
    	owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
	
	private final Audio154717 owner;
}
