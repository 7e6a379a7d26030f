/*
 * Stands in for the FAS program ssadl, the loader that creates an SCT file (see SctFile for the file format).
 *
 *   ssadl -b -k 0 connection CATALOG LOGIN NDLFILE      with NUCLEUS=SUPPORT:DIRECTORY in the environment
 *
 * as Loader.makeLoader starts it. The .ndl names the SCT file to write (SCTFILE:@), the DDL file that describes
 * the table (DDLFILE:@, CREATE SCHEMA / SET SCHEMA / CREATE TABLE), the CSV layout (NUMBEROFFIELDS,
 * FIELDSEPARATOR, RECORDSEPARATOR), the table and which field feeds each column. The rows come on stdin: a
 * UTF-8 BOM, then CSV records (a field in double quotes may hold separators, "" is a quote; an empty field is
 * NULL; a BLOB or CLOB field is the path of a file holding the value, read as the row arrives). Relative paths
 * are taken from the NUCLEUS support folder. At the end of the input the SCT file is written and a report line
 * printed. A row that does not fit the table: "ERROR: row N: ..." on stderr, no file, exit code 1; a bad .ndl or
 * DDL file: "NDLERROR ..." on stderr, exit code 2.
 */
package com.valmeto.fas.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ssadl
{
	private static final Pattern TABLE = Pattern.compile("\\s*\"([^\"]*)\"(?:\\.\"([^\"]*)\")?\\s*");
	private static final Pattern FIELD = Pattern.compile("\\s*(\\S+)\\s+f(\\d+)\\s*");
	private static final Pattern CREATE = Pattern.compile("CREATE TABLE \"([^\"]*)\"\\s*\\((.*)\\)", Pattern.DOTALL);
	private static final Pattern DEFINITION = Pattern.compile("\\s*\"([^\"]*)\"\\s+(.*?)(\\s+NOT NULL)?\\s*", Pattern.DOTALL);

	private static File M_Support = null;
	private static volatile boolean M_bComplete = false;
	private static volatile boolean M_bKilled = false;

	private static File file(String path)
	{
		File file = new File(path);
		return (file.isAbsolute() || M_Support == null) ? file : new File(M_Support, path);
	}

	public static void main(String[] args)
	{
		String nucleus = System.getenv("NUCLEUS");
		if (nucleus != null && nucleus.startsWith("SUPPORT:"))
			M_Support = new File(nucleus.substring(8));
		SctFile sct;
		File target;
		int fields;
		char separator;
		char end;
		int[] feeds;
		try
		{
			if (args.length < 1)
				throw new IllegalArgumentException("no .ndl file given");
			String ddl = null;
			String sctFile = null;
			String schema = null;
			String table = null;
			fields = -1;
			separator = ',';
			end = '\n';
			Map<String, Integer> mapping = new HashMap<String, Integer>();
			boolean columns = false;
			for (String line : Files.readAllLines(file(args[args.length - 1]).toPath(), StandardCharsets.UTF_8))
			{
				String text = line.trim();
				Matcher m;
				if (text.startsWith("SCTFILE:@"))
					sctFile = text.substring(9);
				else if (text.startsWith("DDLFILE:@"))
					ddl = text.substring(9);
				else if (text.startsWith("NUMBEROFFIELDS:"))
					fields = Integer.parseInt(text.substring(15));
				else if (text.startsWith("FIELDSEPARATOR:"))
					separator = SctFile.character(text.substring(15));
				else if (text.startsWith("RECORDSEPARATOR:"))
					end = SctFile.character(text.substring(16));
				else if ((m = TABLE.matcher(line)).matches())
				{
					schema = (m.group(2) == null) ? null : m.group(1);
					table = (m.group(2) == null) ? m.group(1) : m.group(2);
					columns = true;
				}
				else if (columns && (m = FIELD.matcher(line)).matches())
					mapping.put(m.group(1).toUpperCase(), Integer.parseInt(m.group(2)));
			}
			if (sctFile == null || ddl == null || table == null || fields < 1)
				throw new IllegalArgumentException("the .ndl file lacks SCTFILE, DDLFILE, NUMBEROFFIELDS or the table");
			target = file(sctFile);
			sct = describe(new String(Files.readAllBytes(file(ddl).toPath()), StandardCharsets.UTF_8), schema, table);
			feeds = new int[sct.m_Columns.size()];
			for (int i = 0; i < feeds.length; i++)
			{
				Integer feed = mapping.get(sct.m_Columns.get(i).m_szName.toUpperCase());
				feeds[i] = (feed == null) ? 0 : feed;
				if (feeds[i] > fields)
					throw new IllegalArgumentException("column " + sct.m_Columns.get(i).m_szName + " takes field f" + feeds[i] + " of " + fields);
			}
		}
		catch (Exception e)
		{
			System.err.println("NDLERROR " + e.getMessage());
			System.exit(2);
			return;
		}
		// a loader stopped before its end (a rollback kills it) leaves no file
		File part = new File(target.getPath() + ".part");
		boolean existed = target.exists();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (part)
			{
				if (!M_bComplete)
				{
					M_bKilled = true;
					part.delete();
					if (!existed)
						target.delete();
				}
			}
		}));
		int number = 0;
		try
		{
			Reader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			List<String> record;
			while ((record = record(in, separator, end, number == 0)) != null)
			{
				number++;
				if (record.size() != fields)
					throw new IllegalArgumentException(record.size() + " fields where the table takes " + fields);
				String[] row = new String[feeds.length];
				for (int i = 0; i < row.length; i++)
				{
					SctFile.Column column = sct.m_Columns.get(i);
					String value = (feeds[i] < 1) ? null : record.get(feeds[i] - 1);
					if (value != null && column.m_szType.equals("BLOB"))
						value = HexFormat.of().formatHex(Files.readAllBytes(file(value).toPath()));
					else if (value != null && column.m_szType.equals("CLOB"))
						value = new String(Files.readAllBytes(file(value).toPath()), StandardCharsets.UTF_8);
					row[i] = column.canonical(value);
				}
				sct.m_Rows.add(row);
			}
			synchronized (part)
			{
				if (M_bKilled)
					return;
				sct.write(target);
				M_bComplete = true;
			}
		}
		catch (Exception e)
		{
			System.err.println("ERROR: row " + number + ": " + (e instanceof java.nio.file.NoSuchFileException ? "no file " : "") + e.getMessage());
			System.exit(1);
			return;
		}
		System.out.println(number + " rows loaded into " + sct.m_szSchema + "." + sct.m_szTable + ": " + target);
	}

	/** The table of the DDL file whose name the .ndl gives (the schema is the one SET SCHEMA chose). */
	private static SctFile describe(String ddl, String schema, String table)
	{
		String current = null;
		for (String statement : ddl.split(";\\s*(\\n|$)"))
		{
			statement = statement.trim();
			Matcher create = CREATE.matcher(statement);
			if (statement.startsWith("SET SCHEMA "))
				current = statement.substring(11).replace("\"", "").trim();
			else if (create.matches() && create.group(1).equals(table) && (schema == null || schema.equals(current)))
			{
				SctFile sct = new SctFile(current, table);
				int depth = 0;
				int start = 0;
				String body = create.group(2) + ",";
				for (int i = 0; i < body.length(); i++)
				{
					char c = body.charAt(i);
					depth += (c == '(') ? 1 : (c == ')') ? -1 : 0;
					if (c == ',' && depth == 0)
					{
						Matcher definition = DEFINITION.matcher(body.substring(start, i));
						if (!definition.matches())
							throw new IllegalArgumentException("bad column definition: " + body.substring(start, i));
						sct.m_Columns.add(new SctFile.Column(definition.group(1), definition.group(2), definition.group(3) == null));
						start = i + 1;
					}
				}
				return sct;
			}
		}
		throw new IllegalArgumentException("table " + (schema == null ? "" : schema + ".") + table + " is not described in the DDL file");
	}

	/** One CSV record (null at the end of input); an empty unquoted field is null. */
	private static List<String> record(Reader in, char separator, char end, boolean first) throws Exception
	{
		int c = in.read();
		if (first && c == '\uFEFF')
			c = in.read();
		if (c < 0)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean inQuotes = false;
		for (; c >= 0; c = in.read())
		{
			if (inQuotes)
			{
				if (c == '"')
				{
					in.mark(1);
					if (in.read() == '"')
						field.append('"');
					else
					{
						in.reset();
						inQuotes = false;
					}
				}
				else
					field.append((char)c);
			}
			else if (c == '"' && field.length() == 0)
				inQuotes = quoted = true;
			else if (c == separator || c == end)
			{
				fields.add((field.length() == 0 && !quoted) ? null : field.toString());
				field.setLength(0);
				quoted = false;
				if (c == end)
					return fields;
			}
			else
				field.append((char)c);
		}
		if (inQuotes)
			throw new IllegalArgumentException("unterminated quoted field");
		fields.add((field.length() == 0 && !quoted) ? null : field.toString());
		return fields;
	}
}
