/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isBusy can check progress from other components. The playlist lives in a static field: a
 * successful load or expand replaces it, and later EXPAND and SAVE requests work on whatever it
 * holds. Cancel requests are handled in onStartCommand on the main thread, which sets flags that
 * the worker checks after loading or expanding.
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

public class Audio154689_PlaylistManager extends IntentService {
	/**
	 * BASE_NAME prefixes the action and broadcast names and is also the SharedPreferences file
	 * name.
	 */
	private static final String BASE_NAME = "com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio154689.PlaylistManager";
	private static final String ACTION_PREFIX = BASE_NAME + ".action.";
	private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
	/** Extras use a prefix of their own. */
	private static final String EXTRA_PREFIX = "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
	/** Maximum playlist age used when the load intent carries none (1 day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** The filename of the playlist. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** The playlist status, by name. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** The playlist ID. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** The maximum age in milliseconds after which the playlist file counts as stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Extras ending in RES_ID carry the id of a string-array resource that is read during EXPAND.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** The playlist's resource file, for each track. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** Save the playlist to a file after expanding it. */
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onHandleIntent assigns them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.Loader loader = null;
	private volatile Playlist.Expander expander = null;
	/**
	 * Set when a cancel request arrives.
	 */
	private volatile boolean cancelled = false;
	private static final String PREFS_NAME = BASE_NAME;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio154689_PlaylistManager() {
		super("Audio154689_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the playlist from a file, whatever its age.
	 * @param filenameFromActivity The filename of the playlist to load.
	 */
	static Intent buildLoadIntent(Context context, String filenameFromActivity) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154689_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameFromActivity);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// needs maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Called by onHandleIntent, with LOAD action.
	 */
	private Playlist loadPlaylist(String filenameFromActivity, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so time spent loading is not counted as file
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filenameFromActivity);
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing is read and the status is left as it is
				} else {
					long lastModifiedMillisecs = loader.timestamp;
					long fileAge = now - lastModifiedMillisecs;
					// Example: maxAgeMillisecs 86,400,000 and a file modified 90,000,000 ms before
					// now give fileAge 90,000,000, which is STALE, so the playlist stays null and
					// onHandleIntent sends NOT_LOADED. A timestamp later than now gives a negative
					// age, which is also treated as stale.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}

	/**
	 * The status is read from SharedPreferences rather than from a service field, so this works
	 * from any component even when no service instance exists. A missing key gives UNKNOWN. The
	 * stored string must be the name of a PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		// BASE_NAME plus a dot is the start of every action and broadcast name, but not of the
		// extras, which use a different prefix.
		return(BASE_NAME + ".");
	}

	/**
	 * Sets the current playlist.
	 * @param current
	 */
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes to SAVING and then to SAVED with a saved broadcast, or to
	 * ERROR_SAVING if an IOException occurs. This method replaces the loader field, and onDestroy
	 * leaves that loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader == null) {
				// failed to initialize, simply return
			} else {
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

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so once this returns, readStatus on any thread sees the new
		// value.
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String statusString = status.name();
				editor.putString(tag, statusString);
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which stage failed. The filename and playlist id are
		// added only when they are not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// isLoading counts EXPANDING as loading, while isBusy counts SAVING and EXPANDING but not
		// LOADING.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is set here, before any intent is delivered, and every broadcast
		// helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels loading or expanding that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is skipped so that a save in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.mode = Playlist.Loader.LoadMode.CANCELLED;
		}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the maximum age defaults to one day. buildLoadIntent
				// always sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// If the flag, the loader or the expander reports cancellation, the result is
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						final String playlistId = loadedPlaylist.id;
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// that call getCurrentPlaylist see the new playlist.
							Audio154689_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// With a null playlist and no cancellation, the status tells why: STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader failed or was
						// cancelled without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					boolean shouldSave = false;
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each missing resource id defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The playlist is saved after expanding only when the save flag is set and the
					// filename is not empty.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(playlist.id, playlist.name);
							if (expander != null) {
								// load the strings
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// The author, category, description and version of the current
								// playlist carry over to the expanded playlist.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel that arrives during expand takes precedence over any result the
					// expander produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							Audio154689_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (shouldSave) {
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if the playlist or filename
				// is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

    // handles cancel requests
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when an intent arrives, while onHandleIntent
		// handles intents one at a time, so this is where a cancel can reach work that is already
		// running. The cancelled flag is only ever set to true, so every later request handled by
		// this instance sees it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return(super.onStartCommand(intent, flags, startId));
	}
}
