package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmeto.fas.stubs.SctFile;

class SctTest
{
	static final String BIN = Paths.get("stubs", "bin").toAbsolutePath().toString();

	static Connection read(File file) throws SQLException
	{
		return DriverManager.getConnection("jdbc:infafas://" + file.getAbsolutePath() + "?FASDIR=" + BIN);
	}

	static Connection create(Path dir, String options) throws SQLException
	{
		return DriverManager.getConnection("jdbc:infafas://0:0/?SchemaName=S&TableName=T&ColumnList=(ID%20INTEGER,NAME%20VARCHAR(5),PRICE%20DECIMAL(8,2))&FASDIR=" + BIN + "&TEMPDIR=" + dir + options);
	}

	@Test
	void explore2(@TempDir Path dir) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:infafas://0:0/?TableName=L&ColumnList=(ID%20INTEGER,B%20BLOB,C%20CLOB,S%20SMALLINT,G%20UNSIGNED,R%20REAL,D%20DOUBLE%20PRECISION,DT%20DATE,TM%20TIME,TS%20TIMESTAMP,CH%20CHAR(3))&FASDIR=" + BIN + "&TEMPDIR=" + dir))
		{
			PreparedStatement ps = c.prepareStatement("INSERT INTO L VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			ps.setInt(1, 1);
			ps.setBytes(2, new byte[] { 1, 2, (byte)255 });
			ps.setCharacterStream(3, new java.io.StringReader("long text, with | and @"));
			ps.setShort(4, (short)7); ps.setLong(5, 1L << 40); ps.setFloat(6, 1.25f); ps.setDouble(7, 2.5e10);
			ps.setDate(8, java.sql.Date.valueOf("2024-02-29")); ps.setTime(9, java.sql.Time.valueOf("13:14:15"));
			ps.setTimestamp(10, java.sql.Timestamp.valueOf("2024-02-29 13:14:15.123456789")); ps.setString(11, "ab");
			ps.addBatch();
			ps.setInt(1, 2);
			ps.addBatch();
			System.out.println(Arrays.toString(ps.executeBatch()));
			ps.close();
			Thread.sleep(3000);
			for (SQLWarning w = c.getWarnings(); w != null; w = w.getNextWarning())
				System.out.println("W " + w.getMessage());
		}
		java.nio.file.Files.walk(dir).forEach(f -> { System.out.println(f); if (f.toString().endsWith(".txt")) try { System.out.println(new String(java.nio.file.Files.readAllBytes(f))); } catch (Exception e) {} });
		File[] scts = dir.toFile().listFiles((d, n) -> n.endsWith(".sct"));
		System.out.println(new String(java.nio.file.Files.readAllBytes(scts[0].toPath())));
		try (Connection c = read(scts[0]))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT ID, S, G, R, D, DT, TM, TS, CH, CAST(C AS VARCHAR(100)) CC, LENGTH(B) FROM L ORDER BY ID");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) System.out.print(md.getColumnName(i) + ":" + md.getColumnTypeName(i) + " ");
			System.out.println();
			while (rs.next())
			{
				for (int i = 1; i <= md.getColumnCount(); i++) System.out.print(rs.getString(i) + " | ");
				System.out.println(rs.getTimestamp(8) + " " + rs.getDate(6) + " " + rs.getTime(7));
			}
			try { c.createStatement().executeQuery("SELECT NOPE FROM L"); } catch (SQLException e) { System.out.println("E " + e.getMessage() + " " + e.getSQLState()); }
			rs = c.getMetaData().getPseudoColumns(null, null, null, null);
			System.out.println(rs.next());
		}
	}

	@Test
	void explore(@TempDir Path dir) throws Exception
	{
		try (Connection c = create(dir, "&autocommit=OFF"))
		{
			PreparedStatement ps = c.prepareStatement("INSERT INTO S.T VALUES (?, ?, ?)");
			for (int i = 1; i <= 3; i++)
			{
				ps.setInt(1, i);
				ps.setString(2, "n,\"" + i);
				ps.setBigDecimal(3, new java.math.BigDecimal("1.5").multiply(java.math.BigDecimal.valueOf(i)));
				ps.addBatch();
			}
			System.out.println(Arrays.toString(ps.executeBatch()));
			c.commit();
			for (SQLWarning w = c.getWarnings(); w != null; w = w.getNextWarning())
				System.out.println("W " + w.getMessage());
		}
		for (String s : dir.toFile().list()) System.out.println(s);
		File[] scts = dir.toFile().listFiles((d, n) -> n.endsWith(".sct"));
		System.out.println(new String(java.nio.file.Files.readAllBytes(scts[0].toPath())));
		try (Connection c = read(scts[0]))
		{
			ResultSet rs = c.createStatement().executeQuery("SELECT * FROM T ORDER BY ID DESC");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) System.out.print(md.getColumnName(i) + ":" + md.getColumnTypeName(i) + " ");
			System.out.println();
			while (rs.next())
				System.out.println(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
			rs = c.getMetaData().getColumns(null, null, null, null);
			while (rs.next())
				System.out.println(rs.getString(2) + "." + rs.getString(3) + "." + rs.getString(4) + " " + rs.getInt(5) + " " + rs.getString(6) + " " + rs.getInt(7));
		}
	}
}
