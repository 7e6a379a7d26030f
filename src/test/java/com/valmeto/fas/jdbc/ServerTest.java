package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valmeto.fas.stubs.FasServer;

/** Login, statements, prepared statements and session commands through DriverManager against the stand-in FAS server. */
class ServerTest
{
	static FasServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new FasServer(0);
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	static Connection connect(String catalog) throws SQLException
	{
		return DriverManager.getConnection("jdbc:infafas://user:password@localhost:" + server.getPort() + "/" + catalog);
	}

	@Test
	void connectsLogsInAndLogsOut() throws Exception
	{
		Connection c = connect("login");
		assertEquals("LOGIN", c.getCatalog());
		assertFalse(c.isClosed());
		assertTrue(c.isValid(1));
		c.close();
		assertTrue(c.isClosed());
		assertFalse(c.isValid(1));
		SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT 1"));
		assertTrue(e.getMessage().contains("Connection is closed"), e.getMessage());
	}

	@Test
	void loginEncodingTakesAPartBlock()
	{
		// a message that ends in a part block is encoded in place; its whole blocks as before
		byte[] Whole = new byte[16], Part = new byte[12];
		Encrypt.encrypt(Whole, new byte[16], new byte[64], false);
		Encrypt.encrypt(Part, new byte[16], new byte[64], false);
		assertArrayEquals(java.util.Arrays.copyOf(Whole, 8), java.util.Arrays.copyOf(Part, 8));
	}

	@Test
	void refusedPortFailsWithTimeout() throws Exception
	{
		int port;
		try ( ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) )
		{
			port = free.getLocalPort();
		}
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:infafas://u:p@localhost:" + port + "/x"));
		assertEquals("08004", e.getSQLState());
	}

	@Test
	void statementReadsEveryTypeCountsAndBatches() throws Exception
	{
		try ( Connection c = connect("stmt") )
		{
			Statement s = c.createStatement();
			assertEquals(0, s.executeUpdate("CREATE TABLE T (ID INT, S SMALLINT, B BIGINT, R REAL, D DOUBLE, N DECIMAL(10,2), C CHAR(5),"
					+ " V VARCHAR(20), DT DATE, TM TIME, TS TIMESTAMP(9))"));
			assertEquals(2, s.executeUpdate("INSERT INTO T VALUES (1, -2, 30000000000, 1.5, 2.25, 12.34, 'ab', 'hello', DATE '2024-01-02',"
					+ " TIME '03:04:05', TIMESTAMP '2024-01-02 03:04:05.123456789'), (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)"));
			ResultSet rs = s.executeQuery("SELECT * FROM T ORDER BY ID");
			assertTrue(rs.next());
			assertEquals(-2, rs.getShort("S"));
			assertEquals(30000000000L, rs.getLong("B"));
			assertEquals(1.5f, rs.getFloat("R"));
			assertEquals(2.25, rs.getDouble("D"));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal("N"));
			assertEquals("ab   ", rs.getString("C"));
			assertEquals("hello", rs.getString("V"));
			// text comes back in the encoding it is sent in (UTF-8), whatever the platform's default
			ResultSet Text = c.createStatement().executeQuery("SELECT 'K\u00e4ytt\u00e4j\u00e4 \u20ac'");
			assertTrue(Text.next());
			assertEquals("K\u00e4ytt\u00e4j\u00e4 \u20ac", Text.getString(1));
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate("DT"));
			assertEquals(Time.valueOf("03:04:05"), rs.getTime("TM"));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123456789"), rs.getTimestamp("TS"));
			assertTrue(rs.next());
			for ( int i = 2; i <= 11; i++ )
			{
				assertNull(rs.getObject(i));
				assertTrue(rs.wasNull());
			}
			assertTrue(rs.isLast());
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
			assertFalse(rs.isLast());
			// the same statement, after a query, reports the update's own count and no result
			assertEquals(2, s.executeUpdate("UPDATE T SET S = 7"));
			assertNull(s.getResultSet());
			s.addBatch("INSERT INTO T (ID) VALUES (3)");
			s.addBatch("INSERT INTO NOPE VALUES (1)");
			s.addBatch("DELETE FROM T WHERE ID < 3");
			assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 2 }, s.executeBatch());
			// an update that finds no row is a warning, not an error
			assertNull(s.getWarnings());
			assertEquals(0, s.executeUpdate("UPDATE T SET S = 8 WHERE ID = 99"));
			assertTrue(s.getWarnings().getMessage().contains("No row was found for UPDATE"), String.valueOf(s.getWarnings()));
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM NOPE"));
			assertEquals("42S02", e.getSQLState());
			assertTrue(e.getMessage().startsWith("Table \"NOPE\" not found"), e.getMessage());
		}
	}

	@Test
	void fetchSizeSpansBlocks() throws Exception
	{
		try ( Connection c = connect("fetch") )
		{
			Statement s = c.createStatement();
			s.setFetchSize(2);
			ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 5)");
			assertEquals(2, rs.getFetchSize());
			assertTrue(rs.next());
			rs.setFetchSize(0);
			int n = 1;
			while ( rs.next() )
				assertEquals(++n, rs.getInt(1));
			assertEquals(5, n);
			// automatic sizing over a one-digit DECIMAL first column
			rs = c.createStatement().executeQuery("SELECT CAST(X AS DECIMAL(1,0)) FROM SYSTEM_RANGE(1, 2)");
			assertTrue(rs.next());
			assertEquals(BigDecimal.ONE, rs.getBigDecimal(1));
		}
	}

	@Test
	void preparedStatementBindsParametersAndDescribes() throws Exception
	{
		try ( Connection c = connect("prep") )
		{
			c.createStatement().executeUpdate("CREATE TABLE P (ID INT, B BIGINT, D DOUBLE, N DECIMAL(10,2), V VARCHAR(20), DT DATE, TS TIMESTAMP, X INT)");
			c.createStatement().executeUpdate("INSERT INTO P (ID, X) VALUES (1, 5)");
			PreparedStatement u = c.prepareStatement("UPDATE P SET B = ?, D = ?, N = ?, V = ?, DT = ?, TS = ?, X = ? WHERE ID = ?");
			u.setLong(1, 99999999999L);
			u.setDouble(2, 3.5);
			u.setBigDecimal(3, new BigDecimal("98.76"));
			u.setString(4, "xyz");
			u.setDate(5, Date.valueOf("2020-05-06"));
			u.setTimestamp(6, Timestamp.valueOf("2021-02-03 04:05:06.789"));
			u.setNull(7, Types.INTEGER);
			u.setInt(8, 1);
			assertEquals(1, u.executeUpdate());
			PreparedStatement q = c.prepareStatement("SELECT ID, B, D, N, V, DT, TS, X FROM P WHERE ID = ? AND V = ?");
			ParameterMetaData pm = q.getParameterMetaData();
			assertEquals(2, pm.getParameterCount());
			assertEquals(Types.INTEGER, pm.getParameterType(1));
			assertEquals(Types.VARCHAR, pm.getParameterType(2));
			ResultSetMetaData md = q.getMetaData();
			assertEquals(8, md.getColumnCount());
			assertEquals("N", md.getColumnName(4));
			assertEquals(Types.DECIMAL, md.getColumnType(4));
			assertEquals(10, md.getPrecision(4));
			assertEquals(2, md.getScale(4));
			assertEquals(Types.TIMESTAMP, md.getColumnType(7));
			assertEquals("PUBLIC", md.getSchemaName(6));
			assertEquals("P", md.getTableName(6));
			q.setInt(1, 1);
			q.setString(2, "xyz");
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals(99999999999L, rs.getLong(2));
			assertEquals(3.5, rs.getDouble(3));
			assertEquals(new BigDecimal("98.76"), rs.getBigDecimal(4));
			assertEquals(Date.valueOf("2020-05-06"), rs.getDate(6));
			assertEquals(Timestamp.valueOf("2021-02-03 04:05:06.789"), rs.getTimestamp(7));
			assertEquals(0, rs.getInt(8));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
			q.setString(2, "other");
			assertFalse(q.executeQuery().next());
			// a DECIMAL parameter whose digits are all fractional, negative
			c.createStatement().executeUpdate("CREATE TABLE F (ID INT, N DECIMAL(2,2))");
			c.createStatement().executeUpdate("INSERT INTO F (ID) VALUES (1)");
			PreparedStatement f = c.prepareStatement("UPDATE F SET N = ? WHERE ID = 1");
			f.setBigDecimal(1, new BigDecimal("-0.25"));
			assertEquals(1, f.executeUpdate());
			rs = c.createStatement().executeQuery("SELECT N FROM F");
			assertTrue(rs.next());
			assertEquals(new BigDecimal("-0.25"), rs.getBigDecimal(1));
		}
	}

	@Test
	void sessionCommands() throws Exception
	{
		try ( Connection c = connect("sess"); Connection other = connect("sess") )
		{
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE K (ID INT)");
			c.commit();
			c.setCatalog("sess2");
			assertEquals("sess2", c.getCatalog());
			s = c.createStatement();
			s.executeUpdate("CREATE TABLE ONLY2 (ID INT)");
			assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM K"));
			s.execute("SET DB sess");
			assertEquals("sess", c.getCatalog());
			assertFalse(s.executeQuery("SELECT * FROM K").next());
			s.executeUpdate("CREATE SCHEMA S2");
			s.executeUpdate("CREATE TABLE S2.K2 (ID INT)");
			c.setSchema("S2");
			assertFalse(c.createStatement().executeQuery("SELECT * FROM K2").next());
			c.setSchema("PUBLIC");

			s = c.createStatement();
			s.setQueryTimeout(7);
			assertEquals(7, s.getQueryTimeout());
			assertEquals("SELECT 1", c.nativeSQL("SELECT 1"));
			assertThrows(SQLException.class, () -> c.nativeSQL("SELEC 1"));
			s.cancel();

			s.executeUpdate("INSERT INTO K VALUES (1)");
			c.rollback();
			s = c.createStatement();
			s.executeUpdate("INSERT INTO K VALUES (2)");
			ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM K");
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
			c.commit();
			rs = other.createStatement().executeQuery("SELECT ID FROM K");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.next());
		}
	}
}
