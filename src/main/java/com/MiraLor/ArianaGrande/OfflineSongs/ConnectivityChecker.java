package com.MiraLor.ArianaGrande.OfflineSongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is connected to a network.
 */
public class ConnectivityChecker
{
	// Is a network interface other than loopback up?
	public static boolean isOnline()
	{
		try
		{
			// Can be null when the machine has no interfaces, which counts as offline
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				// Only says an interface is up, not that the internet can be reached
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException ex)
		{
			// Interfaces can't be read, so count as offline
		}
		return false;
	}
}
