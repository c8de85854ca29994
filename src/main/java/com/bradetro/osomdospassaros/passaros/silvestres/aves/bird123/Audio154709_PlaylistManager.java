/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.Loader and may reject it as too old. An expand builds a larger playlist from the
 * current one plus four string-array resources through Playlist.Expander, and can save the result.
 * A save writes the current playlist out. Progress is kept as a PlaylistStatus in a volatile field
 * and in private shared preferences, so the static helpers can query it from any component, while
 * cancel requests skip the queue in onStartCommand.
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

public class Audio154709_PlaylistManager
		extends IntentService
{
	/**
	 * Serves both as the name of the shared-preferences file holding the status and as the root of
	 * every action and broadcast name below.
	 */
	private static final String PREF_KEY_playlistManager = "example.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154709.PlaylistManager";
	
	public static final String ACTION_PREFIX_playlistManager = PREF_KEY_playlistManager + ".";
	public static final String ACTION_CANCEL_playlistManager = ACTION_PREFIX_playlistManager + "action.CANCEL";
	public static final String ACTION_LOAD_playlistManager = ACTION_PREFIX_playlistManager + "action.LOAD";
	public static final String ACTION_EXPAND_playlistManager = ACTION_PREFIX_playlistManager + "action.EXPAND";
	public static final String ACTION_SAVE_playlistManager = ACTION_PREFIX_playlistManager + "action.SAVE";
	public static final String PLAYLIST_LOADED_BROADCAST_playlistManager = ACTION_PREFIX_playlistManager + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_playlistManager = ACTION_PREFIX_playlistManager + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_playlistManager = ACTION_PREFIX_playlistManager + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST_playlistManager = ACTION_PREFIX_playlistManager + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST_playlistManager = ACTION_PREFIX_playlistManager + "broadcast.ERROR";
	
	// extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX_playlistManager = "example.birdapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.";
	private static final String PLAYLIST_ID_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.PLAYLIST_ID";
	private static final String FILENAME_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA_playlistManager = EXTRA_PREFIX_playlistManager + "extra.STATUS";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS_playlistManager = 86400000L;
	
	/**
	 * Single key under which setStatus stores the enum name and from which readStatus reads it
	 * back.
	 */
	private static final String STATUS_KEY_playlistManager = "STATUS";
	/**
	 * Static, so it outlives each service instance; written by broadcastLoaded, broadcastExpanded
	 * and setCurrentPlaylist, and used as input by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; broadcastNotLoaded and broadcastError copy its name into
	 * their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are kept in fields so cancel handling and onDestroy, running on the main
	 * thread, can reach the worker objects in use.
	 */
	private volatile Playlist.Expander expander;
	private volatile Playlist.Loader loader;
	private LocalBroadcastManager broadcastManager;
	
	public Audio154709_PlaylistManager()
	{
		super("Audio154709_PlaylistManager");
	}
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX_playlistManager;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A zero max age disables the age check in loadPlaylist, so a file of any age is accepted; a
	 * load intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD_playlistManager,
										 null,
										 context,
										 Audio154709_PlaylistManager.class);
		
		intent.putExtra(FILENAME_EXTRA_playlistManager, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA_playlistManager, 0L); // no age limit
		
		return intent;
	}
	
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_KEY_playlistManager, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY_playlistManager))
		{
			final String statusStr = preferences.getString(STATUS_KEY_playlistManager, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	
	/**
	 * These helpers read the persisted status rather than the field, so callers need no reference
	 * to a running service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Runs on the main thread as soon as the intent arrives, before queued intents reach
	 * onHandleIntent, so a cancel can stop a running load or expand instead of waiting its turn.
	 * The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent,
							  final int flags,
							  final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL_playlistManager.equals(action))
			{
				// The flag is set first so the worker's checks after loading or before expanding
				// see the cancellation even when no loader or expander exists yet.
				cancelled = true;
				
				if (loader != null)
				{
					loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancellation of pending work.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,
									flags,
									startId);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			// a running save is not cancelled
			
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				}
			}
		}
		
		// Unlike the loader, a running or pending expander is cancelled whatever the status.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Status goes to LOADING first; loadPlaylist then replaces it with FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was cancelled or
			// failed.
			if (ACTION_LOAD_playlistManager.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA_playlistManager);
				// Example: with no extra the limit is 86400000 ms, so a file whose loader
				// timestamp is more than a day before the load started is treated as stale.
				final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_playlistManager,
																	DEFAULT_MAX_AGE_MILLISECS_playlistManager);
				
				if (filename != null && !"".equals(filename))
				{
					// load
					
					final Playlist playlist = loadPlaylist(filename,
														   maxAgeMilliseconds);
					
					// Checked after loading because cancellation arrives on another thread; any of
					// the three flags discards the result, even a successfully loaded playlist.
					if (isCancelled() ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,
									   null);
					}
					else
					{
						// A null playlist covers stale, missing and failed reads;
						// broadcastNotLoaded carries whatever status loadPlaylist left so
						// receivers can tell these apart.
						if (playlist != null)
						{
							// loaded
							
							broadcastLoaded(playlist,
											filename);
						}
						else
						{
							// not found
							
							broadcastNotLoaded(filename);
						}
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
								   null);
				}
			}
			else if (ACTION_EXPAND_playlistManager.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion always starts from the current playlist, so a successful load or
				// expand, or a call to setCurrentPlaylist, must come first.
				final Playlist basePlaylist = getCurrentPlaylist();
				
				if (basePlaylist != null)
				{
					Playlist playlist = null;
					final String basePlaylistId = basePlaylist.id;
					
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_playlistManager,
															  0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_playlistManager,
															   0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_playlistManager,
																	 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_playlistManager,
																   0);
					final String extendedPlaylistFilename = intent.getStringExtra(FILENAME_EXTRA_playlistManager);
					boolean saveExpanded = false;
					
					// A null filename also passes this test, since only the empty string is
					// excluded; savePlaylist then answers a null name with ERROR_SAVING.
					if (!"".equals(extendedPlaylistFilename))
					{
						saveExpanded = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_playlistManager,
															  false);
					}
					
					// Only the service flag is checked here, because no expander exists yet for
					// this request.
					if (isCancelled())
					{
						// cancelled
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
									   basePlaylistId);
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander takes id and name, and below author, category,
							// description and version, from the base playlist, so the expanded
							// playlist keeps the same identity.
							expander = new Playlist.Expander(basePlaylist.id,
															 basePlaylist.name);
							
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.author = basePlaylist.author;
								expander.category = basePlaylist.category;
								expander.description = basePlaylist.description;
								expander.version = basePlaylist.version;
								playlist = expander.expand(files,
														   titles,
														   descriptions,
														   trackTypes).build();
							}
						}
					}
					
					// A null expander means resources were null, so playlist is also null and the
					// error branch runs.
					if (expander == null || !expander.isCancelled())
					{
						if (playlist != null)
						{
							// expanded
							
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the base playlist, while the broadcast and
							// currentPlaylist receive the expanded one.
							AudioService.onPlaylistExpanded(basePlaylist);
							broadcastExpanded(playlist);
							
							// Saving comes after the broadcast, so receivers see EXPANDED before
							// the status moves on to SAVING.
							if (saveExpanded)
							{
								savePlaylist(playlist,
											 extendedPlaylistFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
										   basePlaylistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
									   basePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
								   null);
				}
			}
			else if (ACTION_SAVE_playlistManager.equals(action))
			{
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(FILENAME_EXTRA_playlistManager);
				savePlaylist(getCurrentPlaylist(),
							 playlistFilename);
			}
			else if (ACTION_CANCEL_playlistManager.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Age is the time from the loader's timestamp to the moment loading started. Example: limit
	 * 86400000, start 100000000, timestamp 10000000 gives age 90000000, over the limit, so STALE
	 * and null. A timestamp after the start gives a negative age, also stale. The loader is stored
	 * in the field before loading so a cancel arriving mid-load reaches it.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.Loader();
		
		if (loader != null)
		{
			try
			{
				final long loadStartTimeStamp = System.currentTimeMillis();
				
				loader.load(this,
							 filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					boolean loadComplete = true;
					final long loadedAtTimeStamp = loader.timestamp;
					long ageMillis = loadStartTimeStamp - loadedAtTimeStamp;
					
					if (maxAgeMilliseconds > 0L)
					{
						// the loaded data has a limited lifetime
						
						if (ageMillis < 0L || ageMillis > maxAgeMilliseconds)
						{
							// data no longer valid
							
							loadComplete = false;
						}
					}
					
					if (loadComplete)
					{
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Replaces the shared loader with one wrapping the playlist; because the status is SAVING
	 * while the save runs, onDestroy does not cancel it.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String filename)
	{
		try
		{
			if (playlist == null || filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,
							   null);
			}
			else
			{
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.Loader(playlist);
				
				if (loader != null)
				{
					loader.save(this,
								 filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,
						   null);
		}
	}
	
	
	/**
	 * Field and preference are updated together so readStatus callers and the status extras in
	 * broadcasts agree.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS_KEY_playlistManager,
					status);
	}
	
	
	private void writeStatus(final String key,
							 final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREF_KEY_playlistManager, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key,
								 status.name());
				// commit writes synchronously on the worker thread, so the preference already
				// holds the new status when any following broadcast is sent.
				editor.commit();
			}
		}
	}
	
	
	private boolean isCancelled()
	{
		return cancelled;
	}
	
	
	/**
	 * Callers pass a non-null playlist, since its id is read unguarded.
	 */
	private void broadcastLoaded(final Playlist playlist,
								 final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED_BROADCAST_playlistManager);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// currentPlaylist is updated before sending, so a receiver calling getCurrentPlaylist on
		// this broadcast gets the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA_playlistManager,
						filename);
		
		intent.putExtra(PLAYLIST_ID_EXTRA_playlistManager,
						playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_playlistManager);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(STATUS_EXTRA_playlistManager,
						status.name());
		
		intent.putExtra(FILENAME_EXTRA_playlistManager,
						filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastExpanded(final Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_BROADCAST_playlistManager);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// As in broadcastLoaded, the expanded playlist becomes current before receivers are
		// notified.
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA_playlistManager,
						playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_playlistManager);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(FILENAME_EXTRA_playlistManager,
						filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Either identifier may be null and is then left out; the status extra tells receivers whether
	 * loading, expanding or saving failed or was cancelled.
	 */
	private void broadcastError(final String filename,
								final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_playlistManager);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(STATUS_EXTRA_playlistManager,
						status.name());
		
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA_playlistManager,
							filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA_playlistManager,
							playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
}
