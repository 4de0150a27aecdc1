package com.MiraLor.ArianaGrande.OfflineSongs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key (the song's URL), the folder that their files are downloaded to, and the
 * plain text form in which a named cache is saved: a line for each item with its key, path,
 * cached flag and status, separated by tabs.
 *
 * The loader, saver and updater use maps on their own threads, so all access is synchronized.
 */
public class AudioCacheMap
{
	// Receives the result of deleting a file that a merge dropped
	public interface DeleteListener
	{
		void onDeleteResult(String key, String fileName, boolean success);
	}

	// Map that stands for no cache
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// Listener for status changes
	volatile AudioCacheApi.StatusListener statusListener;

	// Listener for files deleted by a merge
	volatile DeleteListener deleteListener;

	// Items by key
	private final Map<String, CacheItem> items;

	public AudioCacheMap(int initialCapacity, DeleteListener deleteListener)
	{
		items = new HashMap<>(initialCapacity);
		this.deleteListener = deleteListener;
	}

	// Read a cache written by write
	static AudioCacheMap read(InputStream in) throws IOException
	{
		// Only status listeners and delete listeners attached later get reports; a read map starts
		// with neither
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; )
		{
			// A limit of -1 keeps trailing empty fields, so a line is counted by its tabs:
			// "key\tpath" gives 2 fields and is refused
			String[] fields = line.split("\t", -1);
			// Any line without exactly four fields, an empty line too, refuses the whole file
			if (fields.length != 4)
			{
				throw new IOException("Not a cache line: " + line);
			}
			// A key on two lines gets the fields of the later one; progress isn't saved and stays
			// 0
			CacheItem item = map.item(fields[0]);
			item.path = fields[1];
			// Anything but "true", in any case, reads as false
			item.cached = Boolean.parseBoolean(fields[2]);
			// An unknown name throws IllegalArgumentException, which the callers catch
			item.status = CacheItem.Status.valueOf(fields[3]);
		}
		return map;
	}

	// Write all items
	synchronized void write(OutputStream out) throws IOException
	{
		// Only flushed, not closed, so the caller's stream stays open for the caller to close
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.status + "\n");
		}
		writer.flush();
	}

	// Add the other map's items. Where both hold a key with different files, the downloaded one
	// stays (this map's if both are) and the other's file is deleted.
	void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other)
		{
			// The other map's items are copied under its lock, which is released before this one
			// is taken, so the two locks are never held together and merges in both directions
			// can't deadlock
			otherItems = new HashMap<>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
			{
				CacheItem item = items.get(entry.getKey());
				CacheItem otherItem = entry.getValue();
				// The other item wins only where the key is new here or only its file is
				// downloaded; the item object itself is shared, not copied
				if (item == null || (!item.cached && otherItem.cached))
				{
					items.put(entry.getKey(), otherItem);
				}
				else if (otherItem.cached && !otherItem.path.equals(item.path))
				{
					deleteDropped(entry.getKey(), otherItem.path);
				}
			}
		}
	}

	// Delete a file dropped by a merge and report the result to the delete listener
	private void deleteDropped(final String key, final String fileName)
	{
		// The delete runs in the background and the result comes on the main thread; the listener
		// is read then, so one attached after the merge still hears it
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public final void onResult(boolean success)
			{
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDeleteResult(key, fileName, success);
				}
			}
		}).execute(fileName);
	}

	// Get the folder that downloaded files are kept in
	String getDirectory()
	{
		// The public Music folder of external storage; nothing is created here
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "OfflineSongs").getPath();
	}

	// Get a new path for the key's file in the folder; nothing is created
	String getTempPath(String key)
	{
		return new File(getDirectory(), UUID.randomUUID() + "_" + key.substring(key.lastIndexOf('/') + 1)).getPath();
	}

	// Get the item for a key, adding a new one if there is none
	private synchronized CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	// Is the key known?
	synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	// Does the key have a downloaded file?
	synchronized boolean hasEntry(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	// Get the item for a key, or an empty one
	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized String getFilePath(String key)
	{
		return getItem(key).path;
	}

	synchronized String getFileName(String key)
	{
		// For an unknown key the path is "", which gives the name ""
		return new File(getFilePath(key)).getName();
	}

	/**
	 * This and the other setters add an item for an unknown key, so the key becomes tracked
	 */
	synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	synchronized void setProgress(String key, int progressResource)
	{
		item(key).progress = progressResource;
	}

	// Set the status and report it to the status listener
	void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	void setProgressStatus(String key, int progressResource, CacheItem.Status status)
	{
		// Progress is set first, so a listener hearing the status reads the new progress
		setProgress(key, progressResource);
		setStatus(key, status);
	}
}
