package com.MiraLor.ArianaGrande.OfflineSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download in a cache that is not the current one: on
 * its worker thread it marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME, registered or
 * read from its file, and writes that file. It answers with the local broadcast SAVED or ERROR,
 * with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForegroundNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.KEY");
		String action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.SAVED";
		try
		{
			// A registered cache is changed in place, so its listeners and later saves see the
			// download
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null)
			{
				try (InputStream in = openFileInput(fileName))
				{
					// A missing file throws FileNotFoundException, an IOException, so it is
					// answered with ERROR and nothing is written; a map read here isn't registered
					cache = AudioCacheMap.read(in);
				}
			}
			cache.setPath(key, intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.PATH"));
			cache.setCached(key, true);
			// Reported to the map's status listener; a map read from its file has none
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			// The whole cache is written back, replacing the file
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
			{
				cache.write(out);
			}
		}
		catch (IOException | IllegalArgumentException ex)
		{
			// IllegalArgumentException comes from an unknown status name in the file
			action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheUpdater.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
