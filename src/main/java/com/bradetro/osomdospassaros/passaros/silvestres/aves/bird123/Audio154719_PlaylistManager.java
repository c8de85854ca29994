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
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Status is stored in shared preferences so the static queries work without an instance. Results
 * go out as local broadcasts.
 */
public class Audio154719_PlaylistManager extends IntentService {
    
    // Current playlist.
    private static Playlist currentPlaylist;
    
    /**
     * SP_NAME names the preferences file and is the base of every action and broadcast name.
     * Changing it loses the stored status and renames all of them.
     */
    private static final String SP_NAME = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.Audio154719.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.samplestudio.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";
    public static String getPackagePrefix()
    {
    	return SP_NAME + ".";
    }

    /**
     * Current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = SP_NAME + ".action.";
    private static final String BROADCAST_PREFIX = SP_NAME + ".broadcast.";

    // Action for loading a playlist file.
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    
    // Parameter for ACTION_LOAD: Playlist file to load.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Parameter for ACTION_LOAD: Maximum age of playlist before it is treated as being stale (in milliseconds).
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Action for saving a playlist to a file.
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    // Action for expanding a playlist.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /**
     * Parameters for ACTION_EXPAND: string-array resource ids, plus the file name and the save
     * flag.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    // Action for cancelling this service.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Broadcast sent when a playlist is loaded.
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    // Broadcast sent when playlist is not loaded.
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    // Broadcast sent when a playlist is saved.
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    // Broadcast sent when playlist is expanded.
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Broadcast sent when an error occurs.
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    
    // Parameter for ACTION_ERROR, PLAYLIST_LOADED and PLAYLIST_EXPANDED: current playlist.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // Parameter for ACTION_ERROR and PLAYLIST_NOT_LOADED: status.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    // Flag indicating if this service has been cancelled.
    private volatile boolean cancelled;
    
    // Used to load and save the playlist file.
    private volatile Playlist.Loader loader;
    
    // Used to expand the playlist.
    private volatile Playlist.Expander expander;

    public Audio154719_PlaylistManager() {
        super(Audio154719_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for loading a playlist file.
     * @param context Application context.
     * @param filename Playlist file to load.
     * @return An intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154719_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist from a file.
     * @param filename Playlist file.
     * @param maxAge Maximum age of playlist file to be considered fresh.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.Loader();
        if (loader == null) {
            return null;
        }
        
        Playlist playlist = null;
        
        try {
            // Taken before loading, so time spent loading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader cancelled or failed here builds no playlist, and the status stays
            // LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Cancelled.
            } else {
                long age = now - loader.timestamp;
                // With maxAge 0 nothing is stale. A negative age, meaning the timestamp is later than
                // now, is stale too. Example: maxAge 86,400,000 and age 90,000,000 gives STALE.
                if (maxAge > 0l && (age < 0l || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before it becomes current and before the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Retrieves the playlist manager status.
     * @param context Application context.
     * @return Playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name no
        // longer matches a constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Sets the currently loaded play list.
     * @param playlist Playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist to a file.
     * @param playlist Playlist being saved.
     * @param filename Name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        // A missing playlist or a null or empty file name is reported as ERROR_SAVING, and the
        // error may carry no file name.
        if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
        else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader from any earlier load, so onDestroy sees this one. onDestroy
			// skips cancelling while the status is SAVING.
			loader = new Playlist.Loader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    }
    
    /**
     * Sets the playlist manager status.
     * @param status Playlist manager status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read
        // this.status for EXTRA_STATUS.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts that a playlist was saved.
     * @param filename Playlist file that was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
	 *  Sets status in shared preferences.
	 *  @param name Key for shared preferences to use.
	 *  @param status Status.
	 */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
    
    /**
     * Broadcasts an error with the playlist manager.
     * @param filename Playlist file.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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
    
    /**
     * Retrieves the currently loaded playlist.
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Indicates if the playlist manager is currently expanding a playlist.
     * @param context Application context.
     * @return {@code true} if the playlist manager is expanding a playlist, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is currently loading a playlist.
     * @param context Application context.
     * @return {@code true} if the playlist manager is loading a playlist, {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading here, and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the playlist manager is currently saving a playlist.
     * @param context Application context.
     * @return {@code true} if the playlist manager is saving a playlist, {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not switched to cancel mode.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the filename check, so an empty name moves the status from LOADING to
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            
            // Load playlist file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000
            // ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Any cancel discards the result as CANCELLED_LOADING: ACTION_CANCEL, a cancelled loader or
            // a cancelled expander. This happens even if a playlist was built and AudioService was
            // already told.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(response);
                    }
                    return;
                }

                Intent response = new Intent();
                response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING.
                response.putExtra(EXTRA_STATUS, status.name());
                response.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(response);
                return;
            }
            
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expand the playlist.
            Playlist playlist = null;
            // Expansion builds on the current playlist. Without one it ends in ERROR_EXPANDING
            // with no playlist id.
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null)
            {
            	String playlistId = currentPlaylist.id;
	            
	            // All four ids must be given. The default 0 is never a valid resource id, and
	            // getStringArray throws Resources.NotFoundException for it.
	            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // An empty file name turns saving off, but a null one does not, and savePlaylist
	            // then reports ERROR_SAVING.
	            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, currentPlaylist.id);
	            	return;
	            }
	            else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
	                        String[] files = resources.getStringArray(filesResId);
	                        String[] titles = resources.getStringArray(titlesResId);
	                        String[] descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        
	                        expander.author = currentPlaylist.author;
	                        expander.category = currentPlaylist.category;
	                        expander.description = currentPlaylist.description;
	                        expander.version = currentPlaylist.version;
	                        
	                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }
                    }
                } 
	            
	            // A cancelled expander takes precedence over a built playlist, which is then
	            // dropped.
	            if (expander != null && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
	            else if (playlist != null) {
	                setStatus(PlaylistStatus.EXPANDED);
	                AudioService.onPlaylistExpanded(currentPlaylist);
	
	                if (playlist != null) {
	                    Intent response = new Intent();
	                    response.setAction(ACTION_PLAYLIST_EXPANDED);
	                    response.addCategory(Intent.CATEGORY_DEFAULT);
	                    setCurrentPlaylist(playlist);
	                    response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
	                    broadcastManager.sendBroadcast(response);
	                }
	                
	                // Runs after the expanded broadcast. savePlaylist then overwrites EXPANDED
	                // with SAVED or ERROR_SAVING.
	                if (saveAfterExpanding) {
	                	savePlaylist(playlist, filename);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistId);
	            }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

		} else if (ACTION_SAVE.equals(action)) { 
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {

			// Cancellation is performed in onStartCommand(), so no need to cancel again here.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches work already running
		// instead of waiting in the queue. The flag is never reset, so later intents to this
		// instance see it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			// Cancel loader.
			if (loader != null) {
				loader.mode = Playlist.Loader.LoadMode.CANCELLED;
			}

			// Cancel expander.
			if (expander != null) {
				expander.cancel();
			}

			// Stop the service.
			stopSelf();
		}

		// super still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
