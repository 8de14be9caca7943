/*
 * Keeps one in-memory map of audio items per cache file, registers each map by its file key in a
 * static registry, and drives helper services through intents: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads for maps that are not current. Public calls such as download, delete and setCurrent
 * start those services, and the services' local broadcasts come back to four inner receivers,
 * which update the current map and re-broadcast this service's own BROADCAST_* actions. The
 * current map and key, the pending-download set, the foreground count and the change and save
 * timestamps are state that the public methods and all receivers share. onCreate must run before
 * anything else, because it creates the broadcast manager and registers the receivers. A save
 * starts when the last foreground download ends or the service is destroyed, if a status change is
 * newer than the last completed save.
 */
package com.cyrirex;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements AudioCacheController {

    /**
     * Each of these forwarding methods is a no-op when currentMap is null, which in this class
     * happens only after onDestroy has run.
     */
    public final void updateProgress(String saveAs, int progress) {
        if(this.currentMap != null)
            this.currentMap.setProgress(saveAs, progress);
    }

    public final void setStatusWithProgress(final String saveAs, final int min_progress, final CacheItem.Status status) {
        if(this.currentMap != null)
            this.currentMap.setStatusWithProgress(saveAs, min_progress, status);
    }

    public final void setStatus(final String saveAs, final CacheItem.Status status) {
        if(this.currentMap != null)
            this.currentMap.setStatus(saveAs, status);
    }

    /**
     * Sent both for downloads this service handled itself and for downloads that AudioCacheUpdater
     * reports as saved.
     */
    final void broadcastDownloaded(String saveAs, String savepath) {

        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, saveAs);
        i.putExtra(EXTRA_TO_PATH, savepath);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Pinning is the map's saved flag; download skips refetching an item only while that flag is
     * set and its file still exists.
     */
    public final void setPinned(final String saveAs, final boolean pinned) {
        if(this.currentMap != null)
            this.currentMap.setSaved(saveAs, pinned);
    }

    // number of downloads keeping the service in the foreground
    private int foregroundCount;

    /**
     * Each accepted download increments the count and re-posts the same notification id, so every
     * concurrent download shares one foreground notification. The receivers decrement the count
     * once per finished download and call stopForeground only when it reaches zero.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(NOTIFICATION_AUDIO_DOWNLOAD, notification);
    }

    /**
     * The same id is used by startForeground and by progress updates, so progress replaces the
     * foreground notification instead of adding a second one.
     */
    public static final int NOTIFICATION_AUDIO_DOWNLOAD = R.id.audio_download_notification;

    /**
     * Returns true when the key is already pending, when a saved copy already exists, or when a
     * download has been started; returns false for a null map, an empty key or no network.
     * Example: a saved item whose file exists with overwrite false gives status READY, an
     * ALREADY_IN_CACHE broadcast and true, with no network check at all.
     */
    public final boolean download(String saveAs, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // The pending check comes before the null and empty checks, so a repeated request for a
        // key already in flight returns true without touching the map or starting a second
        // download.
        if(isPending(saveAs)) {
            return true;
        }

        if(this.currentMap == null
                || saveAs == null || saveAs.length() == 0) {
            return false;
        }
        // Both the saved flag and the file must hold; a saved item whose file has vanished falls
        // through and is downloaded again.
        if(!overwrite && this.currentMap.isSaved(saveAs)) {
            String path = this.currentMap.getPath(saveAs);
            if( new File(path).exists() ) {
                this.currentMap.setStatus(saveAs, CacheItem.Status.READY);
                broadcastAlreadyInCache(saveAs, path);
                return true;
            }
        } // if

        // The network check comes after the cache shortcut, so cached items still succeed while
        // offline.
        if(!NetworkChecker.isAvailable()) {
            return false;
        }

        // Setting QUEUED goes through the status listener, which stamps lastChangeTime and
        // broadcasts STATUS_CHANGE. The directory is created before createPath builds a path
        // inside it, and the mkdirs result is not checked.
        this.currentMap.setStatus(saveAs, CacheItem.Status.QUEUED);
        (new File(this.currentMap.getDirectory())).mkdirs();
        String savepath = this.currentMap.createPath(saveAs);
        this.currentMap.setPath(saveAs, savepath);

        // The current cache key travels with the download, so FileDownloaderReceiver can compare
        // it with the key current when the result arrives and decide which map the result belongs
        // to.
        Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
        downloadServiceIntent.putExtra(EXTRA_FROM_URI, saveAs);
        downloadServiceIntent.putExtra(EXTRA_TO_PATH, this.currentMap.getPath(saveAs));
        downloadServiceIntent.putExtra("com.cyrirex.extra.ACCEPT_HEADER", "audio/*");
        downloadServiceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        downloadServiceIntent.putExtra("com.cyrirex.extra.AUDIO_CACHE_FILENAME", this.currentKey);
        downloadServiceIntent.putExtra("com.cyrirex.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplay_intent != null) {
            downloadServiceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay_intent);
        }
        downloadServiceIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadServiceIntent.putStringArrayListExtra("com.cyrirex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // The shared builder is reused, so only the content text is reset here; progress
        // broadcasts later replace it with the file name.
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();

        // The count goes up once per accepted download, which matches the single decrement made
        // when that download's DOWNLOADED, CANCELLED or ERROR broadcast is handled as current or
        // pending.
        startForegroundNotification(notification);

        this.startService(downloadServiceIntent);
        // Marking the key pending makes later calls for it return true at the top of this method
        // until a result broadcast removes it.
        this.addPending(saveAs);

        return true;
    } // download

    /**
     * Uses no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadDefault(String saveAs) {
        return download(saveAs, false, false, null);
    } // downloadDefault

    /**
     * Sends a CANCEL intent to FileDownloader only while the item is QUEUED or DOWNLOADING. The
     * map is not changed here; the status becomes CANCELLED only when the downloader's CANCELLED
     * broadcast is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String saveAs) {
        if(this.currentMap == null
                || saveAs == null || saveAs.length() == 0) {
            return;
        }
        CacheItem.Status status = this.currentMap.getStatus(saveAs);
        if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent downloadServiceIntent = new Intent(
                    "com.cyrirex.FileDownloader.action.CANCEL", null, this.getApplicationContext(),
                    FileDownloader.class);
            downloadServiceIntent.putExtra(EXTRA_FROM_URI, saveAs);
            downloadServiceIntent.putExtra("com.cyrirex.extra.TIMESTAMP", System.currentTimeMillis());
            downloadServiceIntent.putExtra("com.cyrirex.extra.AUDIO_CACHE_FILENAME", this.currentKey);

            this.startService(downloadServiceIntent);
        }
    } // cancelDownload



    /**
     * Null-safe, because pendingDownloads is set back to null whenever it becomes empty.
     */
    final boolean isPending(String saveAs) {
        return (pendingDownloads != null && saveAs != null && pendingDownloads.contains(saveAs));
    }
    /**
     * Lazily creates the set; adding a key that is already present leaves one copy, so a
     * DOWNLOADING broadcast for a key that download() already added does no harm.
     */
    private void addPending(String saveAs) {
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(saveAs);
    }

    /**
     * Returns false when there is no map, the key is empty, the network is unavailable or the item
     * is not saved. Otherwise it returns true at once, even though deleting an existing file runs
     * asynchronously and may fail later, which is reported through BROADCAST_ERROR. An empty
     * stored path also gives true with nothing changed.
     */
    public final boolean delete(final String saveAs) {
        if(this.currentMap == null
                || saveAs == null || saveAs.length() == 0
                || !NetworkChecker.isAvailable() || !this.currentMap.isSaved(saveAs)) {
            return false;
        }
        String path = this.currentMap.getPath(saveAs);
        if(path != null && path.length() > 0) {
            if( (new File(path)).exists()) {
                // The success callback clears the saved flag, sets READY and broadcasts DELETED
                // with the path; a failure leaves the item marked saved and broadcasts an error
                // message naming the path.
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            AudioCacheService.this.currentMap.setSaved(saveAs, false);
                            AudioCacheService.this.currentMap.setStatus(saveAs, CacheItem.Status.READY);
                            broadcastDeleted(saveAs, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(saveAs, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleter.execute(new String[]{path});
            }
            else {
                this.currentMap.setSaved(saveAs, false);
                this.currentMap.setStatus(saveAs, CacheItem.Status.READY);
            }
        }
        return true;
    } // delete

    /**
     * Always saves the current map, whatever file name is given.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.currentMap);
    } // saveCache

    /**
     * Loads another cache file in merge mode so that its entries and the current entries end up
     * under the current key and the old file is deleted. filename must not be null. Files already
     * marked not found in preferences, and the current key itself, are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if(filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if(preferences != null) {
                isNotFound = preferences.getBoolean(PREFERENCE_NOT_FOUND_PREFIX + filename, false);
            }
            if(!isNotFound && !filename.equals(this.currentKey)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                this.startService(loaderIntent);
            }
        }
    } // mergeAndDelete



    /**
     * Passed to every AudioCacheMap this service creates.
     */
    static final int CAPACITY = 1024;
    static final int getDefaultCapacity() {
        return CAPACITY;
    }

    /**
     * Ignores empty keys and the key already being loaded. currentLoadFilename is set before the
     * service starts, so a duplicate request is dropped until a loader result clears it; this also
     * clears pendingKey when it names the same file.
     */
    final void startLoader(String loaderKey) {
        if(loaderKey != null && loaderKey.length() > 0 && !loaderKey.equals(this.currentLoadFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, loaderKey);
            this.currentLoadFilename = loaderKey;
            this.startService(loaderIntent);
            if(loaderKey.equals(this.pendingKey))
                this.pendingKey = "";
        } // if
    } // startLoader

    /**
     * The map is registered under the key before the saver starts, so getCache can reach it by
     * that key while the save runs. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later and startService below it. A second save for
     * the file already being saved is dropped.
     */
    private void startSaver(String saverKey, AudioCacheMap map) {
        if(saverKey != null && saverKey.length() > 0 && map != null && !saverKey.equals(this.currentSaveFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(saverKey, map);
            saverIntent.putExtra(EXTRA_FILENAME, saverKey);
            this.currentSaveFilename = saverKey;
            ContextCompat.startForegroundService(this, saverIntent);
        } // if
    } // startSaver

    /**
     * Persists a "notfound_" flag for the key, for example "notfound_old" for file "old", so later
     * mergeAndDelete calls skip that file. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String notFoundKey) {
        if(notFoundKey != null && notFoundKey.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putBoolean(PREFERENCE_NOT_FOUND_PREFIX + notFoundKey, true);
                    editor.apply();
                }
            }
        } // if
    } // markNotFound

    /**
     * Static, so registered maps outlive a single service instance for as long as the process
     * lives; the next instance's switchTo finds them and reattaches its listeners.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null cache removes the key, because ConcurrentHashMap rejects null values; empty keys are
     * ignored.
     */
    public static void putCache(String cacheKey, AudioCacheMap cache) {
        if(cacheKey == null || cacheKey.length() == 0)
            return;
        if(caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if(caches == null)
            return;
        if(cache != null)
            caches.put(cacheKey, cache);
        else
            caches.remove(cacheKey);
    } // putCache
    /**
     * Returns null for an empty key, before any map has been registered, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String cacheKey) {
        if(cacheKey == null || cacheKey.length() == 0)
            return null;
        if(caches == null)
            return null;
        return caches.get(cacheKey);
    } // getCache

    /**
     * With no map registered for the key, a new one is created (with withSave, holding the outgoing
     * map's entries), registered and filled later by the loader; its LOADED broadcast calls back
     * here with withSave true. A map that is already registered gets this instance's listeners,
     * because it may still carry those of an earlier service instance. currentKey changes only
     * after currentMap has been replaced.
     */
    private void switchTo(String newCurrentKey, boolean withSave) {
        AudioCacheMap newCache = getCache(newCurrentKey);
        if(newCache == null) {
            AudioCacheMap outgoing = this.currentMap;
            // The constructor wires deleteListener, and statusListener is set right after, so
            // changes to the new map are stamped and broadcast like any other.
            this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
            this.currentMap.statusListener = this.statusListener;
            // With withSave, the entries gathered in the outgoing map are carried into the new
            // placeholder map before the loader fills it.
            if(withSave && outgoing != null)
                this.currentMap.merge(outgoing);
            putCache(newCurrentKey, this.currentMap);
            // load the cache file for the new key
            startLoader(newCurrentKey);
        }
        else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.statusListener;
            // The identity check prevents merging a map into itself, for example when the loader
            // result comes back for the map that is already current.
            if(withSave && this.currentMap != null && newCache != this.currentMap) {
                newCache.merge(this.currentMap);
            }
            this.currentMap = newCache;
        }
        this.currentKey = newCurrentKey;
    } // switchTo

    /**
     * newCurrentKey must not be null, and an empty key is ignored. Re-selecting the current key
     * does nothing. When no key was set yet, the entries gathered so far are merged into the new
     * key's map. Otherwise the outgoing map is registered under its own key and saved, then the
     * switch happens without merging. Example: with key "a" current, setCurrent("b") saves "a",
     * installs an empty map for "b" and starts loading "b".
     */
    public final void setCurrent(String newCurrentKey) {
        if(newCurrentKey.length() > 0) {
            if(this.currentMap != null) {
                if(newCurrentKey.equals(this.currentKey))
                    return;
                // This branch covers a fresh service whose items were added before any cache file
                // was chosen.
                if(this.currentKey == null || this.currentKey.length() <= 0) {
                    switchTo(newCurrentKey, true);
                    return;
                }
                // The outgoing map is registered before it is saved, so a later switch back to the
                // key finds it in memory instead of loading it from disk.
                putCache(this.currentKey, this.currentMap);
                saveCache(this.currentKey);
            } // if
            switchTo(newCurrentKey, false);
        } // if
    } // setCurrent



    private NotificationManager notificationManager;

    /**
     * Built once and then mutated, so the content text and progress set by one build stay on the
     * builder for the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty key means no cache file has been chosen yet; items then live only in the unkeyed
     * current map.
     */
    private String currentKey = "";



    /**
     * Keys of downloads that this service started, or that FileDownloader reported as DOWNLOADING;
     * null rather than empty when none remain.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond stamps: lastChangeTime is set by the status listener and by the loader receiver,
     * lastSaveTime when the saver reports SAVED for the file it was asked to write.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Writes the current map under the current key only when a change is newer than the last
     * completed save; an empty current key is ignored by startSaver.
     */
    private void saveIfChanged() {
        if(isSaveNeeded()) {
            this.startSaver(this.currentKey, this.currentMap);
        }
    } // saveIfChanged

    /**
     * Example: a change at 1500 ms after a save at 1000 ms needs a save; a change and a save both
     * at 1000 ms do not.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    } // isSaveNeeded

    /**
     * Returns an empty string when there is no map, as the other getters below return empty
     * values.
     */
    public final String getCacheDirectory() {
        return (this.currentMap != null)? this.currentMap.getDirectory() : "";
    }



    /**
     * Uses the application context and the channel created in onCreate. OnlyAlertOnce keeps the
     * frequent progress re-posts from alerting again, and Ongoing keeps the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    } // getNotificationBuilder



    public final boolean isLoaded(String saveAs) {
        return (this.currentMap != null)? this.currentMap.contains(saveAs) : false;
    }


    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String saveAs) {
        return (this.currentMap != null)? this.currentMap.getItem(saveAs) : CacheItem.empty();
    }

    public final boolean isSaved(String saveAs) {
        return (this.currentMap != null)? this.currentMap.isSaved(saveAs) : false;
    }

    public final String getFileUrl(String saveAs) {
        return (this.currentMap != null)? this.currentMap.getFileUrl(saveAs) : "";
    }

    public final String getCachedPath(String saveAs) {
        return (this.currentMap != null)? this.currentMap.getPath(saveAs) : "";
    }

    /**
     * Actions handled by onStartCommand; START and SET_ITEM are accepted there and do nothing.
     */
    public static final String ACTION_START = "com.cyrirex.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.cyrirex.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cyrirex.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.cyrirex.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.cyrirex.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.cyrirex.AudioCache.action.DELETE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in the same process get them.
     */
    public static final String BROADCAST_ERROR = "com.cyrirex.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.cyrirex.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.cyrirex.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.cyrirex.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED = "com.cyrirex.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.cyrirex.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.cyrirex.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.cyrirex.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.cyrirex.AudioCache.broadcast.CANCELLED";

    public static final String EXTRA_FILE = "com.cyrirex.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyrirex.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.cyrirex.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.cyrirex.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.cyrirex.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.cyrirex.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.cyrirex.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.cyrirex.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.cyrirex.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cyrirex.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.cyrirex.extra.MERGE_AND_DELETE";

    /**
     * A file's not-found flag is stored in these preferences under the prefix followed by the file
     * name.
     */
    private static final String PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFERENCE_NOT_FOUND_PREFIX = "notfound_";

    /**
     * When non-null, it is called after the STATUS_CHANGE broadcast for every status change.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service uses. Each status change stamps lastChangeTime, so a
     * later saveIfChanged writes the map, and broadcasts the status name with the item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String saveAs, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILE, saveAs);
            broadcastManager.sendBroadcast(i);

            if(listener != null)
                listener.onStatusChanged(saveAs, status);
        }
    };

    /**
     * Set in onCreate; every broadcast method and every receiver registration depend on it.
     */
    LocalBroadcastManager broadcastManager;

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries an empty EXTRA_FILE and no message; used for loader and saver failures and for
     * download errors that arrive without text.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String saveAs, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, saveAs);
        this.broadcastManager.sendBroadcast(i);
    } // broadcastErrorMessage

    /**
     * Used for the delete result of this service's own delete and for deletions the map reports
     * through deleteListener.
     */
    final void broadcastDeleted(String saveAs, String savepath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, saveAs);
        i.putExtra(EXTRA_TO_PATH, savepath);
        this.broadcastManager.sendBroadcast(i);
    }
    private void broadcastAlreadyInCache(String saveAs, String savepath) {

        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, saveAs);
        i.putExtra(EXTRA_TO_PATH, savepath);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when a loader or saver run is cancelled; the extra holds the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    } // broadcastCancelled




    /**
     * Name of the file a save is running for, or an empty string when none; set by startSaver and
     * cleared by every saver result.
     */
    private String currentSaveFilename;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the file a load is running for, or an empty string when none; duplicate loads of it
     * are dropped by startLoader.
     */
    private String currentLoadFilename;
    /**
     * A loader key to start once the running save ends; each saver result starts it and then
     * clears it.
     */
    private String pendingKey = "";
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;



    /**
     * Handles results from AudioCacheUpdater for downloads that FileDownloaderReceiver forwarded
     * because the current map did not hold them. Only keys still pending here affect the
     * foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AudioCacheUpdater.broadcast.SAVED
            if("com.cyrirex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the item under the KEY and PATH extras that
                // FileDownloaderReceiver set when it forwarded the download.
                String saveAs = intent.getStringExtra("com.cyrirex.extra.KEY");
                if (saveAs == null || saveAs.length() == 0)
                    return;

                String savepath = intent.getStringExtra("com.cyrirex.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplay_intent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (autoplay_intent != null) {
                        try {
                            // A cancelled PendingIntent only skips autoplay; the rest of the
                            // handling still runs.
                            autoplay_intent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }

                // Removing the key before broadcasting means a listener reacting to DOWNLOADED
                // already sees the download as no longer pending.
                if(isPending(saveAs)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(saveAs);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(saveAs, savepath);
                    // Example: with two downloads running, the count goes 2 to 1 and the service
                    // stays in the foreground; at 0 it saves if needed and stopForeground(true)
                    // removes the notification. Clamping to zero keeps an extra decrement from
                    // making the count negative.
                    --foregroundCount;
                    if(foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } // if

                else {
                    // A non-pending key still gets its DOWNLOADED broadcast, but the foreground
                    // count is left alone.
                    AudioCacheService.this.broadcastDownloaded(saveAs, savepath);
                }
            }
            // AudioCacheUpdater.broadcast.CANCELLED
            else if("com.cyrirex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String saveAs = intent.getStringExtra("com.cyrirex.extra.KEY");
                if (saveAs == null || saveAs.length() == 0)
                    return;
                if(isPending(saveAs)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(saveAs);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if(foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } // if
            // AudioCacheUpdater.broadcast.ERROR
            else if("com.cyrirex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String saveAs = intent.getStringExtra("com.cyrirex.extra.KEY");
                if (saveAs == null || saveAs.length() == 0)
                    return;
                if(isPending(saveAs)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(saveAs);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if(foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } // if
            } // if
        } // onReceive

    } // AudioCacheUpdaterReceiver


    /**
     * Handles AudioCacheLoader results in two modes chosen by EXTRA_MERGE_AND_DELETE: a normal
     * load for the current key, or a merge of another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // AudioCacheLoader.broadcast.LOADED
            if("com.cyrirex.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String loadedKey = intent.getStringExtra(EXTRA_FILENAME);
                if(loadedKey == null || loadedKey.length() == 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);


                // Example: with "a" current, mergeAndDelete("old") loads "old"; its map takes this
                // service's listeners, absorbs the entries of "a", becomes the current map
                // registered under "a", and the file "old" is deleted and marked not found.
                if(mergeAndDelete) {
                    boolean merged = false;
                    // When the loaded key is the current key or no map is registered under it,
                    // nothing merges and no LOADED broadcast is sent.
                    if(loadedKey != null && loadedKey.length() > 0 && !loadedKey.equals(currentKey)) {
                        AudioCacheMap cache = getCache(loadedKey);
                        if(cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if(cache != currentMap && currentMap != null) {
                                cache.merge(currentMap);
                            }
                            currentMap = cache;
                            putCache(currentKey, currentMap);
                            // the merged cache file is no longer needed
                            File file = getFileStreamPath(loadedKey);
                            String path = file.getAbsolutePath();
                            if(file.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {}
                                });
                                fileDeleter.execute(new String[]{path});
                            }
                            markNotFound(AudioCacheService.this, loadedKey);
                            if(loadedKey != null && loadedKey.length() > 0 && caches != null) {
                                // Drops the merged map's registration under its old key; the same
                                // map stays registered under the current key.
                                caches.remove(loadedKey);
                            }
                            merged = true;
                        } // if

                    } // if
                    // The change stamp makes the next saveIfChanged write the merged map under the
                    // current key.
                    if(merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedKey);
                    }
                }

                else {
                    // Only a load for the current key is applied; a load for a key that was
                    // switched away from is ignored here.
                    if(loadedKey.equals(AudioCacheService.this.currentKey)) {
                        // With withSave, switchTo picks up the map registered under the key and
                        // merges the current entries into it when it is a different map.
                        AudioCacheService.this.switchTo(loadedKey, true);
                        if (loadedKey.equals(AudioCacheService.this.pendingKey)) {
                            AudioCacheService.this.pendingKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(loadedKey);
                        // Clearing the name lets startLoader accept the same file again later.
                        AudioCacheService.this.currentLoadFilename = "";
                    }

                } // if
            }
            // AudioCacheLoader.broadcast.CANCELLED
            else if("com.cyrirex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String cancelledKey = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any file other than the one being loaded are ignored.
                if(cancelledKey == null || !cancelledKey.equals(AudioCacheService.this.currentLoadFilename))
                    return;
                AudioCacheService.this.broadcastCancelled(cancelledKey);
                AudioCacheService.this.currentLoadFilename = "";
            } // if
            // AudioCacheLoader.broadcast.FILE_NOT_FOUND
            else if("com.cyrirex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String notFoundKey = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // In merge mode a missing file is only marked, so later mergeAndDelete calls skip
                // it; no error is broadcast.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, notFoundKey);
                }

                else {
                    if (notFoundKey == null || !notFoundKey.equals(AudioCacheService.this.currentLoadFilename))
                        return;
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.currentLoadFilename = "";
                }
            } // if
            // AudioCacheLoader.broadcast.ERROR
            else if("com.cyrirex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Merge-mode errors are dropped without a not-found mark, so a later
                // mergeAndDelete for the same file tries again.
                if(mergeAndDelete) {
                    return;
                }

                if(errorKey == null || !errorKey.equals(AudioCacheService.this.currentLoadFilename))
                    return;
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.currentLoadFilename = "";
            } // if
        } // onReceive

    } // AudioCacheLoaderReceiver



    /**
     * Each of the three saver outcomes clears currentSaveFilename and then starts the pending
     * loader, if any. Only SAVED stamps lastSaveTime, so after a failed or cancelled save
     * isSaveNeeded stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AudioCacheSaver.broadcast.SAVED
            if("com.cyrirex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedKey = intent.getStringExtra(EXTRA_FILENAME);
                // A result for a file other than the one being saved is ignored, so it neither
                // stamps the save time nor starts the pending loader.
                if(savedKey == null || !savedKey.equals(currentSaveFilename))
                    return;
                lastSaveTime = System.currentTimeMillis();
                Intent i = new Intent();
                i.setAction(BROADCAST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, savedKey);
                AudioCacheService.this.broadcastManager.sendBroadcast(i);

                currentSaveFilename = "";

                if(pendingKey != null && pendingKey.length() > 0) {
                    startLoader(pendingKey);
                    pendingKey = "";
                } // if
            }
            // AudioCacheSaver.broadcast.CANCELLED
            else if("com.cyrirex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledKey = intent.getStringExtra(EXTRA_FILENAME);
                if(cancelledKey == null || !cancelledKey.equals(currentSaveFilename))
                    return;

                AudioCacheService.this.broadcastCancelled(cancelledKey);
                currentSaveFilename = "";
                if(pendingKey != null && pendingKey.length() > 0) {
                    startLoader(pendingKey);
                    pendingKey = "";
                } // if
            }
            // AudioCacheSaver.broadcast.ERROR
            else if("com.cyrirex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorKey = intent.getStringExtra(EXTRA_FILENAME);
                if(errorKey == null || !errorKey.equals(currentSaveFilename))
                    return;

                AudioCacheService.this.broadcastError();
                currentSaveFilename = "";
                if(pendingKey != null && pendingKey.length() > 0) {
                    startLoader(pendingKey);
                    pendingKey = "";
                } // if
            } // if
        } // onReceive

    } // AudioCacheSaverReceiver





    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to every map this service creates or adopts, so deletions the map performs itself are
     * reported like those of delete().
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String saveAs, String filepath, boolean deleted) {
            if(deleted)
                broadcastDeleted(saveAs, filepath);
            else
                broadcastErrorMessage(saveAs, AudioCacheService.this.getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /**
     * Declared after deleteListener, so that field is already set when this initializer runs; the
     * status listener is attached later, in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);

    // constant values
    public static final String CHANNEL_ID = "audio_cache";


    /**
     * Receives FileDownloader results. A result counts as current when the cache key sent with the
     * download equals the current key. Non-current results are still handled when the current map
     * contains the item; a non-current DOWNLOADED that it does not hold goes to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The key sent with the download shadows the field of the same name; isCurrent
            // compares it with the service's current key at the moment the result arrives.
            String currentKey = intent.getStringExtra("com.cyrirex.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (currentKey != null && currentKey.equals(AudioCacheService.this.currentKey));
            // FileDownloader.broadcast.DOWNLOADING
            if("com.cyrirex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String saveAs = intent.getStringExtra(EXTRA_FROM_URI);
                if (saveAs == null || saveAs.length() == 0)
                    return;
                // Results for a different cache file are still applied when the current map holds
                // the item.
                if(!(isCurrent || AudioCacheService.this.currentMap.contains(saveAs)))
                    return;
                String savepath = intent.getStringExtra(EXTRA_TO_PATH);
                AudioCacheService.this.currentMap.setStatus(saveAs, CacheItem.Status.DOWNLOADING);
                // Re-adding a key that download() already marked leaves one copy, because the set
                // keeps each key once.
                addPending(saveAs);
                Intent i = new Intent();
                i.setAction(BROADCAST_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, saveAs);
                i.putExtra(EXTRA_TO_PATH, savepath);
                AudioCacheService.this.broadcastManager.sendBroadcast(i);
            }
            // FileDownloader.broadcast.DOWNLOADED
            else if("com.cyrirex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String saveAs = intent.getStringExtra(EXTRA_FROM_URI);
                if (saveAs == null || saveAs.length() == 0)
                    return;
                if(isCurrent || AudioCacheService.this.currentMap.contains(saveAs)) {
                    String savepath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The saved flag is what lets a later download() call return at once through
                    // the cache shortcut.
                    AudioCacheService.this.currentMap.setSaved(saveAs, true);
                    AudioCacheService.this.currentMap.setStatus(saveAs, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Computed before the key is removed from the pending set, since removing it
                    // first would make isPending false and skip the decrement.
                    boolean updateForeground = (isCurrent || isPending(saveAs));

                    if(pendingDownloads != null) {
                        pendingDownloads.remove(saveAs);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(saveAs, savepath);
                    if(updateForeground) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // a download for another cache file that the current map does not hold is
                // recorded by the updater service
                else {
                    String key = intent.getStringExtra("com.cyrirex.extra.AUDIO_CACHE_FILENAME");
                    String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (key != null && !key.isEmpty() && saveAs != null && !saveAs.isEmpty() && to_path != null && !to_path.isEmpty()) {
                        Intent updaterServiceIntent = new Intent(
                                "com.cyrirex.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every downloader extra, such as the autoplay flag and intent,
                            // then adds the key and path under the names AudioCacheUpdaterReceiver
                            // reads back.
                            updaterServiceIntent.putExtras(intent.getExtras());
                        }
                        updaterServiceIntent.putExtra("com.cyrirex.extra.AUDIO_CACHE_FILENAME", key);
                        updaterServiceIntent.putExtra("com.cyrirex.extra.KEY", saveAs);
                        updaterServiceIntent.putExtra("com.cyrirex.extra.PATH", to_path);
                        // ContextCompat picks startForegroundService on Android O and later and
                        // startService below it.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
                    } // if
                }
            } // if
            // FileDownloader.broadcast.PROGRESS
            else if("com.cyrirex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String saveAs = intent.getStringExtra(EXTRA_FROM_URI);
                if (saveAs == null || saveAs.length() == 0)
                    return;
                if(!(isCurrent || AudioCacheService.this.currentMap.contains(saveAs)))
                    return;
                // A missing extra reads as zero.
                long progress = intent.getLongExtra("com.cyrirex.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.cyrirex.extra.TOTAL_BYTES", 0);
                String to_path = intent.getStringExtra(EXTRA_TO_PATH);
                String filename = "";
                if(to_path != null) {
                    // Keeps the text after the last '/', or after the last backslash when there is
                    // no slash. Example: "/data/cache/a.mp3" gives "a.mp3", and "a.mp3" stays
                    // "a.mp3".
                    int index = to_path.lastIndexOf('/');
                    if(index < 0)
                        index = to_path.lastIndexOf('\\');
                    if(index >= 0)
                        filename = to_path.substring(index + 1);
                    else
                        filename = to_path;
                }
                // The casts keep only the low 32 bits, so the byte counts shown are exact only up
                // to 2147483647.
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Posting with the foreground id updates the foreground notification in place.
                AudioCacheService.this.notificationManager.notify(NOTIFICATION_AUDIO_DOWNLOAD, notification);
            }
            // FileDownloader.broadcast.CANCELLED
            else if("com.cyrirex.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String saveAs = intent.getStringExtra(EXTRA_FROM_URI);
                if (saveAs == null || saveAs.length() == 0)
                    return;
                if(!(isCurrent || AudioCacheService.this.currentMap.contains(saveAs)))
                    return;

                // The CANCELLED status also stamps lastChangeTime through the status listener, so
                // the final saveIfChanged writes it.
                AudioCacheService.this.currentMap.setStatus(saveAs, CacheItem.Status.CANCELLED);
                boolean updateForeground = (isCurrent || isPending(saveAs));
                if(pendingDownloads != null) {
                    pendingDownloads.remove(saveAs);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                if(updateForeground) {
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } // if
            // FileDownloader.broadcast.ERROR
            else if("com.cyrirex.FileDownloader.broadcast.ERROR".equals(action)) {
                String saveAs = intent.getStringExtra(EXTRA_FROM_URI);
                if (saveAs == null || saveAs.length() == 0)
                    return;
                if(!(isCurrent || AudioCacheService.this.currentMap.contains(saveAs)))
                    return;

                AudioCacheService.this.currentMap.setStatus(saveAs, CacheItem.Status.ERROR);
                // When the downloader sent a message, it is forwarded with the item key; otherwise
                // the generic error with an empty file is sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(errorMessage != null && errorMessage.length() > 0) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ERROR);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    i.putExtra(EXTRA_FILE, saveAs);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                }
                else {
                    AudioCacheService.this.broadcastError();
                }
                // As for DOWNLOADED, this is taken before the pending entry is removed.
                boolean updateForeground = (isCurrent || isPending(saveAs));
                if(pendingDownloads != null) {
                    pendingDownloads.remove(saveAs);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                if(updateForeground) {
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } // if
        } // onReceive

    } // FileDownloaderReceiver





    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    } // onBind

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Order matters: the broadcast manager must exist before the receivers are registered, and the
     * channel must exist before any foreground notification is posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights and vibration off keeps progress updates silent;
            // VISIBILITY_SECRET hides the notification on the lock screen.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY map, then attaches the status listener, which
        // the field initializer leaves out.
        if(this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
        }
        this.currentMap.statusListener = this.statusListener;
        if(this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyrirex.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrirex.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrirex.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyrirex.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrirex.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        } // if
        if(this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyrirex.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrirex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrirex.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A fresh saver receiver starts with no save in flight, so startSaver accepts any
                // file.
                this.currentSaveFilename = "";
            }
        } // if

        if(this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyrirex.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrirex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyrirex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrirex.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise, a fresh loader receiver starts with no load in flight.
                this.currentLoadFilename = "";
            }
        } // if

        if(this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cyrirex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyrirex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrirex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null)
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        } // if
    } // onCreate



    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }


    /**
     * The intent must be non-null with a non-null action. START_NOT_STICKY means the system does
     * not restart the service with a null intent after killing it. Unknown actions fall through
     * and do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        // AudioCache.action.START
        if(action.equals(ACTION_START)) {
            // nothing to do
        }
        // AudioCache.action.SAVE_CACHE
        else if(action.equals(ACTION_SAVE_CACHE)) {
            String savedKey = intent.getStringExtra(EXTRA_FILENAME);

            // With no file name given, the current key is used; if that is empty too, startSaver
            // ignores the request.
            if((savedKey == null || savedKey.length() == 0) && this.currentKey != null && this.currentKey.length() > 0)
                savedKey = this.currentKey;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save.
            if(!onlyIfChanged || isSaveNeeded())
                saveCache(savedKey);
        } // if
        // AudioCache.action.LOAD_CACHE
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no file name given, the current key is loaded; startLoader ignores an empty key
            // and the file already being loaded.
            if((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0)
                filename = this.currentKey;
            startLoader(filename);
        } // if
        // AudioCache.action.SET_ITEM
        else if(action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        // AudioCache.action.DOWNLOAD
        else if(action.equals(ACTION_DOWNLOAD)) {
            String saveAs = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The result is dropped; callers learn the outcome only from the broadcasts.
            this.download(saveAs, overwrite, autoplay, autoplay_intent);
        } // if
        // AudioCache.action.DELETE
        else if(action.equals(ACTION_DELETE)) {
            String saveAs = intent.getStringExtra(EXTRA_FROM_URI);

            this.delete(saveAs);
        } // if

        return START_NOT_STICKY;
    } // onStartCommand

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so the save started below runs without this
        // instance ever seeing its SAVED result.
        if(this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.currentSaveFilename = "";
        }
        if(this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.currentLoadFilename = "";
        }
        if(this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run before currentMap is set to null, because startSaver reads it. The save also
        // keeps the map registered under the current key in the static registry.
        saveIfChanged();
        if(this.currentMap != null) {
            // The map may stay in the static registry, so the listeners of this instance are
            // detached; the next instance's switchTo sets its own.
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }

        this.currentMap = null;
        super.onDestroy();
    } // onDestroy

} // AudioCacheService
