package com.ellavel.common.dao.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the data sources named in datasources.properties on the classpath:
 * NAME.driver, NAME.url, NAME.user and NAME.password for each data source NAME.
 */
public class ConnectionManager {

	public Connection getNewConnection(String dataSourceName) throws SQLException {
		Properties settings = new Properties();
		try (InputStream in = ConnectionManager.class.getResourceAsStream("/datasources.properties")) {
			settings.load(in);
			Class.forName(settings.getProperty(dataSourceName + ".driver"));
		} catch (IOException | ClassNotFoundException e) {
			throw new SQLException("data source " + dataSourceName + " is not set", e);
		}
		return DriverManager.getConnection(settings.getProperty(dataSourceName + ".url"),
				settings.getProperty(dataSourceName + ".user"), settings.getProperty(dataSourceName + ".password"));
	}
}
