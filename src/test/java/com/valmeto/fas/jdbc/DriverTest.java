package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriverTest
{
	private static int freePort() throws Exception
	{
		try ( ServerSocket Socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()) )
		{
			return Socket.getLocalPort();
		}
	}

	private static String value(DriverPropertyInfo[] Info, String szName)
	{
		for ( DriverPropertyInfo Property : Info )
			if ( Property.name.equals(szName) )
				return Property.value;
		return null;
	}

	private static SQLException connectError(String szURL, Properties Properties)
	{
		return assertThrows(SQLException.class, () -> DriverManager.getConnection(szURL, Properties));
	}

	@Test
	void driverManagerFindsTheDriverForEachUrlForm() throws Exception
	{
		for ( String szURL : new String[] { "jdbc:infafas://u:p@localhost:1/cat", "infafas://u@localhost:1", "JDBC:INFAFAS://u@localhost:1", "jdbc://u@localhost:1" } )
		{
			java.sql.Driver Driver = DriverManager.getDriver(szURL);
			assertInstanceOf(com.valmeto.fas.jdbc.Driver.class, Driver);
			assertTrue(Driver.acceptsURL(szURL));
			assertTrue(com.valmeto.fas.jdbc.Driver.validate(szURL, null), szURL);
		}
		assertFalse(new com.valmeto.fas.jdbc.Driver().acceptsURL("jdbc:other://localhost:1"));
		assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:other://localhost:1"));
	}

	@Test
	void propertyInfoMergesUrlAndPropertiesWithPropertiesWinning() throws Exception
	{
		Properties Properties = new Properties();
		Properties.setProperty("password", "secret");
		Properties.setProperty("autocommit", "OFF");
		DriverPropertyInfo[] Info = DriverManager.getDriver("jdbc:infafas://")
			.getPropertyInfo("jdbc:infafas://joe:pw@localhost:4000/sales?autocommit=ON&SSL=ON", Properties);
		assertEquals("joe", value(Info, "user"));
		assertEquals("secret", value(Info, "password"));
		assertEquals("localhost", value(Info, "host"));
		assertEquals("4000", value(Info, "port"));
		assertEquals("sales", value(Info, "catalog"));
		assertEquals("OFF", value(Info, "autocommit"));
		assertEquals("ON", value(Info, "SSL"));
		assertNull(value(Info, "TableName"));
		// a partial URL, as tools give to find the properties, lists them with what it has
		Info = DriverManager.getDriver("jdbc:infafas://").getPropertyInfo("jdbc:infafas://joe@localhost", null);
		assertEquals("joe", value(Info, "user"));
		assertNull(value(Info, "port"));
	}

	@Test
	void missingOrInvalidSettingsAreRefused() throws Exception
	{
		assertFalse(com.valmeto.fas.jdbc.Driver.validate("jdbc:infafas://u@localhost", null));
		assertEquals("08001", connectError("jdbc:infafas://localhost:1", null).getSQLState());
		assertTrue(connectError("jdbc:infafas://u@localhost", null).getMessage().endsWith("port"));
		assertTrue(connectError("jdbc:infafas://localhost:1", null).getMessage().endsWith("user"));
		assertTrue(connectError("jdbc:infafas://u@:1", null).getMessage().endsWith("host"));
		SQLException Invalid = connectError("jdbc:infafas://u@localhost:1?autocommit=MAYBE", null);
		assertEquals("08001", Invalid.getSQLState());
		assertTrue(Invalid.getMessage().contains("ON or OFF"), Invalid.getMessage());
		Properties Properties = new Properties();
		Properties.setProperty("TableName", "T");
		assertTrue(connectError("jdbc:infafas://u@localhost:1", Properties).getMessage().endsWith("ColumnList"));
		assertEquals("08001", connectError("jdbc:infafas://u@localhost:70000", null).getSQLState());
	}

	@Test
	void serverErrorCarriesItsSqlState() throws Exception
	{
		// a peer that answers the handshake with a wrong version byte
		try ( ServerSocket Server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()) )
		{
			Thread Peer = new Thread(() -> {
				try ( Socket Socket = Server.accept() )
				{
					Socket.getInputStream().readNBytes(20);
					Socket.getOutputStream().write(new byte[20]);
				}
				catch ( Exception exception )
				{
				}
			});
			Peer.start();
			SQLException Error = connectError("jdbc:infafas://u:p@localhost:" + Server.getLocalPort(), null);
			assertEquals("08S00", Error.getSQLState());
			assertEquals("Communication version mismatch", Error.getMessage());
			Peer.join();
		}
	}

	@Test
	void connectWritesTheLogFile(@TempDir Path Folder) throws Exception
	{
		int Port = freePort();
		SQLException Error = connectError("jdbc:infafas://joe:pw@localhost:" + Port + "/sales?LogLevel=INFO&LogDestination=" + Folder + "&LogTimestamp=YES", null);
		assertEquals("08004", Error.getSQLState());
		File[] Logs = Folder.toFile().listFiles();
		assertEquals(1, Logs.length);
		assertTrue(Logs[0].getName().startsWith("infafasjdbc_") && Logs[0].getName().endsWith(".log"));
		String szLog = Files.readString(Logs[0].toPath());
		assertTrue(szLog.contains("Connection(user=joe,host=localhost,port=" + Port + ",catalog=sales,"), szLog);
		assertTrue(szLog.contains("Connection timed out"), szLog);
		// a driver object that is collected leaves the log open
		assertTrue(com.valmeto.fas.jdbc.Driver.validate("jdbc:infafas://joe@localhost:1", null));
		for ( int i = 0; i < 3; i++ )
		{
			System.gc();
			System.runFinalization();
		}
		// the URL that a logging connection reports can be used again
		Properties Properties = new Properties();
		Properties.setProperty("ColumnList", "(A INTEGER)");
		try ( java.sql.Connection Connection = DriverManager.getConnection("jdbc:infafas://joe@0:0?TableName=T&LogLevel=INFO&LogTimestamp=YES", Properties) )
		{
			String szURL = Connection.getMetaData().getURL();
			assertTrue(szURL.contains("LogTimestamp=YES"), szURL);
			// (the column list, which holds a space, is given again as a property)
			DriverManager.getConnection(szURL.replace("&ColumnList=(A INTEGER)", ""), Properties).close();
		}
		assertTrue(Files.readString(Logs[0].toPath()).contains("Connection(user=joe,host=0,port=0,"));
	}
}
