package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmeto.fas.stubs.SctFile;

/** Reading local SCT files (ssau) and creating them by a batch INSERT (ssadl), against the stand-ins in stubs/bin. */
class SctTest
{
	static final String FASDIR = Paths.get("stubs", "bin").toAbsolutePath().toString();
	static final String COLUMNS = "(ID%20INTEGER,S%20SMALLINT,G%20UNSIGNED,R%20REAL,D%20DOUBLE%20PRECISION,PRICE%20DECIMAL(8,2),CH%20CHAR(3),NAME%20VARCHAR(20),DT%20DATE,TM%20TIME,TS%20TIMESTAMP,B%20BLOB,C%20CLOB)";

	static Connection create(Path dir, String options) throws SQLException
	{
		return DriverManager.getConnection("jdbc:infafas://0:0/?SchemaName=S&TableName=T&ColumnList=" + COLUMNS + "&FASDIR=" + FASDIR + "&TEMPDIR=" + dir + options);
	}

	static File[] scts(Path dir)
	{
		File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".sct"));
		Arrays.sort(files);
		return files;
	}

	static List<String> warnings(SQLWarning w)
	{
		List<String> list = new ArrayList<String>();
		for (; w != null; w = w.getNextWarning())
			list.add(w.getMessage());
		return list;
	}

	/** Rows ID from..to into the created table, through a column list. */
	static void load(Connection c, int from, int to) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement("INSERT INTO T (ID, PRICE) VALUES (?, ?)");
		for (int i = from; i <= to; i++)
		{
			ps.setInt(1, i);
			ps.setBigDecimal(2, BigDecimal.valueOf(i));
			ps.addBatch();
		}
		ps.executeBatch();
	}

	/** The files under dir that this process holds open (Linux /proc). */
	static List<Path> open(Path dir) throws Exception
	{
		List<Path> list = new ArrayList<Path>();
		for (File fd : new File("/proc/self/fd").listFiles())
			try { Path p = Files.readSymbolicLink(fd.toPath()); if (p.startsWith(dir.toRealPath())) list.add(p); } catch (Exception e) { }
		return list;
	}

	static File sample(Path dir) throws Exception
	{
		SctFile sct = new SctFile("S", "T");
		for (String column : new String[] { "ID INTEGER", "S SMALLINT", "G UNSIGNED", "R REAL", "D DOUBLE PRECISION", "PRICE DECIMAL(8,2)", "CH CHAR(3)", "NAME VARCHAR(20)", "DT DATE", "TM TIME", "TS TIMESTAMP" })
			sct.m_Columns.add(new SctFile.Column(column.split(" ")[0], column.substring(column.indexOf(' ') + 1), true));
		sct.m_Rows.add(new String[] { "1", "7", "1099511627776", "1.25", "2.5E10", "12.30", "ab", "a,b|c@\nd", "2024-02-29", "13:14:15", "2024-02-29 13:14:15.123456789" });
		sct.m_Rows.add(new String[] { "2", null, null, null, null, null, null, "@", null, null, null });
		sct.m_Rows.add(new String[] { "3", "1", "1", "1", "1", "1", "x", "three", "2000-01-01", "00:00:00", "2000-01-01 00:00:00.000000000" });
		File file = dir.resolve("sample.sct").toFile();
		sct.write(file);
		return file;
	}

	@Test
	void readsLocalSctFile(@TempDir Path dir) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:infafas://" + sample(dir) + "?FASDIR=" + FASDIR))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT * FROM T WHERE ID < 3 ORDER BY ID DESC");
			int[] types = { Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.CHAR, Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP };
			for (int i = 1; i <= types.length; i++)
				assertEquals(types[i - 1], rs.getMetaData().getColumnType(i), "column " + i);
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("ID"));
			assertEquals("@", rs.getString("NAME"));
			for (int i = 2; i <= 11; i++)
				if (i != 8)
					assertNull(rs.getObject(i), "column " + i);
			assertTrue(rs.next());
			assertEquals(7, rs.getShort(2));
			assertEquals(1099511627776L, rs.getLong(3));
			assertEquals(1.25f, rs.getFloat(4));
			assertEquals(2.5e10, rs.getDouble(5));
			assertEquals(new BigDecimal("12.30"), rs.getBigDecimal(6));
			assertEquals("ab ", rs.getString(7));
			assertEquals("a,b|c@\nd", rs.getString(8));
			assertEquals(java.sql.Date.valueOf("2024-02-29"), rs.getDate(9));
			assertEquals(java.sql.Time.valueOf("13:14:15"), rs.getTime(10));
			assertEquals(java.sql.Timestamp.valueOf("2024-02-29 13:14:15.123456789"), rs.getTimestamp(11));
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
			// a query with no rows, and a prepared one
			assertFalse(c.createStatement().executeQuery("SELECT ID FROM T WHERE ID > 3").next());
			rs = c.prepareStatement("SELECT NAME FROM T WHERE ID = 3").executeQuery();
			assertTrue(rs.next());
			assertEquals("three", rs.getString("NAME"));
		}
	}

	@Test
	void databaseMetaDataFromTheFile(@TempDir Path dir) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("SCT", sample(dir).getPath());
		props.setProperty("FASDIR", FASDIR);
		props.setProperty("user", "reader");
		try (Connection c = DriverManager.getConnection("jdbc:infafas:///", props))
		{
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getTables(null, "S", "T", new String[] { "TABLE" });
			assertTrue(rs.next());
			assertEquals("ADM", rs.getString("TABLE_CAT"));
			assertEquals("T", rs.getString("TABLE_NAME"));
			assertFalse(md.getTables(null, null, null, new String[] { "VIEW" }).next());
			rs = md.getColumns(null, "S", "T", null);
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
			for (int i = 2; i <= 6; i++)
				rs.next();
			assertEquals("PRICE", rs.getString("COLUMN_NAME"));
			assertEquals(8, rs.getInt("COLUMN_SIZE"));
			assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
			assertEquals("YES", rs.getString("IS_NULLABLE"));
			rs = md.getSchemas();
			assertTrue(rs.next());
			assertEquals("S", rs.getString("TABLE_SCHEM"));
			rs = md.getCatalogs();
			assertTrue(rs.next());
			assertEquals("ADM", rs.getString(1));
			rs = md.getTablePrivileges(null, "S", "T");
			assertTrue(rs.next());
			assertEquals("READER", rs.getString("GRANTEE"));
			assertEquals("SELECT", rs.getString("PRIVILEGE"));
			rs = md.getColumnPrivileges(null, "S", "T", "ID");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			// a column filter gives the matching column's row only, and a null type name is skipped
			assertEquals(List.of("NAME|12"), MetaDataTest.rows(md.getColumns(null, "S", "T", "NAME"), "COLUMN_NAME", "DATA_TYPE"));
			assertEquals(List.of("NAME|SELECT"), MetaDataTest.rows(md.getColumnPrivileges(null, "S", "T", "NAME"), "COLUMN_NAME", "PRIVILEGE"));
			assertTrue(md.getTables(null, "S", "T", new String[] { null, "TABLE" }).next());
			rs = md.getPseudoColumns(null, null, null, null);
			assertEquals(12, rs.getMetaData().getColumnCount());
			assertFalse(rs.next());
		}
	}

	@Test
	void failingQueryAndUnreadableFile(@TempDir Path dir) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:infafas://" + sample(dir) + "?FASDIR=" + FASDIR))
		{
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT NOPE FROM T"));
			assertTrue(e.getMessage().contains("Column \"NOPE\" not found"), e.getMessage());
		}
		File bad = dir.resolve("bad.sct").toFile();
		Files.writeString(bad.toPath(), "no SCT file\n");
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:infafas://" + bad + "?FASDIR=" + FASDIR));
		assertTrue(e.getMessage().contains("not an SCT file"), e.getMessage());
	}

	@Test
	void createsSctFilesByBatchInsert(@TempDir Path dir) throws Exception
	{
		String file;
		try (Connection c = create(dir, "&autocommit=OFF"))
		{
			PreparedStatement ps = c.prepareStatement("INSERT INTO S.T VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			ps.setInt(1, 1);
			ps.setShort(2, (short)7);
			ps.setLong(3, 1L << 40);
			ps.setFloat(4, 1.25f);
			ps.setDouble(5, 2.5e10);
			ps.setBigDecimal(6, new BigDecimal("12.3"));
			ps.setString(7, "ab");
			ps.setString(8, "a,\"b\"\nc");
			ps.setDate(9, java.sql.Date.valueOf("2024-02-29"));
			ps.setTime(10, java.sql.Time.valueOf("13:14:15"));
			ps.setTimestamp(11, java.sql.Timestamp.valueOf("2024-02-29 13:14:15.123456789"));
			ps.setBinaryStream(12, new ByteArrayInputStream(new byte[] { 1, 2, (byte)255 }));
			ps.setClob(13, new StringReader("long, text"));
			ps.addBatch();
			ps.setInt(1, 2);
			ps.addBatch();
			assertArrayEquals(new int[] { Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO }, ps.executeBatch());
			c.commit();
			// the loader's log and data capture files are closed once its load is done
			assertEquals(List.of(), open(dir));
			List<String> warnings = warnings(c.getWarnings());
			assertEquals(1, warnings.size());
			assertTrue(warnings.get(0).startsWith("SCT file created (S.T): " + dir), warnings.get(0));
			file = warnings.get(0).substring(warnings.get(0).indexOf(": ") + 2);
		}
		try (Connection c = DriverManager.getConnection("jdbc:infafas://" + file + "?FASDIR=" + FASDIR))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT ID, S, G, R, D, PRICE, CH, NAME, DT, TM, TS, RAWTOHEX(B), CAST(C AS VARCHAR(20)) FROM S.T ORDER BY ID");
			assertTrue(rs.next());
			Object[] expected = { 1, (short)7, 1L << 40, 1.25f, 2.5e10, new BigDecimal("12.30"), "ab ", "a,\"b\"\nc", java.sql.Date.valueOf("2024-02-29"), java.sql.Time.valueOf("13:14:15"), java.sql.Timestamp.valueOf("2024-02-29 13:14:15.123456789"), "0102ff", "long, text" };
			for (int i = 1; i <= expected.length; i++)
				assertEquals(expected[i - 1], rs.getObject(i), "column " + i);
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			for (int i = 2; i <= expected.length; i++)
				assertNull(rs.getObject(i), "column " + i);
			assertFalse(rs.next());
		}
	}

	@Test
	void partitionsAndConcurrency(@TempDir Path dir) throws Exception
	{
		try (Connection c = create(dir, "&autocommit=OFF&MaximumLoadPartitionRows=2&MaximumLoadConcurrency=1"))
		{
			load(c, 1, 5);
			c.commit();
			assertEquals(3, warnings(c.getWarnings()).size());
			Driver.setMaximumPartitionRows(c, 4);
			load(c, 6, 10);
			c.commit();
		}
		List<Integer> sizes = new ArrayList<Integer>();
		List<String> ids = new ArrayList<String>();
		for (File f : scts(dir))
		{
			SctFile sct = SctFile.read(f);
			sizes.add(sct.m_Rows.size());
			sct.m_Rows.forEach(row -> ids.add(row[0]));
		}
		assertEquals(List.of(2, 2, 1, 4, 1), sizes);
		assertEquals(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), ids);
		// a connection's own SCT file takes every row, whatever the partition size
		File own = dir.resolve("own.sct").toFile();
		Properties props = new Properties();
		props.setProperty("SCT", own.getPath());
		try (Connection c = DriverManager.getConnection("jdbc:infafas://0:0/?SchemaName=S&TableName=T&ColumnList=" + COLUMNS + "&FASDIR=" + FASDIR + "&TEMPDIR=" + dir + "&autocommit=OFF&MaximumLoadPartitionRows=2", props))
		{
			load(c, 1, 5);
			c.commit();
			assertEquals(List.of("SCT file created (PUBLIC.T): " + own), warnings(c.getWarnings()));
		}
		assertEquals(5, SctFile.read(own).m_Rows.size());
	}

	@Test
	void commitRollbackAndAutocommit(@TempDir Path dir) throws Exception
	{
		try (Connection c = create(dir, "&autocommit=OFF"))
		{
			load(c, 1, 3);
			c.rollback();
			assertNull(c.getWarnings());
			assertEquals(0, scts(dir).length);
			c.setAutoCommit(true);
			PreparedStatement ps = c.prepareStatement("INSERT INTO T (ID, PRICE) VALUES (?, ?)");
			ps.setInt(1, 4);
			ps.addBatch();
			ps.executeBatch();
			ps.close();
		}
		assertEquals(1, scts(dir).length);
		SctFile sct = SctFile.read(scts(dir)[0]);
		assertEquals(List.of("ID", "PRICE"), sct.m_Columns.stream().map(col -> col.m_szName).toList());
		assertArrayEquals(new String[] { "4", null }, sct.m_Rows.get(0));
	}

	@Test
	void badRowSurfacesAsSQLException(@TempDir Path dir) throws Exception
	{
		try (Connection c = create(dir, "&autocommit=OFF"))
		{
			PreparedStatement ps = c.prepareStatement("INSERT INTO T (ID, PRICE) VALUES (?, ?)");
			ps.setInt(1, 1);
			ps.setBigDecimal(2, new BigDecimal("1234567.5"));
			ps.addBatch();
			ps.executeBatch();
			SQLException e = assertThrows(SQLException.class, c::commit);
			assertTrue(e.getMessage().startsWith("SCT creation error (" + dir), e.getMessage());
			assertTrue(e.getMessage().contains("row 1: value '1234567.50' does not fit column PRICE DECIMAL(8,2)"), e.getMessage());
			// a clob that cannot be read fails the batch, not loaded as an empty field
			StringReader closed = new StringReader("text");
			closed.close();
			ps = c.prepareStatement("INSERT INTO T (ID, C) VALUES (?, ?)");
			ps.setInt(1, 2);
			ps.setClob(2, closed);
			ps.addBatch();
			e = assertThrows(SQLException.class, ps::executeBatch);
			assertTrue(e.getMessage().contains("Stream closed"), e.getMessage());
		}
		assertEquals(0, scts(dir).length);
	}
}
