/*
 * Stands in for one client session of the FAS server: the handshake that FASConnection opens with,
 * then the requests that QueryValues sends, answered one by one with H2 doing the SQL work in the
 * session's current catalog (one H2 database per catalog). The session's work is one transaction,
 * ended by COMMIT WORK or ROLLBACK WORK, committed at LOGOUT and rolled back if the client just goes.
 * Catalog requests are answered by Catalog and fetched by NUCLEUSFETCH (Multirow); LOB values travel
 * as the identifiers of Lobs, read by GETDATA.
 */
package com.valmeto.fas.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.h2.tools.SimpleResultSet;

final class FasSession implements Runnable
{
	// handshake header (FASConnection's POS_* offsets and XDB_* values)
	static final int SEC_TOKEN_HEADER_SIZE = 20;
	static final int SEC_TOKEN_SIZE = 16;
	static final int POS_SERVER = 1;
	static final int POS_VNM1 = 2;
	static final int POS_BITSIZE = 10;
	static final int POS_ENDIAN = 11;
	static final int POS_FLOAT = 12;
	static final int POS_CAPABILITIES = 13;
	static final int POS_CHAR = 14;
	static final int POS_SECURITY = 15;
	static final int POS_ENCRYPTION = 16;
	static final int POS_CAPABILITIES2 = 17;
	static final byte XDB_SERVER_CLIENT = 3;
	static final byte XDB_SERVER_FAS = 4;
	static final byte XDB_ENDIAN_LITTLE = 'L';
	static final byte XDB_FP_IEEE = 1;
	static final byte XDB_CHAR_ASCII = 1;
	static final byte XDB_CAPABILITY_HARDCODEDTOKEN = 8;
	static final byte XDB_SECURITY_LOGIN = 1;
	static final byte XDB_ENCRYPTION_NONE = 0;
	static final byte XDB_CAPABILITY_SSL = 32;
	static final byte XDB_CAPABILITY2_CATALOG = 8;
	static final byte XDB_ENCRYPTION_SSL = 1;

	/** A statement that the client holds by its query id. */
	static final class Query
	{
		PreparedStatement m_Statement = null;	// null for the result of a COMMAND
		String m_szSQL = null;
		List<FasPacket.Column> m_Columns;
		List<FasPacket.Column> m_Parameters = new ArrayList<>();
		List<String[]> m_Rows = new ArrayList<>();
		int m_Next = 0;
		ResultSet m_Catalog = null;		// the rows that NUCLEUSFETCH returns: a catalog request's answer, or text(this)
	}

	final FasServer m_Server;
	final Socket m_Socket;
	InputStream m_In;
	OutputStream m_Out;
	String m_szCatalog = null;
	int m_Timeout = 0;
	final Map<String, Connection> m_Databases = new HashMap<>();
	final Map<Integer, Query> m_Queries = new HashMap<>();
	final Lobs m_Lobs = new Lobs();

	FasSession(FasServer Server, Socket Socket)
	{
		m_Server = Server;
		m_Socket = Socket;
	}

	@Override
	public void run()
	{
		boolean bLogout = false;
		try
		{
			m_In = new BufferedInputStream(m_Socket.getInputStream());
			m_Out = new BufferedOutputStream(m_Socket.getOutputStream());
			handshake();
			while ( ! bLogout )
			{
				FasPacket.Request r = FasPacket.read(m_In);
				if ( r == null )
					break;
				FasPacket.Reply Reply = answer(r);
				m_Out.write(Reply.pack(r.m_Command));
				m_Out.flush();
				bLogout = r.m_Command == FasPacket.API_LOGOUT;
			}
		}
		catch ( Exception exception )
		{
		}
		finally
		{
			end(bLogout);
			try
			{
				m_Socket.close();
			}
			catch ( Exception exception )
			{
			}
			m_Server.forget(m_Socket);
		}
	}

	/** Reads the client's header and answers with the server's, then sends the login token. */
	void handshake() throws Exception
	{
		byte[] Client = new byte[SEC_TOKEN_HEADER_SIZE];
		if ( ! FasPacket.readFully(m_In, Client, 0, Client.length) )
			throw new EOFException();
		byte[] Header = new byte[SEC_TOKEN_HEADER_SIZE];
		Header[0] = XDB_SERVER_CLIENT;
		Header[POS_SERVER] = XDB_SERVER_FAS;
		System.arraycopy(Client, POS_VNM1, Header, POS_VNM1, 8);	// speaks the client's version
		Header[POS_BITSIZE] = Long.SIZE;
		Header[POS_ENDIAN] = XDB_ENDIAN_LITTLE;
		Header[POS_FLOAT] = XDB_FP_IEEE;
		Header[POS_CHAR] = XDB_CHAR_ASCII;
		Header[POS_SECURITY] = XDB_SECURITY_LOGIN;
		Header[POS_CAPABILITIES] = (byte)( XDB_CAPABILITY_HARDCODEDTOKEN | ( m_Server.m_bSSL ? XDB_CAPABILITY_SSL : 0 ) );
		Header[POS_CAPABILITIES2] = XDB_CAPABILITY2_CATALOG;
		Header[POS_ENCRYPTION] = m_Server.m_bSSL && Client[POS_ENCRYPTION] == XDB_ENCRYPTION_SSL ? XDB_ENCRYPTION_SSL : XDB_ENCRYPTION_NONE;
		m_Out.write(Header);
		if ( Header[POS_ENCRYPTION] == XDB_ENCRYPTION_SSL )
			tls();
		byte[] Token = new byte[SEC_TOKEN_SIZE];
		new SecureRandom().nextBytes(Token);
		m_Out.write(Token);
		m_Out.flush();
	}

	/**
	 * The driver runs its side of TLS in server mode, with the key given to it through the
	 * javax.net.ssl.keyStore settings; the stand-in takes the client side and trusts that key.
	 */
	void tls() throws Exception
	{
		m_Out.flush();
		TrustManager Trust = new X509TrustManager()
		{
			public void checkClientTrusted(java.security.cert.X509Certificate[] Chain, String szType) {}
			public void checkServerTrusted(java.security.cert.X509Certificate[] Chain, String szType) {}
			public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
		};
		SSLContext Context = SSLContext.getInstance("TLS");
		Context.init(null, new TrustManager[] { Trust }, null);
		SSLSocket Socket = (SSLSocket)Context.getSocketFactory().createSocket(m_Socket, m_Socket.getInetAddress().getHostAddress(), m_Socket.getPort(), true);
		Socket.setUseClientMode(true);
		Socket.startHandshake();
		m_In = new BufferedInputStream(Socket.getInputStream());
		m_Out = new BufferedOutputStream(Socket.getOutputStream());
	}

	/** Answers one request; an SQL error comes back as a negative return code with its message. */
	FasPacket.Reply answer(FasPacket.Request r)
	{
		FasPacket.Reply Reply = new FasPacket.Reply();
		try
		{
			switch ( r.m_Command )
			{
			case FasPacket.API_LOGIN:
				// the login is accepted as it comes: the password block is not looked at
				use(r.m_szString1);
				Reply.m_Integer64 = m_Server.receipt();
				break;
			case FasPacket.API_LOGOUT:
				break;
			case FasPacket.API_COMMAND:
				command(r.m_szString1, Reply);
				break;
			case FasPacket.API_SYNTAX:
				if ( ! session(r.m_szString1, false) )
					database().prepareStatement(r.m_szString1).close();
				break;
			case FasPacket.API_PREPARE:
				prepare(r.m_szString1, Reply);
				break;
			case FasPacket.API_DESCRIBECOLUMNS:
				Reply.m_QueryID = r.m_QueryID;
				Reply.describe(query(r.m_QueryID).m_Columns);
				break;
			case FasPacket.API_DESCRIBEPARAMETERS:
				Reply.m_QueryID = r.m_QueryID;
				Reply.describe(query(r.m_QueryID).m_Parameters);
				break;
			case FasPacket.API_EXECUTE:
				execute(r, Reply);
				break;
			case FasPacket.API_SSAFETCH:
				fetch(query(r.m_QueryID), r.m_Integer64, Reply);
				break;
			case FasPacket.API_CATALOG:
				catalog(r, Reply);
				break;
			case FasPacket.API_NUCLEUSFETCH:
				{
					Query q = query(r.m_QueryID);
					if ( q.m_Catalog == null )
						q.m_Catalog = text(q);
					int[] Rows = new int[1];
					Reply.m_QueryID = r.m_QueryID;
					Reply.m_ControlSqlda2 = Multirow.CONTROL;
					Reply.m_Sqlda2 = Multirow.pack(q.m_Catalog, (int)Math.min(r.m_Integer64, Integer.MAX_VALUE), Reply.sqlda2(), Rows);
					if ( Rows[0] == 0 )
						Reply.m_Retcode = 100;	// no more rows
				}
				break;
			case FasPacket.API_GETDATA:
				Reply.m_QueryID = r.m_QueryID;
				Reply.m_Data2 = m_Lobs.read(new String(r.m_Data1, StandardCharsets.UTF_8), r.m_Integer64, r.m_cbData2);
				break;
			case FasPacket.API_QEND:
				close(m_Queries.remove(r.m_QueryID));
				break;
			case FasPacket.API_CANCEL:
				// requests run one at a time, so between them no statement of this session runs
				break;
			default:
				throw new SQLException("Unknown command: " + r.m_Command, "HY000");
			}
		}
		catch ( SQLException exception )
		{
			Reply.m_Retcode = -1;
			Reply.m_szError = "[" + exception.getSQLState() + "]" + exception.getMessage();
		}
		catch ( RuntimeException exception )
		{
			Reply.m_Retcode = -1;
			Reply.m_szError = "[HY000]" + exception;
		}
		Reply.m_Timeout = m_Timeout;
		return Reply;
	}

	/** Makes the catalog's database the current one, opening it for this session on first use. */
	void use(String szCatalog) throws SQLException
	{
		String szName = szCatalog.toUpperCase();
		if ( ! m_Databases.containsKey(szName) )
		{
			Connection Database = m_Server.database(szName);
			Database.setAutoCommit(false);
			m_Databases.put(szName, Database);
		}
		m_szCatalog = szName;
	}

	Connection database() throws SQLException
	{
		if ( m_szCatalog == null )
			throw new SQLException("Not logged in", "08003");
		return m_Databases.get(m_szCatalog);
	}

	/**
	 * The session commands that the driver sends itself and H2 does not know (or knows for one
	 * database only): SET DB name, SET TRANSACTION TIMEOUT n, COMMIT WORK, ROLLBACK WORK. Returns
	 * false for any other SQL; runs the command when bRun is set.
	 */
	boolean session(String szSQL, boolean bRun) throws SQLException
	{
		String[] Words = szSQL.trim().split("\\s+");
		String szFirst = Words[0].toUpperCase();
		if ( Words.length == 3 && szFirst.equals("SET") && Words[1].equalsIgnoreCase("DB") )
		{
			if ( bRun )
				use(Words[2]);
			return true;
		}
		if ( Words.length == 4 && szFirst.equals("SET") && Words[1].equalsIgnoreCase("TRANSACTION") && Words[2].equalsIgnoreCase("TIMEOUT") )
		{
			try
			{
				int Timeout = Integer.parseInt(Words[3]);
				if ( bRun )
					m_Timeout = Timeout;
			}
			catch ( NumberFormatException exception )
			{
				throw new SQLException("Invalid timeout: " + Words[3], "22018");
			}
			return true;
		}
		if ( ( szFirst.equals("COMMIT") || szFirst.equals("ROLLBACK") ) && ( Words.length == 1 || Words.length == 2 && Words[1].equalsIgnoreCase("WORK") ) )
		{
			if ( bRun )
			{
				for ( Connection Database : m_Databases.values() )
				{
					if ( szFirst.equals("COMMIT") )
						Database.commit();
					else
						Database.rollback();
				}
			}
			return true;
		}
		return false;
	}

	void command(String szSQL, FasPacket.Reply Reply) throws SQLException
	{
		if ( session(szSQL, true) )
			return;
		try ( Statement Statement = database().createStatement() )
		{
			Statement.setQueryTimeout(m_Timeout);
			if ( Statement.execute(szSQL) )
			{
				Query q = new Query();
				q.m_Columns = FasPacket.columns(Statement.getResultSet().getMetaData());
				rows(q, Statement.getResultSet());
				Reply.m_QueryID = open(q);
				Reply.m_nColumns = q.m_Columns.size();
				Reply.m_nRows = q.m_Rows.size();
			}
			else
				noData(szSQL, Reply.m_nRows = Statement.getUpdateCount(), Reply);
		}
	}

	/** A searched UPDATE or DELETE that finds no row completes with "no data" (02000), a warning. */
	static void noData(String szSQL, long nRows, FasPacket.Reply Reply)
	{
		String szVerb = szSQL.trim().split("\\s+", 2)[0].toUpperCase();
		if ( nRows == 0 && ( szVerb.equals("UPDATE") || szVerb.equals("DELETE") ) )
		{
			Reply.m_Retcode = 100;
			Reply.m_szError = "[02000]No row was found for " + szVerb;
		}
	}

	/**
	 * A catalog request: the function code, three integers and six strings (each flagged as sent)
	 * in the 72-byte block that QueryValues.send writes, the strings following it.
	 */
	void catalog(FasPacket.Request r, FasPacket.Reply Reply) throws SQLException
	{
		ByteBuffer bb = ByteBuffer.wrap(r.m_Data1).order(ByteOrder.LITTLE_ENDIAN);
		String[] Strings = new String[6];
		bb.position(72);
		for ( int i = 0; i < Strings.length; i++ )
			if ( bb.getInt(40 + 4 * i) != 0 )
				Strings[i] = FasPacket.getString(bb);
		Query q = new Query();
		q.m_Catalog = Catalog.answer(database(), m_szCatalog, m_Server.catalogs(), bb.getInt(0), Strings);
		q.m_Columns = FasPacket.columns(q.m_Catalog.getMetaData());
		Reply.m_QueryID = open(q);
		Reply.m_nColumns = q.m_Columns.size();
		Reply.m_nRows = -1;
	}

	void prepare(String szSQL, FasPacket.Reply Reply) throws SQLException
	{
		Query q = new Query();
		q.m_Statement = database().prepareStatement(szSQL);
		q.m_szSQL = szSQL;
		q.m_Columns = FasPacket.columns(q.m_Statement.getMetaData());
		ParameterMetaData Parameters = q.m_Statement.getParameterMetaData();
		for ( int i = 1; i <= Parameters.getParameterCount(); i++ )
			q.m_Parameters.add(FasPacket.column("", Parameters.getParameterType(i), Parameters.getPrecision(i), Parameters.getScale(i), Parameters.isNullable(i) != ParameterMetaData.parameterNoNulls));
		Reply.m_QueryID = open(q);
		Reply.m_nColumns = q.m_Columns.size();
		Reply.m_nParameters = q.m_Parameters.size();
	}

	void execute(FasPacket.Request r, FasPacket.Reply Reply) throws SQLException
	{
		Query q = query(r.m_QueryID);
		if ( q.m_Statement == null )
			throw new SQLException("Statement was not prepared", "HY010");
		for ( int i = 0; r.m_Values != null && i < r.m_Values.length; i++ )
			q.m_Statement.setObject(i + 1, r.m_Values[i]);
		q.m_Statement.setQueryTimeout(m_Timeout);
		if ( q.m_Statement.execute() )
		{
			rows(q, q.m_Statement.getResultSet());
			Reply.m_nRows = q.m_Rows.size();
		}
		else
			noData(q.m_szSQL, Reply.m_nRows = q.m_Statement.getUpdateCount(), Reply);
		Reply.m_QueryID = r.m_QueryID;
	}

	/** Takes the rows of a result as the strings that SSAFETCH sends. */
	void rows(Query q, ResultSet rs) throws SQLException
	{
		q.m_Rows.clear();
		q.m_Next = 0;
		try ( ResultSet Result = rs )
		{
			while ( Result.next() )
			{
				String[] Row = new String[q.m_Columns.size()];
				for ( int i = 0; i < Row.length; i++ )
				{
					int Type = q.m_Columns.get(i).m_Type;
					if ( Type == FasPacket.TYPE_BLOB )
						Row[i] = m_Lobs.identifier(Result.getBytes(i + 1));
					else if ( Type == FasPacket.TYPE_CLOB )
						Row[i] = m_Lobs.identifier(Result.getString(i + 1) == null ? null : Result.getString(i + 1).getBytes(StandardCharsets.UTF_8));
					else
						Row[i] = FasPacket.value(Result, i + 1, Type);
				}
				q.m_Rows.add(Row);
			}
		}
	}

	/** The rows of a command's or execute's result not yet fetched, as VARCHAR columns, for NUCLEUSFETCH. */
	static ResultSet text(Query q)
	{
		SimpleResultSet rs = Catalog.result();
		for ( FasPacket.Column Column : q.m_Columns )
			rs.addColumn(Column.m_szName, Types.VARCHAR, Column.m_Length, 0);
		while ( q.m_Next < q.m_Rows.size() )
			rs.addRow((Object[])q.m_Rows.get(q.m_Next++));
		return rs;
	}

	/** Sends up to Rows rows in DATA_1, one zero-terminated string a column, the count in INTEGER64. */
	void fetch(Query q, long Rows, FasPacket.Reply Reply)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		int Count = 0;
		for ( ; Count < Rows && q.m_Next < q.m_Rows.size(); Count++ )
		{
			for ( String szValue : q.m_Rows.get(q.m_Next++) )
				FasPacket.putString(Out, szValue);
		}
		Reply.m_Integer64 = Count;
		Reply.m_Data1 = Out.toByteArray();
	}

	Query query(int QueryID) throws SQLException
	{
		Query q = m_Queries.get(QueryID);
		if ( q == null )
			throw new SQLException("Invalid query id: " + QueryID, "HY010");
		return q;
	}

	int open(Query q) throws SQLException
	{
		for ( int i = 0; i < FasPacket.INVALID_QUERYID; i++ )
		{
			if ( ! m_Queries.containsKey(i) )
			{
				m_Queries.put(i, q);
				return i;
			}
		}
		close(q);
		throw new SQLException("Too many open statements", "54000");
	}

	void close(Query q)
	{
		try
		{
			if ( q != null && q.m_Statement != null )
				q.m_Statement.close();
		}
		catch ( SQLException exception )
		{
		}
	}

	/** Ends the session: its work is committed at a logout, rolled back otherwise. */
	void end(boolean bCommit)
	{
		for ( Query q : m_Queries.values() )
			close(q);
		m_Queries.clear();
		for ( Connection Database : m_Databases.values() )
		{
			try
			{
				if ( bCommit )
					Database.commit();
				else
					Database.rollback();
				Database.close();
			}
			catch ( SQLException exception )
			{
			}
		}
		m_Databases.clear();
	}
}
