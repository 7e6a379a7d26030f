/*
 * Stands in for the FAS program ssau, which describes and queries an SCT file (see SctFile for the file format).
 *
 *   ssau -d FILE   prints the file's description, as SCT(FASConnection, String) parses it.
 *   ssau -q FILE   reads the commands that SCT.query writes (.%RUNONCE%, .%DESCRIBE% ON|OFF,
 *                  .EXPORT {query} into |FD escape 'E' 'S' 'R' 'N';), loads the file's rows into a private
 *                  in-memory H2 database and runs the query there; to the descriptor FD (2: stderr, which
 *                  SCT.READER reads) it writes the column list line, then the rows (E escapes, S between
 *                  fields, R between rows, N for NULL) and a NUL byte after the last row.
 * An unreadable file or a failing query: one line "ERROR: ..." and exit code 1.
 */
package com.valmeto.fas.stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ssau
{
	private static final Pattern EXPORT = Pattern.compile("\\.EXPORT\\s*\\{(.*)\\}\\s*into\\s*\\|([12])\\s*escape\\s*'([^']+)'\\s*'([^']+)'\\s*'([^']+)'\\s*'([^']+)'\\s*;", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2 || !(args[0].equals("-d") || args[0].equals("-q")))
			fail(new OutputStreamWriter(System.err), "usage: ssau -d FILE | ssau -q FILE");
		SctFile sct = null;
		try
		{
			sct = SctFile.read(new File(args[1]));
		}
		catch (Exception e)
		{
			fail(new OutputStreamWriter(System.err), "cannot read SCT file " + args[1] + ": " + e.getMessage());
		}
		if (args[0].equals("-d"))
			describe(sct);
		else
			query(sct);
	}

	private static void fail(Writer out, String message) throws Exception
	{
		out.write("ERROR: " + message.replaceAll("\\s*[\\r\\n]+\\s*", " ") + "\n");
		out.flush();
		System.exit(1);
	}

	private static void describe(SctFile sct)
	{
		StringBuilder out = new StringBuilder("Table: " + sct.m_szSchema + "." + sct.m_szTable + "\n");
		out.append("Column Descriptors:\n");
		out.append("Name No Type Length Precision Scale Nullable\n");
		out.append("---- -- ---- ------ --------- ----- --------\n");
		int number = 1;
		for (SctFile.Column c : sct.m_Columns)
		{
			int[] sizes = c.sizes();
			out.append(c.m_szName + " " + number++ + " " + c.m_szType + " " + sizes[0] + " " + sizes[1] + " " + sizes[2] + (c.m_bNullable ? " +" : "") + "\n");
		}
		System.out.print(out.append("\n"));
		System.out.flush();
	}

	private static void query(SctFile sct) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		boolean once = false;
		boolean describe = false;
		StringBuilder command = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null)
		{
			command.append(command.length() > 0 ? "\n" : "").append(line);
			String text = command.toString().trim();
			if (text.equalsIgnoreCase(".%RUNONCE%"))
				once = true;
			else
				if (text.toUpperCase().startsWith(".%DESCRIBE%"))
					describe = text.toUpperCase().endsWith(" ON");
				else
				{
					Matcher export = EXPORT.matcher(text);
					if (!export.matches())
					{
						// an .EXPORT may span lines until its closing ';'
						if (text.toUpperCase().startsWith(".EXPORT") && !text.endsWith(";"))
							continue;
						fail(new OutputStreamWriter(System.err), "unknown command: " + text);
					}
					Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(export.group(2).equals("1") ? FileDescriptor.out : FileDescriptor.err)));
					export(sct, export.group(1), describe, out, SctFile.character(export.group(3)), SctFile.character(export.group(4)), SctFile.character(export.group(5)), SctFile.character(export.group(6)));
					if (once)
						System.exit(0);
				}
			command.setLength(0);
		}
	}

	private static void export(SctFile sct, String query, boolean describe, Writer out, char escape, char separator, char end, char nul) throws Exception
	{
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:"))
		{
			ResultSet rs;
			try
			{
				sct.load(h2);
				h2.createStatement().execute("SET SCHEMA \"" + sct.m_szSchema + "\"");
				rs = h2.createStatement().executeQuery(query);
			}
			catch (Exception e)
			{
				fail(out, e.getMessage());
				return;
			}
			ResultSetMetaData meta = rs.getMetaData();
			if (describe)
			{
				StringBuilder columns = new StringBuilder("(");
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					String name = meta.getColumnLabel(i);
					if (!name.matches("[A-Za-z_][A-Za-z0-9_$#]*"))
						name = "COLUMN" + i;
					columns.append(i > 1 ? ", " : "").append(name).append(' ').append(SctFile.typeText(meta, i));
				}
				out.write(columns.append(")\n").toString());
			}
			// rows are separated by the row separator; the NUL that ends the output also ends the last row
			boolean first = true;
			String[] row = new String[meta.getColumnCount()];
			while (rs.next())
			{
				if (!first)
					out.write(end);
				for (int i = 1; i <= row.length; i++)
					row[i - 1] = SctFile.text(rs, i);
				SctFile.writeRow(out, row, escape, separator, end, nul);
				first = false;
			}
			if (!first)
				out.write(0);
			out.flush();
		}
	}
}
