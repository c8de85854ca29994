/*
 * Fills the owner Audio154717 without any fetched details. The item's path becomes both source and
 * cover, and title, artist, album and note are set to empty strings. It then marks info ready and
 * replaces dialog 3 with dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154717RefreshRunnable implements Runnable
{
	Audio154717RefreshRunnable(Audio154717 instance, AudioItem item)
	{
        this.item = item;
        this.owner = instance;
	}

	
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearPendingTrack();
		owner.scheduleRefreshTrackInfo();
        
        owner.sourceUrl = item.path;
		
		owner.trackTitle	= "";
       	owner.trackArtist	= "";
       	owner.trackAlbum	= "";
       
        owner.trackNote = "";
        owner.trackCover = item.path;
        
        owner.updateTrackInfo();
        owner.infoReady = true;
        owner.showDialog(2);
    }
    
	
	private final AudioItem item; 
	private final Audio154717 owner;
}
