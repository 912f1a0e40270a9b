/*
 * Keeps one ConnectionManager, built during class initialisation and returned to every caller of
 * getConnectionManager.
 */
package com.ellavel.common.shared;

import com.ellavel.common.dao.db.ConnectionManager;

public class SharedUtils {

	private static final ConnectionManager connectionManager = new ConnectionManager();

	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
