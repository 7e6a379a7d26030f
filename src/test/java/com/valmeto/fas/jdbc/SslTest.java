package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmeto.fas.stubs.FasServer;

/**
 * SSL=ON. The driver takes the server side of TLS, so it needs a key: a keystore made here
 * with the JDK's keytool, given through the javax.net.ssl.keyStore settings.
 */
class SslTest
{
	@TempDir
	static Path Dir;

	@BeforeAll
	static void key() throws Exception
	{
		String szStore = Dir.resolve("driver.p12").toString();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "fas",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", szStore,
				"-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
		System.setProperty("javax.net.ssl.keyStore", szStore);
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
	}

	static Connection connect(FasServer Server, String szSSL) throws SQLException
	{
		return DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + Server.getPort() + "/SECURE?SSL=" + szSSL);
	}

	@Test
	void sslConnectionRunsAQuery() throws Exception
	{
		try ( FasServer Server = new FasServer(0, true); Connection c = connect(Server, "ON") )
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT 6 * 7");
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			assertTrue(c.getMetaData().getURL().contains("SSL=ON"));
			// a server that offers SSL also takes a client that does not ask for it
			try ( Connection Plain = connect(Server, "OFF") )
			{
				assertTrue(Plain.createStatement().executeQuery("SELECT 1").next());
			}
		}
	}

	@Test
	void sslIsRefusedByAServerThatDoesNotOfferIt() throws Exception
	{
		try ( FasServer Server = new FasServer(0) )
		{
			SQLException e = assertThrows(SQLException.class, () -> connect(Server, "ON"));
			assertEquals("08S06", e.getSQLState());
			assertTrue(e.getMessage().contains("Server does not support SSL"), e.getMessage());
			try ( Connection Plain = connect(Server, "OFF") )
			{
				assertTrue(Plain.createStatement().executeQuery("SELECT 1").next());
			}
		}
	}
}
