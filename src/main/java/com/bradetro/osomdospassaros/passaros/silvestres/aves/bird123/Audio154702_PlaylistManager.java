/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A single static Playlist is shared by every
 * request: a successful load or expansion replaces it, and a save writes it out. Each status
 * change is stored in SharedPreferences, so the static query methods can report progress without a
 * service instance. A cancel request is caught in onStartCommand before it is queued. It marks the
 * current Loader or Expander as cancelled and sets a flag that later requests check.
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
 * 在后台加载、展开和保存共享播放列表的服务类。其他组件应通过 {@code Intent} 动作操作共享播放列表，例如
 * {@link #ACTION_LOAD}、{@link #ACTION_EXPAND} 或 {@link #ACTION_SAVE}，而不是直接调用此类中的方法。
 * 处理结果通过本地广播发送。
 */
public class Audio154702_PlaylistManager extends IntentService {

    /**
     * 广播动作：从文件加载播放列表成功时发送。包含： {@link #EXTRA_FILENAME} 和 {@link #EXTRA_PLAYLIST_ID}。
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * 广播动作：从文件加载播放列表但未能得到Playlist实例时发送。包含： {@link #EXTRA_STATUS} 和 {@link #EXTRA_FILENAME}。
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * 广播动作：播放列表展开成功时发送。包含： {@link #EXTRA_PLAYLIST_ID}。
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * 广播动作：加载、展开或保存出错或被取消时发送。包含： {@link #EXTRA_STATUS}，以及可选的 {@link #EXTRA_FILENAME} 和 {@link #EXTRA_PLAYLIST_ID}。
     */
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * 广播动作：当播放列表保存到文件时发送。包含： {@link #EXTRA_FILENAME}。
     */
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * 动作操作：加载播放列表文件。动作中包含： {@link #EXTRA_FILENAME} 和 {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * 动作操作：取消此服务中所有正在进行的任务。
     */
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * 动作操作：展开播放列表。动作中包含： {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
     * {@link #EXTRA_TRACK_TYPES_RES_ID}, {@link #EXTRA_FILENAME} 和 {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * 动作操作：将共享播放列表保存到文件。动作中包含： {@link #EXTRA_FILENAME}.
     */
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * 当前状态的名称。包括在 {@link #BROADCAST_PLAYLIST_NOT_LOADED} 和 {@link #BROADCAST_ERROR} 意图中。
     */
    static final String EXTRA_STATUS = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.STATUS";

    /**
     * 播放列表的文件名。包括在 {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED}, {@link #BROADCAST_PLAYLIST_SAVED},
     * 和 {@link #BROADCAST_ERROR} 意图中。还包括在动作意图 {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} 和 {@link #ACTION_SAVE} 中。
     */
    static final String EXTRA_FILENAME = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILENAME";

    /**
     * 播放列表的ID。包括在 {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED} 和 {@link #BROADCAST_ERROR} 意图中。
     */
    static final String EXTRA_PLAYLIST_ID = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 加载播放列表文件的最长时间（以毫秒为单位）（默认= 1天）。包含在操作意图 中： {@link #ACTION_LOAD}.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 要扩展的播放列表项的文件数组资源ID。包含在操作意图中： {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_FILES_RES_ID = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.FILES_RES_ID";

    /**
     * 要扩展的播放列表项的标题数组资源ID。包含在操作意图中： {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_TITLES_RES_ID = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * 要扩展的播放列表项的描述文字数组资源ID。包含在操作意图中： {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * 要扩展的播放列表项的轨道类型数组资源ID。包含在操作意图中： {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 展开播放列表后保存播放列表。包含在操作意向中： {@link #ACTION_EXPAND}.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 唯一的共享Playlist实例。
     */
    private static Playlist sharedPlaylist = null;

    /*** 加载或保存播放列表内容时由此实例使用的加载器实例。 */
    private volatile Playlist.Loader storage = null;

    /*** 展开播放列表时由此实例使用的展开器实例。 */
    private volatile Playlist.Expander expander = null;

    /*** 收到 {@link #ACTION_CANCEL} 请求时设为true。 */
    private volatile boolean cancelled = false;

    /*** 用于发送播放列表状态事件意图的本地广播管理器。 */
    private LocalBroadcastManager broadcastManager = null;

    /*** 播放列表任务的当前状态。 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * 构造一个新的实例。
     */
    public Audio154702_PlaylistManager() {
        // The name given to IntentService is used to name its worker thread.
        super("Audio154702_PlaylistManager");
    }

    /**
     * 创建一个 {@code Intent}，用于通过 {@link ContextWrapper#startService} 让服务从文件加载播放列表。
     * @param context 正在创建操作意图的上下文。
     * @param playlistFileName 播放列表的文件名。
     * @return 加载播放列表的后台任务的意图。
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // The explicit component makes the intent target this service; no data URI is attached.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio154702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // Zero turns off the age check, because loadPlaylist compares ages only when maxAgeMillis
        // is above zero. If the extra is missing, onHandleIntent uses a one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = never stale
        return intent;
    }

    /**
     * 从文件加载播放列表。
     * @param playlistFileName 指定播放列表来源的文件名。
     * @param maxAgeMillis 播放列表文件的最大年龄（毫秒）。
     * @return 加载的播放列表实例，或 {@code null} 如果加载失败。
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new Loader is stored in the volatile field for each call, so onStartCommand and
        // onDestroy can cancel the one now running.
        storage = new Playlist.Loader();
        if(storage != null) {
            try {
                // Age is measured from the moment the load starts, not from when it ends.
                long start = System.currentTimeMillis();
                storage.load(this, playlistFileName);
                // If the loader was cancelled or failed without throwing, the playlist stays null
                // and the status stays LOADING as set by the caller.
                if(!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: start = 100,000 and timestamp = 40,000 give age 60,000. This is
                    // stale when maxAgeMillis is 50,000, and fresh when it is 0 or 86,400,000. A
                    // timestamp later than start gives a negative age, which also counts as stale.
                    long age = start - storage.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // 文件已过期
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only on a fresh load, before
                        // onHandleIntent runs its cancel check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * 从SharedPreferences读取持久保存的状态。
     * @param context 要从中检索状态的上下文。
     * @return PlaylistStatus的实例。
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        String key = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in writeStatus, or the status written there
        // would not be read back.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154702.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(key)) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant. The default argument only applies if the key vanishes between contains and
            // getString.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * 获取此类动作与广播名称所用的前缀。
     * @return 前缀 {@code String}。
     */
    public static String getPrefix() {
        // The trailing dot is needed because each action and broadcast constant appends a suffix
        // such as "action.LOAD" directly.
        return "com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154702.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that ACTION_EXPAND expands and ACTION_SAVE writes. The service
     * itself also assigns it after a successful load or expansion.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * 将播放列表保存到指定文件中。
     * @param playlist 播放列表实例
     * @param playlistFileName 播放列表将保存为的文件的文件名。
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, a null name or an empty name skips the write and falls through to the
        // ERROR_SAVING path below.
        if(playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new Loader wraps the given playlist and takes the storage field. While the
            // status is SAVING, onDestroy leaves it alone.
            storage = new Playlist.Loader(playlist);
            if(storage != null) {
                try {
                    storage.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                    // Returning here keeps a successful save from reaching the error tail below.
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid input or an IOException. The error broadcast carries the file name
        // but no playlist ID.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * 更新 {@link #status} 并将其持久保存。
     * @param status 新的状态值。
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The in-memory field feeds the broadcasts, and the stored copy feeds readStatus. Callers
        // must therefore set the status before calling broadcastError, which reports the field.
        writeStatus("STATUS", status);
    }

    /**
     * 在播放列表另存为文件后，通过 {@code broadcastManager} 发送通知。
     * @param playlistFileName 该播放列表已保存到的文件的名称。
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 在 {@link android.content.SharedPreferences} 中以给定键写入指定值，替换先前存储的任何值。
     * @param key 与要写入的值关联的名称。
     * @param value 要写入的值。
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123.Audio154702.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously before returning, so a readStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * 广播一个让消费者知道特定错误的意图。
     *
     * @param playlistFileName 生成此错误的播放列表文件的名称。
     * @param playlistId       生成此错误的播放列表的ID。
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name sent is whatever setStatus last stored, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 检索当前共享播放列表实例。
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * 验证播放列表是否正在进行扩展。
     */
    static boolean isExpanding(ContextWrapper context) {
        // The stored status is read rather than an instance field, so this works from any
        // component holding a ContextWrapper.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * 确定当前播放列表是否正在加载或扩展。
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status once, so both comparisons use the same value.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * 确定当前播放列表是否正在保存或扩展。
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Like isLoadingOrExpanding, but matches SAVING instead of LOADING.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * {@inheritDoc}创建服务后获取本地广播管理器。
     */
    @Override
    public void onCreate() {
        // The broadcast manager must be ready before any onHandleIntent call, because every result
        // path sends through it. IntentService delivers intents only after onCreate returns.
        super.onCreate();

        // 获取到本地广播管理器的句柄
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}销毁服务之前，停止正在进行的加载器和展开器任务。
     */
    @Override
    public void onDestroy() {
        // 停止所有加载与扩展任务
        if(status != PlaylistStatus.SAVING) {
            // A save in progress is left running; only loads are cancelled here.
            if(storage != null) {
                if(storage.isRunning() || storage.isPending()) {
                    // The loader is cancelled by setting its mode field directly, the same way
                    // onStartCommand does it.
                    storage.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                // An expander is cancelled whatever the current status is.
                expander.cancel();
            }
        }

        // The superclass onDestroy is called last, after the running tasks have been signalled.
        super.onDestroy();
    }

    /**
     * {@inheritDoc}处理加载、扩展和保存请求，并广播结果。
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips every branch and ends at the final return without any broadcast.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a missing or empty name
                // ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, files older than one day count as stale;
                // createLoadIntent always sets 0 instead.
                final long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 默认= 1天
                if(playlistFileName != null && !"".equals(playlistFileName)) {
                    // The cancel check after this call also looks at the expander, so an expander
                    // cancelled earlier by this instance turns a finished load into
                    // CANCELLED_LOADING.
                    Playlist playlist = loadPlaylist(playlistFileName, playlistMaxAgeMillis);

                    // 若已取消，则报告取消加载并退出
                    if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }

                    if(playlist != null) {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getSharedPlaylist get the new one.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                        // or still LOADING if the loader failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // The error broadcast for a missing file name may carry a null name, which
                    // broadcastError then leaves out.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when there is no shared playlist, so isExpanding
                // reports true until this request ends.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so every step below uses the same
                // playlist even if setSharedPlaylist runs meanwhile.
                Playlist sharedPlaylist = Audio154702_PlaylistManager.sharedPlaylist;
                if(sharedPlaylist != null) {
                    String sharedPlaylistId = sharedPlaylist.id;
                    // All four resource IDs must be supplied. A missing extra reads as 0, and
                    // Resources.getStringArray rejects it by throwing Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here. With the flag true and no file name,
                    // savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            !"".equals(saveFileName) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // 若已取消，则报告取消扩展
                    if(cancelled) {
                        // This check runs before any work, so a request queued after a cancel
                        // reports cancellation without reading resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylist.id);
                        return;
                    } else if(sharedPlaylist != null) {

                        // 用资源数组展开当前播放列表
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander starts from the shared playlist's ID and name and
                            // copies its remaining metadata next. The expanded result is then
                            // built from the four resource arrays.
                            expander = new Playlist.Expander(sharedPlaylist.id, sharedPlaylist.name);
                            if(expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = sharedPlaylist.description;
                                expander.author = sharedPlaylist.author;
                                expander.category = sharedPlaylist.category;
                                expander.version = sharedPlaylist.version;
                                expandedPlaylist = expander.expand(
                                        filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // 展开器被取消时，报告取消而不是一般的失败状态。
                    if(expander != null && expander.isCancelled()) {
                        // Cancellation during expansion is reported as CANCELLED_EXPANDING rather
                        // than ERROR_EXPANDING, and the shared playlist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                        return;
                    }

                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // the static field is replaced only a few lines below.
                        AudioService.onPlaylistExpanded(sharedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one before the broadcast,
                            // so receivers reading getSharedPlaylist see it.
                            Audio154702_PlaylistManager.sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // 如果应在展开后保存播放列表到文件中，请立即保存。
                        if(saveAfterExpanding) {
                            // The status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, and a second broadcast follows the expansion
                            // broadcast.
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        // A null result, for example from missing Resources, is reported with the
                        // original playlist ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sharedPlaylistId);
                    }
                    return;
                } else {
                    // With no shared playlist to expand, the error carries neither a file name nor
                    // an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING is stored before the input is checked, so a null playlist or bad name
                // moves it on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The save writes whatever playlist is shared at this moment, which may be null if
                // no load or expansion has succeeded.
                savePlaylist(Audio154702_PlaylistManager.sharedPlaylist, playlistFileName);
                return;
            } else if(ACTION_CANCEL.equals(action)) {
                // 没做 - 由onStartCommand()处理
            }
        }

        // ACTION_CANCEL and any unknown action end here without a broadcast.
        return;
    }

    /**
     * {@inheritDoc}在服务处理请求之前，处理取消操作的意图。     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so later LOAD and EXPAND requests handled by this instance
            // are reported as cancelled.
            cancelled = true;
            if(storage != null) {
                storage.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stopSelf without a start ID ends the service even when other intents are still
            // queued.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
