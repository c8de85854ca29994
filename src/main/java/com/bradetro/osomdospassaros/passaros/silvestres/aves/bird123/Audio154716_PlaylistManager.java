/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static readStatus, isLoading, isSaving and
 * isExpanding can be asked from any context. A successful load or expand stores its result in the
 * static currentPlaylist. A later expand uses that playlist as its source and a later save writes
 * it out, so one of them must have succeeded first. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader and expander.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154716_PlaylistManager extends IntentService
{
	/**
	 * Builds a load request for the given file. The max age of 0 disables the freshness check in
	 * loadPlaylist, so any successful, uncancelled read is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio154716_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	// default max age of cache contents is 24 horas...
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.Loader();
		
		if(loader != null)
		{
			try
			{
				// now is taken before the read, so time spent inside load does not count toward
				// the age.
				final long now	= System.currentTimeMillis();
				loader.load(this, fileName);
		
				// A load that is cancelled or fails without throwing leaves status unchanged and
				// falls through to return null.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Worked case: with the 24-hour default of 86,400,000 ms and a timestamp two
					// hours old, age is 7,200,000 and the playlist is FRESH. A timestamp later
					// than now gives a negative age and counts as STALE, and a maxAge of 0 or less
					// skips the check.
					final long age = now - loader.timestamp;
					if(maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						// Only a fresh, uncancelled, unfailed read returns a playlist.
						// Every other path returns null with the reason left in status.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnfx)
			{
				// This catch comes ahead of the IOException one, its superclass, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException iox)
			{
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller checking either one sees an
	 * expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}


	/**
	 * Reads the status last committed by setStatus. A missing key gives UNKNOWN. The stored text
	 * must be an exact constant name, since Enum.valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			final String statusText = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}


	/**
	 * Static, so it is shared beyond one service instance. Successful loads and expansions set it,
	 * and expansion and saving read it as their source.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio154716_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	

	
	
	/**
	 * A null playlist, or a null or empty file name, is reported as ERROR_SAVING without touching
	 * the loader. Otherwise a new Loader wraps the playlist and replaces this.loader, which
	 * onDestroy and onStartCommand may later flag.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.Loader(playlist);
			
			if(this.loader != null)
			{
				try
				{
					loader.save(this, fileName);
					// SAVED and its broadcast follow only a save call that returned without
					// throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch(IOException iox)
				{
					iox.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}


	
	/**
	 * Keeps the field and the shared preference in step: the field feeds the STATUS extra of
	 * broadcasts, and the preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_KEY_STATUS, status);
	}
	
	
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	private void writeStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred. The file name
	 * and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}			
	
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy()
	{
		// While status is SAVING, the loader is not marked cancelled, so a save in progress is not
		// told to stop. An expander that is still running or pending is cancelled either way.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.mode = Playlist.Loader.LoadMode.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	
	/**
	 * Dispatches on the action string and ignores unknown actions and a null intent. Each branch
	 * sets its starting status before any work, so observers see LOADING, EXPANDING or SAVING for
	 * the whole request.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName	= intent.getStringExtra(EXTRA_FILENAME);				
				// 24 hours
				final long maxAge 		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation is checked before the result: the cancelled flag from
					// onStartCommand, or a cancelled loader or expander, wins even when
					// loadPlaylist returned a playlist. Nothing shown resets the flag, so it stays
					// set for the rest of this instance's life.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if(playlist == null)
					{
						// A null result without cancellation sends NOT_LOADED carrying whatever
						// status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if(playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so a receiver
						// calling getCurrentPlaylist gets the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on whatever load or earlier expansion set currentPlaylist. With
				// none set, it fails with ERROR_EXPANDING.
				final Playlist sourcePlaylist 	= currentPlaylist;
				if(sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId			= sourcePlaylist.id;

					// Each resource ID reads as 0 when absent. Resources.getStringArray throws
					// NotFoundException for an ID it cannot find, so all four extras must be
					// supplied.
					final int filesResId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String fileName			= intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name disables saving; a null name does not. For example, a
					// null name with SAVE_AFTER_EXPANDING set to true still calls savePlaylist,
					// which then reports ERROR_SAVING.
					final boolean save 				= !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist playlist;
					// A cancel that arrived before this point ends the request at once with
					// CANCELLED_EXPANDING.
					if(cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if(sourcePlaylist == null)
					{
						playlist = null;
					}
					else
					{
						final Resources resources = getResources();
						if(resources == null)
						{
							playlist = null;
						}
						else			
						{
							// The expander is stored in the field before expand runs, so a cancel
							// from onStartCommand or onDestroy can reach it mid-run.
							this.expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
							if(expander == null)
							{
								playlist = null;
							}
							else
							{
								final String[] files 		= resources.getStringArray(filesResId);
								final String[] titles 		= resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes	= resources.getStringArray(trackTypesResId);
								
								// The expander starts from the current playlist's metadata;
								// expand then receives the resource arrays.
								expander.author			= sourcePlaylist.author;
								expander.category		= sourcePlaylist.category;
								expander.description	= sourcePlaylist.description;
								expander.version		= sourcePlaylist.version;
								
								playlist 					= expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// An expander cancelled during expand takes precedence over any playlist it
					// returned.
					if(this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the playlist from before expansion. currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if(playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs only after the expanded playlist has become current, and
						// savePlaylist then replaces EXPANDED with its own SAVING, SAVED or
						// ERROR_SAVING status.
						if(save)
						{
							savePlaylist(playlist, fileName);
						}
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment. savePlaylist sets SAVING
				// again and handles a null playlist or name.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName	= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs as the intent arrives, while onHandleIntent takes queued requests one at a
		// time on the worker thread. That lets a cancel reach a request already being handled.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(loader != null)
			{
				loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}
			
			if(expander != null)
			{
				expander.cancel();
			}
			
			this.stopSelf();
		}
		
		// super still queues the cancel intent, and it later reaches onHandleIntent, whose cancel
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	/**
	 * Lets outside code build or match the action and broadcast names that start with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	
	public Audio154716_PlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Audio154716_PlaylistManager");
	}
	
	
	/**
	 * Volatile because onStartCommand and onDestroy write these while the worker thread reads them
	 * in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.Loader loader;
	
	private volatile Playlist.Expander expander;
	
	
	private final static String ACTION_PREFIX	 = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154716.PlaylistManager.";	
	
	private final static String ACTION_LOAD		 = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE		 = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL	 = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_EXPAND	 = ACTION_PREFIX + "action.EXPAND";
	
	private final static String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";

	private final static String EXTRA_FILENAME 		= "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
	
	private final static String EXTRA_PLAYLIST_ID   = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
	
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Key under which writeStatus stores the status name in the PREFS_NAME preferences.
	 */
	private final static String PREF_KEY_STATUS = "STATUS";
	
	private final static String EXTRA_STATUS = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";

	private final static String PREFS_NAME = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154716.PlaylistManager";

	// support for expanding playlists
	private final static String EXTRA_FILES_RES_ID = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";

	private final static String EXTRA_TITLES_RES_ID = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";

	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
