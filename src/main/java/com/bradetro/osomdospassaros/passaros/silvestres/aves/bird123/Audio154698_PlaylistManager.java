/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts. onHandleIntent dispatches each queued request by action to
 * loadPlaylist, the expansion branch or savePlaylist. Each of these records progress through
 * setStatus, which also persists the status name in SharedPreferences so the static helpers can
 * query it from any ContextWrapper. The playlist that was loaded or expanded is held in a static
 * field shared across instances. A cancel intent is handled in onStartCommand on the main thread,
 * where it flags the running loader or expander and stops the service.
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

public class Audio154698_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names below begin with this prefix; the extra keys and PREFS_NAME
	 * do not.
	 */
	public static String getPrefix() {
		return "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.";
	}
	
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is also acted on in onStartCommand
	 * before it is queued.
	 */
	private static final String ACTION_LOAD = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys used both on incoming request intents and on outgoing broadcasts.
	 */
	private static final String PARAM_FILENAME = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
	private static final String PARAM_MAX_AGE_MILLISECS = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_FILES_RES_ID = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The last status name is stored here, so it outlives this service instance and can be read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.examplevendor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154698.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by all instances. It is set by broadcastLoaded, broadcastExpanded
	 * and setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * In-memory copy of the persisted status; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent. It is checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio154698_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audio154698_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154698_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because it
		// tests maxAgeMilliSecs <= 0 first.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist also stores its Loader in this field, so the SAVING check keeps a save in
		// progress from being marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.mode = Playlist.Loader.LoadMode.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so it can reach a loader or
    	// expander that is still working on the worker thread. The cancel intent is still passed
    	// to super and later ignored by onHandleIntent.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		
    		if (loader != null)
    			loader.mode = Playlist.Loader.LoadMode.CANCELLED;
    		
    		if (expander != null)
    			expander.cancel();
    		
    		stopSelf();
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }	

	@Override
	protected void onHandleIntent(Intent intent) {
		// Guard against a null intent reaching the worker.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// defaults to one day
			final long maxAgeMilliSecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation is checked three ways. A cancelled load reports CANCELLED_LOADING
			// through the error broadcast, even if a playlist was returned.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
					return;
				}

				// Not cancelled but no playlist: the broadcast carries whatever status
				// loadPlaylist left. For example, STALE when the file is older than the max age,
				// or NOT_FOUND when it is missing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PARAM_STATUS, status.name());
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The static field is read once, so the whole expansion works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			final Playlist oldPlaylist = currentPlaylist;
			String oldPlaylistId = null;
			boolean saveAfter = false;
			if (oldPlaylist != null) {
				oldPlaylistId = oldPlaylist.id;
				// Missing ids default to 0, which getStringArray cannot resolve, so callers must
				// supply all four array resource ids.
				final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// If the filename is null, this test still passes and saveAfter follows the flag;
				// savePlaylist then rejects the null filename with ERROR_SAVING.
				saveAfter = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The old playlist's metadata is copied so the expanded playlist keeps
							// the same author, category, description and version.
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Cancellation is tested before the null check, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;	
			}
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;	
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is notified with the old playlist; broadcastExpanded then replaces
			// currentPlaylist with the new one.
			AudioService.onPlaylistExpanded(oldPlaylist);
			
			broadcastExpanded(playlist);
			if (saveAfter) {
				// The expanded playlist is saved, not the old one, and savePlaylist sets SAVING
				// itself.
				savePlaylist(playlist, intent.getStringExtra(PARAM_FILENAME));
			}
			
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
			return;
		}
		
		// Cancel work was already done in onStartCommand.
		if (ACTION_CANCEL.equals(action)) {
			// Do nothing
			return;
		}		
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last status written by any instance,
	 * even after the service has been destroyed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A missing key yields UNKNOWN. A stored name that matches no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;			
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.Loader();
		
		if (loader != null) {
			try {
				// The time is taken before load runs, so the time spent loading does not count
				// toward the age. Example: with maxAge 86400000 and a timestamp 1000 ms before
				// now, age is 1000, giving FRESH. A timestamp in the future gives a negative age,
				// which is STALE unless maxAge <= 0.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// This returns null without changing the status, which stays LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return result;
				
				long age = (now - loader.timestamp);
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);				
				} else
					setStatus(PlaylistStatus.STALE);	
				
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		
		return result;
	}
	
	/**
	 * The playlist is wrapped in a new Loader held in the shared loader field, where a cancel
	 * intent can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached only when save throws IOException or the loader is null.
		if (!saved)	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the playlist this broadcast announces.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}	
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = null;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}	
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		
		localBroadcastManager.sendBroadcast(broadcastIntent);	
	}	
	
	/**
	 * Updates both the volatile field and the persisted copy, so instance reads and static reads
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);	
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = Audio154698_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}	
		}	
	}	
}
