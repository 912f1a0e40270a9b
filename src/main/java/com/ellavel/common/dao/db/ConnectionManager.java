package com.ellavel.common.dao.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the data sources named in datasources.properties on the classpath:
 * NAME.driver, NAME.url, NAME.user and NAME.password for each data source NAME.
 */
public class ConnectionManager {

	private final Properties settings = new Properties();

	public ConnectionManager() {
		try (InputStream in = ConnectionManager.class.getResourceAsStream("/datasources.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Connection getNewConnection(String dataSourceName) throws SQLException {
		try {
			Class.forName(settings.getProperty(dataSourceName + ".driver"));
		} catch (ClassNotFoundException e) {
			throw new SQLException("No driver for data source " + dataSourceName, e);
		}
		return DriverManager.getConnection(settings.getProperty(dataSourceName + ".url"),
				settings.getProperty(dataSourceName + ".user"), settings.getProperty(dataSourceName + ".password"));
	}
}
