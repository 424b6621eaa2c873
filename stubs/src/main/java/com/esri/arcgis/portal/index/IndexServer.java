package com.esri.arcgis.portal.index;

/**
 * Stand-in for the portal's index server, a separate program that the portal starts and stops.
 * It only keeps whether it runs.
 */
public class IndexServer {

	private static volatile boolean running;

	public static void start() {
		running = true;
	}

	public static void stop() {
		running = false;
	}

	public static boolean isRunning() {
		return running;
	}
}
