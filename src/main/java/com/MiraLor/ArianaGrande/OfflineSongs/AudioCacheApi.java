package com.MiraLor.ArianaGrande.OfflineSongs;

import android.app.PendingIntent;

/**
 * Calls that clients bound to the audio cache service make on it.
 */
public interface AudioCacheApi
{
	// Listener for status changes of cache items
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	// Attach a listener that is called on every status change, or null to detach it
	void setStatusListener(StatusListener listener);

	CacheItem getItem(String key);

	/**
	 * Tracked means the cache holds an item for the URI; hasEntry also needs that item's file to
	 * be downloaded
	 */
	boolean isTracked(String fromUri);

	boolean hasEntry(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String getCacheDirectory();

	void setItemStatus(String key, CacheItem.Status status);

	/**
	 * progressResource is the string resource of the progress text, 0 for none
	 */
	void setItemProgress(String key, int progressResource);

	void setItemProgressStatus(String key, int progressResource, CacheItem.Status status);

	void setCached(String fromUri, boolean cached);

	/**
	 * An empty URI is refused with false
	 */
	boolean queueDownload(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent);

	boolean deleteCached(String fromUri);
}
