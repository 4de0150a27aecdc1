package com.MiraLor.ArianaGrande.OfflineSongs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final ServiceHost host = new ServiceHost();

	@After
	public void tearDown()
	{
		host.close();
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
		host.service.setItemStatus("http://songs/a.mp3", CacheItem.Status.QUEUED);
		host.run();
		assertEquals(List.of("http://songs/a.mp3 QUEUED"), heard);
		assertEquals(List.of("STATUS_CHANGE"), host.actions());
		assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(ServiceHost.PREFIX + "extra.STATUS"));
	}
}
