package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valmeto.fas.stubs.FasServer;

/** BLOB and CLOB columns, read by GETDATA from the stand-in server's LOB identifiers. */
class LobTest
{
	static FasServer server;
	static final byte[] Bytes = new byte[50000];
	static final String szText;

	static
	{
		for ( int i = 0; i < Bytes.length; i++ )
			Bytes[i] = (byte)( i * 7 + i / 256 );
		StringBuilder Text = new StringBuilder();
		for ( int i = 0; Text.length() < 30000; i++ )
			Text.append("line ").append(i).append('\n');
		szText = Text.toString();
	}

	@BeforeAll
	static void start() throws Exception
	{
		server = new FasServer(0);
		try ( Connection h2 = server.database("LOBS"); Statement s = h2.createStatement() )
		{
			s.execute("CREATE TABLE L (ID INT, B BLOB, C CLOB)");
			PreparedStatement p = h2.prepareStatement("INSERT INTO L VALUES (?, ?, ?)");
			p.setInt(1, 1);
			p.setBytes(2, Bytes);
			p.setString(3, szText);
			p.execute();
			p.setInt(1, 2);
			p.setNull(2, Types.BLOB);
			p.setNull(3, Types.CLOB);
			p.execute();
			s.execute("CREATE TABLE M (C CLOB)");
			p = h2.prepareStatement("INSERT INTO M VALUES (?)");
			p.setString(1, szText.repeat(40));
			p.execute();
		}
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	static ResultSet query(Connection c) throws SQLException
	{
		ResultSet rs = c.createStatement().executeQuery("SELECT ID, B, C FROM L ORDER BY ID");
		assertTrue(rs.next());
		return rs;
	}

	@Test
	void blobAndClobValuesAreReadInParts() throws Exception
	{
		try ( Connection c = DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + server.getPort() + "/LOBS") )
		{
			ResultSet rs = query(c);
			assertEquals(Types.BLOB, rs.getMetaData().getColumnType(2));
			assertEquals(Types.CLOB, rs.getMetaData().getColumnType(3));
			Blob b = rs.getBlob(2);
			assertEquals(Bytes.length, b.length());
			assertArrayEquals(Bytes, b.getBytes(1, Bytes.length));
			assertArrayEquals(Arrays.copyOfRange(Bytes, 40000, 40010), b.getBytes(40001, 10));
			assertArrayEquals(Arrays.copyOfRange(Bytes, 49990, 50000), b.getBytes(49991, 100));
			assertArrayEquals(Arrays.copyOfRange(Bytes, 100, 300), b.getBinaryStream(101, 200).readAllBytes());
			assertArrayEquals(Bytes, b.getBinaryStream().readAllBytes());
			// getString gives the identifier that the stream reads: the size in hex at characters 19 to 27
			assertEquals(Bytes.length, Integer.parseInt(rs.getString(2).substring(19, 27), 16));
			Clob Text = rs.getClob(3);
			assertEquals(szText.length(), Text.length());
			assertEquals(szText, Text.getSubString(1, szText.length()));
			assertEquals(szText.substring(20000, 20030), Text.getSubString(20001, 30));
			char[] Chars = new char[12];
			Reader r = Text.getCharacterStream(29001, 12);
			assertEquals(12, r.read(Chars));
			assertEquals(szText.substring(29000, 29012), new String(Chars));
			assertTrue(rs.next());
			assertNull(rs.getBlob(2));
			assertNull(rs.getClob(3));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
			rs = query(c);
			assertEquals(szText, new String(rs.getClob(3).getAsciiStream().readAllBytes(), StandardCharsets.UTF_8));
			StringBuilder Read = new StringBuilder();
			Reader Characters = query(c).getClob(3).getCharacterStream();
			for ( int n; ( n = Characters.read(Chars) ) > 0; )
				Read.append(Chars, 0, n);
			assertEquals(szText, Read.toString());
		}
	}

	@Test
	void streamSkipCountsOnlyTheBytesItSkips() throws Exception
	{
		try ( Connection c = DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + server.getPort() + "/LOBS") )
		{
			InputStream is = query(c).getBlob(2).getBinaryStream();
			assertEquals(49000, is.skip(49000));
			assertEquals(Bytes[49000] & 0xff, is.read());
			assertEquals(999, is.skip(5000));
			assertEquals(-1, is.read());
			assertEquals(0, is.available());
		}
	}

	@Test
	void clobOverOneMegabyteIsReadWhole() throws Exception
	{
		String szLong = szText.repeat(40);
		try ( Connection c = DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + server.getPort() + "/LOBS") )
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT C FROM M");
			assertTrue(rs.next());
			Clob Text = rs.getClob(1);
			String szRead = Text.getSubString(1, szLong.length());
			assertEquals(szLong.length(), szRead.length());
			assertTrue(szLong.equals(szRead));
			char[] Chars = new char[szLong.length() + 1];
			assertEquals(szLong.length(), Text.getCharacterStream(1, szLong.length()).read(Chars));
		}
	}
}
