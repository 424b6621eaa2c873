/*
 * Each thread keeps its own name until set again, so a reused thread carries the last one; null or
 * empty leaves the user field out.
 */
package com.esri.arcgis.discovery.logging;

/** The user name of the current thread, written with its log records. */
public class UserContext {
	private static final ThreadLocal<String> userName = new ThreadLocal<String>();

	public static void setUserName(String name) {
		userName.set(name);
	}

	public static String getUserName() {
		return userName.get();
	}
}
