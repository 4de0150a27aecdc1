package com.MiraLor.ArianaGrande.OfflineSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache registered under FILENAME to its file on its worker
 * thread. It answers with the local broadcast SAVED or ERROR, with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Shown before any work, as a service started in the foreground must do soon after it
		// starts
		showForegroundNotification(this);
	}

	// A service started as a foreground service shows its notification in the audio cache channel
	static void showForegroundNotification(Service service)
	{
		// The saver and the updater share this notification id; the channel "audio_cache" has to
		// exist for it to show on Android 8 and later
		service.startForeground(R.id.audio_download_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.ERROR";
		// A cache that isn't registered is answered with ERROR and its file isn't touched
		if (cache != null)
		{
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
			{
				// write only flushes; the try closes the stream
				cache.write(out);
				action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException ex)
			{
				// Answered with ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
