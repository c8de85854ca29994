/*
 * Runs an Android service that keeps a map of audio items keyed by source URI and drives
 * downloading, loading, saving and updating by starting the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services with intents. Their results come back as local
 * broadcasts to four inner receivers registered in onCreate, which update the current map and
 * rebroadcast AudioCache events. Callers reach the service through AudioCacheApi methods, a binder
 * or onStartCommand actions, and all of them act on currentCache, the map registered under
 * currentFileName in a static name-to-map table. Each download started raises activeDownloads and
 * keeps the service in the foreground; each result lowers it, and at zero the map is saved if it
 * changed since the last save and the foreground notification is removed. Saves and loads run one
 * at a time per name, tracked by savingFileName and loadingFileName.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheMap.MapDeleteListener;
import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.CacheItem.CacheStatus;
import com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDeleteTask.DeleteResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a single current map plus bookkeeping for in-flight work; the inner receivers are
 * non-static so they read and change these fields directly on the main thread where
 * LocalBroadcastManager delivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi { 
    /**
     * Set in onCreate and used by the PROGRESS handler to repost the download notification under
     * the same id used for the foreground notification.
     */
    private NotificationManager notificationManager; 
    /**
     * Built lazily and reused, so each progress update changes the same builder; the progress bar
     * set by the last PROGRESS broadcast stays on it until another value is set.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that started the foreground notification and have not yet reported a
     * result; handlers clamp it at 0, and reaching 0 triggers saveIfModified and stopForeground.
     */
    private int activeDownloads; 
    /**
     * URIs with a download in flight; null rather than empty, since each removal that empties it
     * sets it to null and addPendingDownload recreates it on demand.
     */
    private Set<String> pendingDownloads; 
    /**
     * Name under which currentCache is registered; an empty string means the current map has no
     * name yet, which selectCache treats as a special case.
     */
    private String currentFileName = ""; 
    /**
     * Stamped with the current time on every item status change and after each LOADED; compared
     * against lastSavedTime to decide whether a save is needed.
     */
    private long lastModifiedTime; 
    /**
     * Stamped when the saver reports SAVED for the name in savingFileName. Example: a status
     * change at 1000 and SAVED at 1500 mean no save is needed; a change at 2000 makes
     * hasChangedSinceSave true again.
     */
    private long lastSavedTime; 
    private AudioCacheSaverReceiver saverReceiver; 
    /**
     * Name of the save in flight; startSaver refuses another save for the same name, and the saver
     * receiver ignores results for any other name and clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName; 
    private AudioCacheLoaderReceiver loaderReceiver; 
    /**
     * Name of the load in flight started by startLoader; the loader receiver clears it when a
     * matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR arrives. Merge-and-delete loads do not
     * set it.
     */
    private String loadingFileName; 
    /**
     * Name to load once the running save ends; each save outcome starts it and empties it, and
     * startLoader also empties it when that name is started directly.
     */
    private String queuedFileName = ""; 
    private FileDownloaderReceiver downloaderReceiver; 
    private AudioCacheUpdaterReceiver updaterReceiver; 
    /**
     * Static, so it outlives any one service instance and is shared by every caller of
     * registerCache and getCache; created lazily as a ConcurrentHashMap, which rejects null keys
     * and values, so null caches are removed instead of stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps; 

    /**
     * Optional outside listener that statusCallback forwards each status change to after the
     * broadcast has been sent.
     */
    private StatusListener listener; 

    
    /**
     * Assigned in onCreate; every broadcast the service sends or receives goes through it and
     * stays inside the process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Value passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Raises the counter before the notification is shown; because every call uses the same
     * notification id, several downloads share one foreground notification rather than stacking.
     */
    private void startDownloadForeground(Notification statusNotification){
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, statusNotification);
    }

    /**
     * Empty or null names are ignored; a null cache unregisters the name, so registerCache(name,
     * null) works as a removal.
     */
    public static void registerCache(String fileName, AudioCacheMap cache){
        if(fileName == null || fileName.length() <= 0) return;
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps != null){
            if(cache != null) {
                cacheMaps.put(fileName, cache);
            } else cacheMaps.remove(fileName);
        }
    }
    /**
     * Returns null for an empty name or when nothing has ever been registered.
     */
    public static AudioCacheMap getCache(String fileName){
        if(fileName == null || fileName.length() <= 0) return null;
        return cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Stores a flag named "notfound_" plus the name in the private preferences file
     * "AudioCacheService"; isNotFound reads it back, and once set mergeAndDelete skips that name.
     * apply writes it to disk asynchronously.
     */
    private static void markNotFound(Context context, String path){
        if(path == null || path.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putBoolean("notfound_" + path, true);
                editor.apply();
            }
        }
    }

    /**
     * Skips empty names, a null map and a save already running for the same name, so repeated
     * calls while a save is pending do not start duplicates.
     */
    private void startSaver(String fileName, AudioCacheMap cache){
        if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Registers the map under the name before the intent goes out, so the shared table already
        // holds it when the saver starts.
        registerCache(fileName, cache);
        saverIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME", fileName);
        savingFileName = fileName;
        // ContextCompat starts it as a foreground service on Android O and later and as a plain
        // service before that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Without a registered map, an empty one (with saveDownloads, the current one) is used at once
     * and registered under the name while the file loads in the background. When LOADED arrives,
     * this runs again with saveDownloads true. If a different map is then registered under the
     * name, the entries gathered in the placeholder are merged into it.
     */
    private void switchCache(String fileName, boolean saveDownloads){
        // Looks up the target name in the shared table; a hit means the map was loaded before or
        // registered by an earlier switch.
        AudioCacheMap map = getCache(fileName);
        if(map == null){
            // Usar map vazio e carregar cache em segundo plano
            if(!saveDownloads) currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusCallback = statusCallback;
            registerCache(fileName, currentCache);
            // The loader result comes back as LOADED, which calls this method again with
            // saveDownloads true once the name is still current.
            startLoader(fileName);

        } else {
            // A map taken from the table may have been created by another component or an earlier
            // service instance, so both callbacks are rewired to this instance.
            map.deleteListener = deleteListener;
            map.statusCallback = statusCallback;
            // Merges only when the found map is a different object; merging a map into itself is
            // avoided when the placeholder is the very map registered.
            if(saveDownloads && currentCache != null && map != currentCache){
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        // Set in both branches; from here on, FileDownloader broadcasts tagged with the old name
        // no longer count as belonging to the current map.
        currentFileName = fileName;
    }

    /**
     * Returns false for an empty name and when the flag has never been written.
     */
    private static boolean isNotFound(Context context, String path){
        if(path == null || path.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        return prefs != null ? prefs.getBoolean("notfound_" + path, false) : false;
    }

    /**
     * Saves the current map under currentFileName only when a status change happened after the
     * last confirmed save.
     */
    private void saveIfModified(){
        if(!hasChangedSinceSave()) return;
        startSaver(currentFileName, currentCache);
    }

    /**
     * Sent when downloadItem finds the item cached and its file present, so listeners get the
     * local path without any download.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-registers before saving because the table entry under currentFileName may have been
     * replaced or removed, for example by a merge.
     */
    private void saveCurrent(){
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Always saves currentCache, whatever the name; a SAVE_CACHE with another name writes the
     * current map under that name.
     */
    private void saveCache(String fileName){
        startSaver(fileName, currentCache);
    }
    
    private boolean hasChangedSinceSave(){
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Creates the set on demand, since the handlers reset it to null once it empties.
     */
    private void addPendingDownload(String fromURI){
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    /**
     * Ignores empty names and a load already running for the same name; a load for a different
     * name replaces loadingFileName, so results for the earlier name are then ignored by the
     * receiver.
     */
    final void startLoader(String fileName){
        if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Started as a plain service, unlike the saver, which is started as a foreground service.
        startService(loaderIntent);

        // Clears the queued name when it is started here, so the saver receiver does not start the
        // same load a second time.
        if(fileName.equals(queuedFileName)){
            queuedFileName = "";
        }
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has set currentCache
     * to null.
     */
    public final void setItemSize(String fromURI, int size){
        if(currentCache != null) currentCache.setItemSize(fromURI, size);
    }
    public final void setItemProgress(String fromURI, int progress, CacheStatus status){
        if(currentCache != null) currentCache.setItemProgress(fromURI, progress, status);
    }
    public final void setItemStatus(String fromURI, CacheStatus status){
        if(currentCache != null) currentCache.setItemStatus(fromURI, status);
    }
    /**
     * Sent for results from both the downloader receiver and the updater receiver, always with the
     * source URI and the local path.
     */
    final void broadcastDownloaded(String fromURI, String toPath){
        // broadcast localizado
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Marks whether the item's file is present; isItemCached and downloadItem use this flag to
     * skip downloads.
     */
    public final void setItemCached(String fromURI, boolean cached){
        if(currentCache != null) currentCache.setItemCached(fromURI, cached);
    }

    /**
     * Returns true when the item is already downloading, already cached with its file on disk, or
     * a new download was started; false for a null map, an empty URI or no network.
     */
    public final boolean downloadItem(String fromURI, boolean overwriteCache, boolean autoplay, PendingIntent autoplayIntent){
        // Checked first, so a repeat request for a URI in flight returns true without sending
        // another intent or raising the counter.
        if(isPending(fromURI)) return true;
        if(currentCache == null || fromURI == null || fromURI.length() <= 0) return false;
        // Example: a cached item whose file was deleted outside the app fails the exists check
        // below and falls through to a fresh download instead of reporting READY.
        if(!overwriteCache && currentCache.isItemCached(fromURI)){
            String toPath = currentCache.getItemPath(fromURI);
            // certificar que o arquivo realmente existe
            File file = new File(toPath);
            // The READY status fires statusCallback, so the map counts as modified and is saved at
            // the next save point.
            if(file.exists()){
                currentCache.setItemStatus(fromURI, CacheStatus.READY);
                broadcastAlreadyInCache(fromURI, toPath);
                return true;
            }
        }
        // Comes after the cache check so already cached items still resolve while offline.
        if(!NetworkUtil.isOnline()) {
            return false;
        }

        // Marked QUEUED before the intent goes out, so cancelDownload can cancel it right away.
        currentCache.setItemStatus(fromURI, CacheStatus.QUEUED);


        // Iniciando FileDownloader
        File dir = new File(currentCache.getDirectory());
        // Creates the cache directory and any parents; its boolean result is not checked and the
        // downloader gets the path either way.
        dir.mkdirs();
        // The path comes from the map and is stored on the item, so getItemPath returns it before
        // the download finishes.
        String toPath = currentCache.createPath(fromURI);
        currentCache.setItemPath(fromURI, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH", currentCache.getItemPath(fromURI));
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY", autoplay);
        // Tags the download with the map's name so the receiver can tell whether the result
        // belongs to the map that is current when it arrives.
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // The timestamp travels with the request; cancelDownload sends one as well.
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY_INTENT", autoplayIntent);

        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.OVERWRITE", false);

        // Recusar respostas HTML
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // The list is handed to the downloader in the intent; it holds text/html only.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // The counter is raised only for a download that starts, since only its result lowers it.
        Notification statusNotification = getNotificationBuilder().setContentText("").build();
        // Foreground starts before the download service so the notification is up while the
        // transfer runs, and the counter it raises is lowered by the matching result.
        startDownloadForeground(statusNotification);
        startService(intent);
        // Added after the start; the DOWNLOADING broadcast adds it again, which a set ignores.
        addPendingDownload(fromURI);
        return true;
    }

    /**
     * Returns the current map's directory, or an empty string after onDestroy.
     */
    public final String getCurrentPath(){
        if(currentCache != null) return currentCache.getDirectory();
        return "";
    }

    /**
     * Used by deleteListener when the map reports a deletion it carried out itself.
     */
    final void broadcastDeleted(String fromURI, String toPath){
        // broadcast localizado
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra, so receivers cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another named cache with the merge flag; the LOADED handler then folds the current
     * entries into it and deletes the other file. Skipped for an empty name, a name flagged as not
     * found, or the current name.
     */
    public final void mergeAndDelete(String localFileName){
        if(localFileName.length() > 0 && !isNotFound(this, localFileName) && !localFileName.equals(currentFileName)){
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME", localFileName);
            loaderIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.MERGE_AND_DELETE", true);
            // Unlike startLoader this does not set loadingFileName, so it runs alongside any
            // ordinary load.
            startService(loaderIntent);
        }
    }

    /**
     * Same ERROR action as broadcastError but also carries a message, with the failing name in
     * FILE.
     */
    final void broadcastErrorMessage(String fileName, String message){
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cases: same name as current does nothing; current map unnamed keeps and renames it; a named
     * current map is saved first, then the new one is swapped in; with no current map a new one is
     * selected.
     */
    public final void selectCache(String localFileName){
        if(localFileName.length() > 0){
            if(currentCache != null){
                // Equal names return early, so reselecting the same cache neither saves nor
                // reloads.
                if(localFileName.equals(currentFileName)) return;

                // Necessário verificar se tem arquivo atual
                if(currentFileName == null || currentFileName.length() <= 0){
                    // With no name yet there is nothing to save under, so the unnamed map's
                    // entries are carried over into the new name.
                    switchCache(localFileName, true);
                    return;
                }
                // Saves under the old name before currentFileName changes, since startSaver takes
                // the name at call time.
                saveCurrent();
            }
            // Also reached when currentCache is null, in which case a new empty map is made or an
            // existing registered map is taken.
            switchCache(localFileName, false);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public final void setStatusListener(StatusListener listener){
        this.listener = listener;
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fromURI){
        return pendingDownloads != null && fromURI != null ? pendingDownloads.contains(fromURI) : false;
    }
    /**
     * Plain download: keep any cached copy, no autoplay.
     */
    public final boolean download(String fromURI){
        return downloadItem(fromURI, false, false, null);
    }

    /**
     * Only QUEUED and DOWNLOADING items get a cancel request; the downloader then answers with its
     * CANCELLED broadcast, which lowers the counter.
     */
    public final void cancelDownload(final String fromURI){
        if(currentCache == null || fromURI == null || fromURI.length() <= 0) return;
        CacheStatus status = currentCache.getItemStatus(fromURI) ;
        if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING){
            // The explicit action, together with the FileDownloader class, tells the running
            // downloader to cancel rather than start.
            Intent cancelIntent = new Intent("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
            cancelIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }
    /**
     * Returns false with no map, an empty URI, no network or an item not marked cached; true once
     * deletion has started or the entry was cleared, the outcome of an async deletion arriving
     * later as DELETED or ERROR.
     */
    public final boolean deleteItem(final String fromURI){
        if(currentCache == null || fromURI == null || fromURI.length() <= 0) return false;
        if(!NetworkUtil.isOnline()) return false;
        if(!currentCache.isItemCached(fromURI)) return false;
        final String localPath = currentCache.getItemPath(fromURI);
        // With an empty stored path it still returns true but leaves the item as it is.
        if(localPath != null && localPath.length() > 0){

            File file = new File(localPath);
            if(file.exists()){
                // The callback runs when the deletion finishes and reaches currentCache through
                // the service at that time.
                FileDeleteTask task = new FileDeleteTask(new DeleteResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if(success) {
                            currentCache.setItemCached(fromURI, false);
                            currentCache.setItemStatus(fromURI, CacheStatus.READY);

                            Intent intent = new Intent();
                            intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.DELETED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
                            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH", localPath);
                            localBroadcastManager.sendBroadcast(intent);
                        } else {
                            // The failure message includes the local path through the string
                            // resource's format argument.
                            broadcastErrorMessage(fromURI, AudioCacheService.this.getString(R.string.unable_to_delete_file, localPath));
                        }
                    }
                });
                // Deletion runs through FileDeleteTask with the path as its argument; this method
                // returns without waiting for it.
                task.execute(localPath);
            } else {
                // File already gone: the entry is cleared without a DELETED broadcast, though the
                // status change still fires statusCallback.
                currentCache.setItemCached(fromURI, false);
                currentCache.setItemStatus(fromURI, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Each read accessor falls back to an empty item, false or an empty string when no current map
     * exists.
     */
    public final CacheItem getItem(String key){
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }
    public final boolean hasItem(String fromURI){
        return currentCache != null ? currentCache.hasItem(fromURI) : false;
    }
    public final boolean isItemCached(String fromURI){
        return currentCache != null ? currentCache.isItemCached(fromURI) : false;
    }
    public final String getItemPath(String fromURI){
        return currentCache != null ? currentCache.getItemPath(fromURI) : "";
    }
    public final String getItemSource(String fromURI){
        return currentCache != null ? currentCache.getItemSource(fromURI) : "";
    }

    /**
     * Announces a finished load or merge with the file name, after the current map has been
     * updated.
     */
    final void broadcastLoaded(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves alike, identified only by the file name.
     */
    final void broadcastCancelled(String fileName){
        Intent intent = new Intent();
        intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Installed on each map this service adopts; every status change marks the map modified,
     * broadcasts STATUS_CHANGE with the status name and URI, then informs the outside listener.
     */
    private StatusListener statusCallback = new StatusListener(){
        @Override
        public void onStatusChanged(String fromURI, CacheStatus status){
            // This timestamp is the only change marker hasChangedSinceSave reads, apart from the
            // stamp after LOADED.
            lastModifiedTime = System.currentTimeMillis();
            // broadcast localizado
            Intent intent = new Intent();
            intent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.STATUS", status.name());
            intent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILE", fromURI);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null) listener.onStatusChanged(fromURI, status);
        }
    };

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, through which clients use the
     * AudioCacheApi methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        return new ServiceBinder<>(this);
    }

    /**
     * Called by a map when it deletes a file itself; turns the outcome into DELETED or an ERROR
     * with a message.
     */
    private MapDeleteListener deleteListener = new MapDeleteListener(){
        @Override
        public final void onDelete(String fromDownloadURI, String localFilePath, boolean success){
            if(success) broadcastDeleted(fromDownloadURI, localFilePath);
            else broadcastErrorMessage(fromDownloadURI, AudioCacheService.this.getString(R.string.unable_to_delete_file, localFilePath));
        }
    };

    /**
     * Initialised at construction, after deleteListener in declaration order; declared before it,
     * the map would receive a null listener because field initialisers run top to bottom.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)  // alertar apenas inicialmente
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // Returns the cached builder; callers set content text and progress on it before each
        // build.
        return notificationBuilder;
    }

    @Override
    public void onCreate(){
        // Static contexts are set first, since the maps created below and NetworkUtil.isOnline
        // need them.
        super.onCreate();
        // NetworkUtil and the maps' directory need the app's context.
        NetworkUtil.context = getApplicationContext();
        // Set before any map is used by this instance.
        AudioCacheMap.context = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = 
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions take the builder's
        // settings directly.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
            // Low importance with secret lockscreen visibility, no badge, lights or vibration
            // keeps the download notification quiet.
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            // Define if in-app badge appears for this channel's notifications (ie badge in app icon in launcher)
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Creating a channel that already exists with the same id does not create a second
            // one.
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser normally gives a real map; this also replaces the shared EMPTY
        // sentinel so no writes go into it.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because the field initialiser cannot rely on statusCallback being wired to
        // the map.
        currentCache.statusCallback = statusCallback;

        // Each receiver is registered only once per instance; onDestroy unregisters them and sets
        // the fields back to null.
        if(downloaderReceiver == null){
            // One receiver covers all five downloader outcomes, keyed on the action string.
            IntentFilter downloadedFilter = new IntentFilter("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }
        if(saverReceiver == null){
            IntentFilter saverFilter = new IntentFilter("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the in-flight name lets the first startSaver call go through.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null){
            IntentFilter loaderFilter = new IntentFilter("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same reset for loads, so the first startLoader call is not refused.
                loadingFileName = "";
            }
        }
        // Listens for results from AudioCacheUpdater, which onCreate does not start; it is started
        // for downloads that finish for another cache name.
        if(updaterReceiver == null){
            IntentFilter updaterFilter = new IntentFilter("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }
    
    /**
     * Only delegates; no cache data is released here.
     */
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }
    
    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.action.START")){

        } else if(action.equals("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.action.SAVE_CACHE")){
            String localFileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
            // With no name given, the current name is used; if both are empty, startSaver ignores
            // the request.
            if((localFileName == null || localFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0){
                // usar fileName atual se não informado
                localFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless a status change happened since
            // the last SAVED.
            boolean ifModified = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.ONLY_IF_CHANGED", false);
            if(ifModified){
                if(!hasChangedSinceSave()) return START_NOT_STICKY;
            }
            // Saves the current map even when the given name differs from currentFileName.
            saveCache(localFileName);
        } else if(action.equals("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.action.LOAD_CACHE")){
            String localFileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
            if((localFileName == null || localFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0){
                // usar fileName atual se não informado
                localFileName = currentFileName;
            }
            // Only starts a load; the LOADED handler switches to the loaded map just when its name
            // is still currentFileName.
            startLoader(localFileName);
        } else if(action.equals("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.action.SET_ITEM")){
            
        } else if(action.equals("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.action.DOWNLOAD")){
            String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
            boolean overwriteCache = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY_INTENT");
            // The result of downloadItem is dropped here; callers learn the outcome from
            // broadcasts.
            downloadItem(fromURI, overwriteCache, autoplay, autoplayIntent);
        } else if(action.equals("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.action.DELETE")){
            String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
            // The same applies to deletions started through an intent.
            deleteItem(fromURI);
        }
        return START_NOT_STICKY;
    }
    
    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    @Override
    public void onDestroy(){
        // Receivers are unregistered first, so later broadcasts no longer touch this instance's
        // fields.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save check runs while currentCache is still set, since startSaver needs the map;
        // savingFileName was reset above, so a new save can start even if one was in flight.
        saveIfModified();
        // Detaching the callbacks stops a map kept in the static table from calling into this
        // destroyed instance.
        if(currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }
        // From here on, API methods return their fallbacks and setters do nothing.
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Only delegates; the service keeps running when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Handles outcomes of AudioCacheSaver; every branch acts only when the name matches
     * savingFileName, so results of superseded saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // On SAVED the save time is stamped, a SAVED broadcast is sent for the name, the
            // in-flight slot is freed and any queued load is started.
            if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)){
                    // Time of receipt, not of the save request, is what hasChangedSinceSave
                    // compares against.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so a later startSaver for the same
                    // name is accepted.
                    savingFileName = "";
                    // All three outcomes start the queued load, so a load waiting on a save runs
                    // whether the save succeeded or not.
                    if(queuedFileName != null && queuedFileName.length() > 0){
                        // Iniciar carga queued
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                // A cancelled save sends CANCELLED and frees the slot without touching
                // lastSavedTime, so the map still counts as modified.
                if(fileName != null && fileName.equals(savingFileName)){
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0){
                        // Iniciar carga queued
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                // A failed save sends a generic ERROR and likewise leaves lastSavedTime unchanged,
                // so the next save point tries again.
                if(fileName != null && fileName.equals(savingFileName)){
                    broadcastError();
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0){
                        // Iniciar carga queued
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles outcomes of AudioCacheLoader, separating merge-and-delete loads, flagged by
     * MERGE_AND_DELETE, from ordinary loads of the selected cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.LOADED".equals(action)){
                // Verificar se é merge ou selecionando novo cache
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                // The flag is echoed back from the intent mergeAndDelete built.
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.MERGE_AND_DELETE", false);
                if(fileName != null && fileName.length() > 0){
                    if(mergeAndDelete){
                        boolean handled = false;
                        // Never merges into the current name itself, matching the check in
                        // mergeAndDelete.
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)){
                            // The loader is expected to have registered the loaded map under its
                            // own name; without a registered map nothing is merged or deleted.
                            AudioCacheMap loadedMap = getCache(fileName);
                            if(loadedMap != null){
                                if(loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusCallback = statusCallback;
                                    // Entries of the current map are merged into the loaded one,
                                    // which then replaces the current map.
                                    if(loadedMap != currentCache && currentCache != null){
                                        loadedMap.mergeFrom(currentCache);
                                    }
                                    currentCache = loadedMap;
                                    // Registered under the current name, not the loaded one.
                                    // Example: current "a", merge "b": the map loaded for "b"
                                    // absorbs "a"'s entries and is registered as "a", while "b" is
                                    // deleted and unregistered below.
                                    registerCache(currentFileName, currentCache);
                                    handled = true;
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is deleted.
                                File file = getFileStreamPath(fileName);
                                String fileToDelete = file.getAbsolutePath();
                                // Deletion is asynchronous and its outcome ignored; the not-found
                                // flag below stops later merges of this name either way.
                                if(file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // resultado da exclusão ignorado
                                        }});
                                    task.execute(fileToDelete);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                // Removes the merged name from the table so getCache no longer
                                // returns the map that is now registered as current.
                                if(fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
                            }
                        }
                        // Only a performed merge counts as a change and sends LOADED; without a
                        // registered map nothing is broadcast.
                        if(handled){
                            // broadcast para notificar que operação foi concluída
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // An ordinary load is applied only if its name is still current, so a late
                        // result for a cache the user has left does not replace the current map.
                        if(fileName.equals(currentFileName)){
                            // With saveDownloads true, entries gathered in the placeholder map
                            // while loading are merged into the loaded map.
                            switchCache(fileName, true);
                            if(fileName.equals(queuedFileName)){
                                queuedFileName = "";
                            }
                            // Marks the merged map as changed so the next save point writes it
                            // back.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Frees the load slot only after the switch, so a repeat startLoader
                            // for the same name is refused until here.
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                // Cancelled loads are reported only for the load in flight.
                if(fileName != null && fileName.equals(loadingFileName)){
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is flagged so mergeAndDelete will not
                // request it again; nothing is broadcast.
                if(mergeAndDelete){
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // For an ordinary load a missing file is reported as a generic error; the
                // placeholder map stays in use.
                if(fileName != null && fileName.equals(loadingFileName)){
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are not reported; ordinary load errors are, for
                // the matching name.
                if(!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)){
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * Handles results of AudioCacheUpdater, which updates a map stored under another name after a
     * download for it finished; the pending set and counter are adjusted only for URIs still
     * pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.KEY");
                // Results without a KEY are dropped.
                if(fromURI != null && fromURI.length() > 0){
                    String localPath = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY", false);
                    // Autoplay runs through the caller's PendingIntent; one that was cancelled
                    // meanwhile is silently skipped.
                    if(autoPlay){
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Abrindo intent de reprodução
                            }
                        }
                    }

                    // A pending URI is removed, announced and counted down; any other result is
                    // only announced.
                    if(isPending(fromURI)){
                        // Remover de pending
                        pendingDownloads.remove(fromURI);
                        // Set to null when empty to keep the convention addPendingDownload and
                        // isPending rely on.
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        // Mensagem de broadcast
                        broadcastDownloaded(fromURI, localPath);
                        --activeDownloads;
                        // Clamped at zero so surplus results never leave the counter negative; the
                        // last result saves if needed and removes the notification.
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveIfModified();
                            // Parar Foreground
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Downloads this instance never counted still reach listeners as
                        // DOWNLOADED.
                        broadcastDownloaded(fromURI, localPath);
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.KEY");
                // Cancellations and errors from the updater are handled only for pending URIs and
                // send no broadcast.
                if(fromURI != null && fromURI.length() > 0 && isPending(fromURI)){
                    // Remover de pending
                    if(pendingDownloads != null){
                        pendingDownloads.remove(fromURI);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        saveIfModified();
                        // Parar Foreground
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.KEY");
                // Same as the cancel branch: only the pending set and counter change.
                if(fromURI != null && fromURI.length() > 0 && isPending(fromURI)){
                    // Remover de pending
                    if(pendingDownloads != null){
                        pendingDownloads.remove(fromURI);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // Status não-broadcast
                    --activeDownloads;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        saveIfModified();
                        // Parar Foreground
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Handles all FileDownloader broadcasts; a result is applied to the current map when its tag
     * matches currentFileName or the map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Name the download was started under, sent back by the downloader from the request.
            String audioCacheFileName = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUDIO_CACHE_FILENAME");
            // False after a cache switch, so results for the previous cache go to
            // AudioCacheUpdater unless the new map also holds the URI.
            boolean belongsToCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
                if(fromURI == null || fromURI.length() <= 0) return;
                // Results that match neither the current name nor an item in the current map are
                // skipped.
                if(belongsToCurrentCache || currentCache.hasItem(fromURI)){
                    String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH");

                    // The DOWNLOADING status fires statusCallback, which broadcasts STATUS_CHANGE
                    // as well as the DOWNLOADING broadcast below.
                    currentCache.setItemStatus(fromURI, CacheStatus.DOWNLOADING);

                    // Also covers downloads started while this instance was not running, so later
                    // results can find them pending.
                    addPendingDownload(fromURI);
                    // Mensagem de broadcast
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI", fromURI);
                    statusIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(statusIntent);
                }
            }
            // A separate if, not else-if, but the action strings differ so at most one of the two
            // blocks runs.
            if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
                if(fromURI != null && fromURI.length() > 0){
                    // The current map is updated when the download belongs to it or it already
                    // holds the URI.
                    if(belongsToCurrentCache || currentCache.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH");

                        // Cached is set before the status, so listeners reacting to DOWNLOADED
                        // already see the item cached.
                        currentCache.setItemCached(fromURI, true);
                        currentCache.setItemStatus(fromURI, CacheStatus.DOWNLOADED);

                        // The AUTOPLAY flag and PendingIntent come back from the original download
                        // request.
                        boolean autoPlay = intent.getBooleanExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY", false);
                        if(autoPlay){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Abrindo intent de reprodução
                                }
                            }
                        }

                        // Decided before removal, because isPending turns false once the URI
                        // leaves the set.
                        boolean decrementActive = belongsToCurrentCache || isPending(fromURI);
                        // Remover de pending
                        if(pendingDownloads != null){
                            pendingDownloads.remove(fromURI);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Mensagem de broadcast
                        broadcastDownloaded(fromURI, toPath);

                        // Example: two downloads running give a counter of 2; the first DOWNLOADED
                        // leaves 1, the second reaches 0, saves the map if modified and removes
                        // the notification.
                        if(decrementActive){
                            --activeDownloads;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfModified();
                                // Parar Foreground
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache name is also handed on to
                    // AudioCacheUpdater so the map stored under that name is updated.
                    if(!belongsToCurrentCache) {
                        String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH");
                        // All three values are required to address the other map; without one the
                        // forwarding is dropped.
                        if(audioCacheFileName == null || audioCacheFileName.length() <= 0 || fromURI == null || fromURI.length() <= 0 || toPath == null || toPath.length() <= 0) return;
                        // Mensagem para atualizar cache
                        Intent updaterIntent = new Intent("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra of the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, before the keys below are set.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        // The updater receives the other cache's name, the URI as KEY and the
                        // local path as PATH.
                        updaterIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.KEY", fromURI);
                        updaterIntent.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.PATH", toPath);
                        // Its results return as AudioCacheUpdater broadcasts handled by
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
                if(fromURI == null || fromURI.length() <= 0) return;

                // Progress for downloads of other caches is shown only if the current map holds
                // the URI.
                if(!belongsToCurrentCache && !currentCache.hasItem(fromURI)) return;

                // Missing extras default to 0 bytes.
                long contentProgressBytes = intent.getLongExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.PROGRESS_BYTES", 0);
                long contentLengthBytes = intent.getLongExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.TO_PATH");

                // Nome do arquivo sem o diretório
                int slashIndex = toPath != null ? toPath.lastIndexOf('/') : -1;
                // Falls back to a backslash separator when no forward slash exists.
                if(slashIndex < 0) slashIndex = toPath != null ? toPath.lastIndexOf('\\') : -1;
                // Examples: "/dir/song.mp3" gives "song.mp3", "dir\song.mp3" gives "song.mp3", a
                // path without separators is kept whole and a null path gives an empty string.
                String fileName = toPath != null ? (slashIndex >= 0 ? toPath.substring(slashIndex + 1) : toPath) : "";

                // The byte counts are narrowed to int for setProgress, so the bar is exact only
                // for sizes up to Integer.MAX_VALUE bytes.
                Notification updatedNotification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int)contentLengthBytes, (int)contentProgressBytes, false)
                        .build();

                // Same id as the foreground notification, so the existing notification is updated
                // in place.
                notificationManager.notify(R.id.audio_download_notification, updatedNotification);

            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
                if(fromURI == null || fromURI.length() <= 0) return;
                // A cancellation is applied only when the download belongs to the current map by
                // name or by item.
                if(!belongsToCurrentCache && !currentCache.hasItem(fromURI)) return;

                // The CANCELLED status change marks the map as modified, so it is saved at the
                // next save point.
                currentCache.setItemStatus(fromURI, CacheStatus.CANCELLED);

                // Counted down only when tagged with the current name or still pending, the same
                // rule as for DOWNLOADED.
                boolean decrementActive = belongsToCurrentCache || isPending(fromURI);
                // Remover de pending
                if(pendingDownloads != null){
                    pendingDownloads.remove(fromURI);
                    if(pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // The last outstanding download saves and leaves the foreground, whatever its
                // outcome.
                if(decrementActive){
                    --activeDownloads;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        saveIfModified();
                        // Parar Foreground
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.FileDownloader.broadcast.ERROR".equals(action)){
                String fromURI = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FROM_URI");
                if(fromURI == null || fromURI.length() <= 0) return;
                // Errors for downloads the current map does not know are dropped.
                if(!belongsToCurrentCache && !currentCache.hasItem(fromURI)) return;

                // ERROR status is set before any broadcast, so listeners see the final status
                // first.
                currentCache.setItemStatus(fromURI, CacheStatus.ERROR);

                // The downloader's message travels in the FILE extra of the ERROR broadcast.
                String message = intent.getStringExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0){
                    // Mensagem de broadcast
                    Intent intentStatus = new Intent();
                    intentStatus.setAction("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.AudioCache.broadcast.ERROR");
                    intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                    intentStatus.putExtra("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.extra.FILE", message);
                    localBroadcastManager.sendBroadcast(intentStatus);
                } else {

                    // Without a message, the generic ERROR with an empty FILE is sent.
                    broadcastError();
                }

                // Evaluated before the URI is removed from the pending set, as in the other
                // branches.
                boolean decrementActive = belongsToCurrentCache || isPending(fromURI);
                // Remover de pending
                if(pendingDownloads != null){
                    pendingDownloads.remove(fromURI);
                    if(pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // As with completions, the counter is clamped at zero and the last one triggers
                // the save check and stopForeground.
                if(decrementActive){
                    --activeDownloads;
                    if(activeDownloads <= 0){
                        activeDownloads = 0;
                        saveIfModified();
                        // Parar Foreground
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
