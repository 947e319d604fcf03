/*
 * Keeps an in-memory map from audio URIs to cached files for one selected cache file, and runs
 * download, load, save and update work by starting helper services and handling their local
 * broadcasts. Public methods such as enqueueDownload, deleteItem and setCurrentFilename change the
 * map and start that work. Four inner receivers take the results back, update item states and
 * re-broadcast them under AudioCache actions. A download counter keeps the service in the
 * foreground until every counted download ends, then saves the map if it changed. Maps for other
 * cache files sit in a static registry keyed by file name.
 */
package com.mivorio.dev710560.app880775;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    /**
     * startForeground and every progress update use this same id, so each update replaces the one
     * ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Names the cache file whose map is held in cache. Downloader broadcasts that carry this name
     * in AUDIO_CACHE_FILENAME are applied to the current map. It stays empty until
     * setCurrentFilename or switchCache picks a file.
     */
    private String currentFilename = "";
    /**
     * Holds a load that was requested while the same file was being saved. The saver receiver
     * starts that load once the save finishes, is cancelled or fails.
     */
    private String pendingFilename = "";
    /**
     * Names the file with a save in flight. startSaver uses it to drop a duplicate request, and
     * the saver receiver uses it to ignore broadcasts about other files. It is emptied when the
     * matching outcome arrives.
     */
    private String savingFilename;
    /**
     * Names the file with a plain (non-merge) load in flight. startLoader sets it, and loader
     * outcomes for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Set on every status change and after each load or merge. hasChanged compares it with
     * lastSaveTime to decide whether the map still needs saving.
     */
    private long lastUpdateTime;
    /**
     * Advanced only when the saver reports SAVED. A cancelled or failed save leaves it behind
     * lastUpdateTime, so the next conditional save runs again.
     */
    private long lastSaveTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts the downloads that hold the service in the foreground. Only enqueueDownload raises
     * it, and decrementActive lowers it and never lets it go below zero.
     */
    private int activeDownloads;
    /**
     * Holds the URIs this service is waiting on. The receivers check it to tell whether a finished
     * download was counted in activeDownloads. It is null whenever it would be empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns deletions started by a map into DELETED or ERROR broadcasts. The same listener is
     * reattached to every map taken from the registry, so those maps report through this service.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer builds a map before onCreate runs. onCreate replaces it only when it
     * is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    private CacheBinding.StatusListener listener;

    /**
     * Static, so it outlives any one service instance. registerCache creates it lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Applies FileDownloader results to the map. A broadcast counts only when it carries the
     * current cache file name or when the map reports its URI as downloaded. Membership in the
     * pending set then decides whether the download counter goes down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.AUDIO_CACHE_FILENAME");
            // Compares in this order so that a missing extra yields false instead of a null
            // dereference.
            boolean isForCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.mivorio.dev710560.app880775.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
                // An empty or missing URI is ignored, as is a URI tagged with another cache file
                // that the current map does not report as downloaded.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // The pending set keeps one entry per URI, so repeated DOWNLOADING broadcasts
                    // for the same URI add nothing new.
                    addPendingDownload(fromUri);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            if ("com.mivorio.dev710560.app880775.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.TO_PATH");
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay PendingIntent is sent only when both the flag and the intent
                    // are present. A cancelled PendingIntent is swallowed, so the rest of the
                    // handling still runs.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // This must be read before removePendingDownload, which would make
                    // isPendingDownload false. Example: a download is queued under "a.cache", then
                    // the user switches to "b.cache". When its broadcast arrives, its URI is still
                    // pending, so the count taken in enqueueDownload is released. A URI that is
                    // neither current nor pending leaves the counter untouched.
                    boolean canDecrement = isForCurrent || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (canDecrement) decrementActive();
                }
                // A download tagged with another cache file goes to the updater, so that file's
                // record gets the result. This runs even when the check above failed. startUpdater
                // does nothing when the file name, URI or path is null or empty.
                if (!isForCurrent) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.TO_PATH");
                    startUpdater(audioCacheFilename, fromUri, toPath, intent);
                }
            } else if ("com.mivorio.dev710560.app880775.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.isDownloaded(fromUri))) {
                    // Missing byte counts default to 0. Both values are narrowed to int for the
                    // progress bar.
                    long progress = intent.getLongExtra("com.mivorio.dev710560.app880775.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev710560.app880775.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // Only the last path segment is shown as the notification text.
                        filename = baseName(toPath);
                    }

                    // Reuses the shared builder, so the title, icon and flags set in
                    // getNotificationBuilder stay and only the text and progress change.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if ("com.mivorio.dev710560.app880775.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean canDecrement = isForCurrent || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    if (canDecrement) decrementActive();
                } else if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActive();
                }
            } else if ("com.mivorio.dev710560.app880775.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded in the FILE extra. Without one,
                    // broadcastLoadError sends the same action with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev710560.app880775.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastLoadError();
                    }

                    boolean canDecrement = isForCurrent || isPendingDownload(fromUri);
                    removePendingDownload(fromUri);
                    if (canDecrement) decrementActive();
                } else if (isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    decrementActive();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED broadcast either merges a preloaded file
     * (MERGE_AND_DELETE) or completes the load of the current file. Other outcomes are reported
     * only for the file named in loadingFilename, and errors on a merge load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false when the file is the current one or has no
                        // registered map. In that case nothing is broadcast and lastUpdateTime
                        // stays unchanged.
                        if (mergeAndDelete(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With doLoad true, if the registered map for this file is a different
                        // object from the one in memory, the in-memory entries are merged into it
                        // before it becomes current.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marking the map as changed makes the next saveCacheIfChanged write the
                        // merged result.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Marks the preload source as missing so that preloadCache skips it later.
                    // loadingFilename is left alone because merge loads never set it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastLoadError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastLoadError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFilename. Each of the three
     * outcomes clears that name and then starts any load that was deferred behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    // This must be cleared before startLoader runs. startLoader defers any file
                    // equal to savingFilename, so with the old value a pending load of the same
                    // file would be deferred again and never start.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastLoadError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of startUpdater hand-offs. The counter goes down only for keys still in the
     * pending set, so a key already settled by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    if (isPendingDownload(fileKey)) {
                        removePendingDownload(fileKey);
                        broadcastDownloaded(fileKey, toPath);
                        decrementActive();
                    } else {
                        // DOWNLOADED is still broadcast for keys that are not pending, so
                        // listeners learn about the file even when no count was held for it.
                        broadcastDownloaded(fileKey, toPath);
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    if (isPendingDownload(fileKey)) {
                        removePendingDownload(fileKey);
                        decrementActive();
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    if (isPendingDownload(fileKey)) {
                        removePendingDownload(fileKey);
                        decrementActive();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every status change in the map bumps lastUpdateTime so that hasChanged sees unsaved work. It
     * then broadcasts STATUS_CHANGE with the state's enum name and forwards the change to listener
     * when one is set.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev710560.app880775.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev710560.app880775.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(i);
            if (listener != null) listener.onStatusChanged(filename, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id "audio_cache" must match
        // the one used in getNotificationBuilder, or the foreground notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The status listener is attached here, and again in switchCache and mergeAndDelete
        // whenever another map becomes current.
        cache.statusListener = statusListener;

        // Each receiver is registered once per instance. LocalBroadcastManager delivers only
        // broadcasts sent inside this app's process.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev710560.app880775.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev710560.app880775.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev710560.app880775.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Each instance starts with no save in flight, so the first save request is never
                // mistaken for a duplicate.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev710560.app880775.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev710560.app880775.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so helper broadcasts that arrive during teardown no longer
        // touch the map.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save has to start before cache is set to null, because startSaver does nothing for a
        // null map.
        saveCacheIfChanged();
        if (cache != null) {
            // Listeners are detached because the map may stay in the static registry. Left
            // attached, it would keep calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up and needs no further work; SET_ITEM does nothing in
        // this method.
        if (action.equals("com.mivorio.dev710560.app880775.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev710560.app880775.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
            // Without a FILENAME extra, the current file is used. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the last SAVED.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev710560.app880775.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev710560.app880775.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev710560.app880775.AudioCache.action.DELETE")) {
            // DELETE reads its key from the FROM_URI extra.
            String toUri = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.FROM_URI");
            deleteItem(toUri);

        }
        // START_NOT_STICKY means Android does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Expects a non-null filename, since length() is called on it. It skips files marked not found
     * and the current file. Otherwise it asks the loader for a merge load, whose LOADED broadcast
     * leads to mergeAndDelete.
     */
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean not_found = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Reads the "notfound_" key that markNotFound writes for the same name.
                    not_found = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!not_found && !filename.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev710560.app880775.extra.FILENAME", filename);
                i.putExtra("com.mivorio.dev710560.app880775.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    // hands a file downloaded for another cache file over to the updater service
    private void startUpdater(String audioCacheFilename, String fileKey, String filename, Intent downloadIntent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
        if (fileKey == null || fileKey.isEmpty()) return;
        if (filename == null || filename.isEmpty()) return;
        Intent updateStart = new Intent("com.mivorio.dev710560.app880775.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Copies every downloader extra, autoplay included, then overrides the three values the
        // updater reads.
        if (downloadIntent != null) updateStart.putExtras(downloadIntent.getExtras());
        updateStart.putExtra("com.mivorio.dev710560.app880775.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateStart.putExtra("com.mivorio.dev710560.app880775.extra.KEY", fileKey);
        updateStart.putExtra("com.mivorio.dev710560.app880775.extra.PATH", filename);

        // On API 26 and later the started service must call startForeground promptly. On older
        // versions ContextCompat falls back to startService.
        ContextCompat.startForegroundService(this, updateStart);
    }

    /**
     * Expects a non-null filename. An empty name or the current name does nothing. Example: with
     * "a.cache" current and "b.cache" requested, the map is registered and saved under "a.cache",
     * then switchCache picks up "b.cache" without merging. With no current file, switchCache
     * merges the in-memory entries into any map already registered for "b.cache".
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // Registering first keeps the old map reachable through findCache, so
                        // switching back to it reuses the same object.
                        registerCache(currentFilename, cache);
                        // should we delay this work?
                        saveCache(currentFilename);
                        switchCache(filename, false);
                    } else {
                        switchCache(filename, true);
                    }
                }
            } else {
                // Reached after onDestroy has cleared cache; a map is picked for the file without
                // any merge.
                switchCache(filename, false);
            }
        }
    }

    /**
     * Returns true when the URI is already pending, is served from the cache, or has its download
     * started. Returns false when there is no map, the URI is empty, or caching is disabled.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning before the increment keeps at most one count per pending URI.
        if (isPendingDownload(fromUri)) return true; // already added
        // start a foreground notification to show that work is happening
        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        // increment active downloads count
        activeDownloads++;
        // The counter rises before startForeground. Every exit that does not leave the URI pending
        // calls decrementActive to undo it. Example: count 0 becomes 1; on a cache hit
        // decrementActive brings it back to 0, saves if changed and leaves the foreground.
        startForeground(NOTIFICATION_ID, n);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // When the file is cached and still on disk, the entry is set to READY and
            // ALREADY_IN_CACHE is broadcast instead of downloading; autoplay plays it.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                    // A cached track plays at once, and nothing is left to download.
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                    decrementActive();
                    return true;
                }
            }
            // download the file
            if (CacheSettings.isCacheEnabled()) {
                // The entry is marked QUEUED and given a fresh path inside the map's directory
                // before the downloader starts, so TO_PATH is read back through getPath.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String toUri = cache.newPath(fromUri);
                cache.setPath(fromUri, toUri);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", cache.getPath(fromUri));
                i.putExtra("com.mivorio.dev710560.app880775.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file name. When the result arrives, the
                // downloader receiver uses this tag to decide between the current map and the
                // updater.
                i.putExtra("com.mivorio.dev710560.app880775.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.mivorio.dev710560.app880775.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) i.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument affects only the cached-file check above; the downloader
                // is always sent OVERWRITE false.
                i.putExtra("com.mivorio.dev710560.app880775.extra.OVERWRITE", false);
                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev710560.app880775.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(i);
                // Added only after startService. The downloader's DOWNLOADING broadcast adds the
                // same URI again, which has no effect.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is empty, or caching is disabled. The count taken
        // above is undone and false is returned.
        decrementActive();
        return false;
    }

    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for entries in QUEUED or DOWNLOADING state. The counter and pending set
     * are settled later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev710560.app880775.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev710560.app880775.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.mivorio.dev710560.app880775.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Returns false when there is no map, the name is empty, caching is disabled or the entry is
     * not cached. Returns true when the path is empty, the file is already gone, or an async
     * delete has started, so true does not mean the delete succeeded.
     */
    public final boolean deleteItem(final String filename) {
        boolean result;

        if (cache == null || filename == null || filename.length() <= 0 || !CacheSettings.isCacheEnabled() || !cache.isCached(filename)) {
            result = false;
        } else {
            final String path = cache.getPath(filename);
            if (path == null || path.length() <= 0) {
                result = true;
            } else {
                File file = new File(path);
                if (file.exists()) {
                    // The map is captured at call time, so the async result lands in that map even
                    // if cache is switched or cleared before the task ends.
                    final AudioCacheMap map = cache;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setFlag(filename, false);
                                map.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastError(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    result = true;
                } else {
                    // The file is already gone, so the flag and status are reset at once. This
                    // path sends no DELETED broadcast.
                    cache.setFlag(filename, false);
                    cache.setStatus(filename, CacheItem.CacheState.READY);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * This setter and the ones below apply nothing when cache is null, as it is after onDestroy.
     */
    public final void setItemProgress(String fromUri, int value) {
        if (cache != null) {
            cache.setValue(fromUri, value);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) {
            cache.setFlag(fromUri, flag);
        }
    }

    /**
     * These getters also cope with a null cache, returning CacheItem.empty(), false or an empty
     * path.
     */
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getEntry(fromUri) : CacheItem.empty();
    }

    public final boolean isItemDownloaded(String fromUri) {
        return cache != null ? cache.isDownloaded(fromUri) : false;
    }

    public final boolean isItemCached(String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    /**
     * Built once and reused for every update. setOnlyAlertOnce keeps progress updates from
     * alerting again, and setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String filename) {
        // The ArraySet is created only when the first URI is added.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(filename);
    }

    private void removePendingDownload(String filename) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(filename);
            // The set is dropped once it is empty; isPendingDownload treats a null set as empty.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two counted downloads give a count of 2. The first one ending leaves 1, and the
     * notification stays. The second brings it to 0, which saves if changed and calls
     * stopForeground(true) to remove the notification. Extra calls are held at 0.
     */
    private void decrementActive() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Empty or null names are ignored. A null map removes the entry, and a new map replaces any
     * earlier one under the same name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }  else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, and for an unknown
     * name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }

    /**
     * Example: "/data/x/song.mp3" gives "song.mp3", and "C:\x\song.mp3" gives "song.mp3".
     * Backslashes are searched only when the name has no forward slash.
     */
    private static String baseName(String filename) {
        if (filename == null) return "";
        int index = filename.lastIndexOf('/');
        if (index < 0) index = filename.lastIndexOf('\\');
        if (index >= 0) filename = filename.substring(index+1);
        return filename;
    }

    /**
     * Both timestamps start at 0, so a new instance reports no change. Any status change after the
     * last successful save makes this true.
     */
    private boolean hasChanged() {
        return (lastUpdateTime > lastSaveTime);
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves under currentFilename; startSaver ignores an empty name.
     */
    private void saveCacheIfChanged() {
        boolean changed = hasChanged();
        if (changed) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * For a file with no registered map, a new empty map is registered and its load is started,
     * and the loader's LOADED broadcast finishes the job. For a registered file, listeners are
     * reattached and, when doLoad is set and the maps differ, the current entries are merged in.
     * In both cases currentFilename changes last.
     */
    private void switchCache(String filename, boolean doLoad) {
        AudioCacheMap targetCache = findCache(filename);
        if (targetCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            targetCache.deleteListener = deleteListener;
            targetCache.statusListener = statusListener;
            if (doLoad && cache != null && targetCache != cache) {
                targetCache.mergeFrom(cache);
            }
            cache = targetCache;
        }
        currentFilename = filename;
    }

    /**
     * Runs only for a registered file that is not the current one. The current map is merged into
     * that file's map, which then becomes current. Its stored file is deleted, it is marked not
     * found, and its registry entry is dropped. Returns false otherwise, so no LOADED broadcast
     * follows.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap other_map = findCache(filename);
                if (other_map != null) {
                    if (other_map != null) {
                        other_map.deleteListener = deleteListener;
                        other_map.statusListener = statusListener;
                        if (other_map != cache && cache != null) {
                            other_map.mergeFrom(cache);
                        }
                        cache = other_map;
                        // The merged map is registered under the current file name, so findCache
                        // returns it for that name.
                        registerCache(currentFilename, cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete result is not checked.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                            }
                        });
                        task.execute(path);
                    }
                    // The mark stops preloadCache from asking for this file again, and removing
                    // the entry stops findCache from returning the map under the old name.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                        cacheRegistry.remove(filename);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * apply() writes to disk in the background, but later reads through the same SharedPreferences
     * see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A load for the file being saved is deferred in pendingFilename. A load for the file already
     * loading is ignored. Example: while "a.cache" is saving, startLoader("a.cache") only sets
     * pendingFilename, and the saver receiver runs it after SAVED.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(savingFilename)) {
                pendingFilename = filename;
            } else if (!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev710560.app880775.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(i);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts. A request for a file that
     * is already being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null &&
                key != null && pendingDownloads.contains(key));
    }

    final void broadcastLoaded(final String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app880775.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(final String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app880775.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Uses the same ERROR action as broadcastError but with an empty FILE and no ERROR_MESSAGE, so
     * receivers tell the two apart by their extras.
     */
    final void broadcastLoadError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app880775.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(final String fromUri, final String toUri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", toUri);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(final String fromUri, final String toUri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev710560.app880775.extra.TO_PATH", toUri);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastError(String filename, String error_message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app880775.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE", error_message);
        i.putExtra("com.mivorio.dev710560.app880775.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
    }
}
