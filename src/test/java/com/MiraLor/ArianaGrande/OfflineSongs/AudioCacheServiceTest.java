/*
 * These tests drive the service end to end through ServiceHost against a local HTTP server. Each
 * test either sends actions or calls the bound service, lets the host run the worker services that
 * were started, and then checks the recorded broadcast actions, the items' state and the files on
 * disk. tearDown stops the server and forgets every cache name used here, so registered caches
 * don't carry over from one test to the next.
 */
package com.MiraLor.ArianaGrande.OfflineSongs;

import static com.MiraLor.ArianaGrande.OfflineSongs.ServiceHost.action;
import static com.MiraLor.ArianaGrande.OfflineSongs.ServiceHost.extra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final ServiceHost host = new ServiceHost();
	private HttpServer server;
	private String songs;

	// Serve each path's own name as a song, and /page as a web page
	@Before
	public void serveSongs() throws IOException
	{
		// Port 0 lets the system pick a free port, and the server listens on loopback only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().getBytes();
			// Only "/page" is 5 bytes long, so only it is served as HTML. Every other path is
			// served as audio/mpeg with its own path as the body, so a downloaded file can be
			// checked against its URL.
			exchange.getResponseHeaders().set("Content-Type", body.length == 5 ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		songs = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		host.close("songs", "old", "a", "b");
	}

	private String download(String path)
	{
		// Only FROM_URI is given, so the service chooses the target path.
		host.send(action("DOWNLOAD").putExtra(extra("FROM_URI"), songs + path));
		return songs + path;
	}

	private String lastExtra(String name)
	{
		// This reads the extra from the most recent recorded broadcast.
		return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(extra(name));
	}

	@Test
	public void statusChangeReachesBroadcastAndAttachedListener()
	{
		final List<String> heard = new ArrayList<>();
		host.service.setStatusListener(new AudioCacheApi.StatusListener() {
			@Override
			public void onStatusChanged(String key, CacheItem.Status status)
			{
				heard.add(key + " " + status);
			}
		});
		host.service.setItemStatus("song", CacheItem.Status.QUEUED);
		// Setting the status directly starts no worker; run only delivers the pending broadcast.
		host.run();
		assertEquals(List.of("song QUEUED"), heard);
		assertEquals(List.of("STATUS_CHANGE"), host.actions());
		assertEquals("QUEUED", lastExtra("STATUS"));
	}

	@Test
	public void downloadCachesSongAndPlaysIt() throws IOException
	{
		String url = songs + "/a.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.send(action("DOWNLOAD").putExtra(extra("FROM_URI"), url)
			.putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay));
		// There are five broadcasts in this order: DOWNLOADING from the downloader comes after two
		// status changes, and DOWNLOADED follows the third.
		assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
		assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).status);
		assertTrue(host.service.hasEntry(url));
		// The file holds its own URL path, which shows that the body was stored at the path the
		// item reports.
		assertEquals("/a.mp3", new String(Files.readAllBytes(new File(host.service.getFilePath(url)).toPath())));
		// With AUTOPLAY set, the given PendingIntent is sent once the download is done.
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		download("/a.mp3");
		// Asking again for a URL that is already downloaded answers ALREADY_IN_CACHE, and the
		// service leaves the foreground.
		assertEquals("ALREADY_IN_CACHE", host.actions().get(host.actions().size() - 1));
		assertTrue(shadowOf(host.service).isForegroundStopped());
		// An empty URL is refused.
		assertFalse(host.service.queueDownload(""));
	}

	@Test
	public void webPageIsRefused()
	{
		String url = download("/page");
		// The HTML page is refused: the message names its type, the item's status is ERROR and no
		// file is left behind.
		assertEquals("ERROR", host.actions().get(host.actions().size() - 1));
		assertTrue(lastExtra("ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, host.service.getItem(url).status);
		assertFalse(new File(host.service.getFilePath(url)).exists());
	}

	@Test
	public void savedCacheLoadsBack()
	{
		host.service.activateCache("songs", false);
		host.run();
		// With nothing saved yet, activating "songs" yields one ERROR broadcast.
		assertEquals(List.of("ERROR"), host.actions());
		String a = download("/a.mp3");
		String b = download("/b.mp3");
		String path = host.service.getFilePath(a);
		host.send(action("SAVE_CACHE"));
		assertEquals("SAVED", host.actions().get(host.actions().size() - 1));
		int saved = host.broadcasts.size();
		// Nothing has changed since the last save, so ONLY_IF_CHANGED sends no broadcast.
		host.send(action("SAVE_CACHE").putExtra(extra("ONLY_IF_CHANGED"), true));
		assertEquals(saved, host.broadcasts.size());

		// Unregistering the cache makes the next activation read it back from the file. Until run
		// delivers LOADED, the entry is absent.
		AudioCacheService.registerCache("songs", null);
		host.service.activateCache("songs", false);
		assertFalse(host.service.hasEntry(a));
		host.run();
		assertEquals("LOADED", host.actions().get(host.actions().size() - 1));
		assertTrue(host.service.hasEntry(a) && host.service.hasEntry(b));
		assertEquals(path, host.service.getFilePath(a));
	}

	@Test
	public void oldCacheIsMergedAndDeleted()
	{
		host.service.activateCache("old", false);
		String a = download("/a.mp3");
		host.service.activateCache("songs", false);
		String b = download("/b.mp3");
		// The loader is started directly with MERGE_AND_DELETE. The old cache's items are merged
		// into the active "songs" cache, "old" is unregistered, notfound_old is set and its file
		// is removed.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
			.putExtra(extra("FILENAME"), "old").putExtra(extra("MERGE_AND_DELETE"), true));
		host.run();
		assertEquals("LOADED", host.actions().get(host.actions().size() - 1));
		assertEquals("old", lastExtra("FILENAME"));
		assertTrue(host.service.hasEntry(a) && host.service.hasEntry(b));
		assertEquals(null, AudioCacheService.getCache("old"));
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
		// The file is removed asynchronously, so the test waits for it.
		host.await(() -> !host.app.getFileStreamPath("old").exists());
	}

	@Test
	public void downloadForAnotherCacheIsWrittenIntoIt()
	{
		host.service.activateCache("a", false);
		host.run();
		String url = songs + "/a.mp3";
		// "b" is activated before run, so the download finishes while "b" is active. It is
		// recorded only in "a"'s file, and reloading "a" shows it as downloaded.
		host.service.queueDownload(url);
		host.service.activateCache("b", false);
		host.run();
		assertFalse(host.service.isTracked(url));
		assertTrue(host.actions().contains("DOWNLOADED"));
		assertTrue(shadowOf(host.service).isForegroundStopped());

		AudioCacheService.registerCache("a", null);
		host.service.activateCache("a", false);
		host.run();
		assertTrue(host.service.hasEntry(url));
		assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItem(url).status);
	}

	@Test
	public void deleteRemovesFileOrReportsIt() throws IOException
	{
		String url = download("/a.mp3");
		String path = host.service.getFilePath(url);
		host.send(action("DELETE").putExtra(extra("FROM_URI"), url));
		host.await(() -> host.actions().contains("DELETED"));
		assertEquals(path, lastExtra("TO_PATH"));
		assertFalse(new File(path).exists() || host.service.hasEntry(url));
		assertEquals(CacheItem.Status.READY, host.service.getItem(url).status);

		// A folder that holds a file can't be deleted as a file
		File folder = new File(path);
		// A folder that holds a file can't be removed, so the second DELETE fails. setCached makes
		// the service treat the path as downloaded again.
		assertTrue(new File(folder, "song").mkdirs());
		host.service.cache.setCached(url, true);
		host.send(action("DELETE").putExtra(extra("FROM_URI"), url));
		host.await(() -> host.actions().contains("ERROR"));
		assertEquals("Unable to delete " + path, lastExtra("ERROR_MESSAGE"));

		// Deleting a URL that isn't known returns false.
		assertFalse(host.service.deleteCached(songs + "/unknown.mp3"));
	}
}
