/*
 * These tests cover the merge rules and the line check in read under Robolectric. A file that a
 * merge drops is deleted by an AsyncTask, and its result reaches the listener only when the main
 * looper is idled.
 */
package com.MiraLor.ArianaGrande.OfflineSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void mergeKeepsDownloadedFilesAndDeletesTheDroppedOne() throws IOException
	{
		File dropped = File.createTempFile("song", ".mp3");
		List<String> deleted = new ArrayList<>();
		// The listener records each deletion as "key path success", so the whole result can be
		// compared as one string.
		AudioCacheMap map = new AudioCacheMap(4, (key, fileName, success) -> deleted.add(key + " " + fileName + " " + success));
		map.setPath("both", "/kept.mp3");
		map.setCached("both", true);
		map.setPath("queued", "/queued.mp3");
		AudioCacheMap other = new AudioCacheMap(4, null);
		other.setPath("both", dropped.getPath());
		other.setCached("both", true);
		other.setPath("queued", "/downloaded.mp3");
		other.setCached("queued", true);
		// setStatus adds a new item, so "new" exists only in other and the merge must copy it
		// over.
		other.setStatus("new", CacheItem.Status.ERROR);

		// For "both", each map has a downloaded file at a different path, so this map's path stays
		// and other's file is deleted. For "queued", only other's item is downloaded, so it
		// replaces this map's item.
		map.mergeFrom(other);
		assertEquals("/kept.mp3", map.getFilePath("both"));
		assertEquals("/downloaded.mp3", map.getFilePath("queued"));
		assertEquals(CacheItem.Status.ERROR, map.getItem("new").status);
		// Idles the main looper until the background delete has reported its result.
		ServiceHost.await(() -> !deleted.isEmpty());
		assertEquals(List.of("both " + dropped + " true"), deleted);
		assertFalse(dropped.exists());
	}

	@Test
	public void fileWithoutFourFieldsIsRefused()
	{
		// A line with two fields instead of four must be refused.
		assertThrows(IOException.class, () -> AudioCacheMap.read(new ByteArrayInputStream("key\tpath\n".getBytes())));
	}
}
