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

/**
 * Loads, expands and saves playlists.
 *
 */
public class Audio154692_PlaylistManager extends IntentService {

	// Extra data fields for intents to services:

	static final String EXTRA_FILES_RES_ID
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_FILENAME
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_PLAYLIST_ID
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";

	/**
	 * Name of the preferences file in which the status is persisted.
	 */
	private static final String PREFS_NAME
		= "com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio154692.PlaylistManager";

	// Intent actions:

	static final String ACTION_CANCEL
		= getActionPrefix() + "action.CANCEL";

	static final String ACTION_LOAD
		= getActionPrefix() + "action.LOAD";

	static final String ACTION_EXPAND
		= getActionPrefix() + "action.EXPAND";

	static final String ACTION_SAVE
		= getActionPrefix() + "action.SAVE";

	// The Audio154692_PlaylistManager broadcasts intents with these actions after an operation is complete:

	/**
	 * Broadcasted when a playlist is successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcasted when the PlaylistManager fails to load a playlist.
	 * If this action is received, check the {@link #EXTRA_STATUS} extra in the intent to see specifically what happened.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcasted when a playlist is successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED
		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcasted when a playlist is successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcasted when the PlaylistManager encounters an error getting a playlist ready to be played.
	 * If this action is received, check the {@link #EXTRA_STATUS} extra in the intent to see specifically what happened.
	 */
	public static final String BROADCAST_ERROR
		= getActionPrefix() + "broadcast.ERROR";

	// The Audio154692_PlaylistManager holds on to the following to check for and signal cancellation:

	private volatile Playlist.Loader loader;

	/**
	 * Both fields are volatile because the worker thread sets them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.Expander expander;

	/**
	 * Whether the user has signalled this service to cancel a long operation.
	 */
	private volatile boolean cancelled;

	// The most recently loaded or expanded playlist.

	private static Playlist currentPlaylist;

	// The status describes the current state of the operation in an enum.

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sends "broadcast" intents within this app.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Constructor gives the service a name, used by the IntentService base class.
	 */
	public Audio154692_PlaylistManager() {
		// IntentService uses this name for its worker thread and handles queued intents there one
		// at a time, in arrival order.
		super("Audio154692_PlaylistManager");
	}

	/**
	 * Creates and returns a reference to an intent to fetch a playlist with the specified filename.
	 * @param context A context needed by the Intent constructor.
	 * @param filename Filename of the playlist to fetch.
	 * @return A reference to the intent we just created.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio154692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Loads a playlist and, if it is not older than maxAgeMillisecs, hands it to the AudioService.
	 * @param filename Filename of the playlist to load
	 * @param maxAgeMillisecs Maximum accepted age of the playlist; zero or less for no limit
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can mark it cancelled while the
		// load runs on the worker thread.
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				long timeOfCall = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or fails without throwing, the status set earlier
				// stays and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the start of the call. A start at 10,000 ms with a
					// timestamp of 4,000 gives 6,000 ms. A timestamp later than the call gives a
					// negative age, which counts as stale when a limit is set.
					long age = timeOfCall - loader.timestamp;

					// A max age of zero or less accepts a playlist of any age:

					if ((maxAgeMillisecs > 0l) && ((age < 0l) || (age > maxAgeMillisecs))) {
						// A stale playlist is not returned, so the handler broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the handler broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted in the service's preferences.
	 * @return The stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the file that saveStatus writes, so any context of this app can see the service's
		// last status.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored string must match a constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix for this class' intent actions and broadcasts.
	 * @return The prefix
	 */
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant is built from this prefix, so changing it changes
		// the strings that senders and receivers must match.
		return "com.example.osomdospassaros.passaros.silvestres.aves.bird123.Audio154692.PlaylistManager.";
	}

	/**
	 * Sets the current playlist of this playlist manager.
	 * @param playlist Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * @param playlist Playlist to save
	 * @param filename Filename to save as
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ioe = false;
		// A null playlist or a null or empty filename fails before SAVING is set. The error
		// broadcast carries the filename only when it is non-null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy refers to this saving
			// loader.
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
				} catch (IOException e) {
					ioe = true;
					e.printStackTrace();
				}
				// The outcome is decided after the try, so exactly one of ERROR_SAVING and SAVED
				// is set and broadcast.
				if (ioe) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
		}
	}

	/**
	 * Sets the status to the specified enum value, and persists it to the service's preferences folder.
	 * @param status Status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting lets getStatus and the is* checks read the state without a reference to the
		// service instance.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast intent when a playlist was successfully saved, including the filename
	 * of the playlist that was saved.
	 * @param filename Filename of the playlist that was just saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Saves the status of the current operation in a SharedPreferences object.
	 * @param key Key used to find the preference
	 * @param status The current status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the next broadcast
				// is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an intent letting the caller know about an unexpected error getting a requested playlist.
	 * @param filename Name of the playlist that we couldn't load or save.
	 * @param playlistId Id of the playlist that we couldn't expand.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell which failure or cancellation
		// occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the currently loaded playlist.
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether an expand operation is in progress.
	 * @return True if so; false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * If the playlist's status, as stored in the service's preferences, is "expanding" or "loading", then
	 * an operation is already in progress.
	 * @return True if an operation is in progress; false otherwise
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns whether a saving or expanding operation is in progress.
	 * @return True if so; false otherwise
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the local broadcast manager used to report the results of operations.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this being set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the current loader and expander, if any.
	 */
	@Override
	public void onDestroy() {
		// Only the loader is spared during a save; an active expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is not interrupted
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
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

	/**
	 * Handles load, expand and save requests.
	 *
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Get the requested intent:

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Load requested, so load the filename identified in the extra data
				// and save status to "loading" early on, so clients that check
				// immediately will know when this process is in progress:

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, a playlist up to one day old is accepted: 24 × 60 × 60 ×
				// 1000 = 86,400,000 ms.
				long maxAgeMillisecs
					= intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING and the loaded playlist is not made current.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastNewPlaylist(playlist, filename);
						} else {

							// Build an intent to broadcast a "playlist not loaded" event.

							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still
							// LOADING if the loader failed without throwing.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(resultIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// Save status ASAP that we're expanding.

				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist with the file, title, description and
				// track type arrays from the resources named in the intent.

				Playlist orig = currentPlaylist;
				// Expanding needs a current playlist. Without one, nothing more is read from the
				// intent.
				boolean saveAfterExpanding, error = (orig == null);
				Playlist exp = null;
				String filename = null;
				// Captured up front so the error broadcasts below can name the playlist even when
				// no expander was built.
				String origPlaylistId = (orig == null) ? null : orig.id;
				if (error) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					// Get some of the other info from the intent - the resource ids and the flag to save.

					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0);
					int titlesResId
						= intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					int descsResId
						= intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId
						= intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving even when requested. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename))
						? false
						: intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					} else {
						if (orig != null) {
							Resources res = getResources();
							if (res != null) {

								// Get the strings from this app's resources.

								expander = new Playlist.Expander(
									orig.id, orig.name);
								if (expander != null) {
									// A resource-id extra that is absent defaults to 0, which is
									// never a valid id, so getStringArray throws
									// Resources.NotFoundException.
									String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descs = res.getStringArray(descsResId),
										trackTypes = res.getStringArray(trackTypesResId);

									// Configure the expander from the playlist, then build the expanded playlist.

									expander.author = orig.author;
									expander.category = orig.category;
									expander.description = orig.description;
									expander.version = orig.version;
									exp = expander.expand(files, titles, descs, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before exp, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (exp == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						// AudioService receives the original playlist, not the expanded one.
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService that the playlist was expanded.

						AudioService.onPlaylistExpanded(orig);

						// Make the expanded playlist current and broadcast it.

						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = exp;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, exp.id);
						broadcaster.sendBroadcast(resultIntent);

						// If we successfully expanded and also the extra to save was set, then save.

						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error, and the status
							// ends as SAVED or ERROR_SAVING.
							savePlaylist(exp, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Save status ASAP that we're saving.

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If none was loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Builds an intent to broadcast a new playlist so that the app UI can update itself.
	 * Also sets the current playlist for the service to the new playlist just received.
	 *
	 * @param newPlaylist New playlist to broadcast to the app UI
	 * @param filename Filename the playlist was loaded from
	 */
	private void broadcastNewPlaylist(Playlist newPlaylist, String filename) {
		Intent resultIntent;

		// Set the playlist as current, so it can be saved or exposed to other activities:

		if (newPlaylist != null) {

			// Build an intent to broadcast a "playlist loaded" event, with the filename.

			resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a non-null playlist becomes current.
			currentPlaylist = newPlaylist;
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcaster.sendBroadcast(resultIntent);
		}
	}

	/**
	 * Sets a flag used by {@link #onHandleIntent(Intent)} that we were given an intent
	 * asking us to cancel a long-running operation.
	 *
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If there was a "cancel" action passed to us, set the "cancelled" flag,
		// to let the methods in the service know to bail, and bail right now.

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
			// can reach an operation already in progress on the worker thread.
			cancelled = true;
			if (loader != null) {
				loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// This leads to onDestroy, which cancels the expander and, unless a save is running,
			// the loader.
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}

}
