/*
 * The stand-ins' shared SCT format code: the SCT file that the FAS programs ssau and ssadl read and write,
 * in the stand-ins' own plain text format, not the product's:
 *
 *   SCT	1
 *   TABLE	<schema>	<table>
 *   COLUMN	<name>	<type>	<+ nullable | - not null>     (one line per column, in order)
 *   ROWS
 *   <one line per row>
 *
 * Types are the driver's type names: CHAR(n), VARCHAR(n), DECIMAL(p[,s]), SMALLINT, INTEGER, UNSIGNED (a
 * BIGINT), REAL, DOUBLE PRECISION, DATE, TIME, TIMESTAMP, BLOB, CLOB. In a row the fields are separated by
 * ',', a '|' escapes the character after it (',', '|', '@' and a line break are always escaped) and a lone
 * unescaped '@' is NULL. Values are text: numbers as Java writes them, DATE yyyy-mm-dd, TIME hh:mm:ss,
 * TIMESTAMP yyyy-mm-dd hh:mm:ss.nnnnnnnnn, BLOB as hex digits, CLOB as its text.
 *
 * Used by the ssau and ssadl stand-ins and by the stand-in server's registration port (AdminPort).
 */
package com.valmeto.fas.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SctFile
{
	private static final char ESCAPE = '|';
	private static final char SEPARATOR = ',';
	private static final char END = '\n';
	private static final char NULL = '@';

	private static final Pattern TYPE = Pattern.compile("\\s*([A-Za-z]+(?: PRECISION)?)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?\\s*");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");

	/** One column: its name, the driver's base type name and its sizes. */
	public static final class Column
	{
		public final String m_szName;
		public final String m_szType;
		public final int m_Length;
		public final int m_Scale;
		public final boolean m_bNullable;

		/** typeText is a type as the driver writes it, e.g. VARCHAR(20), DECIMAL(8,2), DOUBLE PRECISION. */
		public Column(String name, String typeText, boolean nullable)
		{
			Matcher m = TYPE.matcher(typeText);
			if (!m.matches())
				throw new IllegalArgumentException("unknown type " + typeText + " of column " + name);
			String type = m.group(1).toUpperCase().replaceAll("\\s+", " ");
			if (!List.of("CHAR", "VARCHAR", "DECIMAL", "SMALLINT", "INTEGER", "UNSIGNED", "REAL", "DOUBLE PRECISION", "DATE", "TIME", "TIMESTAMP", "BLOB", "CLOB").contains(type))
				throw new IllegalArgumentException("unknown type " + typeText + " of column " + name);
			m_szName = name;
			m_szType = type;
			m_Length = (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2));
			m_Scale = (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3));
			m_bNullable = nullable;
		}

		/** The type as the driver writes it, e.g. VARCHAR(20). */
		public String typeText()
		{
			switch (m_szType)
			{
				case "CHAR":
				case "VARCHAR":
					return m_szType + "(" + m_Length + ")";
				case "DECIMAL":
					return m_szType + "(" + m_Length + (m_Scale > 0 ? "," + m_Scale : "") + ")";
				default:
					return m_szType;
			}
		}

		/** The same type for H2. */
		public String h2Type()
		{
			switch (m_szType)
			{
				case "UNSIGNED":
					return "BIGINT";
				case "TIMESTAMP":
					return "TIMESTAMP(9)";
				case "DECIMAL":
					return "DECIMAL(" + m_Length + "," + m_Scale + ")";
				default:
					return typeText();
			}
		}

		/** Size in bytes, precision and scale, as `ssau -d` prints them. */
		public int[] sizes()
		{
			switch (m_szType)
			{
				case "CHAR":
				case "VARCHAR":
					return new int[] { m_Length, m_Length, 0 };
				case "DECIMAL":
					return new int[] { m_Length / 2 + 1, m_Length, m_Scale };
				case "SMALLINT":
					return new int[] { 2, 5, 0 };
				case "INTEGER":
					return new int[] { 4, 10, 0 };
				case "UNSIGNED":
					return new int[] { 8, 19, 0 };
				case "REAL":
					return new int[] { 4, 6, 0 };
				case "DOUBLE PRECISION":
					return new int[] { 8, 15, 0 };
				case "DATE":
					return new int[] { 4, 10, 0 };
				case "TIME":
					return new int[] { 3, 8, 0 };
				case "TIMESTAMP":
					return new int[] { 12, 29, 9 };
				default:
					return new int[] { 0, 0, 0 };
			}
		}

		/**
		 * Checks a value given as text against this column and returns it in the file's form; null stays null.
		 * Throws IllegalArgumentException naming the column when the value does not fit.
		 */
		public String canonical(String value)
		{
			if (value == null)
			{
				if (!m_bNullable)
					throw new IllegalArgumentException("NULL in NOT NULL column " + m_szName);
				return null;
			}
			try
			{
				switch (m_szType)
				{
					case "CHAR":
					case "VARCHAR":
						if (value.length() > m_Length)
							throw new IllegalArgumentException("value of " + value.length() + " characters");
						return value;
					case "DECIMAL":
						BigDecimal d = new BigDecimal(value.trim()).setScale(m_Scale);
						if (d.precision() > m_Length)
							throw new IllegalArgumentException("more than " + m_Length + " digits");
						return d.toPlainString();
					case "SMALLINT":
						return Short.toString(Short.parseShort(value.trim()));
					case "INTEGER":
						return Integer.toString(Integer.parseInt(value.trim()));
					case "UNSIGNED":
						return Long.toString(Long.parseLong(value.trim()));
					case "REAL":
						return Float.toString(Float.parseFloat(value.trim()));
					case "DOUBLE PRECISION":
						return Double.toString(Double.parseDouble(value.trim()));
					case "DATE":
						return LocalDate.parse(value.trim()).toString();
					case "TIME":
						return LocalTime.parse(value.trim()).format(TIME);
					case "TIMESTAMP":
						// the loader form yyyy-mm-dd-hh.mm.ss.pppppppppppp, or yyyy-mm-dd hh:mm:ss[.f]
						String t = value.trim();
						if (t.length() > 10 && t.charAt(10) == '-')
							t = t.substring(0, 10) + "T" + t.substring(11).replaceFirst("\\.", ":").replaceFirst("\\.", ":");
						LocalDateTime stamp = LocalDateTime.parse(t.replace(' ', 'T').replaceFirst("(\\.\\d{9})\\d+$", "$1"));
						return stamp.format(STAMP);
					case "BLOB":
						HexFormat.of().parseHex(value);
						return value.toLowerCase();
					default:
						return value;
				}
			}
			catch (IllegalArgumentException | java.time.DateTimeException | ArithmeticException e)
			{
				throw new IllegalArgumentException("value '" + value + "' does not fit column " + m_szName + " " + typeText()
					+ (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
			}
		}
	}

	public String m_szSchema;
	public String m_szTable;
	public final List<Column> m_Columns = new ArrayList<Column>();
	/** The rows, each value in the file's text form, null for NULL. */
	public final List<String[]> m_Rows = new ArrayList<String[]>();

	public SctFile(String schema, String table)
	{
		m_szSchema = (schema == null) ? "PUBLIC" : schema;
		m_szTable = table;
	}

	/** Reads a file written by write(). */
	public static SctFile read(File file) throws IOException
	{
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			String line = in.readLine();
			if (line == null || !line.equals("SCT\t1"))
				throw new IOException("not an SCT file: " + file);
			SctFile sct = null;
			while ((line = in.readLine()) != null && !line.equals("ROWS"))
			{
				String[] parts = line.split("\t");
				if (parts[0].equals("TABLE") && parts.length == 3)
					sct = new SctFile(parts[1], parts[2]);
				else
					if (parts[0].equals("COLUMN") && parts.length == 4 && sct != null)
						sct.m_Columns.add(new Column(parts[1], parts[2], parts[3].equals("+")));
					else
						throw new IOException("bad SCT file header line: " + line);
			}
			if (sct == null || line == null || sct.m_Columns.isEmpty())
				throw new IOException("incomplete SCT file: " + file);
			String[] row;
			while ((row = readRow(in, sct.m_Columns.size(), ESCAPE, SEPARATOR, END, NULL)) != null)
				sct.m_Rows.add(row);
			return sct;
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/** Writes the file; it appears under its name only once complete. */
	public void write(File file) throws IOException
	{
		File temp = new File(file.getPath() + ".part");
		try (Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8))
		{
			out.write("SCT\t1\nTABLE\t" + m_szSchema + "\t" + m_szTable + "\n");
			for (Column c : m_Columns)
				out.write("COLUMN\t" + c.m_szName + "\t" + c.typeText() + "\t" + (c.m_bNullable ? "+" : "-") + "\n");
			out.write("ROWS\n");
			for (String[] row : m_Rows)
			{
				writeRow(out, row, ESCAPE, SEPARATOR, END, NULL);
				out.write(END);
			}
		}
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes one row's fields, escaped, without the row's end. */
	public static void writeRow(Writer out, String[] row, char escape, char separator, char end, char nul) throws IOException
	{
		for (int i = 0; i < row.length; i++)
		{
			if (i > 0)
				out.write(separator);
			if (row[i] == null)
			{
				out.write(nul);
				continue;
			}
			for (char c : row[i].toCharArray())
			{
				if (c == escape || c == separator || c == nul || c == end)
					out.write(escape);
				out.write(c);
			}
		}
	}

	/** Reads one row written by writeRow and ended by end; null at the end of input. */
	private static String[] readRow(Reader in, int count, char escape, char separator, char end, char nul) throws IOException
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean plain = true;
		int c = in.read();
		if (c < 0)
			return null;
		for (; c >= 0 && c != end; c = in.read())
		{
			if (c == escape)
			{
				c = in.read();
				plain = false;
				field.append((char)c);
			}
			else
				if (c == separator)
				{
					fields.add(plain && field.toString().equals(String.valueOf(nul)) ? null : field.toString());
					field.setLength(0);
					plain = true;
				}
				else
					field.append((char)c);
		}
		fields.add(plain && field.toString().equals(String.valueOf(nul)) ? null : field.toString());
		if (fields.size() != count)
			throw new IOException("row of " + fields.size() + " fields in a table of " + count + " columns");
		return fields.toArray(new String[0]);
	}

	/** CREATE TABLE for H2, with the given qualified name (e.g. "S"."T"). */
	private String createTableSql(String qualifiedName)
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE " + qualifiedName + " (");
		for (int i = 0; i < m_Columns.size(); i++)
			sql.append(i > 0 ? ", " : "").append('"').append(m_Columns.get(i).m_szName).append("\" ").append(m_Columns.get(i).h2Type()).append(m_Columns.get(i).m_bNullable ? "" : " NOT NULL");
		return sql.append(")").toString();
	}

	/** Inserts the rows into an H2 table of the same columns, by position. */
	public void insertRows(Connection h2, String qualifiedName) throws SQLException
	{
		StringBuilder sql = new StringBuilder("INSERT INTO " + qualifiedName + " VALUES (");
		for (int i = 0; i < m_Columns.size(); i++)
			sql.append(i > 0 ? ", ?" : "?");
		try (PreparedStatement insert = h2.prepareStatement(sql.append(")").toString()))
		{
			for (String[] row : m_Rows)
			{
				for (int i = 0; i < row.length; i++)
				{
					if (row[i] != null && m_Columns.get(i).m_szType.equals("BLOB"))
						insert.setBytes(i + 1, HexFormat.of().parseHex(row[i]));
					else
						insert.setString(i + 1, row[i]);
				}
				insert.addBatch();
			}
			insert.executeBatch();
		}
	}

	/** Makes the file's table in H2 (schema and table as in the file) and fills it. */
	public void load(Connection h2) throws SQLException
	{
		String name = "\"" + m_szSchema + "\".\"" + m_szTable + "\"";
		try (java.sql.Statement statement = h2.createStatement())
		{
			statement.execute("CREATE SCHEMA IF NOT EXISTS \"" + m_szSchema + "\"");
			statement.execute(createTableSql(name));
		}
		insertRows(h2, name);
	}

	/** A character as the driver's commands give it: 'c', '\\xNN' or c. */
	public static char character(String spec)
	{
		spec = spec.replace("'", "");
		return spec.startsWith("\\x") ? (char)Integer.parseInt(spec.substring(2), 16) : spec.charAt(0);
	}

	/** The driver's type name for a column of an H2 result. */
	public static String typeText(ResultSetMetaData meta, int i) throws SQLException
	{
		int precision = meta.getPrecision(i);
		switch (meta.getColumnType(i))
		{
			case Types.CHAR:
				return "CHAR(" + Math.max(1, Math.min(precision, FasPacket.MAX_LENGTH)) + ")";
			case Types.DECIMAL:
			case Types.NUMERIC:
				int p = Math.max(1, Math.min(precision, FasPacket.MAX_PRECISION));
				int s = Math.max(0, Math.min(meta.getScale(i), p));
				return "DECIMAL(" + p + (s > 0 ? "," + s : "") + ")";
			case Types.TINYINT:
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.INTEGER:
				return "INTEGER";
			case Types.BIGINT:
				return "UNSIGNED";
			case Types.REAL:
				return "REAL";
			case Types.FLOAT:
			case Types.DOUBLE:
				return "DOUBLE PRECISION";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return "BLOB";
			case Types.CLOB:
				return "CLOB";
			default:
				return "VARCHAR(" + Math.max(1, Math.min(precision, FasPacket.MAX_LENGTH)) + ")";
		}
	}

	/** A value of an H2 result in the file's text form; null for NULL. */
	public static String text(ResultSet rs, int i) throws SQLException
	{
		if (rs.getObject(i) == null)
			return null;
		switch (rs.getMetaData().getColumnType(i))
		{
			case Types.DECIMAL:
			case Types.NUMERIC:
				return rs.getBigDecimal(i).toPlainString();
			case Types.TIME:
				return rs.getObject(i, LocalTime.class).format(TIME);
			case Types.TIMESTAMP:
				return rs.getObject(i, LocalDateTime.class).format(STAMP);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return HexFormat.of().formatHex(rs.getBytes(i));
			default:
				return rs.getString(i);
		}
	}
}
