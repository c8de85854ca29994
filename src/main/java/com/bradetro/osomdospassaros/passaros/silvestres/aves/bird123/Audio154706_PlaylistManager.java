/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onStartCommand sees every intent first, so a
 * CANCEL can flag the running loader or expander at once; onHandleIntent then dispatches LOAD,
 * EXPAND and SAVE in arrival order. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, and the static isLoading, isSaving and isExpanding queries
 * read the preferences copy. The playlist being worked on lives in a static field, so EXPAND and
 * SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there.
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

public class Audio154706_PlaylistManager extends IntentService {
	/**
	 * Constants relating to intents that are broadcast from PlaylistManager
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";

	/**
	 * Constants relating to intents that are sent to PlaylistManager
	 * There are 4 supported functions:
	 *   - LOAD:
	 *       [required] FILENAME
	 *       [optional] MAX_AGE_MILLISECS
	 *   - EXPAND:
	 *       [required] FILES_RES_ID
	 *       [required] TITLES_RES_ID
	 *       [required] DESCRIPTIONS_RES_ID
	 *       [required] TRACK_TYPES_RES_ID
	 *       [optional] SAVE_AFTER_EXPANDING
	 *       [required if SAVE_AFTER_EXPANDING] FILENAME
	 *   - SAVE:
	 *       [required] FILENAME
	 *   - CANCEL:
	 *       [no extras required]
	 */
	public static final String ACTION_LOAD = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening. It applies only when
	 * a LOAD intent lacks the extra, and createLoadIntent always supplies one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	private static final String PREFS_NAME = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager";
	//
	// Current playlist managed by PlaylistManager, shared statically.
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Nothing shown
	 * resets it, so once set, every later LOAD or EXPAND handled by this instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	public Audio154706_PlaylistManager() {
		super("Audio154706_PlaylistManager");
	}


	/**
	 * Utility function that creates the intent for load the configuration file
	 * @param context  Context to create from
	 * @param filepath Path to configuration file
	 * @return the LOAD intent
	 */
	static Intent createLoadIntent(Context context, String filepath)
	{		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154706_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		// A maximum age of 0 makes loadPlaylist skip the staleness check, so data of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Load the playlist file
	 * @param filename is the path to a playlist or configuration file.
	 * @param maxAgeMillisecs is the maximum accepted age of the loaded data, in milliseconds;
	 * 0 or less accepts any age.
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		// Kept in a field rather than a local so that onStartCommand and onDestroy, on another
		// thread, can mark it cancelled while load runs.
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The clock is read before loading starts, so the age is measured from the start
				// of the call.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure no status is set here, so status stays LOADING from
				// onHandleIntent, and that is what the not-loaded broadcast reports.
				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
				} else {
					long age = now - loader.timestamp;
					// Example: timestamp 1,000, now 90,000,000 and limit 86,400,000 give an age of
					// 89,999,000, which is over the limit, so STALE. A negative age (timestamp
					// after now) is also treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 ||age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so any component holding a context sees the last step recorded.
	 * A missing key yields UNKNOWN; a stored string that is not a constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences savedStatus = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedStatus != null && savedStatus.contains("STATUS")) {
			String statusString = savedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;		
	}
	
	public static String getPrefix() {
		// This string is the leading part of every ACTION_ constant and equals PREFS_NAME plus a
		// dot. The EXTRA_ constants use a different prefix.
		return "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio154706.PlaylistManager.";
	}

	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Save the given playlist
	 * @param filename Output file path. A null or empty path is reported as a save error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename can arrive from a SAVE intent without the extra, or from EXPAND, where
		// saveAfterExpanding does not exclude null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the loader field. onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		// Only an EXPANDING status counts here.
		result = status == PlaylistStatus.EXPANDING;
		
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so during an expansion isLoading and isSaving both
		// return true.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// The field is updated before the preferences, so a broadcast built right after this call
		// carries the new value.
		saveStatus("STATUS", value);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus called
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status is current, so callers set the error status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can rely on this.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// kill the loader or expander as necessary. Do not kill the saver
	@Override
	public void onDestroy() {
		// A running save is left to finish. A pending or running load or expansion is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();	
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, data older than 24 hours is rejected as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. A playlist that finished loading
					// is then neither stored nor announced, even though AudioService was already
					// notified. A cancelled expander left from an earlier EXPAND also counts.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Send intent that the playlist was NOT loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
						// LOADING when the loader failed or was cancelled.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {	
					String filename = null;
					Playlist expandedPlaylist = null;
					// get everything we need out of intent, because it will 
					// get recycled
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the extra is set and filename is not the empty string. A null
					// filename passes this test and leads to a save error in savePlaylist.
					boolean saveAfterExpanding 
							= !"".equals(filename) 
							  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so that a CANCEL can stop it. It carries the
								// id and name, and the lines below copy the other metadata over.
								expander = new Playlist.Expander(playlist.id, playlist.name);
								if (expander != null) {
									// Each array comes from a resource id taken from the intent. A
									// missing extra gives id 0, which getStringArray cannot
									// resolve, so it throws Resources.NotFoundException.
									String[] paths = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.version = playlist.version;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expandedPlaylist = expander.expand(paths, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was current before expansion.
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, playlist.id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING here and again inside savePlaylist when the inputs
				// are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand(), 
				// so we don't have to do anything here
			}
		}
	}

	// A CANCEL request stops any running load or expansion and stops the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service triggers onDestroy, which quits the IntentService looper.
			// Requests still queued are then dropped, while the current one runs to its end.
			stopSelf();
		}
		
		// The superclass queues the intent, so CANCEL also reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}

}
