/*
 * Runs playlist jobs (load from a file, expand with resource arrays, save to a file) one at a time
 * on the IntentService worker thread, and reports each outcome as a local broadcast. Each step's
 * status is kept in a field for the outgoing broadcasts and also written to shared preferences, so
 * the static getters can read it from any component without binding. The static currentPlaylist
 * holds the result of a successful load or expand, and expand and save both start from it, so a
 * load (or setCurrentPlaylist) has to come first. Cancel requests are caught in onStartCommand on
 * the main thread and set flags that the worker checks after its current step.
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

public class  Audio154717_PlaylistManager               extends IntentService
{
  // Package part of the class name, without the trailing class name
  private static final String PACKAGE_NAME =
    Audio154717_PlaylistManager.class.getName().substring(0,
      Audio154717_PlaylistManager.class.getName().lastIndexOf('.'));

  /**
   * Every action and broadcast name starts with this prefix, which begins with the class's own
   * package name, so the names stay distinct from those of other packages.
   */
  public static String getActionPrefix()
  {
    return PACKAGE_NAME + ".Audio154717.PlaylistManager.";
  }

  // Actions
  public  static final String  ACTION_LOAD      =
    getActionPrefix() + "action.LOAD";
  public  static final String  ACTION_EXPAND    =
    getActionPrefix() + "action.EXPAND";
  public  static final String  ACTION_SAVE      =
    getActionPrefix() + "action.SAVE";
  public  static final String  ACTION_CANCEL    =
    getActionPrefix() + "action.CANCEL";
  
  // Data
  static final String          EXTRA_FILENAME   =
    PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
  static final String          EXTRA_PLAYLIST_ID   =
    PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
  static final String          EXTRA_STATUS     =
    PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
  static final String          EXTRA_MAX_AGE_MILLISECS   =
    PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String          EXTRA_SAVE_AFTER_EXPANDING =
    PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  // Resources
  static final String          EXTRA_FILES_RES_ID        =
    PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
  static final String          EXTRA_TITLES_RES_ID       =
    PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
  static final String          EXTRA_DESCRIPTIONS_RES_ID =
    PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String          EXTRA_TRACK_TYPES_RES_ID  =
    PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Broadcast names sit under the action prefix plus "broadcast.", so a broadcast name can never
   * equal one of the action names.
   */
  private static String getBroadcastPrefix()
  {
    return getActionPrefix() + "broadcast.";
  }
  
  // Broadcasts
  public static final String  BROADCAST_PLAYLIST_LOADED =
    getBroadcastPrefix() + "PLAYLIST_LOADED";
  public static final String  BROADCAST_PLAYLIST_NOT_LOADED =
    getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
  public static final String  BROADCAST_PLAYLIST_EXPANDED =
    getBroadcastPrefix() + "PLAYLIST_EXPANDED";
  public static final String  BROADCAST_PLAYLIST_SAVED =
    getBroadcastPrefix() + "PLAYLIST_SAVED";
  public static final String  BROADCAST_ERROR =
    getBroadcastPrefix() + "ERROR";

  // Internal members
  
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance and can be read through getCurrentPlaylist by
   * callers that never bind to the service.
   */
  private static Playlist       currentPlaylist;
  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus   status	= PlaylistStatus.UNKNOWN;
  private volatile Playlist.Loader  loader;
  private volatile Playlist.Expander    expander;
  /**
   * Set on the main thread by a cancel request. Once true, it stays true for this instance, so any
   * load or expand handled later by it reports cancellation.
   */
  private volatile boolean      cancelled;
  
  // Constructor
  
  public Audio154717_PlaylistManager()
  {
    // This name is given to the IntentService worker thread.
    super("Audio154717_PlaylistManager");
  }

  // Intent creation

  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent intent =
      new Intent(ACTION_LOAD, null, context, Audio154717_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the age check in loadPlaylist, so a readable file is accepted
    // whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private static final String  PREFS_NAME = PACKAGE_NAME + ".Audio154717.PlaylistManager";
  private static final String  STATUS_KEY = "STATUS";
  
  // Methods
  
  // Status getter: reads the last status stored in the shared preferences
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    // Stays UNKNOWN when preferences hold no status yet.
    PlaylistStatus          status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs;
    String            statusStr;
    
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(STATUS_KEY))
      {
        statusStr = prefs.getString(STATUS_KEY,
                                    PlaylistStatus.UNKNOWN.name());
        // The stored string always comes from PlaylistStatus.name() in putStatus, so valueOf maps
        // it back to the same constant.
        status    = PlaylistStatus.valueOf(statusStr);
      }
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status rather than the instance field, so it gives an answer even when no
   * service instance is running.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus    status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus    status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  // Override super methods
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    // The broadcast helpers run on the worker thread and need this manager, so it is obtained
    // before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, loader holds the saver made in savePlaylist. Skipping it here keeps a save
    // that is in progress from being marked cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if ((loader.isRunning()) || (loader.isPending()))
        {
          loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
      }
    }
    if (expander != null)
    {
      if ((expander.isPending()) || (expander.isRunning()))
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action;
    
    if (intent != null)
    {
      action = intent.getAction();
    
      // onStartCommand runs on the main thread, while onHandleIntent runs later in queue order.
      // Cancelling here reaches the job that is running now instead of waiting behind it. The
      // intent still goes to super below, and onHandleIntent does nothing with it.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled	= true;
        
        if (loader != null)
        {
          loader.mode = Playlist.Loader.LoadMode.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which again cancels any loader or expander that is pending
        // or running.
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    String                   action;
    String                   filename;
    String                   playlistId;
    int                      filesResId;
    int                      titlesResId;
    int                      descriptionsResId;
    int                      trackTypesResId;
    long                     maxAgeMillisecs;
    Playlist                 playlist = null;
    Intent                     bcastIntent;
    boolean                     saveAfterExpanding = false;

    if (intent != null)
    {
      action = intent.getAction();
    
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted before the work starts, so isLoadingOrExpanding returns true while
        // the file is read.
        setStatus(PlaylistStatus.LOADING);
        filename	= intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age: one day
        maxAgeMillisecs	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                              86400000L);
        // A null or empty filename skips loading and goes straight to ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked first, so a playlist that finished loading just before a
          // cancel is dropped and not published.
          if (	(cancelled) ||
        		(	(loader != null) && (loader.isCancelled()) ) ||
        		(	(expander != null) && (expander.isCancelled()) ) )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              bcastIntent	= new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on success. After a failed or stale load it still
              // holds the previous playlist.
              currentPlaylist = playlist;
              bcastIntent.putExtra(EXTRA_FILENAME, filename);
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }
          }
          else
          {
            bcastIntent	= new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If the loader
            // reported a failure without throwing, it is still LOADING.
            bcastIntent.putExtra(EXTRA_STATUS, status.name());
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(bcastIntent);
        
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        String[]                     files;
        String[]                     titles;
        String[]                     descriptions;
        String[]                     trackTypes;
        Resources                   resources;
        Playlist                   expandedPlaylist = null;
        
        setStatus(PlaylistStatus.EXPANDING);
        playlist = currentPlaylist;
        if (playlist != null)
        {
          playlistId  = playlist.id;
          // Each resource id is 0 when its extra is missing.
          filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename leaves saveAfterExpanding false. A null filename still reads the
          // flag, and if the flag is true, savePlaylist then ends in ERROR_SAVING.
          if ("".equals(filename))
          {
          }
          else
          {
            saveAfterExpanding =
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // Checked before any resources are read, so a cancelled instance never builds an
          // expander.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          }
          else if (playlist != null)
          {
            resources = getResources();
            if (resources != null)
            {
              // The field holds the new expander so that onStartCommand and onDestroy can cancel
              // it while expand runs.
              expander =
                new Playlist.Expander(playlist.id, playlist.name);
              if (expander != null)
              {
                files 		= resources.getStringArray(filesResId);
                titles		= resources.getStringArray(titlesResId);
                descriptions	= resources.getStringArray(descriptionsResId);
                trackTypes	= resources.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.category = playlist.category;
                expander.description = playlist.description;
                expander.version = playlist.version;
                // The four arrays go to expand in this order, and author, category, description
                // and version are copied over from the playlist being expanded.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins over any result it produced, so expandedPlaylist is thrown
          // away.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Called before playlist is reassigned, so it receives the playlist that was expanded
            // from, not the expanded one.
            AudioService.onPlaylistExpanded(playlist);
            playlist = expandedPlaylist;
            if (playlist != null)
            {
              bcastIntent	= new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(bcastIntent);
            }
            if (saveAfterExpanding)
            {
              // Saves the expanded playlist. savePlaylist then overwrites EXPANDED with SAVING and
              // after that with SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports ERROR_SAVING.
        playlist	= currentPlaylist;
        filename	= intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
      }
    }
  }

  /**
   * Returns a playlist only when the file loads and passes the age check. Every other outcome
   * returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(final String filename,
                               final long   maxAgeMillisecs)
  {
    Playlist    playlist	= null;
    long            nowMillisecs;
    PlaylistStatus status;
    
    loader = new Playlist.Loader();
    if (loader != null)
    {
      try
      {
        // This holds the current time taken before opening, not the file's time.
        nowMillisecs =
          System.currentTimeMillis();
        loader.load(this, filename);
        // When the loader is cancelled or has failed, no status is set here, so the caller sees
        // LOADING unless it checks cancellation itself.
        if ((loader.isCancelled()) || (loader.hasFailed()))
        {
        }
        else
        {
          // The age is now minus the loader's timestamp and must lie in [0, maxAge]. With maxAge
          // 86400000 (one day), a file 90000000 ms old is STALE, and a file dated in the future is
          // STALE too.
          if ((maxAgeMillisecs <= 0L) ||
              (	(	(nowMillisecs - loader.timestamp) >= 0L) &&
              	(	(nowMillisecs - loader.timestamp) <= maxAgeMillisecs)))
          {
            // Only fresh data is turned into a playlist and handed to AudioService, and this
            // happens before the caller publishes it.
            playlist = loader.createPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            status = PlaylistStatus.STALE;
            setStatus(status);
          }
        }
      }
      catch(FileNotFoundException fnfe)
      {
        // This catch must stay ahead of the IOException one, since FileNotFoundException is a
        // subclass and would otherwise never be reached.
        status = PlaylistStatus.NOT_FOUND;
        setStatus(status);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
        setStatus(status);
      }
    }
    return playlist;
  }
  
  /**
   * Checks its inputs first, so a null playlist or a null or empty filename gives ERROR_SAVING
   * with no file access.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field means a later cancel marks this saver. onDestroy leaves it
      // alone while status is SAVING.
      loader = new Playlist.Loader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * The field feeds EXTRA_STATUS in the broadcasts, and the preference feeds the static getters.
   * Both are updated on every change.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus(STATUS_KEY, newStatus);
  }
  
  private void broadcastError(final String filename, final String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell a cancellation apart from a loading, expanding or saving
    // error on the same broadcast.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastSaved(final String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so getStatus in another component sees the new value as soon as
   * setStatus returns. It returns false if the preferences or editor are missing or the write
   * fails.
   */
  private boolean putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs;
    boolean           result   = false;
    
    prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        result = editor.commit();
      }
    }
    return result;
  }
}
