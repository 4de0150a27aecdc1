package com.MiraLor.ArianaGrande.OfflineSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for AudioCacheService under Robolectric: starts and binds it, starts each
 * service that it starts, waits for their work and delivers the local broadcasts, which it records.
 */
final class ServiceHost
{
	static final String PREFIX = "com.MiraLor.ArianaGrande.OfflineSongs.";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final AudioCacheService service;
	private final ServiceController<AudioCacheService> controller;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private int startId = 1;

	@SuppressWarnings("unchecked")
	ServiceHost()
	{
		IntentFilter filter = new IntentFilter();
		// Only the service's own broadcasts are recorded; the workers' broadcasts such as PROGRESS
		// never are
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
			"DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"})
		{
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		// The answers carry CATEGORY_DEFAULT, and a filter matches only if it holds every category
		// of the intent
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, startId);
		// The LocalBinder hands the service object itself, so its package methods can be called
		// directly
		service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
	}

	static Intent action(String name)
	{
		return new Intent(PREFIX + "AudioCache.action." + name);
	}

	static String extra(String name)
	{
		return PREFIX + "extra." + name;
	}

	// Send an intent to the running service, then run what it starts
	void send(Intent intent)
	{
		// Each start gets a new id, as Android gives
		controller.withIntent(intent).startCommand(0, ++startId);
		run();
	}

	// Start each service intent that was started, as Android would, and wait until its worker is done
	@SuppressWarnings("unchecked")
	void run()
	{
		// Repeats until nothing more is started, so services started from the workers' answers run
		// too
		for (Intent next; (next = nextStartedService()) != null; )
		{
			try
			{
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				ServiceController<? extends Service> worker = Robolectric.buildService(type, next).create().startCommand(0, 1);
				// An IntentService stops itself once its worker has handled the queue, so this
				// waits for the work on that thread
				await(() -> shadowOf(worker.get()).isStoppedBySelf());
				worker.destroy();
			}
			catch (ClassNotFoundException ex)
			{
				throw new AssertionError(ex);
			}
		}
	}

	private Intent nextStartedService()
	{
		// Idling first delivers the broadcasts and starts that are queued on the main thread
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	// Deliver what arrives on the main thread until the condition holds
	static void await(BooleanSupplier condition)
	{
		// Gives up after 10 seconds
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			// Lets the worker threads run between the looper passes
			Thread.yield();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Actions of the recorded broadcasts, without the prefix
	List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// "...AudioCache.broadcast.SAVED" gives "SAVED"
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	// Stop the service and forget the caches that it registered
	void close(String... cacheNames)
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (String name : cacheNames)
		{
			// The registry is static, so these names would otherwise outlive this host
			AudioCacheService.registerCache(name, null);
		}
	}
}
