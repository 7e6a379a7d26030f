package com.valmeto.fas.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valmeto.fas.stubs.FasServer;

/** DatabaseMetaData through the stand-in server's catalog functions, and the driver's own answers. */
class MetaDataTest
{
	static FasServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new FasServer(0);
		server.database("OTHER").close();
		try ( Connection h2 = server.database("META"); Statement s = h2.createStatement() )
		{
			s.execute("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL)");
			s.execute("CREATE VIEW V AS SELECT NAME FROM T");
			PreparedStatement User = h2.prepareStatement("CREATE USER BOB PASSWORD ?");
			User.setString(1, "x");
			User.execute();
			s.execute("GRANT SELECT, UPDATE ON T TO BOB");
		}
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	static Connection connect(String szOptions) throws SQLException
	{
		return DriverManager.getConnection("jdbc:infafas://joe:pw@localhost:" + server.getPort() + "/META" + szOptions);
	}

	/** The rows of a result set, the given columns joined by '|'. */
	static List<String> rows(ResultSet rs, String... Columns) throws SQLException
	{
		List<String> Rows = new ArrayList<>();
		while ( rs.next() )
		{
			StringBuilder Row = new StringBuilder();
			for ( String szColumn : Columns )
				Row.append(Row.length() > 0 ? "|" : "").append(rs.getString(szColumn));
			Rows.add(Row.toString());
		}
		assertEquals(!Rows.isEmpty(), rs.isAfterLast());
		rs.close();
		return Rows;
	}

	@Test
	void catalogFunctionsAnswerFromTheServersTables() throws Exception
	{
		try ( Connection c = connect("") )
		{
			DatabaseMetaData md = c.getMetaData();
			assertTrue(rows(md.getCatalogs(), "TABLE_CAT").containsAll(List.of("META", "OTHER")));
			assertEquals(List.of("INFORMATION_SCHEMA|META", "PUBLIC|META"), rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG"));
			assertEquals(List.of("PUBLIC"), rows(md.getSchemas("META", "PUB%"), "TABLE_SCHEM"));
			assertEquals(List.of("META|T|TABLE", "META|V|VIEW"), rows(md.getTables(null, "PUBLIC", "%", null), "TABLE_CAT", "TABLE_NAME", "TABLE_TYPE"));
			assertEquals(List.of("V"), rows(md.getTables("META", null, "%", new String[] { "view" }), "TABLE_NAME"));
			assertEquals(List.of("SYSTEM TABLE", "TABLE", "VIEW"), rows(md.getTableTypes(), "TABLE_TYPE"));
			assertEquals(List.of("ID|4|1|NO", "NAME|12|2|NO"), rows(md.getColumns(null, "PUBLIC", "T", null), "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION", "IS_NULLABLE"));
			ResultSet rs = md.getColumns(null, "PUBLIC", "T", "NAME");
			assertTrue(rs.next());
			assertEquals(20, rs.getInt("COLUMN_SIZE"));
			assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(rs.findColumn("COLUMN_SIZE")));
			assertEquals(List.of("T|ID|1"), rows(md.getPrimaryKeys(null, "PUBLIC", "T"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
			assertEquals(List.of("BOB|SELECT", "BOB|UPDATE"), rows(md.getTablePrivileges(null, "PUBLIC", "T"), "GRANTEE", "PRIVILEGE"));
			assertEquals(List.of("NAME|BOB|SELECT", "NAME|BOB|UPDATE"), rows(md.getColumnPrivileges(null, "PUBLIC", "T", "NAME"), "COLUMN_NAME", "GRANTEE", "PRIVILEGE"));
			assertEquals(List.of("T|_ROWID_"), rows(md.getPseudoColumns(null, "PUBLIC", "T", null), "TABLE_NAME", "COLUMN_NAME"));
		}
	}

	@Test
	void catalogRowsComeInBlocksAndFollowTheCatalogArgument() throws Exception
	{
		int nTables = 0;
		try ( Connection h2 = server.database("META"); ResultSet rs = h2.getMetaData().getTables(null, "INFORMATION_SCHEMA", null, null) )
		{
			while ( rs.next() )
				nTables++;
		}
		try ( Connection c = connect("") )
		{
			DatabaseMetaData md = c.getMetaData();
			ResultSet rs = md.getTables(null, "INFORMATION_SCHEMA", "%", new String[] { "SYSTEM TABLE" });
			rs.setFetchSize(3);
			assertEquals(nTables, rows(rs, "TABLE_NAME").size());
			assertTrue(nTables > 3);
			assertEquals(List.of(), rows(md.getTables("OTHER", null, "%", null), "TABLE_NAME"));
			assertEquals(List.of(), rows(md.getTables(null, null, "%", new String[] { "SNAPSHOT TABLE" }), "TABLE_NAME"));
			c.setCatalog("OTHER");
			assertEquals(List.of(), rows(md.getTables(null, "PUBLIC", "%", null), "TABLE_NAME"));
			c.close();
			assertThrows(SQLException.class, () -> md.getTables(null, null, "%", null));
		}
	}

	@Test
	void lookupsCloseTheirStatements() throws Exception
	{
		try ( Connection c = connect("") )
		{
			ResultSetMetaData m = c.createStatement().executeQuery("SELECT ID FROM T").getMetaData();
			List<FASStatement> Statements = ((FASConnection)c).m_Statements;
			int nStatements = Statements.size();
			m.getSchemaName(1);
			m.getTableName(1);
			assertEquals(List.of("T"), rows(c.getMetaData().getTables(null, "PUBLIC", "T", null), "TABLE_NAME"));
			assertEquals(nStatements, Statements.size());
		}
	}

	@Test
	void driverBuiltAnswersAndTheDbmdLog(@TempDir Path Dir) throws Exception
	{
		try ( Connection c = connect("?LogLevel=TRACE&LogDestination=" + Dir) )
		{
			DatabaseMetaData md = c.getMetaData();
			assertTrue(rows(md.getTypeInfo(), "TYPE_NAME", "DATA_TYPE").contains("INTEGER|4"));
			assertEquals("JOE", md.getUserName());
			assertEquals(md.getDriverMajorVersion(), md.getDatabaseMajorVersion());
			assertEquals(md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion(), md.getDatabaseProductVersion());
			assertTrue(md.supportsResultSetType(ResultSet.TYPE_FORWARD_ONLY));
			assertFalse(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
			try ( Connection Again = DriverManager.getConnection(md.getURL(), "joe", "pw") )
			{
				assertEquals("META", Again.getCatalog());
			}
		}
		// the metadata object's lines are tagged DBMD
		assertTrue(Files.readString(Files.list(Dir).findFirst().get()).matches("(?s).*\\|DBMD\\|\\d+\\|getUserName\\(\\): JOE.*"));
	}
}
