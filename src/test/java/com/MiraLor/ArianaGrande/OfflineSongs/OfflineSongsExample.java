package com.MiraLor.ArianaGrande.OfflineSongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs AudioCacheService under Robolectric, its Android host here, on songs served at real URLs:
 * mvn -B test -Dtest=OfflineSongsExample -Dofflinesongs.cache=songs -Dofflinesongs.urls=URL,URL
 * It starts and binds the service, activates the cache, downloads each URL, and prints every local
 * broadcast that the service sends, then each item's status and file path.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSongsExample
{
	@Test
	public void run()
	{
		String cacheName = System.getProperty("offlinesongs.cache", "songs");
		// An empty property gives one empty URL, so one DOWNLOAD without a URI is sent
		String[] urls = System.getProperty("offlinesongs.urls", "").split(",");
		ServiceHost host = new ServiceHost();
		host.service.activateCache(cacheName, false);
		// Run first so the activation's load is over before the downloads
		host.run();
		for (String url : urls)
		{
			host.send(ServiceHost.action("DOWNLOAD").putExtra(ServiceHost.extra("FROM_URI"), url));
		}
		for (Intent intent : host.broadcasts)
		{
			System.out.println(intent.getAction() + " " + intent.getExtras());
		}
		for (String url : urls)
		{
			System.out.println(url + ": " + host.service.getItem(url).status + " " + host.service.getFilePath(url));
		}
		host.close(cacheName);
	}
}
