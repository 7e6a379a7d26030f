/*
 * Stand-in for the FAS server's registration port (the driver's FASPort), which ssaadmin talks to.
 * Line protocol (the stand-ins' own): one command a line, as SCT.register writes them to ssaadmin,
 * each answered with one line "OK ..." or "ERROR: ...":
 *   set db NAME               the catalog (FasServer.database) that later commands work on
 *   registertable S.T         the table that the next files become part of
 *   regfile 'FILE'            reads the SCT file (FILE may be an ItemID scheme://NAME/path that
 *                             ssadrv printed: the path is read) and adds its rows to the table,
 *                             or to the file's own table when no registertable came; the table is
 *                             created from the file's description when missing, and must
 *                             otherwise have the file's columns
 *   commit work, exit
 * The rows are added in the session's own transaction, so they show at "commit work" (and are
 * dropped when the session ends without it).
 */
package com.valmeto.fas.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AdminPort
{
	private final ServerSocket m_Socket;
	private final FasServer m_Server;

	AdminPort(FasServer server, int port) throws IOException
	{
		m_Socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		m_Server = server;
		Thread thread = new Thread(this::accept, "AdminPort " + getPort());
		thread.setDaemon(true);
		thread.start();
	}

	int getPort()
	{
		return m_Socket.getLocalPort();
	}

	void close()
	{
		try
		{
			m_Socket.close();
		}
		catch ( IOException e )
		{
		}
	}

	private void accept()
	{
		while ( ! m_Socket.isClosed() )
		{
			try
			{
				Socket socket = m_Socket.accept();
				Thread thread = new Thread(() -> session(socket), "AdminPort session");
				thread.setDaemon(true);
				thread.start();
			}
			catch ( IOException e )
			{
			}
		}
	}

	private void session(Socket socket)
	{
		String szCatalog = null;
		String szTable = null;
		Connection connection = null;
		try ( socket )
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			String szLine;
			while ( ( szLine = reader.readLine() ) != null )
			{
				String szCommand = szLine.trim().replaceAll(";$", "");
				String szLower = szCommand.toLowerCase(Locale.ROOT);
				try
				{
					if ( szLower.startsWith("set db ") )
					{
						szCatalog = szCommand.substring(7).trim().toUpperCase(Locale.ROOT);
						writer.println("OK database " + szCatalog);
					}
					else
					if ( szLower.startsWith("registertable ") )
					{
						szTable = szCommand.substring(14).trim().toUpperCase(Locale.ROOT);
						writer.println("OK table " + szTable);
					}
					else
					if ( szLower.startsWith("regfile ") )
					{
						String szFile = szCommand.substring(8).trim().replaceAll("^'(.*)'$", "$1");
						if ( szCatalog == null )
							throw new Exception("no database: set db first");
						if ( connection == null )
						{
							connection = m_Server.database(szCatalog);
							connection.setAutoCommit(false);
						}
						writer.println("OK " + register(connection, szTable, szFile));
					}
					else
					if ( szLower.equals("commit work") )
					{
						if ( connection != null )
							connection.commit();
						writer.println("OK commit work");
					}
					else
					if ( szLower.equals("exit") )
					{
						writer.println("OK exit");
						break;
					}
					else
						throw new Exception("unknown command: " + szCommand);
				}
				catch ( Exception e )
				{
					writer.println("ERROR: " + String.valueOf(e.getMessage()).replaceAll("\\s*[\\r\\n]+\\s*", " "));
				}
			}
		}
		catch ( IOException e )
		{
		}
		finally
		{
			if ( connection != null )
			{
				try
				{
					connection.rollback();
					connection.close();
				}
				catch ( SQLException e )
				{
				}
			}
		}
	}

	/** Adds the rows of the SCT file to the table (szTable = "SCHEMA.TABLE", or null for the file's own). */
	private static String register(Connection connection, String szTable, String szFile) throws Exception
	{
		// an ItemID of ssadrv's store names the local path after "scheme://NAME"
		File file = new File(szFile.replaceFirst("^\\w+://[^/]*(?=/)", ""));
		if ( ! file.isFile() )
			throw new Exception("SCT file not found: " + szFile);
		SctFile sct = SctFile.read(file);
		if ( szTable != null )
		{
			String[] parts = szTable.split("\\.", 2);
			sct.m_szSchema = parts.length == 2 ? parts[0] : "PUBLIC";
			sct.m_szTable = parts[parts.length - 1];
		}
		String szName = sct.m_szSchema + "." + sct.m_szTable;
		List<String> columns = new ArrayList<>();
		try ( PreparedStatement query = connection.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION") )
		{
			query.setString(1, sct.m_szSchema);
			query.setString(2, sct.m_szTable);
			try ( ResultSet result = query.executeQuery() )
			{
				while ( result.next() )
					columns.add(result.getString(1).toUpperCase(Locale.ROOT));
			}
		}
		List<String> names = new ArrayList<>();
		for ( SctFile.Column column : sct.m_Columns )
			names.add(column.m_szName.toUpperCase(Locale.ROOT));
		if ( columns.isEmpty() )
			sct.load(connection);
		else
		if ( columns.equals(names) )
			sct.insertRows(connection, "\"" + sct.m_szSchema + "\".\"" + sct.m_szTable + "\"");
		else
			throw new Exception("columns " + names + " of SCT file " + szFile + " do not match table " + szName + " " + columns);
		return "SCT file " + szFile + " registered to " + szName + ": " + sct.m_Rows.size() + " rows";
	}
}
