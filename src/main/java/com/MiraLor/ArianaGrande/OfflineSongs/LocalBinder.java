package com.MiraLor.ArianaGrande.OfflineSongs;

import android.os.Binder;

/**
 * Binder that hands the service it was made with to clients bound in the same process.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	// Get the bound service
	public T getService()
	{
		// Only clients in this process get this binder; others get a proxy, so this works
		// in-process only
		return service;
	}
}
