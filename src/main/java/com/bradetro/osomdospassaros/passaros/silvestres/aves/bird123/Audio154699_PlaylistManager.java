/*
 * Runs loading, expanding and saving of a playlist as queued background jobs of an Android
 * IntentService, and reports each outcome through local broadcasts. Callers send LOAD, EXPAND,
 * SAVE or CANCEL intents; onHandleIntent handles them one at a time on the worker thread, while
 * onStartCommand catches CANCEL on the main thread and flags the active loader and expander. The
 * playlist in use lives in a static field read through getCurrentPlaylist. Every status change is
 * also written to SharedPreferences, so static helpers such as isLoadingOrExpanding can check
 * progress without a service instance. EXPAND and SAVE act on whatever playlist an earlier LOAD or
 * setCurrentPlaylist left there.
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

public class Audio154699_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by static callers; it is replaced only after a load or expansion
   * succeeds, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
   * broadcastError and the not-loaded broadcast copy its name into their extras.
   */
  private volatile PlaylistStatus status;
  /**
   * Volatile so that onStartCommand and onDestroy on the main thread see the loader the worker
   * thread most recently created and can switch its mode to CANCELLED.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  /**
   * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load finishes
   * and before an expansion starts.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio154699_PlaylistManager()
  {
    // The string names the worker thread that IntentService creates.
    super("Audio154699_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.action.LOAD", null, context, Audio154699_PlaylistManager.class);
    intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns the freshness check in loadPlaylist off, so any saved playlist is
    // accepted; an intent without this extra falls back to one day instead.
    intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the load succeeds and passes the age check, and also hands it
   * to AudioService. A cancelled or failed load returns null without changing the status, which
   * then stays LOADING as onHandleIntent set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.Loader();
    if (this.loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // Age is measured from the loader's stored timestamp to the moment the load began; for
        // example, with a max age of 86400000 a playlist saved 1000 ms earlier gives age 1000 and
        // is FRESH, while one saved two days earlier is STALE.
        long age = now - this.loader.timestamp;
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // a positive max age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }


  /**
   * Reads the status last persisted by setStatus, which lets other components poll progress with
   * no service instance; it gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // This preferences file name must match the one in saveStatus.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // A stored name that matches no PlaylistStatus constant makes valueOf throw
      // IllegalArgumentException.
      playlistStatus = PlaylistStatus.valueOf(name);
    }
    return playlistStatus;
  }

  /**
   * The action strings of this service and its broadcasts all begin with this prefix; the extra
   * keys use a different prefix and do not.
   */
  public static String getActionPrefix()
  {
    return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
   * broadcast; otherwise status goes SAVING, then SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.Loader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }

  }

  /**
   * Every status change goes through here, so the field and the stored copy read by readStatus
   * stay equal.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit() writes synchronously, so a readStatus call that follows sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the current field, so callers must call setStatus before this
   * method for the broadcast to carry the right error.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must run before any intent is handled, because every broadcast method uses this manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is busy saving is left to finish; only a loader in load mode is switched to
    // CANCELLED when the service is torn down.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      int fileResId;
      int titlesResId;
      int descriptionsResId;
      int trackTypesResId;
      String filename;
      Playlist loadedPlaylist;
      String[] files;
      String[] titles;
      String[] descriptions;
      String[] trackTypes;
      Resources resources;
      String action = intent.getAction();
      if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.action.LOAD".equals(action))
      {
        Intent resultIntent = null;
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
        // Without the extra the default is 86400000 ms, one day; createLoadIntent passes 0 to turn
        // the age check off.
        long maxAgeMilliseconds = intent.getLongExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked after loading ends, so a load cancelled part way is reported
          // as CANCELLED_LOADING even if a playlist came back.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                resultIntent = new Intent();
                resultIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resultIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist already get the new one.
                currentPlaylist = loadedPlaylist;
                resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
                resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(resultIntent);
              }
            }
            else
            {
              resultIntent = new Intent();
              resultIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              resultIntent.addCategory("android.intent.category.DEFAULT");
              // The STATUS extra tells receivers why nothing loaded: NOT_FOUND, STALE,
              // ERROR_LOADING, or LOADING when the loader failed without an exception.
              resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS", this.status.name());
              resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(resultIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = Audio154699_PlaylistManager.currentPlaylist;
        String playlistId;
        boolean saveAfterExpanding = false;
        Playlist expandedPlaylist = null;
        if (currentPlaylist != null)
        {
          playlistId = currentPlaylist.id;
          // An absent resource id extra reads as 0, which getStringArray cannot resolve and
          // answers with Resources.NotFoundException.
          fileResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME");
          // A null file name still allows saving here, because "".equals(null) is false;
          // savePlaylist then rejects it with ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if ((currentPlaylist != null) && ((resources = getResources()) != null))
          {
            // The expander starts from the current playlist's id and name, and takes its author,
            // category, description and version from that playlist before building.
            this.expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
            if (this.expander != null)
            {
              files = resources.getStringArray(fileResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(trackTypesResId);


              this.expander.author = currentPlaylist.author;
              this.expander.category = currentPlaylist.category;
              this.expander.description = currentPlaylist.description;
              this.expander.version = currentPlaylist.version;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // A cancel delivered during expand() is reported as CANCELLED_EXPANDING even when expand
        // returned a playlist, and that result is discarded.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);

        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(currentPlaylist);
          if (expandedPlaylist != null)
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the static one only after the status is EXPANDED, and
            // before the broadcast, so receivers read the new playlist.
            Audio154699_PlaylistManager.currentPlaylist = expandedPlaylist;
            resultIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(resultIntent);
          }
          // The save runs on the same worker thread right after the broadcast, so PLAYLIST_SAVED
          // or an error broadcast follows PLAYLIST_EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static playlist, which may be null when nothing was loaded or set;
        // savePlaylist then reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154699.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf with no start id asks the service to stop even if other intents are queued, and
      // teardown goes through onDestroy.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }
}
