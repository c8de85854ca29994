/*
 * Forwards a track lookup result for its item to the owner's showURLInfo, and records some errors.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154717TrackListener implements Callbacks.TrackListener
{
	Audio154717TrackListener(Audio154717 instance, AudioItem item)
	{
		this.item = item;		
		this.owner = instance;
	}

	
	@Override
	public final void onResult(TrackResult result)
	{
		owner.showURLInfo(item, result);
	}

	
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in the owner's lastError. Every other error is
		// dropped.
		if(code == -3 || code == -1)
		{
			owner.lastError = message;
		}
	}
	
	
	private final AudioItem item; 
	private final Audio154717 owner;
}
