package com.valmeto.fas.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The Driver class implements the standard JDBC java.sql.Driver interface.
 */
public final class Driver extends FASDriver {
	/**
	 * Values of zero or below are ignored and keep the current limit. The connection must be a
	 * FASConnection, or the cast throws.
	 */
	public static final void setMaximumLoadConcurrency(Connection connection, int concurrency) {
		if(concurrency > 0) {
			((FASConnection)connection).m_LoadMaximumConcurrency = concurrency;
		}
	}
	
	/**
	 * Values of zero or below are ignored. The connection must be a FASConnection.
	 */
	public static final void setMaximumPartitionRows(Connection connection, long rows) {
		if(rows > 0) {
			((FASConnection)connection).m_LoadMaximumRows = rows;
		}
	}
	
	/**
	 * The following registers the FAS JDBC driver with the DriverManager class.
	 */
	static {
		try {
			// This runs once, when the class loads. A failure is printed rather than thrown, so
			// loading the class still succeeds.
			DriverManager.registerDriver(Driver.class.newInstance());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Validates the specified url for use with the JDBC interface.
	 * 
	 * @param url The <code>String</code> containing a JDBC URL to use when connecting to a FAS data source.
	 * @param properties A <code>Properties</code> object containing the parameters to use when connecting.
	 * @return <code>true</code> if the parameters are valid; otherwise <code>false</code>.
	 */
	public static final boolean validate(String url, Properties properties) {
		try {
			// An SQLException from parsing counts as invalid, the same as a null result.
			if(new Driver().parseURL(url, properties, true) != null) {
				return true;
			}
		} catch(SQLException e) {
		}
		return false;
	}
}
