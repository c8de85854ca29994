/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the intent's action. Every step records a status both in memory and in shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. Results go out as local broadcasts. A static current playlist links the steps: a load
 * sets it, an expand reads it and replaces it with the expanded list, and a save writes it to a
 * file. A cancel request is handled on the main thread in onStartCommand, which sets flags that
 * the worker checks after loading or expanding.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio154700_PlaylistManager extends IntentService {

	private static final String prefix = "com.exampledev.osomdospassaros.passaros.silvestres.aves.bird123.Audio154700.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.exampledev.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra";

	private static final String ACTION_LOAD = prefix + ".action.LOAD";
	private static final String ACTION_EXPAND = prefix + ".action.EXPAND";
	private static final String ACTION_SAVE = prefix + ".action.SAVE";
	private static final String ACTION_CANCEL = prefix + ".action.CANCEL";

	private static final String BROADCAST_PREFIX = prefix + ".broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is used only when a load intent has no max-age
	 * extra; intents from createLoadIntent always carry 0.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 24L /* hours */ * 60L /* minutes */ * 60L /* seconds */ * 1000L /* milliseconds */;
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * The status preferences file is named after the action prefix and holds one entry under
	 * KEY_STATUS.
	 */
	private static final String prefs_playlist = prefix;

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Expander expander;
	private volatile Playlist.Loader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio154700_PlaylistManager() {
		super("Audio154700_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154700_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the loader finished without being cancelled or failing, and the
	 * file's age is within maxAge. For example, with maxAge 86,400,000 and a timestamp 25 hours
	 * old, age is 90,000,000, so the status becomes STALE and the result is null. If the loader is
	 * cancelled or fails without throwing, the result is null and the status stays as the caller
	 * left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request. A timestamp later than now gives a negative age, which is rejected
				// unless maxAge is non-positive.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A non-positive maximum age accepts a file of any age.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			}
			catch (FileNotFoundException fnf) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an exception, because the try block returns on every other path.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. A stored value must be a PlaylistStatus
	 * constant name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefs_playlist, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return prefix + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING through the error
	 * broadcast, with no file written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the shared loader field. onDestroy leaves it alone while the
			// status is SAVING, but a cancel request in onStartCommand still marks it cancelled.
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

	/**
	 * Keeps both copies in step: broadcastError reports the in-memory value, while the static
	 * status checks read the persisted one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefs_playlist, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell failure kinds apart, such as
	 * NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING; callers set the status first.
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
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and, in isSaving, as saving, because an expand may be
		// followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this being set before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled, so an in-progress write can finish; running or
		// pending loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Ensure loading wasn't cancelled. If it isn't and
					// playlist is null, broadcast that it was not loaded.
					if (cancelled || (((loader != null) && loader.isCancelled())) || (((expander != null) && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
					else {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist see the new list.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent, so the sender has
					// to supply all four arrays.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the filename is not empty. A missing
					// filename with the flag set still yields true, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedList = null;
					// A cancel that arrives before expansion starts stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files          = resources.getStringArray(filesResourceId);
								final String[] titles         = resources.getStringArray(titlesResourceId);
								final String[] descriptions   = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes     = resources.getStringArray(trackTypesResourceId);
								// The expanded list keeps the source playlist's metadata.
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.version = playlist.version;
								expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion discards the expanded list, and the
					// current playlist is left as it was.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while the expanded list
						// becomes the current one below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedList != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						if (save) {
							// When a save follows, the final status is SAVED or ERROR_SAVING
							// rather than EXPANDED.
							savePlaylist(expandedList, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches the loader
		// and expander while an earlier request is still running on the worker. The cancel intent
		// is still passed to super, which queues it for onHandleIntent, where it does nothing, and
		// stopSelf leads to onDestroy's own cancellation.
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
