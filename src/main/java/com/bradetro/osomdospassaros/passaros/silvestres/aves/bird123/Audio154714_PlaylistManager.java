/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping each step's
 * status in shared preferences and reporting outcomes through local broadcasts. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE intents: LOAD reads a file through Playlist.Loader and checks
 * its age, EXPAND builds a new playlist from string-array resources through Playlist.Expander, and
 * SAVE writes the current playlist. The current playlist is a static field, so EXPAND and SAVE
 * rely on an earlier LOAD or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the volatile cancelled, loader and expander fields that the worker
 * checks. Static readStatus and the is* helpers let other components query progress from the
 * preferences alone.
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

public class Audio154714_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds just the STATUS key; savePlaylistStatus writes it and readStatus
	 * reads it, so the status outlives this service instance.
	 */
	private static final String PREFS_NAME = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_CANCEL = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Public extras are read by receivers or set by callers; the private ones can only be set by
	 * code in this class, such as createLoadIntent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Default maximum age for LOAD when the intent has no age extra: 1000 * 60 * 60 * 24 =
	 * 86,400,000.
	 */
	private static final long DAY_MILLISECS = 86400000L;						// 1000 * 60 * 60 * 24
	
	/**
	 * Static so it survives across service instances; set after a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;		// which playlist is currently loaded or being loaded?

	private LocalBroadcastManager broadcastManager = null;				// local broadcast manager
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * cancel them while onHandleIntent is still working on the worker thread.
	 */
	private volatile Playlist.Loader loader = null;						// loads and saves playlists
	private volatile Playlist.Expander expander = null;					// expands playlists
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// current status
	/**
	 * Never reset within this instance, so once set, every later EXPAND intent handled by this
	 * instance stops early and every LOAD reports cancellation.
	 */
	private volatile boolean cancelled = false;							// true => shut down now, ASAP
		
	// Creates an intent for loading the playlist file without an age check.
	static Intent createLoadIntent(final Context context, final String filename) {
		// A maximum age of 0 turns off the staleness check, since loadPlaylist only tests age when
		// maxAgeMS > 0.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio154714_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	public Audio154714_PlaylistManager() {
		super("Audio154714_PlaylistManager");
	}
	

	// Loads a saved playlist and sees if it's expired.
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured to the start of the
				// load; e.g. timestamp 1,000 and beforeMS 86,402,000 give age 86,401,000, which
				// exceeds one day and yields STALE.
				final long beforeMS = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation or failure no status is set here, so it stays LOADING and null
				// is returned for onHandleIntent to report.
				if ( ! (loader.isCancelled() || loader.hasFailed())) {
					final long ageMS = beforeMS - loader.timestamp;
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);	// time runs backwards, or too much time has passed
					} else {								// otherwise current
						// Only a fresh file becomes a Playlist, and AudioService is told before
						// onHandleIntent stores it as current.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} // if loader not cancelled
			} catch (FileNotFoundException e){
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if loader non-null
		return playlist;
	}


	// Reads the last saved status from the shared preferences.
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			// With no stored key the result is UNKNOWN; valueOf throws IllegalArgumentException
			// for a string that is not a constant name, which cannot come from setStatus because
			// it stores name().
			if (sharedPreferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPreferences
						.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant above begins with this string; the EXTRA_ names do
		// not.
		return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154714.PlaylistManager.";
	}


	// Sets the current playlist.
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	// Saves the current playlist to filename.
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or an empty or null filename gives ERROR_SAVING and an error
		// broadcast carrying that filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so onDestroy can see it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	private void setStatus(final PlaylistStatus status) {
		// Kept in memory for the broadcasts and in preferences for readStatus, so every status
		// change goes through here.
		this.status = status;
		savePlaylistStatus(STATUS, status);
	}


	// Broadcasts that the playlist was saved successfully.
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio154714_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio154714_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void savePlaylistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	// Broadcasts an error together with the current status.
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast; onCreate runs before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	// Stops a busy loader and expander when the service is destroyed.
	@Override public void onDestroy() {
		// While a save is running the loader is not flagged, so only loads are stopped here.
		if (status != PlaylistStatus.SAVING
		&&  loader != null && (loader.isRunning() || loader.isPending())) {
			// This will stop the loading during any of its steps. 
			loader.mode = Playlist.Loader.LoadMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent without the age extra uses one day; createLoadIntent passes 0 to
				// skip the check.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// A playlist file must be specified.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Loads an existing playlist.
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked even when a playlist was returned, so a cancelled
					// run reports CANCELLED_LOADING and never replaces the current playlist.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio154714_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers that call getCurrentPlaylist on this
							// broadcast see the new playlist.
							Audio154714_PlaylistManager.setCurrentPlaylist(playlist);
							loadedIntent.putExtra(Audio154714_PlaylistManager.EXTRA_FILENAME, filename);
							loadedIntent.putExtra(Audio154714_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else { // playlist stale, missing or not readable
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio154714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one left by loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader stopped without an exception.
						notLoadedIntent.putExtra(Audio154714_PlaylistManager.EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(Audio154714_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} 
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the branch at the end reports ERROR_EXPANDING with no
				// playlist id.
				final Playlist sourcePlaylist = Audio154714_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Callers must supply all four array ids; a missing one arrives as 0.
					final int filesResId = 
							intent.getIntExtra(Audio154714_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(Audio154714_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = 
							intent.getIntExtra(Audio154714_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = 
							intent.getIntExtra(Audio154714_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio154714_PlaylistManager.EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and savePlaylist then reports ERROR_SAVING.
					final boolean save = 
							intent.getBooleanExtra(Audio154714_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)
							&& ! "".equals(filename);
					Playlist playlist = null;
					// Checked before any work, so a cancel that arrived earlier ends this intent
					// without creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand and build run.
							expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.description = sourcePlaylist.description;
								expander.version = sourcePlaylist.version;
								// The four arrays are passed as read; expand receives them all
								// together at once.
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// the expander may have been cancelled while it was building the playlist
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the expanded one
						// becomes current just below.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(Audio154714_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio154714_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra(Audio154714_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before reading the playlist so readStatus reports saving even if
				// savePlaylist then fails on its inputs.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio154714_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio154714_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				;		// cancelling is handled in onStartCommand
			}
		} // if Intent was passed in
	}
	
	
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so these flags
			// reach a load or expansion the worker is busy with now.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop this service and release its resources
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
