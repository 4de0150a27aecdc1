package com.MiraLor.ArianaGrande.OfflineSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that reads the cache file FILENAME on its worker thread and merges what it read into the
 * cache registered under that name, or registers it. It answers with the local broadcast LOADED,
 * FILE_NOT_FOUND or ERROR, with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.MiraLor.ArianaGrande.OfflineSongs.extra.FILENAME");
		String action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.LOADED";
		// A missing file is answered with FILE_NOT_FOUND, not ERROR, so a cache that was never
		// saved can be told from one that can't be read
		try (InputStream in = openFileInput(fileName))
		{
			// read throws IOException for a line without four fields and IllegalArgumentException
			// for an unknown status name; both are answered with ERROR
			AudioCacheMap loaded = AudioCacheMap.read(in);
			AudioCacheMap registered = AudioCacheService.getCache(fileName);
			if (registered != null)
			{
				// Merging keeps the items that were set on the registered cache while the file was
				// being read
				registered.mergeFrom(loaded);
			}
			else
			{
				AudioCacheService.registerCache(fileName, loaded);
			}
		}
		catch (FileNotFoundException ex)
		{
			action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException ex)
		{
			action = "com.MiraLor.ArianaGrande.OfflineSongs.AudioCacheLoader.broadcast.ERROR";
		}
		// The answer carries the request's extras, so the receiver gets FILENAME back and can tell
		// which cache it is about
		LocalBroadcastManager.getInstance(this).sendBroadcast(
			new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
