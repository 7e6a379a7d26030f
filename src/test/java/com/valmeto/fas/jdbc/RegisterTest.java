package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.*;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.valmeto.fas.stubs.FasServer;

/** Registering SCT files on the server's FASPort (ssaadmin), moving them first (ssadrv). */
class RegisterTest
{
	static FasServer server;
	static int fasPort;

	@BeforeAll
	static void start() throws Exception
	{
		server = new FasServer(0);
		fasPort = server.openAdminPort(0);
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	static Connection connect(Path dir, String... settings) throws SQLException
	{
		Properties p = new Properties();
		p.put("FASDIR", Paths.get("stubs", "bin").toAbsolutePath().toString());
		p.put("FASPort", Integer.toString(fasPort));
		p.put("TEMPDIR", dir.toString());
		p.put("autocommit", "OFF");
		for (int i = 0; i < settings.length; i += 2)
			if (settings[i + 1] == null)
				p.remove(settings[i]);
			else
				p.put(settings[i], settings[i + 1]);
		return DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + server.getPort() + "/REG", p);
	}

	/** Loads rows (ID, NAME, B, C) into the table by a batch INSERT, ids from 1; the statement stays open (closing it drops the load without autocommit). */
	static PreparedStatement load(Connection c, String table, int rows) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (ID INTEGER, NAME VARCHAR(10), B BLOB, C CLOB) VALUES (?, ?, ?, ?)");
		for (int i = 1; i <= rows; i++)
		{
			ps.setInt(1, i);
			ps.setString(2, "n" + i);
			ps.setBytes(3, new byte[] { (byte)i, 0, (byte)255 });
			ps.setCharacterStream(4, new StringReader("text, " + i));
			ps.addBatch();
		}
		ps.executeBatch();
		return ps;
	}

	static String rows(Connection c, String table) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = c.createStatement().executeQuery("SELECT ID, NAME, B, C FROM " + table + " ORDER BY ID"))
		{
			while (rs.next())
			{
				byte[] b = rs.getBlob(3).getBytes(1, 3);
				sb.append(rs.getInt(1)).append(rs.getString(2)).append(b[0]).append(b[2]).append(rs.getClob(4).getSubString(1, 9)).append(';');
			}
		}
		return sb.toString();
	}

	static String warnings(Connection c) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		for (SQLWarning w = c.getWarnings(); w != null; w = w.getNextWarning())
			sb.append(w.getMessage()).append('\n');
		return sb.toString();
	}

	@Test
	void registersLoadedRowsAtCommit(@TempDir Path dir) throws Exception
	{
		try (Connection c = connect(dir))
		{
			load(c, "R.T1", 2);
			c.commit();
			assertTrue(warnings(c).startsWith("SCT file registered (R.T1): " + dir), warnings(c));
			assertEquals("1n11-1text, 1;2n22-1text, 2;", rows(c, "R.T1"));
		}
	}

	@Test
	void registersAtOnceWithAutocommit(@TempDir Path dir) throws Exception
	{
		try (Connection c = connect(dir, "autocommit", "ON"))
		{
			load(c, "R.T2", 1).close();
			String w = "";
			for (int i = 0; i < 100 && w.isEmpty(); i++, Thread.sleep(100))
				w = warnings(c);
			assertTrue(w.startsWith("SCT file registered (R.T2): "), w);
			assertEquals("1n11-1text, 1;", rows(c, "R.T2"));
		}
	}

	@Test
	void registerFileStatement(@TempDir Path dir) throws Exception
	{
		try (Connection c = connect(dir, "FASPort", null))
		{
			load(c, "R.T3", 2);
			c.commit();
			assertTrue(warnings(c).startsWith("SCT file created (R.T3): "), warnings(c));
		}
		File file = dir.toFile().listFiles((d, n) -> n.endsWith(".sct"))[0];
		try (Connection c = connect(dir); Statement s = c.createStatement())
		{
			assertFalse(s.execute("REGISTER FILE '" + file + "'"));
			assertEquals("SCT file registered: " + file, s.getWarnings().getMessage());
			assertEquals("1n11-1text, 1;2n22-1text, 2;", rows(c, "R.T3"));
		}
	}

	@Test
	void registrationErrors(@TempDir Path dir) throws Exception
	{
		try (Connection c = connect(dir))
		{
			c.createStatement().execute("REGISTER FILE '" + dir + "/none.sct'");
			SQLException e = assertThrows(SQLException.class, c::commit);
			assertEquals("SCT registration error (" + dir + "/none.sct): SCT file not found: " + dir + "/none.sct", e.getMessage());
			c.createStatement().execute("CREATE TABLE T4 (X INTEGER)");
			c.commit();
			load(c, "T4", 1);
			e = assertThrows(SQLException.class, c::commit);
			assertTrue(e.getMessage().matches("SCT registration error \\(.*\\): columns \\[ID, NAME, B, C\\] of SCT file .* do not match table PUBLIC.T4 \\[X\\]"), e.getMessage());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "HDFS", "EMC", "HCP" })
	void movesThenRegistersByItemId(String type, @TempDir Path dir) throws Exception
	{
		try (Connection c = connect(dir, "RemoteType", type, "RemoteURL", "//STORE" + dir + "/store", "RemoteParameters", "user=u;replication=1"))
		{
			load(c, "R.M" + type, 1);
			c.commit();
			String name = dir.resolve("store").toFile().list()[0];
			String scheme = type.equals("HDFS") ? "hdfs" : type.equals("EMC") ? "cas" : "hcp";
			assertEquals("SCT file registered (R.M" + type + "): " + scheme + "://STORE" + dir + "/store/" + name + "\n", warnings(c));
			assertEquals("1n11-1text, 1;", rows(c, "R.M" + type));
		}
		try (var files = Files.walk(dir))
		{
			assertTrue(Files.readString(files.filter(f -> f.endsWith("driver-0.txt")).findFirst().get()).contains("Parameter: replication\n"));
		}
	}

	@Test
	void moveError(@TempDir Path dir) throws Exception
	{
		Files.createFile(dir.resolve("file"));
		try (Connection c = connect(dir, "RemoteType", "HDFS", "RemoteURL", "//STORE" + dir + "/file/store"))
		{
			load(c, "R.M", 1);
			SQLException e = assertThrows(SQLException.class, c::commit);
			assertTrue(e.getMessage().matches("SCT move error \\(.*\\.sct\\): cannot write to store hdfs://STORE" + dir + "/file/store"), e.getMessage());
		}
	}
}
