// Stands in for the FAS server's catalog functions (API_CATALOG with the ECF_JDBC_* codes that
// FASDatabaseMetaData sends through QueryValues.catalog): each lookup is answered from H2's own
// metadata of the catalog's database, in the JDBC column layouts; and for the server's catalog
// tables public.schemas, public.tables and public.columns that FASResultSetMetaData queries.
package com.valmeto.fas.stubs;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import org.h2.tools.SimpleResultSet;

final class Catalog
{
	static final int ECF_JDBC_Catalogs = 202;
	static final int ECF_JDBC_ColumnPrivileges = 204;
	static final int ECF_JDBC_Columns = 205;
	static final int ECF_JDBC_PrimaryKeys = 212;
	static final int ECF_JDBC_Schemas = 215;
	static final int ECF_JDBC_Schemas2 = 216;
	static final int ECF_JDBC_TablePrivileges = 219;
	static final int ECF_JDBC_TableTypes = 220;
	static final int ECF_JDBC_Tables = 221;
	static final int ECF_JDBC_PseudoColumns = 222;

	private static final String SYSTEM_SCHEMA = "INFORMATION_SCHEMA";

	/** The server's own catalog tables in PUBLIC, which no catalog function lists. */
	private static final List<String> SERVER_TABLES = List.of("SCHEMAS", "TABLES", "COLUMNS");

	/**
	 * Gives a new catalog's database the server's catalog tables that FASResultSetMetaData reads,
	 * public.schemas (schemaid, name), public.tables (tableid, schemaid, name) and public.columns
	 * (tableid, name): views of H2's metadata over the catalog's own tables, named ids.
	 */
	static void serverTables(Connection db) throws SQLException
	{
		try (Statement s = db.createStatement())
		{
			s.execute("CREATE VIEW PUBLIC.SCHEMAS (SCHEMAID, NAME) AS SELECT SCHEMA_NAME, SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA");
			s.execute("CREATE VIEW PUBLIC.TABLES (TABLEID, SCHEMAID, NAME) AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME, TABLE_SCHEMA, TABLE_NAME"
					+ " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"
					+ " AND NOT (TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME IN ('SCHEMAS', 'TABLES', 'COLUMNS'))");
			s.execute("CREATE VIEW PUBLIC.COLUMNS (TABLEID, NAME) AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS");
		}
	}

	/**
	 * Answers catalog function nFunction with the strings the driver passed (catalog, schema,
	 * table, column or type list, ...). szCatalog names the session's catalog, db is its database
	 * and catalogs lists every catalog of the server. A catalog argument naming another catalog
	 * gives no rows.
	 */
	static ResultSet answer(Connection db, String szCatalog, Collection<String> catalogs, int nFunction, String[] s) throws SQLException
	{
		DatabaseMetaData md = db.getMetaData();
		boolean bOther = s[0] != null && !s[0].equalsIgnoreCase(szCatalog);
		switch (nFunction)
		{
		case ECF_JDBC_Catalogs:
			SimpleResultSet rs = result();
			rs.addColumn("TABLE_CAT", Types.VARCHAR, width(catalogs), 0);
			for (String sz : new TreeSet<String>(catalogs)) rs.addRow(sz);
			return rs;
		case ECF_JDBC_Schemas:
			return copy(md.getSchemas(), szCatalog, false, null);
		case ECF_JDBC_Schemas2:
			return copy(md.getSchemas(null, s[1]), szCatalog, bOther, null);
		case ECF_JDBC_Tables:
			return copy(md.getTables(null, s[1], s[2], null), szCatalog, bOther, s[3]);
		case ECF_JDBC_TableTypes:
			TreeSet<String> types = new TreeSet<String>();
			try (ResultSet t = md.getTables(null, null, null, null))
			{
				while (t.next()) if (code(t) != 0 && !serverTable(t)) types.add(typeName(code(t)));
			}
			SimpleResultSet tt = result();
			tt.addColumn("TABLE_TYPE", Types.VARCHAR, width(types), 0);
			for (String sz : types) tt.addRow(sz);
			return tt;
		case ECF_JDBC_Columns:
			return copy(md.getColumns(null, s[1], s[2], s[3]), szCatalog, bOther, null);
		case ECF_JDBC_PrimaryKeys:
			return copy(md.getPrimaryKeys(null, s[1], s[2]), szCatalog, bOther, null);
		case ECF_JDBC_TablePrivileges:
			return copy(md.getTablePrivileges(null, s[1], s[2]), szCatalog, bOther, null);
		case ECF_JDBC_ColumnPrivileges:
			return copy(md.getColumnPrivileges(null, s[1], s[2], s[3]), szCatalog, bOther, null);
		case ECF_JDBC_PseudoColumns:
			return copy(md.getPseudoColumns(null, s[1], s[2], s[3]), szCatalog, bOther, null);
		default:
			throw new SQLException("Catalog function " + nFunction + " is not supported");
		}
	}

	/** The engine's table type code of a getTables row: S, B, U, L, or 0 for others. */
	private static char code(ResultSet t) throws SQLException
	{
		String szType = t.getString("TABLE_TYPE");
		if (SYSTEM_SCHEMA.equals(t.getString("TABLE_SCHEM"))) return 'S';
		if (szType.equals("VIEW")) return 'U';
		if (szType.equals("TABLE LINK")) return 'L';
		if (szType.endsWith("TABLE") || szType.endsWith("TEMPORARY")) return 'B';
		return 0;
	}

	private static boolean serverTable(ResultSet t) throws SQLException
	{
		return "PUBLIC".equals(t.getString("TABLE_SCHEM")) && SERVER_TABLES.contains(t.getString("TABLE_NAME"));
	}

	private static String typeName(char c)
	{
		switch (c)
		{
		case 'S': return "SYSTEM TABLE";
		case 'U': return "VIEW";
		case 'L': return "LINKED TABLE";
		default: return "TABLE";
		}
	}

	/** A result that stays open at its end, so that a fetch after the last row finds no more rows. */
	static SimpleResultSet result()
	{
		SimpleResultSet rs = new SimpleResultSet();
		rs.setAutoClose(false);
		return rs;
	}

	private static int width(Collection<String> values)
	{
		int n = 1;
		for (String sz : values) n = Math.max(n, sz.getBytes(StandardCharsets.UTF_8).length);
		return n;
	}

	/**
	 * Copies H2's answer into a result set of VARCHAR, SMALLINT, INTEGER and BIGINT columns, each
	 * VARCHAR as wide as its longest value; the catalog columns name the FAS catalog, and the
	 * server's own catalog tables are left out. With szCodes (the quoted type codes of getTables)
	 * only tables of those codes are kept, their TABLE_TYPE named as the driver names them.
	 */
	private static ResultSet copy(ResultSet h2, String szCatalog, boolean bEmpty, String szCodes) throws SQLException
	{
		try (ResultSet in = h2)
		{
			ResultSetMetaData m = in.getMetaData();
			int n = m.getColumnCount();
			List<Object[]> rows = new ArrayList<Object[]>();
			boolean bTables = false;
			for (int i = 1; i <= n; i++) bTables |= m.getColumnLabel(i).equals("TABLE_NAME");
			while (!bEmpty && in.next())
			{
				if (szCodes != null && (code(in) == 0 || szCodes.indexOf(code(in)) < 0)) continue;
				if (bTables && serverTable(in)) continue;
				Object[] row = new Object[n];
				for (int i = 1; i <= n; i++)
				{
					String szName = m.getColumnLabel(i);
					if (szName.equals("TABLE_CAT") || szName.equals("TABLE_CATALOG")) row[i - 1] = szCatalog;
					else if (szCodes != null && szName.equals("TABLE_TYPE")) row[i - 1] = typeName(code(in));
					else if (!integral(m.getColumnType(i))) row[i - 1] = in.getString(i);
					else if (in.getObject(i) != null) row[i - 1] = m.getColumnType(i) == Types.BIGINT ? (Object)in.getLong(i) : m.getColumnType(i) == Types.INTEGER ? (Object)in.getInt(i) : (Object)in.getShort(i);
				}
				rows.add(row);
			}
			SimpleResultSet rs = result();
			for (int i = 1; i <= n; i++)
			{
				int type = m.getColumnType(i);
				if (integral(type)) rs.addColumn(m.getColumnLabel(i), type == Types.TINYINT ? Types.SMALLINT : type, 0, 0);
				else
				{
					List<String> values = new ArrayList<String>();
					for (Object[] row : rows) if (row[i - 1] != null) values.add((String)row[i - 1]);
					rs.addColumn(m.getColumnLabel(i), Types.VARCHAR, width(values), 0);
				}
			}
			for (Object[] row : rows) rs.addRow(row);
			return rs;
		}
	}

	private static boolean integral(int type)
	{
		return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
	}
}
