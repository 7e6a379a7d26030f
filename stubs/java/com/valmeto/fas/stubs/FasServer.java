/*
 * Stands in for the FAS server: a TCP server on loopback that speaks the layout the driver's
 * FASConnection and QueryValues use (see FasSession and FasPacket), handing the SQL work on to H2,
 * one in-memory database per catalog, private to this server instance. Started to offer SSL, it
 * takes the client side of the TLS handshake that the driver runs in server mode.
 * Start: stubs/bin/fas-server PORT [SSL] [FASPORT]   (0 = any free port; the lines it prints tell which)
 * FASPORT opens the registration port for ssaadmin (the driver's FASPort, see AdminPort).
 */
package com.valmeto.fas.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FasServer implements AutoCloseable
{
	private final ServerSocket m_Listener;
	private final String m_szId = UUID.randomUUID().toString().replace("-", "");
	private final Set<String> m_Catalogs = ConcurrentHashMap.newKeySet();
	private final Set<Socket> m_Sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger m_Receipts = new AtomicInteger();
	private AdminPort m_Admin = null;
	final boolean m_bSSL;

	public FasServer(int port) throws Exception
	{
		this(port, false);
	}

	/** bSSL: offer SSL in the handshake (XDB_CAPABILITY_SSL) and run TLS when the client asks. */
	public FasServer(int port, boolean bSSL) throws Exception
	{
		m_bSSL = bSSL;
		m_Listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread Accept = new Thread(this::accept, "fas-server-" + getPort());
		Accept.setDaemon(true);
		Accept.start();
	}

	private void accept()
	{
		while ( ! m_Listener.isClosed() )
		{
			try
			{
				Socket Socket = m_Listener.accept();
				m_Sockets.add(Socket);
				Thread Session = new Thread(new FasSession(this, Socket), "fas-session-" + Socket.getPort());
				Session.setDaemon(true);
				Session.start();
			}
			catch ( IOException exception )
			{
			}
		}
	}

	public int getPort()
	{
		return m_Listener.getLocalPort();
	}

	/**
	 * The H2 database of the catalog (upper-cased name), created on first use with the server's
	 * catalog tables; a new connection each call.
	 */
	public Connection database(String szCatalog) throws SQLException
	{
		String szName = szCatalog.toUpperCase();
		Connection Database = DriverManager.getConnection("jdbc:h2:mem:" + m_szId + "_" + szName + ";DB_CLOSE_DELAY=-1");
		if ( m_Catalogs.add(szName) )
			Catalog.serverTables(Database);
		return Database;
	}

	/** Opens the registration port (the driver's FASPort) on loopback, 0 = any free port; returns it. */
	public int openAdminPort(int port) throws IOException
	{
		m_Admin = new AdminPort(this, port);
		return m_Admin.getPort();
	}

	/** The server's catalogs, as getCatalogs lists them. */
	Set<String> catalogs()
	{
		return m_Catalogs;
	}

	int receipt()
	{
		return m_Receipts.incrementAndGet();
	}

	void forget(Socket Socket)
	{
		m_Sockets.remove(Socket);
	}

	@Override
	public void close()
	{
		if ( m_Admin != null )
			m_Admin.close();
		try
		{
			m_Listener.close();
		}
		catch ( IOException exception )
		{
		}
		for ( Socket Socket : new ArrayList<>(m_Sockets) )
		{
			try
			{
				Socket.close();
			}
			catch ( IOException exception )
			{
			}
		}
		for ( String szName : new ArrayList<>(m_Catalogs) )
		{
			try ( Connection Database = database(szName) )
			{
				Database.createStatement().execute("SHUTDOWN");
			}
			catch ( SQLException exception )
			{
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		if ( args.length < 1 )
		{
			System.err.println("usage: fas-server PORT [SSL] [FASPORT]");
			System.exit(2);
		}
		boolean bSSL = args.length > 1 && args[1].equalsIgnoreCase("SSL");
		FasServer Server = new FasServer(Integer.parseInt(args[0]), bSSL);
		String szAddress = Server.m_Listener.getInetAddress().getHostAddress();
		System.out.println("FAS server stand-in listening on " + szAddress + ":" + Server.getPort() + ( Server.m_bSSL ? " (SSL)" : "" ));
		if ( args.length > ( bSSL ? 2 : 1 ) )
			System.out.println("registration port (FASPort) on " + szAddress + ":" + Server.openAdminPort(Integer.parseInt(args[bSSL ? 2 : 1])));
		Thread.currentThread().join();
	}
}
