/*
 * Takes fetched track info for one item and copies it into the owner Audio154717. It then marks
 * info ready, schedules a refresh and replaces dialog 3 with dialog 2.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

final class Audio154717TrackInfoListener implements TrackInfoListener
{
	Audio154717TrackInfoListener(Audio154717 instance, AudioItem item)
	{
        this.item = item;
        this.owner = instance;
	}

	
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.clearPendingTrack();
        
        owner.sourceUrl = item.path;
		
		// A null info still completes every step, with the title, artist and album left as empty
		// strings.
		if(info != null)
		{
        	owner.trackTitle	= info.title;
        	owner.trackArtist	= info.artist;
        	owner.trackAlbum	= info.album;
        }
        else
        {
        	owner.trackTitle	= "";
        	owner.trackArtist	= "";
        	owner.trackAlbum	= "";
        }
        
        owner.trackNote		= "";
        owner.trackCover	= item.path;
        
        owner.updateTrackInfo();
        owner.infoReady = true;
		owner.scheduleRefreshTrackInfo();
        owner.showDialog(2);
    }
    
	
	private final AudioItem item; 
	private final Audio154717 owner;
}
