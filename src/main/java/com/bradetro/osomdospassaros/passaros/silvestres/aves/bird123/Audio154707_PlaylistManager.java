/*
 * Runs playlist work on a background worker: load a playlist file, expand the current playlist
 * from string-array resources, save it to a file, or cancel. Each step records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it without a service instance. The static current
 * playlist is shared between requests: load and expand replace it, while expand and save read it,
 * so expand needs a playlist loaded or set first. Every outcome is reported as a local broadcast
 * that carries the file name, playlist id or status name.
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

/**
 * 音频管理器
 * Service loads, expands and saves playlist files.
 */
public class Audio154707_PlaylistManager extends IntentService
{
  /**
   * Prefixes both the incoming command actions and the outgoing broadcast actions; getActionPrefix
   * exposes it for receivers.
   */
  private static final String ACTION_PREFIX = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154707.PlaylistManager.";
  /**
   * Extra keys use this separate prefix, so senders and receivers must use these exact constants
   * rather than rebuilding them from ACTION_PREFIX.
   */
  private static final String PREFIX        = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.";

  private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // 广播Action 播放列表已加载
  private static final String ACTION_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  // 广播Action 播放列表未加载
  private static final String ACTION_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  // 广播Action 播放列表扩展
  private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  // 广播Action 播放列表保存
  private static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  // 广播Action 错误
  private static final String ACTION_ERROR                = ACTION_PREFIX + "broadcast.ERROR";

  // 播放列表管理器 - extras
  private static final String  EXTRA_FILES_RES_ID           = PREFIX+"FILES_RES_ID";
  private static final String  EXTRA_TITLES_RES_ID          = PREFIX+"TITLES_RES_ID";
  private static final String  EXTRA_DESCRIPTIONS_RES_ID    = PREFIX+"DESCRIPTIONS_RES_ID";
  private static final String  EXTRA_TRACK_TYPES_RES_ID     = PREFIX+"TRACK_TYPES_RES_ID";
  private static final String  EXTRA_FILENAME               = PREFIX+"FILENAME";
  private static final String  EXTRA_SAVE_AFTER_EXPANDING   = PREFIX+"SAVE_AFTER_EXPANDING";
  private static final String  EXTRA_STATUS                 = PREFIX+"STATUS";
  private static final String  EXTRA_PLAYLIST_ID            = PREFIX+"PLAYLIST_ID";
  private static final String  EXTRA_MAX_AGE_MILLISECS      = PREFIX+"MAX_AGE_MILLISECS";

  /**
   * Name of the private preferences file where setStatus stores the status name under the key
   * STATUS.
   */
  private static final String PLAYLIST_MANAGER_PREFERENCES  = "com.exampleauthor.osomdospassaros.passaros.silvestres.aves.bird123.Audio154707.PlaylistManager";

  private final static String  STATUS                       = "STATUS";

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Static, so it lives across intents and service instances within the process.
   */
  private static Playlist               currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. store holds the loader that is currently loading or saving.
   */
  private volatile Playlist.Loader      store;
  private volatile Playlist.Expander    expander;
  /**
   * Nothing in this class clears this flag, so once it is set, later load and expand requests on
   * this instance end as cancelled.
   */
  private volatile boolean              cancelled;
  private volatile  PlaylistStatus      status                 = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager         broadcastManager;

  public Audio154707_PlaylistManager()
  {
    super("Audio154707_PlaylistManager");
  }

  /** 创建加载Intent
   * Creates an Intent to load a playlist that will be handled by the PlaylistManager.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio154707_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of zero makes loadPlaylist accept a file of any age; when the extra is absent,
    // onHandleIntent uses one day instead.
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /** 加载播放列表
   * Loads a playlist from the given file unless it is older than the given maximum age
   * (a maximum age of zero or less accepts any age).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    // Collects the outcome of a caught exception so that the status is written once, after the try
    // block.
    PlaylistStatus errStatus = null;
    Playlist playlist = null;
    // Also kept in store so that a cancel request or onDestroy can mark this loader cancelled
    // while it is loading.
    Playlist.Loader loader = store = new Playlist.Loader();
    if (loader != null)
    {
      try
      {
        // Captured before loading, so the time spent reading the file is not counted toward the
        // file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load returns null without setting a status here; the caller then
        // reports a cancellation or a not-loaded result.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long lastModified = loader.timestamp;
          long age = now - lastModified;
          // Example: maxAge 86,400,000 (one day) and a file modified 7,200,000 ms ago gives age
          // 7,200,000, so it is accepted; at 25 hours old it is marked STALE. A timestamp in the
          // future gives a negative age, which is rejected unless maxAge <= 0.
          if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds))
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller updates currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        errStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errStatus = PlaylistStatus.ERROR_LOADING;
      }
      if (errStatus != null)
      {
        setStatus(errStatus);
      }
    }
    return playlist;
  }

  /**
   * Retrieve the current status of the PlaylistManager from SharedPreferences
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS))
    {
      // Only setStatus writes this key, always with an enum name(), so valueOf maps it back to a
      // constant; a missing key leaves UNKNOWN.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    Audio154707_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as both loading and saving in these checks, because an expand may end in a
   * save.
   */
  static boolean isExpanding(ContextWrapper context)
  { return readStatus(context) == PlaylistStatus.EXPANDING; }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void broadcastError(String filename, String playlistID)
  {
    Intent msg = new Intent();
    msg.setAction(ACTION_ERROR);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name, so receivers can tell not found, cancelled and failed cases
    // apart; the filename and id are added only when known.
    msg.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      msg.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null)
    {
      msg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(msg);

  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent msg = new Intent();
    msg.setAction(ACTION_PLAYLIST_SAVED);
    msg.addCategory(Intent.CATEGORY_DEFAULT);
    msg.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(msg);
  }

  /**
   * Updates the field, used by broadcasts and onDestroy, and the preferences, used by the static
   * readers, together.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before the broadcast that usually
        // follows.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
    // broadcast.
    if ((playlist != null && (filename != null && (!"".equals(filename)))))
    {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a new loader and keeps it in store, so onDestroy sees the save in
      // progress.
      store = new Playlist.Loader(playlist);
      if (store == null)
      {
        return;
      }
      try
      {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returns on success; an IOException falls through to the same error status and broadcast
        // as invalid input.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // All broadcasts go through this local manager, so receivers must register with
    // LocalBroadcastManager in the same process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename;
    Intent msg;

    if (intent == null)
    {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is written before the filename is checked, so even a rejected request passes
      // through LOADING.
      setStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Default of 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no max-age
      // extra.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        playlist = loadPlaylist(filename, maxAge);
        // A cancel can arrive while the loader runs, so the service flag and both workers' flags
        // are checked after loading.
        if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // When no playlist was produced, this broadcast carries the status left by loadPlaylist,
          // such as STALE, NOT_FOUND or ERROR_LOADING.
          if (playlist != null)
          {
            msg = new Intent();
            msg.setAction(ACTION_PLAYLIST_LOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so receivers that call getCurrentPlaylist see the new
            // playlist.
            setCurrentPlaylist(playlist);
            msg.putExtra(EXTRA_FILENAME, filename);
            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(msg);
          }
          else
          {
            msg = new Intent();
            msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra(EXTRA_STATUS, this.status.name());
            msg.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(msg);
          }
        }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      // Expand builds a new playlist from the current one; without a current playlist it fails
      // immediately.
      setStatus(PlaylistStatus.EXPANDING);
      boolean saveAfterExpanding = false;
      Playlist playlist = getCurrentPlaylist();
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist expandedPlaylist = null;
      String playlistId = playlist.id;
      // Missing resource ids default to 0 and are passed unchanged to getStringArray, so all four
      // ids must be supplied.
      int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename also reads the flag; savePlaylist later rejects null and empty names with
      // ERROR_SAVING.
      if (!"".equals(filename))
      {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources res = getResources();
        if (res != null)
        {
          // Kept in the field so that a cancel can reach it. Its metadata is copied from the
          // current playlist, and its tracks come from the four arrays.
          expander = new Playlist.Expander(playlist.id, playlist.name);
          if (expander != null)
          {
            String[] fileNames = res.getStringArray(fileNamesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);

            expander.author = playlist.author;
            expander.category = playlist.category;
            expander.description = playlist.description;
            expander.version = playlist.version;

            expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancellation during expansion is checked first, so a cancelled expander's result is
      // discarded even if build returned one.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(playlist);

        if (expandedPlaylist != null)
        {
          msg = new Intent();
          msg.setAction(ACTION_PLAYLIST_EXPANDED);
          msg.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before the broadcast and before any
          // save.
          setCurrentPlaylist(expandedPlaylist);
          msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(msg);
        }

        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // Saves whatever is currently set as the playlist; savePlaylist sets SAVING again and
      // reports the result.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = getCurrentPlaylist();
      filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Cancel is handled here on the main thread, because the worker would reach a queued cancel
    // only after the current intent had finished. It flags the running loader and expander and
    // stops the service.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (store != null)
      {
        store.mode = Playlist.Loader.LoadMode.CANCELLED;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      stopSelf();
    }
    // super still queues the intent, so a cancel also reaches onHandleIntent, which does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled unless the status is SAVING, which leaves a
    // save's loader untouched. The expander is cancelled whenever it is pending or running.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null && ((this.store.isPending()) || (this.store.isRunning()))))
    {
      this.store.mode = Playlist.Loader.LoadMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }
}
