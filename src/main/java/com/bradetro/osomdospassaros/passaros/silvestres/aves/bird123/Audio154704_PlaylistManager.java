/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. onHandleIntent dispatches on the intent action. Load reads a file through a
 * Playlist.Loader and rejects stale copies. Expand adds string-array resources to the static
 * currentPlaylist through a Playlist.Expander. Save writes currentPlaylist through a Loader. Each
 * phase goes through setStatus, which stores the status name in private SharedPreferences so that
 * the static readers such as isLoading can poll it, and results go out as local broadcasts. Cancel
 * requests arrive in onStartCommand on the main thread and reach the running loader or expander
 * through volatile fields.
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

public class Audio154704_PlaylistManager extends IntentService {

	/**
	 * Actions that onHandleIntent and onStartCommand dispatch on; an intent with any other action
	 * is ignored.
	 */
	private static final String ACTION_EXPAND = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them; each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and the outgoing broadcasts; receivers must read them
	 * with these exact strings.
	 */
	private static final String EXTRA_FILENAME="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used as the SharedPreferences file name for the status, and as the base of getPrefix.
	 */
	private static final String PLAYLIST_STATUS_FILENAME = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154704.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	/**
	 * Mirrors the last value passed to setStatus, so broadcasts can add the status without reading
	 * preferences back.
	 */
	private volatile PlaylistStatus status;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, the load age limit used when the intent has no max-age
	 * extra.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	// The current playlist.
	private static Playlist currentPlaylist;
	// For cancelling loading / expanding processes.
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	public static String getPrefix() {
		return PLAYLIST_STATUS_FILENAME + ".";
	}
	
	public Audio154704_PlaylistManager() {
		super("Audio154704_PlaylistManager");
		// This initial UNKNOWN is only kept in the field; nothing is written to preferences until
		// the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel lengthy loading and expanding processes, if needed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// The loader is cancelled by setting its mode field rather than through a
					// method.
					loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				}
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set the cancel flag if necessary.
		if (intent != null) {
			// Handled here because onStartCommand runs on the main thread while an earlier intent
			// may still be busy in onHandleIntent. The cancel intent is then still queued by
			// super, but onHandleIntent matches no action for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Never reset, so every later load or expand in this service instance is reported
				// as cancelled.
				cancelled = true;
				// Cancel loading process if necessary.
				if (loader != null) {
					loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				}
				// Tell expanding process to cancel.
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String filename = "";
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0L here, which makes loadPlaylist skip the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Did the user cancel the loading or expanding process?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Reported as cancelled even when a playlist was read, so currentPlaylist is
					// not replaced. A stale expander left over from an earlier expand can also
					// trigger this branch.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, and a failed or cancelled
						// loader, in which case the status is still LOADING; the STATUS extra
						// tells receivers which case it was.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared static, so the rest of the expand works on one base even
				// if currentPlaylist changes.
				Playlist basePlaylist = currentPlaylist;
				// There is no playlist to expand.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the resource ids to pass to the expander so that it can read in the base playlist.
				String playlistId = basePlaylist.id;
				// A missing extra yields 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// With no filename extra, filename is null, so this test passes and save can
				// become true; savePlaylist then reports ERROR_SAVING.
				if (!("".equals(filename))) {
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (saveAfterExpanding) {
						save = true;
					}
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					playlist = null;
					return;
				} else {
					// Read in the base set of files from the specified resources and call the Expander class to add more files to it.
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before expanding so that a cancel from
						// onStartCommand or onDestroy can reach it mid-run.
						expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							String[] listOfFiles = res.getStringArray(filesResId);
							String[] listOfTitles = res.getStringArray(titlesResId);
							String[] listOfDescriptions = res.getStringArray(descriptionsResId);
							String[] listOfTrackTypes = res.getStringArray(trackTypesResId);

							// Set up the new playlist using the specified attributes.
							Playlist.Expander newExpander = expander;
							newExpander.description = basePlaylist.description;
							newExpander.author = basePlaylist.author;
							newExpander.category = basePlaylist.category;
							newExpander.version = basePlaylist.version;

							playlist = newExpander.expand(listOfFiles, listOfTitles, listOfDescriptions, listOfTrackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Did the user cancel the expanding process?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// Order matters: status first, then AudioService gets the base playlist,
						// then the broadcast makes the expanded playlist current, and only then is
						// it saved, so listeners hear EXPANDED before SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the AudioService about the base playlist.
						AudioService.onPlaylistExpanded(basePlaylist);
						// Send a broadcast to the calling activity.
						broadcastPlaylistExpanded(playlist);
						if (save) {
							// Save the expanded playlist.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or filename ends as ERROR_SAVING.
				playlist = currentPlaylist;
				String filenameAndPath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filenameAndPath);
			}
		} 
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = null;
		// Forces a max age of 0, so a loaded file of any age is accepted.
		result = new Intent(ACTION_LOAD, null, context, Audio154704_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long millisecs = 0l;
		Playlist result = null;

		// A fresh loader per call; it sits in the field so that cancellation can reach it.
		loader = new Playlist.Loader();
		if (loader == null) {
			return result;
		}
		try {
			// Read before loading, so the load time itself does not count toward the age.
			millisecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return result;
			}
			// Example: now 10,000, timestamp 4,000, so the age is 6,000; with a max age of 5,000
			// the result is STALE. A timestamp later than now gives a negative age and is also
			// STALE.
			long timeStampAgeMillisecs = millisecs - loader.timestamp;
			// Check to see if the cached copy of the playlist is stale.
			if (maxAgeMillisecs > 0) {
				if (timeStampAgeMillisecs < 0 || timeStampAgeMillisecs > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			// Only a fresh, uncancelled load builds a playlist and notifies AudioService.
			result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Reads the same file and key that saveStatus writes, so any context in the app can read
		// the service's progress.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_STATUS_KEY)) {
				String status = preferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, while isExpanding matches
		// only EXPANDING.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A plain static with no locking; it is shared by all instances and also replaced by the
	 * loaded and expanded broadcast helpers.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The field is updated first so that a broadcast sent right after carries the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences.Editor editor = null;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filenameAndPath) {
		if (playlist == null || filenameAndPath == null || "".equals(filenameAndPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameAndPath, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		// Replaces the loader field, which is why onDestroy checks for SAVING before cancelling
		// it.
		loader = new Playlist.Loader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filenameAndPath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filenameAndPath);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameAndPath, null);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set the new playlist as the current one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set the new playlist as the current one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Used for every failure and cancel; filename and playlist id are added only when known, while
	 * the status is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
