package com.MiraLor.ArianaGrande.OfflineSongs;

/**
 * One song of an audio cache: the path of its file, whether that file is downloaded, its status
 * and the string resource of its progress text.
 */
public class CacheItem
{
	// Download status of an item
	public enum Status
	{
		/**
		 * Names are written to cache files and read back with valueOf, so renaming or removing one
		 * makes saved files that hold it fail to load
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	// Path of the item's file
	public String path = "";

	// Is the file downloaded?
	public boolean cached;

	// Current status
	public Status status = Status.READY;

	// String resource of the progress text, 0 for none
	public int progress;

	// Get an item for a key that a cache doesn't hold
	public static CacheItem empty()
	{
		// A new object each time, so changes to it reach no cache
		return new CacheItem();
	}
}
