package com.MiraLor.ArianaGrande.OfflineSongs;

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

/**
 * Bound service that manages named maps of cache items, including downloading,
 * loading and saving them.
 *
 * Results are sent as local broadcast intents; bound clients can also call the service directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	// Local broadcast manager used for communication with the rest of the application
	LocalBroadcastManager broadcastManager;

	// Delete listener to broadcast results
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String fileName, boolean success)
        {
            if (success)
            {
                // Broadcast a deleted message on local intents
                broadcastDeleted(key, fileName);
            }
            else
            {
                // Broadcast an error message on local intents
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

	// Current cache containing all items
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	// Status listener that sends local broadcast intents when item status changes
	private AudioCacheApi.StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// Every status change stamps lastChangeTime. hasUnsavedChanges compares this stamp
			// with lastSaveTime, so any status update counts as an unsaved change.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.STATUS", status.name());
			intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			// Call external listener if one is attached
			if (externalStatusListener != null)
			{
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};

	// Name of current cache
	String currentFilename = "";

	// Name of a cache that should be loaded soon
	private String queuedFilename = "";

	// Cache that is being loaded
	private String loadingFilename;

	// Cache that is being saved to disk
	private String savingFilename;

	// Named caches
	private static Map<String, AudioCacheMap> caches;

	// Set of pending downloads
	private Set<String> pendingDownloads;

	// Number of active downloads
	private int activeDownloads;

	// Last save time for change detection
	private long lastSaveTime;

	// Last time the cache was changed
	private long lastChangeTime;

	// Broadcast receiver for file downloader
	private FileDownloaderReceiver downloaderReceiver;

	// Broadcast receiver for cache saver
	private AudioCacheSaverReceiver saverReceiver;

	// Broadcast receiver for cache loader
	private AudioCacheLoaderReceiver loaderReceiver;

	// Broadcast receiver for cache updater
	private AudioCacheUpdaterReceiver updaterReceiver;

    // External listener for status changes
    private StatusListener externalStatusListener;

    // Notification manager
    private NotificationManager notificationManager;

    // Notification builder
    private NotificationCompat.Builder notificationBuilder;

	// Get default cache size for empty caches
	static int getDefaultCacheSize()
	{
		// Initial capacity for every new empty AudioCacheMap that the service creates.
		return 1024;
	}

	// Add pending downloads
	private void addPending(String key)
	{
		// The set is created lazily and set back to null once it empties, so null and empty both
		// mean that nothing is pending.
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	// Is download marked as pending?
	final boolean isPending(String key)
	{
		// A null key is never pending, and a missing set is treated as empty.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	// Create or update a named cache and register it with the service
	public static void registerCache(String name, AudioCacheMap newCache)
	{
		if (name != null && name.length() > 0)
		{
			if (caches == null)
			{
				// ConcurrentHashMap rejects null keys and values. The checks above keep both out.
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null)
			{
				if (newCache != null)
				{
					caches.put(name, newCache);
				}
				else
				{
					caches.remove(name);
				}
			}
		}
	}

	// Remember in the preferences that a cache file was not found
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor prefsEdit = preferences.edit();
				if (prefsEdit != null)
				{
					prefsEdit.putBoolean("notfound_" + fileName, true);
					prefsEdit.apply();
				}
			}
		}
	}

	// Get a named cache from the list of registered caches on the service
	public static AudioCacheMap getCache(String name)
	{
		if (name != null && name.length() > 0 && caches != null)
		{
			return caches.get(name);
		}
		return null;
	}

	// Set cache to be current and start the loader if it isn't registered yet
    // mergeCurrent merges the items of the current cache into an already registered one
	final void activateCache(String fileName, boolean mergeCurrent)
    {
        // Look up the registered cache for this name
        AudioCacheMap loadCache = getCache(fileName);
        if (loadCache == null)
        {
            // With nothing registered under this name, a fresh empty map is registered first and
            // the loader is started. getCache then returns the same object that the loader result
            // is later merged into.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	        cache.statusListener = statusListener;
            registerCache(fileName, cache);
            load(fileName);
        }
        else
        {
	        loadCache.deleteListener = deleteListener;
	        loadCache.statusListener = statusListener;
	        // Merging is skipped when both references are the same map, so a cache is never merged
	        // into itself.
	        if (mergeCurrent && cache != null && loadCache != cache)
            {
                loadCache.mergeFrom(cache);
            }
            cache = loadCache;
        }
        // currentFilename is set last. The loader receiver compares incoming names against it to
        // decide whether a load is still wanted.
        currentFilename = fileName;
    }

	// Start the cache loader unless the file is already being loaded
	final void load(String fileName)
	{
		// If not empty or already being loaded, start loader
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename))
		{
			Intent startIntent = new Intent(this, AudioCacheLoader.class);
			startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME", fileName);
			loadingFilename = fileName;
			startService(startIntent);
			// Clear queue if it's being loaded
			if (fileName.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	// Save if the cache has been changed since last save time
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			System.currentTimeMillis();
			startSaver(currentFilename, cache);
		}
	}

    // Get the directory of the currently active cache
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }

	// Is there anything to save?
	private boolean hasUnsavedChanges()
	{
		// The comparison is strict, so a change stamped in the same millisecond as the last save
		// counts as already saved.
		return lastChangeTime > lastSaveTime;
	}

	// Save the current cache under the given name
	final void save(String fileName)
	{
		startSaver(fileName, cache);
	}

	// Start the cache saver
	private void startSaver(String fileName, AudioCacheMap cacheToSave)
	{
		// If not already saving, start saver
		if (fileName != null && fileName.length() > 0 && cacheToSave != null && !fileName.equals(savingFilename))
		{
			Intent startIntent = new Intent(this, AudioCacheSaver.class);
			// Always re-register cache before saving
			registerCache(fileName, cacheToSave);
			startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME", fileName);
			// The saver echoes the start time, so changes made while it runs still count as unsaved
			startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TIMESTAMP", System.currentTimeMillis());
			savingFilename = fileName;
			// The saver is started as a foreground service, which newer platform versions require
			// when a service is started from the background.
			ContextCompat.startForegroundService(this, startIntent);
		}
	}

	// Broadcast delete result
	final void broadcastDeleted(String key, String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI", key);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast download result
	final void broadcastDownloaded(String key, String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI", key);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast download already in cache
	private void broadcastAlreadyInCache(String key, String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI", key);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast cancellation message
	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast load result
	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast an error without a file
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

    // Broadcast an error to be displayed to the user with an error string and file
    final void broadcastErrorMessage(String file, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

	// Show notification and count the active download
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		// All downloads share one notification id, so each new download replaces the notification
		// instead of stacking another one.
		startForeground(R.id.audio_download_notification, notification);
	}

	// Get notification builder
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The builder is created once and reused. Progress updates change only the text and
            // the progress bar on this one instance.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Receiver for cache updater results that broadcasts download complete if appropriate
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
	        String sentTo, fromUri;
	        if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    sentTo = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY", false);
                    if (doAutoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // Unable to run pending intent
                            }
                        }
                    }
                    // Only downloads this service marked as pending reduce the active count.
                    // Others are reported but leave the count alone.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, sentTo);
                        activeDownloads--;
                        // The count is clamped at zero. When the last download ends, the cache is
                        // saved if it changed and the foreground notification is removed.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            // No more active downloads, so leave the foreground
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not started by this service, so only report the download
                        broadcastDownloaded(fromUri, sentTo);
                    }
                }
            }
            else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Update operation was cancelled
                fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        // No more active downloads, so leave the foreground
                        stopForeground(true);
                    }
                }
            }
            else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Update operation hit an error
                fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        // No more active downloads, so leave the foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

	// Receiver that detects when downloads are completed and broadcasts download complete
	// for the higher-level caller
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isForCurrentCache = false;
			// Check to see if this is for the current cache - if it's not, we'll need to update another cache item
			String checkFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes back the cache file name that download() sent. A match means
			// the event belongs to the cache that is active now.
			if (checkFilename != null && checkFilename.equals(currentFilename))
			{
				isForCurrentCache = true;
			}

			if ("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Get the key
                String fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
                // Events for other caches are still handled here if the current map tracks the
                // same key.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.isTracked(fromUri)))
                {
                    // Get path
                    String fileName = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH");
                    // Set the status to downloading
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    // Broadcast message to caller
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH", fileName);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }

            if ("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Download complete
                String fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String filePath;
                    if (isForCurrentCache || cache.isTracked(fromUri))
                    {
                        // Get path
                        filePath = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean doAutoplay = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY", false);
                        if (doAutoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // Unable to run pending intent
                                }
                            }
                        }
                        // Check to see if the file is still pending download - if so, it was initiated by this service
                        boolean isPending = isForCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (isPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                // No more active downloads, so leave the foreground
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads that belong to another named cache are handed to
                    // AudioCacheUpdater, which writes them into that cache.
                    if (!isForCurrentCache)
                    {
                        // Send request to updater so it can update another cache
                        String cacheFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUDIO_CACHE_FILENAME");
                        filePath = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && filePath != null && filePath.length() > 0)
                        {
                            Intent downloadIntent =
                                new Intent("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All original extras are copied first. Key, path and cache name
                                // are then set explicitly, so they override any copied values.
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            // Set key and path
                            downloadIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            downloadIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }
            else if ("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress update
                String fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.isTracked(fromUri)))
                {
                    long progress = intent.getLongExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.PROGRESS_BYTES", 0);
                    long goal = intent.getLongExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TOTAL_BYTES", 0);
                    // Get path
                    String fileName = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH");
                    if (fileName == null)
                    {
                        fileName = "";
                    }
                    else
                    {
                        // Only the last path segment is shown. For example, "/data/audio/song.mp3"
                        // becomes "song.mp3". Backslash is tried only when no forward slash is
                        // present.
                        int startIndex = fileName.lastIndexOf('/');
                        if (startIndex < 0)
                        {
                            startIndex = fileName.lastIndexOf('\\');
                        }
                        if (startIndex >= 0)
                        {
                            fileName = fileName.substring(startIndex + 1);
                        }
                    }
                    // Set the progress on the notification
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)goal, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.isTracked(fromUri)))
                {
                    // Set the status to cancelled
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Cancel and error follow the same rule as completion: the count drops only
                    // for the current cache or for pending keys.
                    if (isForCurrentCache || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            // No more active downloads, so leave the foreground
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Download hit an error
                String fromUri = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentCache || cache.isTracked(fromUri)))
                {
                    // Set the status to error
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // Broadcast message to caller
                    String error = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is sent with the key in FILE.
                    // Without one, the generic error with an empty FILE is sent.
                    if (error != null && error.length() > 0)
                    {
                        broadcastErrorMessage(fromUri, error);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if (isForCurrentCache || isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            // No more active downloads, so leave the foreground
                            stopForeground(true);
                        }
                    }
                }
            }
		}
	}

	// Receiver for cache loader results
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String loadedFilename;
			if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				loadedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				boolean deleteAndMerge;
				if (loadedFilename != null && loadedFilename.length() > 0)
				{
					deleteAndMerge = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.MERGE_AND_DELETE", false);
					if (deleteAndMerge)
					{
						// Merge the loaded cache with the current one and delete the loaded cache file
						boolean loaded = false;
						// Go no farther if not valid
						if (loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename))
						{
							AudioCacheMap loadCache = getCache(loadedFilename);
							if (loadCache != null)
							{
								loadCache.deleteListener = deleteListener;
								loadCache.statusListener = statusListener;
								// Items of the current cache are merged into the loaded map, and
								// the loaded map then becomes the current one.
								if (loadCache != cache && cache != null)
								{
									loadCache.mergeFrom(cache);
								}
								cache = loadCache;
								// The merged map is registered under the current name, because the
								// loaded name is removed from the registry below.
								registerCache(currentFilename, cache);
								// Delete the loaded file, mark it as not found and unregister it
								File f = getFileStreamPath(loadedFilename);
								String dataFilePath = f.getAbsolutePath();
								if (f.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onResult(boolean success)
										{
											// Result is ignored
										}
									}).execute(dataFilePath);
								}
								// The loaded name is recorded under "notfound_" plus the name in
								// the "AudioCacheService" preferences.
								markNotFound(AudioCacheService.this, loadedFilename);
								if (loadedFilename.length() > 0 && caches != null)
								{
									caches.remove(loadedFilename);
								}
								loaded = true;
							}
						}
						if (loaded)
						{
							// Marking the cache as changed makes the merged result eligible for
							// the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);
						}
					}
					else if (loadedFilename.equals(currentFilename))
					{
						activateCache(loadedFilename, true);

						// Clear the queued filename if it was the one loaded
						if (loadedFilename.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedFilename);
						// loadingFilename is cleared only on this branch. After a merge load it
						// keeps its value.
						loadingFilename = "";
					}
				}
			}
			else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				loadedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				if (loadedFilename != null && loadedFilename.equals(loadingFilename))
				{
					broadcastCancelled(loadedFilename);
					loadingFilename = "";
				}
			}
			else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// Mark a missing merge file as not found, otherwise report the error
				loadedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				boolean deleteAndMerge = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.MERGE_AND_DELETE", false);
				// A missing merge file is only recorded, and no error is broadcast for it.
				if (deleteAndMerge)
				{
					markNotFound(AudioCacheService.this, loadedFilename);
				}
				else if (loadedFilename != null && loadedFilename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Report the error unless the load was a merge
				loadedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				boolean deleteAndMerge = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.MERGE_AND_DELETE", false);
				if (!deleteAndMerge && loadedFilename != null && loadedFilename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	// Receiver for cache saver results that starts a queued load afterwards
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String savedFilename;
			if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				savedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				// Results for any name other than the one being saved are ignored.
				if (savedFilename != null && savedFilename.equals(savingFilename))
				{
					lastSaveTime = intent.getLongExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TIMESTAMP", 0);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME", savedFilename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					// A load queued behind a save starts only after the saver reports back,
					// whatever the outcome.
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				savedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				if (savedFilename != null && savedFilename.equals(savingFilename))
				{
					broadcastCancelled(savedFilename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				savedFilename = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
				if (savedFilename != null && savedFilename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Return an instance of LocalBinder
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set up local broadcast manager for communication with other parts of app
		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager =
                (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create notification channel - required for Android O or greater
            NotificationChannel downloadNotificationChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            downloadNotificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            downloadNotificationChannel.setShowBadge(false);
            downloadNotificationChannel.enableLights(false);
            downloadNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadNotificationChannel);
        }

		// Force creation of current cache
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}

		cache.statusListener = statusListener;

		// Activate broadcast receiver for file downloader
		if (downloaderReceiver == null)
		{
			IntentFilter receiverFilters =
				new IntentFilter("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.DOWNLOADED");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.DOWNLOADING");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.PROGRESS");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.CANCELLED");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.FileDownloader.broadcast.ERROR");
            receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilters);
			}
		}

		// Activate broadcast receiver for file saver
		if (saverReceiver == null)
		{
			IntentFilter receiverFilters =
				new IntentFilter("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.SAVED");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.ERROR");
			receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, receiverFilters);
				// The saving and loading names are reset when the receivers are registered, so no
				// stale name blocks the first save or load.
				savingFilename = "";
			}
		}

		// Activate broadcast receiver for file loader
		if (loaderReceiver == null)
		{
			IntentFilter receiverFilters =
				new IntentFilter("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.LOADED");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.ERROR");
			receiverFilters.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, receiverFilters);
				loadingFilename = "";
			}
		}

        // Activate something to receive messages from the cache updater service
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilters =
                new IntentFilter("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilters);
            }
        }
	}

	@Override
	public void onDestroy()
	{
		// Unregister all broadcast listeners
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

		// Save cache
		saveIfChanged();

		// Clean up listeners and null cache
		if (cache != null) {
			// The listeners are detached because the map may stay in the static registry after
			// this service is gone.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
        cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true means a later bind calls onRebind instead of onBind.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// getAction() is called without a null check, so every start intent must carry an action.
		String action = intent.getAction();
		String key;
		if (action.equals("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.action.START"))
		{
			// Nothing to do - the service only needs to be running
		}
		else if (action.equals("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.action.SAVE_CACHE"))
		{
			key = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
			// If null or empty, use current filename
			if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				key = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only if something changed since the last
			// save.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				save(key);
			}
		}
		else if (action.equals("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.action.LOAD_CACHE"))
		{
			key = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
			// If null or empty, use current filename
			if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				key = currentFilename;
			}
			load(key);
		}
		else if (action.equals("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.action.SET_ITEM"))
		{
			// Not handled here
		}
		else if (action.equals("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.action.DOWNLOAD"))
		{
			key = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.OVERWRITE", false);
			boolean doAutoplay = intent.getBooleanExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY_INTENT");
			download(key, overwrite, doAutoplay, autoplayIntent);
		}
		else if (action.equals("com.MiraLor.ArianaGrande.OfflineSongs.AudioCache.action.DELETE"))
		{
			key = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI");
			deleteCached(key);
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// Attach an external listener for status changes, or detach it with null
	public final void setStatusListener(StatusListener listener)
	{
		externalStatusListener = listener;
	}

	// Set cache status for key
	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	// Set cache progress and status for key
	public final void setItemProgressStatus(String key, int progressResource, CacheItem.Status status)
	{
		if (cache != null)
		{
			cache.setProgressStatus(key, progressResource, status);
		}
	}

	// Set cache progress for key
	public final void setItemProgress(String key, int progressResource)
	{
		if (cache != null)
		{
			cache.setProgress(key, progressResource);
		}
	}

    // Get cache item for key
    public final CacheItem getItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    // Simple wrapper for cache tracking
    public final boolean isTracked(String fromUri)
    {
        if (cache != null)
        {
            return cache.isTracked(fromUri);
        }
        return false;
    }

	// Simple wrapper for cache has entry
	public final boolean hasEntry(String fromUri)
	{
		if (cache != null)
		{
			return cache.hasEntry(fromUri);
		}
		return false;
	}

	// Simple wrapper for cache get file path
	public final String getFilePath(String fromUri)
	{
		if (cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		return "";
	}

    // Simple wrapper for cache get file name
    public final String getFileName(String fromUri)
    {
        if (cache != null)
        {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    // Simple wrapper for cache set cached
    public final void setCached(String fromUri, boolean cached)
    {
        if (cache != null)
        {
            cache.setCached(fromUri, cached);
        }
    }

    // Simple wrapper for adding an item to download
    public final boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

	// Download file to local storage and register it with cache map
    public final boolean download(String fromUri, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent)
	{
        // A pending download is already running
        if (isPending(fromUri))
        {
            return true;
        }
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
            // If we're not overwriting, check whether the cache already has the item and its file
            if (!overwrite && cache.hasEntry(fromUri))
            {
                String fileName = cache.getFilePath(fromUri);
                // Check if file still exists
                if (new File(fileName).exists())
                {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, fileName);
                    return true;
                }
            }
            // Without a connection, don't even bother
            if (ConnectivityChecker.isOnline())
            {
                // The status is set to QUEUED and the temp path is stored before the downloader
                // starts, so DOWNLOADING events find a tracked key.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Make sure path exists
                //noinspection ResultOfMethodCallIgnored
                new File(cache.getDirectory()).mkdirs();
                // We have the directory we want to store things in
                String fileName = cache.getTempPath(fromUri);
                // Update map value so we can find it later
                cache.setPath(fromUri, fileName);

                // Now we have the directory - start the downloader
                Intent startIntent =
                        new Intent(this, FileDownloader.class);
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FROM_URI", fromUri);
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TO_PATH", cache.getFilePath(fromUri));
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.ACCEPT_HEADER", "audio/*");
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY", doAutoplay);
                // The downloader echoes this name back. FileDownloaderReceiver uses it to route
                // the result to the right cache.
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Never let the downloader overwrite
                startIntent.putExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.OVERWRITE", false);
                // A text/html response is rejected as not audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                startIntent.putStringArrayListExtra(
                        "com.MiraLor.ArianaGrande.OfflineSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a download that starts is shown and counted
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(startIntent);

                // Track the active downloads for this service
                addPending(fromUri);
                return true;
            }
		}
        return false;
	}

	// Deletes file and performs all cleanup but leaves CacheItem in place and just sets the status
	public final boolean deleteCached(final String fromUri)
	{
		// Deletion runs only while online and only for keys that have an entry. Otherwise it
		// returns false and changes nothing.
		if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isOnline()
			&& cache.hasEntry(fromUri))
		{
			final String fileName = cache.getFilePath(fromUri);
			if (fileName != null && fileName.length() > 0)
			{
				if (new File(fileName).exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean success)
						{
							if (success)
							{
								// Toggle map entry back to non-cached
								cache.setCached(fromUri, false);
								// Get rid of any text that might be attached
								cache.setStatus(fromUri, CacheItem.Status.READY);
								// Send notification that it was actually deleted so local callers can update
								broadcastDeleted(fromUri, fileName);
							}
							else
							{
								// Send notification that the file couldn't be deleted
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
							}
						}
					}).execute(fileName);
				}
                else
                {
                    // File doesn't exist - let's just toggle back to non-cached
                    cache.setCached(fromUri, false);
                    // With no file on disk, the entry is reset to READY at once and no deleted
                    // broadcast is sent.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
			}
			// A true result means the delete was started, not that it finished. The outcome
			// arrives later as a broadcast.
			return true;
		}
		return false;
	}
}
