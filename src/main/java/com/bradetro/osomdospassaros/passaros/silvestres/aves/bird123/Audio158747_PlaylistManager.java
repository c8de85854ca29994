/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. Load reads a file through
 * Playlist.Loader and stores the result as the static current playlist. Expand rebuilds that
 * current playlist from four string-array resources and can then save it. Save writes the current
 * playlist to a file. Every status change is also committed to shared preferences, so the static
 * query helpers can read progress from any context. Cancel is handled in onStartCommand, which
 * sets volatile fields that the worker checks after loading or expanding.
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

public class Audio158747_PlaylistManager extends IntentService {
	public static final String PACKAGE_PREFIX = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio158747.PlaylistManager.";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String EXTRA_PREFIX = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PREFIX = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio158747.PlaylistManager.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	private static final String PREFS_NAME = "com.sampleapps.osomdospassaros.passaros.silvestres.aves.bird123.Audio158747.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Shared by every instance of the service; set only after a successful load or expand, and
	 * read by expand and save, so those actions need an earlier load.
	 */
	private static Playlist _currentPlaylist = null;
	/**
	 * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
	 * the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader, expander and the cancel flag are written from onStartCommand on the main thread
	 * while onHandleIntent runs on the worker, so volatile makes those writes visible there.
	 */
	private volatile Playlist.Loader loader = null;
	private volatile Playlist.Expander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcaster = null;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default
	 * onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio158747_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no age limit
		return intent;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file's
	 * timestamp is young enough; otherwise it returns null. A silent cancel or failure leaves the
	 * status unchanged. FileNotFoundException is caught before IOException because it is a
	 * subclass.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The age is measured from the time before loading starts, so the load time is not
				// counted against the limit.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// && binds tighter than ||, so a max of 0 or less accepts any age. Example:
					// max 86400000 and a timestamp two days old give an age of 172800000, which is
					// over the limit, so the status is STALE. A timestamp in the future gives a
					// negative age and is also stale.
					if (maxAgeMillisecs <= 0 || 0 <= age && age <= maxAgeMillisecs) {
						final Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf needs the stored text to be a
	 * constant name, which putStatus keeps by writing name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			final String statusStr = prefs.getString(PREFS_STATUS_KEY, status.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename sets ERROR_SAVING and sends an error
	 * broadcast without writing anything. Otherwise the playlist is wrapped in a Loader and
	 * written, and a saved or error broadcast follows.
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Loader(currentPlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preference are both updated, so broadcasts built later and the static
	 * helpers report the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus calls elsewhere
				// see the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failing status first and receivers can
	 * tell which stage failed.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no running
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio158747_PlaylistManager() {
		super("Audio158747_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService queues intents and handles them one at a time, so cancel is acted on here on
	 * the main thread while a job may still be running. The intent is still passed to super and
	 * later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.mode = Playlist.Loader.LoadMode.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader that is saving is left to finish; a pending or running loader or expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// The status is set to LOADING before validation, so a missing filename moves it from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked even when a playlist came back, so a late cancel discards it without making
			// it current.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the
				// loader failed without throwing.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist current = getCurrentPlaylist();
			// Expanding needs a current playlist from an earlier load or expand.
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = current.id;

			Playlist playlist = null;

			// Every resource id must be supplied; 0 is not a valid id, and getStringArray throws
			// for it.
			final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// An empty filename turns saving off. A null filename does not, so a requested save
			// then fails in savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the current playlist's id, name, author,
					// category, description and version.
					expander = new Playlist.Expander(current.id, current.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = current.author;
						expander.category = current.category;
						expander.description = current.description;
						expander.version = current.version;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation takes priority over a built playlist, which is then discarded.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist as it was before expansion, while the
				// expanded one becomes the static current playlist.
				AudioService.onPlaylistExpanded(current);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// save the expanded playlist if requested
				if (saveAfterExpanding) {
					// The save runs on the same worker thread right after the expanded broadcast.
					// The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and
					// a separate saved or error broadcast follows.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again on success, or replaces it with ERROR_SAVING when the
			// input is rejected.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}

	}

}
