/*
 * Implements a JDBC connection that either opens a TCP socket to a server and logs in through a
 * binary handshake, or works locally by creating or reading an SCT schema with no socket at all.
 * The constructor parses and defaults the connection properties, runs the handshake when a host is
 * given, and finally rebuilds a URL from the settings that were not defaulted; a URL still null on
 * exit marks failure and closes any socket. Statements, loaders, SCT objects, load directories and
 * load messages sit in shared lists, each guarded by its own monitor, and commit, rollback and
 * close drain them through clear. accessNetwork sends one request packet and reads one
 * length-prefixed reply, and any failure there nulls the socket so that isClosed reports true
 * afterwards.
 */
package com.valmeto.fas.jdbc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Extends LOGGER, which supplies log, STRING, POINTER and the SQLException factories used
 * throughout; the getters pass their result through log, which both records it and returns it.
 */
final class FASConnection extends LOGGER
        implements java.sql.Connection
{
	/**
	 * Byte order of the server, taken from the handshake reply; it selects the ByteBuffer order in
	 * accessNetwork and is passed as a flag to Encrypt.encrypt. Only BIG and LITTLE are assigned
	 * in this class.
	 */
	enum ENDIANNESS
	{
		UNKNOWN,
		BIG,
		LITTLE
	}

	/**
	 * Chosen from the RemoteType property, ignoring case; any other value leaves LOCAL.
	 */
	enum DRIVER_TYPE
	{
		LOCAL,
		EMC,
		HCP,
		HDFS
	}

	/**
	 * Open statements; every access locks the list itself, and clear closes them one at a time
	 * from the head.
	 */
	final ArrayList<FASStatement> m_Statements = new ArrayList<FASStatement>();
	/**
	 * Running loaders; registerLoader blocks while the count exceeds m_LoadMaximumConcurrency, and
	 * clear waits until the list is empty.
	 */
	final ArrayList<Loader> m_Loaders = new ArrayList<Loader>();
	/**
	 * SCT objects registered during the transaction; at commit each is registered with this
	 * connection or deleted, and at rollback or close each is deleted.
	 */
	final ArrayList<SCT> m_SCTs = new ArrayList<SCT>();
	/**
	 * Load directories that clear empties and removes unless TempDirPersistent is YES; the list
	 * itself is cleared either way.
	 */
	final ArrayList<String> m_LoadDirectories = new ArrayList<String>();
	/**
	 * Messages queued by loaders, later turned into chained exceptions or warnings by
	 * makeLoadException and makeLoadWarning.
	 */
	final ArrayList<LOAD_MESSAGE> m_LoadMessages = new ArrayList<LOAD_MESSAGE>();
	/**
	 * Schema object for local mode; close sets it back to null.
	 */
	SCT m_SCT = null;
	/**
	 * While this is -1, commit, rollback, nativeSQL, setCatalog and setSchema skip their server
	 * call.
	 */
	int m_Receipt = -1;
	/**
	 * Default byte order; the handshake overwrites it with the server's choice.
	 */
	ENDIANNESS m_ServerEndian = ENDIANNESS.LITTLE;
	/**
	 * Server word size in bytes, 4 or 8 after the handshake and 0 before it.
	 */
	int m_ServerSize = 0;
	/**
	 * Set only when the server reply carries the catalog capability bit.
	 */
	boolean m_bCatalog = false;
	String m_szHost = null;
	int m_Port = 0;
	String m_szURL = null;
	String m_szUsername = null;
	String m_szPassword = null;
	String m_szCatalog = null;
	int m_ServerMajor = 0;
	int m_ServerMinor = 0;
	int m_ServerBuild = 0;
	int m_ServerHotfix = 0;
	int m_Timeout = 0;
	boolean m_bAutocommit = true;
	java.sql.SQLWarning m_Warning = null;
	FASDatabaseMetaData m_Metadata = null;
	FASDriver m_Driver = null;
	/**
	 * 1 while commit runs, 2 while rollback runs, 0 otherwise; both reset it in finally so an
	 * exception does not leave it set.
	 */
	int m_EndTransaction = 0;
	String m_szSCTFile = null;
	String m_szRepository = null;
	String m_szUtility = null;
	String m_szDriver = null;
	DRIVER_TYPE m_DriverType = DRIVER_TYPE.LOCAL;
	String m_szDriverURL = null;
	String m_szDriverName = null;
	String m_szDriverParameters = null;
	String m_szAdministrator = null;
	int m_AdministratorPort = 0;
	String m_szLoader = null;
	/**
	 * -1 until the constructor replaces any value below 1 with a default based on the processor
	 * count.
	 */
	int m_LoadMaximumConcurrency = -1;
	/**
	 * The constructor turns any negative value, including this -1, into 0.
	 */
	long m_LoadMaximumRows = -1;
	String m_szTemp = null;
	boolean m_bTempPersistent = true;

	/**
	 * Null means closed: isClosed, accessNetwork and close all test it.
	 */
	private Socket m_Socket = null;
	/**
	 * Holds the requested SSL setting until the handshake, then the setting the server actually
	 * chose.
	 */
	private boolean m_bSSL = false;

	private final Charset m_UTF8Charset = Charset.forName("UTF-8");
	/**
	 * Same charset object as the UTF-8 one, so encode and encodeUTF8 produce identical bytes.
	 */
	private final Charset m_Charset = m_UTF8Charset;

	/**
	 * Length of the password block that is encrypted and sent at login.
	 */
	private static final int SEC_DATA_SIZE = 128;
	private static final int SEC_TOKEN_SIZE = 16;
	/**
	 * Byte offsets into the 20-byte handshake header; each version number takes two bytes, low
	 * byte at the "1" offset and high byte at the "2" offset.
	 */
	private static final int POS_VERSION = 0;
	private static final int POS_SERVER = 1;
	private static final int POS_VNM1 = 2;
	private static final int POS_VNM2 = 3;
	private static final int POS_VNF1 = 4;
	private static final int POS_VNF2 = 5;
	private static final int POS_VND1 = 6;
	private static final int POS_VND2 = 7;
	private static final int POS_VNB1 = 8;
	private static final int POS_VNB2 = 9;
	private static final int POS_BITSIZE = 10;
	private static final int POS_ENDIAN = 11;
	private static final int POS_FLOAT = 12;
	private static final int POS_CAPABILITIES = 13;
	private static final int POS_CHAR = 14;
	private static final int POS_SECURITY = 15;
	private static final int POS_ENCRYPTION = 16;
	private static final int POS_CAPABILITIES2 = 17;
	private static final int POS_RESERVED5 = 19;
	/**
	 * The header is this long in both directions, request and reply.
	 */
	private static final int SEC_TOKEN_HEADER_SIZE = 20;

	/**
	 * Marker and flag values written into or compared against header bytes during the handshake.
	 */
	private static final byte XDB_SERVER_CLIENT = 3;
	private static final byte XDB_SERVER_FAS = 4;
	private static final byte XDB_ENDIAN_LITTLE = 'L';
	private static final byte XDB_ENDIAN_BIG = 'B';
	private static final byte XDB_FP_IEEE = 1;
	private static final byte XDB_CHAR_ASCII = 1;
	private static final byte XDB_SECURITY_LOGIN = 1;
	private static final byte XDB_SECURITY_HARDCODED = 8;
	private static final byte XDB_CAPABILITY_HARDCODEDTOKEN = 8;
	private static final byte XDB_CAPABILITY_SSL = 32;
	private static final byte XDB_CAPABILITY2_CATALOG = 8;
	private static final byte XDB_ENCRYPTION_NONE = 0;
	private static final byte XDB_ENCRYPTION_SSL = 1;

	/**
	 * One loader message tied to a statement and a number; bError decides whether it converts to
	 * an exception or to a warning, and each conversion returns null for the other kind.
	 */
	static final class LOAD_MESSAGE
	{
		private FASStatement m_Statement = null;
		private String m_szMessage = null;
		private int m_Number = -1;
		private boolean m_bError = false;

		LOAD_MESSAGE(FASStatement Statement, int Number, String szMessage, boolean bError)
		{
			m_Statement = Statement;
			m_Number = Number;
			m_szMessage = szMessage;
			m_bError = bError;
		}

		String getMessage()
		{
			return m_szMessage;
		}

		FASException toException()
		{
			return m_bError ? new FASException(m_szMessage) : null;
		}

		java.sql.SQLWarning toWarning()
		{
			return m_bError ? null : new java.sql.SQLWarning(m_szMessage);
		}
	}

	/**
	 * Ends all pending work in a fixed order: loaders are processed (commit) or killed, statements
	 * closed, then it waits for the loader list to empty before handling SCTs and load
	 * directories, so SCT handling only runs once no loader remains registered.
	 */
	private void clear(boolean bProcess)
	{
		synchronized(m_Loaders)
		{
			for ( Loader Loader : m_Loaders )
			{
				if ( bProcess )
					Loader.process();
				else
					Loader.kill();
			}
		}
		synchronized(m_Statements)
		{
			// The loop ends only as entries leave the list; when close throws, the entry is
			// removed here so the loop moves on to the next one.
			while ( m_Statements.size() > 0 )
			{
				java.sql.Statement Statement = m_Statements.get(0);
				try
				{
					Statement.close();
				}
				catch ( java.sql.SQLException exception )
				{
					m_Statements.remove(Statement);
				}
			}
		}
		// Polls every 500 ms without holding the m_Loaders monitor, so loaders can take it in
		// unregisterLoader; within this class that method is the only one that removes entries.
		while ( m_Loaders.size() > 0 ) try { Thread.sleep(500); } catch ( Exception exception ) { }
		synchronized(m_SCTs)
		{
			for ( SCT SCT : m_SCTs )
			{
				// When committing, an SCT whose register call succeeds is kept; on rollback or
				// close, or when register returns false, its file is deleted. The list is emptied
				// in both cases.
				if ( ! bProcess || ! SCT.register(this) )
					SCT.delete();
			}
			m_SCTs.clear();
		}
		synchronized(m_LoadDirectories)
		{
			// Deletes each entry the directory lists and then the directory itself; any failure is
			// ignored and the next directory is tried.
			if ( ! m_bTempPersistent )
			{
				for ( String szDirectory : m_LoadDirectories )
				{
					try
					{
						File Directory = new File(szDirectory);
						if ( Directory.isDirectory() )
						{
							String[] Files = Directory.list();
							if ( Files != null )
							{
								for ( String szFile : Files )
									new File(Directory, szFile).delete();
							}
						}
						Directory.delete();
					}
					catch ( Exception exception )
					{
					}
				}
			}
			m_LoadDirectories.clear();
		}
	}

	/**
	 * Reads every setting from Properties, applies defaults, chooses local mode or network mode,
	 * performs the handshake and login in network mode, and finally builds m_szURL; only
	 * SQLExceptions propagate.
	 */
	FASConnection(Properties Properties) throws java.sql.SQLException
	{
		super(LOGGER.TYPE.CONNECTION);
		try
		{
			// Login timeout in seconds, used as the number of one-second retries after refused
			// connections; the default 0 allows a single attempt.
			int Timeout = DriverManager.getLoginTimeout();
			// Each flag records that the matching setting was defaulted, so the rebuilt URL leaves
			// it out.
			boolean bCatalogDefault = false;
			boolean bUserDefault = false;
			boolean bAutocommitDefault = false;
			boolean bTempPersistentDefault = false;
			boolean bSSLDefault = false;
			boolean bUtilityDefault = false;
			boolean bDriverDefault = false;
			boolean bAdministratorDefault = false;
			boolean bLoaderDefault = false;
			boolean bTempDefault = false;
			boolean bRepositoryDefault = false;
			String szSCT = Properties.getProperty("SCT");
			String szSchemaName = Properties.getProperty("SchemaName");
			String szTableName = Properties.getProperty("TableName");
			String szColumnList = Properties.getProperty("ColumnList");
			String szUsername = Properties.getProperty("user");
			String szPassword = Properties.getProperty("password");
			String szHost = Properties.getProperty("host");
			String szPort = Properties.getProperty("port");
			String szCatalog = Properties.getProperty("catalog");
			String szAutocommit = Properties.getProperty("autocommit");
			String szFASDirectory = Properties.getProperty("FASDIR");
			String szSSL = Properties.getProperty("SSL");
			String szDriverType = Properties.getProperty("RemoteType");
			String szFASPort = Properties.getProperty("FASPort");
			String szTempDirPersistent = Properties.getProperty("TempDirPersistent");
			String szMaximumLoadConcurrency = Properties.getProperty("MaximumLoadConcurrency");
			String szMaximumLoadPartitionRows = Properties.getProperty("MaximumLoadPartitionRows");
			// An SCT without a user falls back to the OS user name, or "guest", and is kept out of
			// the URL.
			if ( szSCT != null && szUsername == null )
			{
				szUsername = System.getProperty("user.name");
				if ( szUsername == null )
					szUsername = "guest";
				bUserDefault = true;
			}
			m_szRepository = Properties.getProperty("FASDATADIR");
			m_szUtility = Properties.getProperty("FASQuery");
			m_szDriver = Properties.getProperty("FASDriver");
			m_szDriverURL = Properties.getProperty("RemoteURL");
			m_szDriverParameters = Properties.getProperty("RemoteParameters");
			m_szAdministrator = Properties.getProperty("FASAdministrator");
			m_szLoader = Properties.getProperty("FASLoader");
			m_szTemp = Properties.getProperty("TEMPDIR");
			// Logs every incoming setting except the password.
			log
			(
				LOGGER.LEVEL.INFORMATION,
				"Connection("
				+ "user" + "=" + STRING(szUsername) + ","
				+ "host" + "=" + STRING(szHost) + ","
				+ "port" + "=" + STRING(szPort) + ","
				+ "catalog" + "=" + STRING(szCatalog) + ","
				+ "SchemaName" + "=" + STRING(szSchemaName) + ","
				+ "TableName" + "=" + STRING(szTableName) + ","
				+ "ColumnList" + "=" + STRING(szColumnList) + ","
				+ "autocommit" + "=" + STRING(szAutocommit) + ","
				+ "SSL" + "=" + STRING(szSSL)
				+ "," + "FASDIR" + "=" + STRING(szFASDirectory)
				+ "," + "FASDATADIR" + "=" + STRING(m_szRepository)
				+ "," + "FASQuery" + "=" + STRING(m_szUtility)
				+ "," + "FASDriver" + "=" + STRING(m_szDriver)
				+ "," + "RemoteURL" + "=" + STRING(m_szDriverURL)
				+ "," + "RemoteParameters" + "=" + STRING(m_szDriverParameters)
				+ "," + "FASAdministrator" + "=" + STRING(m_szAdministrator)
				+ "," + "FASPort" + "=" + STRING(szFASPort)
				+ "," + "TEMPDIR" + "=" + STRING(m_szTemp)
				+ "," + "TempDirPersistent" + "=" + STRING(szTempDirPersistent)
				+ "," + "FASLoader" + "=" + STRING(m_szLoader)
				+ "," + "MaximumLoadConcurrency" + "=" + STRING(szMaximumLoadConcurrency)
				+ "," + "MaximumLoadPartitionRows" + "=" + STRING(szMaximumLoadPartitionRows)
				+ ")"
			);
			// Only "ON", in any case, enables autocommit; any other given value disables it.
			if ( szAutocommit == null )
			{
				szAutocommit = "ON";
				bAutocommitDefault = true;
			}
			m_bAutocommit = szAutocommit.equalsIgnoreCase("ON");
			// Only "YES", in any case, keeps load directories; any other value makes clear delete
			// them.
			if ( szTempDirPersistent == null )
			{
				szTempDirPersistent = "YES";
				bTempPersistentDefault = true;
			}
			m_bTempPersistent = szTempDirPersistent.equalsIgnoreCase("YES");
			// host "0" with port "0" selects the local (IPC) mode
			if ( szPort != null && ( ! szPort.equals("0") || szHost == null || ! szHost.equals("0") ) ) try
			{
				m_Port = Integer.parseInt(szPort);
				if ( m_Port < 1 || m_Port > 65535 )
					throw new NumberFormatException();
			}
			catch ( NumberFormatException e )
			{
				throw SQLException("08001",
						"Invalid port (port = " + szPort + ")");
			}
			if ( szDriverType != null )
			{
				if ( szDriverType.equalsIgnoreCase("EMC") )
					m_DriverType = DRIVER_TYPE.EMC;
				else
				if ( szDriverType.equalsIgnoreCase("HCP") )
					m_DriverType = DRIVER_TYPE.HCP;
				else
				if ( szDriverType.equalsIgnoreCase("HDFS") )
					m_DriverType = DRIVER_TYPE.HDFS;
			}
			// RemoteURL is trimmed, and a blank value becomes null. A "//name/path" form is split:
			// "//node1/data/x" gives name "node1" and URL "/data/x", "//node1" gives URL "/", and
			// "///x" gives an empty name, which becomes null, and URL "/x".
			if ( m_szDriverURL != null )
			{
				if ( ( m_szDriverURL = m_szDriverURL.trim() ).length() < 1 )
					m_szDriverURL = null;
				else
				if ( m_szDriverURL.length() > 2  && m_szDriverURL.charAt(0) == '/' && m_szDriverURL.charAt(1) == '/' )
				{
					int i = 2;
					while ( i < m_szDriverURL.length() && m_szDriverURL.charAt(i) != '/' )
						i++;
					m_szDriverName = m_szDriverURL.substring(2, i);
					if ( m_szDriverName.length() < 1 )
						m_szDriverName = null;
					if ( i >= m_szDriverURL.length() )
						m_szDriverURL = "/";
					else
						m_szDriverURL = m_szDriverURL.substring(i);
				}
			}
			if ( m_szDriverName == null )
				m_szDriverName = "SSADRV";
			if ( m_szDriverParameters != null )
			{
				if ( ( m_szDriverParameters = m_szDriverParameters.trim() ).length() < 1 )
					m_szDriverParameters = null;
			}
			// Appends the platform separator unless FASDIR already ends in '/' or that separator;
			// an empty FASDIR makes codePointAt throw, and the outer catch turns that into an
			// SQLException.
			if ( szFASDirectory != null )
			{
				if ( szFASDirectory.codePointAt(szFASDirectory.length() - 1) != '/'
				&&   ! szFASDirectory.endsWith(System.getProperty("file.separator")) )
					szFASDirectory += System.getProperty("file.separator");
			}
			// FASPort must parse and lie in 1 to 65535, or the constructor fails with 08001.
			if ( szFASPort != null ) try
			{
				m_AdministratorPort = Integer.parseInt(szFASPort);
				if ( m_AdministratorPort < 1 || m_AdministratorPort > 65535 )
					throw new NumberFormatException();
			}
			catch ( NumberFormatException exception )
			{
				throw SQLException("08001",
						"Invalid FAS service port (" + "FASPort" + " = " + szFASPort + ")");
			}
			// A non-numeric MaximumLoadConcurrency fails with 08001.
			if ( szMaximumLoadConcurrency != null ) try
			{
				m_LoadMaximumConcurrency = Integer.parseInt(szMaximumLoadConcurrency);
			}
			catch ( NumberFormatException exception )
			{
				throw SQLException("08001",
						"Invalid maximum number of rows per SCT file (" + "MaximumLoadConcurrency" + " = " + szMaximumLoadConcurrency + ")");
			}
			// Values below 1 are replaced from the processor count: 1–2 gives 1, 3–4 gives 2, 5–8
			// gives 3 and more gives 4; for example 6 processors allow 3 concurrent loaders.
			if ( m_LoadMaximumConcurrency < 1 )
			{
				switch ( Runtime.getRuntime().availableProcessors() )
				{
					case 1:
					case 2:
						m_LoadMaximumConcurrency = 1;
						break;
					case 3:
					case 4:
						m_LoadMaximumConcurrency = 2;
						break;
					case 5:
					case 6:
					case 7:
					case 8:
						m_LoadMaximumConcurrency = 3;
						break;
					default:
						m_LoadMaximumConcurrency = 4;
						break;
				}
			}
			// A non-numeric MaximumLoadPartitionRows fails with 08001; a negative one is clamped
			// to 0 below.
			if ( szMaximumLoadPartitionRows != null ) try
			{
				m_LoadMaximumRows = Long.parseLong(szMaximumLoadPartitionRows);
			}
			catch ( NumberFormatException exception )
			{
				throw SQLException("08001",
						"Invalid maximum number of rows per SCT file (" + "MaximumLoadPartitionRows" + " = " + szMaximumLoadPartitionRows + ")");
			}
			if ( m_LoadMaximumRows < 0 )
				m_LoadMaximumRows = 0;
			// The default catalog "adm" becomes "ADM" at the uppercase step below.
			if ( szCatalog == null )
			{
				szCatalog = "adm";
				bCatalogDefault = true;
			}
			if ( szSSL == null )
			{
				szSSL = "OFF";
				bSSLDefault = true;
			}
			m_szCatalog = szCatalog.toUpperCase();
			// The user name is uppercased, and the password is kept only when a user name exists.
			m_szUsername = szUsername == null ? null : szUsername.toUpperCase();
			m_szPassword = m_szUsername == null ? null : szPassword;
			m_szHost = szHost;
			// SSL is requested only for "ON", in any case.
			m_bSSL = szSSL.compareToIgnoreCase("ON") == 0;
			m_Driver = new FASDriver();
			m_Metadata = new FASDatabaseMetaData(this);

			// Normalizes the OS name for the agent string; an unrecognised OS becomes null and
			// leaves that field empty. On Windows the uppercase .EXE defaults are set here, so the
			// lowercase defaults below find the fields already filled and skip them.
			String szOperatingSystem = System.getProperty("os.name");
			String szUser = System.getProperty("user.name");
			String szMain = null;
			if ( szOperatingSystem != null )
			{
				if ( szOperatingSystem.length() >= 7 && szOperatingSystem.substring(0, 7).compareToIgnoreCase("windows") == 0 )
				{
					szOperatingSystem = "Windows";
					if ( m_szUtility == null )
					{
						m_szUtility = ( szFASDirectory == null ? "" : szFASDirectory ) + "SSAU.EXE";
						bUtilityDefault = true;
					}
					if ( m_szDriver == null )
					{
						m_szDriver = ( szFASDirectory == null ? "" : szFASDirectory ) + "SSADRV.EXE";
						bDriverDefault = true;
					}
					if ( m_szAdministrator == null )
					{
						m_szAdministrator = ( szFASDirectory == null ? "" : szFASDirectory ) + "SSAADMIN.EXE";
						bAdministratorDefault = true;
					}
					if ( m_szLoader == null )
					{
						m_szLoader = ( szFASDirectory == null ? "" : szFASDirectory ) + "SSADL.EXE";
						bLoaderDefault = true;
					}
				}
				else
				if ( szOperatingSystem.length() >= 5 && szOperatingSystem.substring(0, 5).compareToIgnoreCase("linux") == 0 )
					szOperatingSystem = "Linux";
				else
				if ( szOperatingSystem.length() >= 5 && szOperatingSystem.substring(0, 5).compareToIgnoreCase("sunos") == 0
				||   szOperatingSystem.length() >= 6 && szOperatingSystem.substring(0, 6).compareToIgnoreCase("sun os") == 0 )
					szOperatingSystem = "Solaris";
				else
				if ( szOperatingSystem.length() >= 3 && szOperatingSystem.substring(0, 3).compareToIgnoreCase("aix") == 0 )
					szOperatingSystem = "AIX";
				else
				if ( szOperatingSystem.length() >= 5 && szOperatingSystem.substring(0, 5).compareToIgnoreCase("hp-ux") == 0 )
					szOperatingSystem = "HPUX";
				else
				if ( szOperatingSystem.length() >= 7 && szOperatingSystem.substring(0, 7).compareToIgnoreCase("freebsd") == 0 )
					szOperatingSystem = "FreeBSD";
				else
				if ( szOperatingSystem.length() >= 6 && szOperatingSystem.substring(0, 6).compareToIgnoreCase("mac os") == 0 )
					szOperatingSystem = "OSX";
				else
					szOperatingSystem = null;
			}
			// The main class comes from the first environment variable whose name starts with
			// JAVA_MAIN_CLASS; failing that, from any thread whose bottom stack frame is a method
			// named main. Map iteration order decides which one wins when several match.
			Iterator<Map.Entry<String, String>> iEnv = System.getenv().entrySet().iterator();
			while ( iEnv.hasNext() )
			{
				Map.Entry<String, String> Env = iEnv.next();
				if ( Env.getKey().startsWith("JAVA_MAIN_CLASS") )
				{
					szMain = Env.getValue();
					break;
				}
			}
			if ( szMain == null )
			{
				for ( StackTraceElement[] Stack : Thread.getAllStackTraces().values() )
				{
					if ( Stack.length == 0 )
						continue;
					if ( Stack[Stack.length - 1].getMethodName().equals("main") )
					{
						szMain = Stack[Stack.length - 1].getClassName();
						break;
					}
				}
			}
			// Defaults for the executables, prefixed with FASDIR when given.
			if ( m_szUtility == null )
			{
				m_szUtility = ( szFASDirectory == null ? "" : szFASDirectory ) + "ssau";
				bUtilityDefault = true;
			}
			if ( m_szDriver == null )
			{
				m_szDriver = ( szFASDirectory == null ? "" : szFASDirectory ) + "ssadrv";
				bDriverDefault = true;
			}
			if ( m_szAdministrator == null )
			{
				m_szAdministrator = ( szFASDirectory == null ? "" : szFASDirectory ) + "ssaadmin";
				bAdministratorDefault = true;
			}
			if ( m_szLoader == null )
			{
				m_szLoader = ( szFASDirectory == null ? "" : szFASDirectory ) + "ssadl";
				bLoaderDefault = true;
			}
			// An empty TEMPDIR counts as unset and falls back to java.io.tmpdir, or to "". The
			// separator is then appended, so "" becomes "/" on Unix.
			if ( m_szTemp != null && m_szTemp.length() < 1 )
				m_szTemp = null;
			if ( m_szTemp == null )
			{
				m_szTemp = System.getProperty("java.io.tmpdir");
				if ( m_szTemp == null )
					m_szTemp = "";
				bTempDefault = true;
			}
			if ( ! m_szTemp.endsWith(System.getProperty("file.separator")) )
				m_szTemp += System.getProperty("file.separator");
			// FASDATADIR defaults to the temp path, which already ends with a separator; a given
			// value gets one appended unless it ends in '/' or the separator.
			if ( m_szRepository != null && m_szRepository.length() < 1 )
				m_szRepository = null;
			if ( m_szRepository == null )
			{
				m_szRepository = m_szTemp;
				bRepositoryDefault = true;
			}
			else
			if ( ! m_szRepository.endsWith("/")
			&&   ! m_szRepository.endsWith(System.getProperty("file.separator")) )
				m_szRepository += System.getProperty("file.separator");
			// Local mode applies when no host is given, or when host and port are both "0".
			boolean bIPC = m_szHost == null || ( szPort != null && szPort.equals("0") && szHost != null && szHost.equals("0") );
			boolean bSCTExists = false;
			// Any exception while checking the file leaves bSCTExists false.
			if ( szSCT != null ) try
			{
				bSCTExists = new File(szSCT).exists();
			}
			catch ( Exception e )
			{
			}
			// Local mode with a table name and no existing SCT file builds a schema from
			// SchemaName, TableName and ColumnList; an existing SCT file is read instead; a
			// non-local host goes to the network branch.
			if ( szTableName != null && bIPC && ! bSCTExists )
			{
				m_SCT = new SCT(this, m_szSCTFile, szSchemaName, szTableName, szColumnList); // Create schema
				m_szSCTFile = szSCT;
			}
			else
			if ( szSCT != null && bIPC && bSCTExists )
				m_SCT = new SCT(this, szSCT); // Read schema
			else
			{
				if ( ! bIPC )
				{
					// An unknown host or an invalid port fails at once, and any error other than a
					// refused connection fails with 08002; refused connections are retried below.
					while ( true )
					{
						try
						{
							m_Socket = new Socket(m_szHost, m_Port);
							break;
						}
						catch (Exception exception)
						{
							if ( exception instanceof java.net.UnknownHostException )
								throw SQLException("08001", "Unknown host: " + m_szHost);
							else
							if ( exception instanceof java.lang.IllegalArgumentException )
								throw SQLException("08001", "Unknown port: " + Integer.toString(m_Port));
							else
							if ( ! ( exception instanceof java.net.ConnectException ) )
								throw SQLException("08002", "Connection was not established");
						}
						// With Timeout 3, the check passes at 3, 2 and 1 and fails at 0, giving
						// four attempts with three one-second sleeps in between.
						if ( Timeout-- <= 0 )
							throw SQLException("08004", "Connection timed out");
						m_Socket = null;
						Thread.sleep(1000);
					}
					// Builds the client header: the version and server bytes both carry the client
					// marker, the version numbers are split low byte first, and encryption asks
					// for SSL only when requested.
					byte[] bytes = new byte[SEC_TOKEN_HEADER_SIZE];

					bytes[POS_VERSION] = XDB_SERVER_CLIENT;
					bytes[POS_SERVER] = XDB_SERVER_CLIENT;
					bytes[POS_VNM1] = (byte)(Version.getMajor() & 0xFF);
					bytes[POS_VNM2] = (byte)(Version.getMajor() >> 8 & 0xFF);
					bytes[POS_VNF1] = (byte)(Version.getMinor() & 0xFF);
					bytes[POS_VNF2] = (byte)(Version.getMinor() >> 8 & 0xFF);
					bytes[POS_VND1] = (byte)(Version.getHotfix() & 0xFF);
					bytes[POS_VND2] = (byte)(Version.getHotfix() >> 8 & 0xFF);
					bytes[POS_VNB1] = (byte)(Version.getBuild() & 0xFF);
					bytes[POS_VNB2] = (byte)(Version.getBuild() >> 8 & 0xFF);
					// Integer.SIZE is 32, so the header announces a 32-bit client.
					bytes[POS_BITSIZE] = Integer.SIZE;
					bytes[POS_ENDIAN] = XDB_ENDIAN_LITTLE;
					bytes[POS_FLOAT] = XDB_FP_IEEE;
					bytes[POS_CHAR] = XDB_CHAR_ASCII;
					bytes[POS_SECURITY] = XDB_SECURITY_LOGIN;
					bytes[POS_ENCRYPTION] = m_bSSL ? XDB_ENCRYPTION_SSL : XDB_ENCRYPTION_NONE;
					// The array is freshly zeroed, so these ORs simply set the advertised
					// capability bits.
					bytes[POS_CAPABILITIES] |= XDB_CAPABILITY_HARDCODEDTOKEN | XDB_CAPABILITY_SSL;
					bytes[POS_CAPABILITIES2] |= XDB_CAPABILITY2_CATALOG;

					m_Socket.getOutputStream().write(bytes);
					bytes = new byte[SEC_TOKEN_HEADER_SIZE];

					// Reads the first byte alone and checks it before reading the other 19 bytes,
					// so a peer with a different protocol is rejected after one byte.
					m_Socket.getInputStream().read(bytes, 0, 1);
					if ( bytes[POS_VERSION] != XDB_SERVER_CLIENT )
						throw new FASException("08S00", "Communication version mismatch");
					m_Socket.getInputStream().readNBytes(bytes, 1, bytes.length - 1);
					// When SSL was requested but the server did not choose it, its SSL capability
					// bit separates "disabled" from "not supported".
					if ( m_bSSL && bytes[POS_ENCRYPTION] != XDB_ENCRYPTION_SSL )
					{
						if ( ( bytes[POS_CAPABILITIES] & XDB_CAPABILITY_SSL ) == XDB_CAPABILITY_SSL )
							throw new FASException("08S05", "SSL is disabled on the server");
						else
							throw new FASException("08S06", "Server does not support SSL");
					}
					// The server's choice decides: SSL is layered on even if the client did not
					// request it, and m_bSSL then reflects the outcome.
					if ( bytes[POS_ENCRYPTION] == XDB_ENCRYPTION_SSL )
					{
						SSLSocketFactory Factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
						// Wraps the connected socket; with autoClose true, closing the SSL socket
						// also closes the underlying one.
						m_Socket = Factory.createSocket(m_Socket, m_szHost, m_Port, true);
						try
						{
							((SSLSocket)m_Socket).setEnabledCipherSuites(Factory.getDefaultCipherSuites());
						}
						catch ( Exception exception )
						{
							throw new FASException("08S06", "Java system does not support required cipher");
						}
						((SSLSocket)m_Socket).setUseClientMode(false);
						((SSLSocket)m_Socket).setWantClientAuth(false);
						((SSLSocket)m_Socket).startHandshake();
						m_bSSL = true;
					}
					else
						m_bSSL = false;
					// Bit size divided by 8; anything other than 4 or 8 is forced to 8, so 32
					// gives 4, 64 gives 8 and 16 gives 8.
					m_ServerSize = bytes[POS_BITSIZE] / Byte.SIZE;
					if ( m_ServerSize != Integer.SIZE / Byte.SIZE
					&&   m_ServerSize != Long.SIZE / Byte.SIZE )
						m_ServerSize = Long.SIZE / Byte.SIZE;
					// Rebuilds each 16-bit number from its high and low bytes, for example low
					// 0x01 and high 0x02 give 513.
					m_ServerMajor = bytes[POS_VNM2] << 8 | bytes[POS_VNM1] & 0xFF;
					m_ServerMinor = bytes[POS_VNF2] << 8 | bytes[POS_VNF1] & 0xFF;
					m_ServerHotfix = bytes[POS_VND2] << 8 | bytes[POS_VND1] & 0xFF;
					m_ServerBuild = bytes[POS_VNB2] << 8 | bytes[POS_VNB1] & 0xFF;
					// Rejects any server marker other than the FAS value, then any version below
					// 4.1: 4.0 fails, while 4.1 and 5.0 pass.
					if ( ( bytes[POS_SERVER] & 0xFF ) != XDB_SERVER_FAS )
						throw new FASException("08S00", "Unknown server");
					if ( m_ServerMajor < 4 || m_ServerMajor == 4 && m_ServerMinor < 1 )
						throw new FASException("08S00", "Version of the server is unsupported");
					// Any endian byte other than 'B' is treated as little-endian.
					if ( bytes[POS_ENDIAN] == XDB_ENDIAN_BIG )
						m_ServerEndian = ENDIANNESS.BIG;
					else
						m_ServerEndian = ENDIANNESS.LITTLE;
					if ( ( bytes[POS_CAPABILITIES2] & XDB_CAPABILITY2_CATALOG ) != 0 )
						m_bCatalog = true;
					byte[] xbLogin = null;
					// A 64-byte login key buffer is used only when either hardcoded-token flag is
					// set in the reply; otherwise the server counts as unsupported.
					if ( ( ( bytes[POS_SECURITY] & XDB_SECURITY_HARDCODED ) != 0 )
					||   ( ( bytes[POS_CAPABILITIES] & XDB_CAPABILITY_HARDCODEDTOKEN ) != 0 ) )
						xbLogin = new byte[64];
					else
						throw new FASException("08S00", "Version of the server is unsupported");

					// Hardcoded login key shared with the server
					byte[] xbKey = "LOGIN_KEY_PLACEHOLDER".getBytes();
					// Copies the key bytes into the 64-byte buffer, truncating past 64; unused
					// bytes stay zero.
					System.arraycopy(xbKey, 0, xbLogin, 0, Math.min(xbKey.length, xbLogin.length));

					// The server sends a 16-byte token right after its header, and it feeds the
					// encryption below.
					byte[] xbToken = new byte[SEC_TOKEN_SIZE];
					byte[] xbPassword = szPassword == null ? null : szPassword.getBytes();
					int PasswordLength = xbPassword == null ? 0 : xbPassword.length;
					m_Socket.getInputStream().readNBytes(xbToken, 0, xbToken.length);
					bytes = new byte[SEC_DATA_SIZE];
					// Fills the 128-byte block with the password bytes, then a 0 terminator, then
					// each index as filler: "ab" gives 'a','b',0,3,4,…,127. A password of 128
					// bytes or more fills the block with no terminator, cut off at 128.
					for ( int i = 0; i < bytes.length; i++ )
					{
						if ( i < PasswordLength )
							bytes[i] = xbPassword[i];
						else
						if ( i == PasswordLength )
							bytes[i] = 0;
						else
							bytes[i] = (byte)i;
					}
					// Encrypts the block in place with the token and key, in the server's byte
					// order.
					Encrypt.encrypt(bytes, xbToken, xbLogin, m_ServerEndian == ENDIANNESS.BIG);
					String szMachine = null;
					try
					{
						szMachine = InetAddress.getLocalHost().getHostName();
					}
					catch ( Exception e )
					{
					}
					// Agent string is machine|os|user|main class|random UUID, with empty fields
					// for unknown parts.
					String szAgent = ( szMachine == null ? "" : szMachine ) + "|" + ( szOperatingSystem == null ? "" : szOperatingSystem ) + "|" + ( szUser == null ? "" : szUser ) + "|" + ( szMain == null ? "" : szMain ) + "|" + UUID.randomUUID().toString();
					// Sends the login with the uppercased catalog and user and the encrypted
					// block.
					new QueryValues(this).login(m_szCatalog, m_szUsername, bytes, szAgent);
				}
				else
				{
					// Local mode with no table name and no existing SCT file creates a schema from
					// nothing.
					m_SCT = new SCT(this, null); // Create schema
					m_szSCTFile = szSCT;
				}
			}
			// Collects only the settings that were given or differ from their defaults; the host
			// brings the numeric port with it, and the log settings are added only when logging is
			// not NONE.
			Properties props = new Properties();
			if ( szSCT != null )
				props.put("SCT", szSCT);
			if ( szSchemaName != null )
				props.put("SchemaName", szSchemaName);
			if ( szTableName != null )
				props.put("TableName", szTableName);
			if ( szColumnList != null )
				props.put("ColumnList", szColumnList);
			if ( szUsername != null && ! bUserDefault )
				props.put("user", szUsername);
			if ( szPassword != null )
				props.put("password", szPassword);
			if ( m_szHost != null )
			{
				props.put("host", m_szHost);
				props.put("port", Integer.toString(m_Port));
			}
			if ( ! bCatalogDefault )
				props.put("catalog", szCatalog);
			if ( ! bAutocommitDefault )
				props.put("autocommit", szAutocommit);
			if ( getLogLevel() != null && getLogLevel().compareToIgnoreCase(getLogLevel(LOGGER.LEVEL.NONE)) != 0 )
			{
				props.put("LogLevel", getLogLevel());
				if ( getLogDestination() != null )
					props.put("LogDestination", getLogDestination());
				if ( getLogTimestamp() )
					props.put("LogTimestamp", "YES");
			}
			if ( szFASDirectory != null )
				props.put("FASDIR", szFASDirectory);
			if ( ! bRepositoryDefault )
				props.put("FASDATADIR", m_szRepository);
			if ( ! bUtilityDefault )
				props.put("FASQuery", m_szUtility);
			if ( ! bDriverDefault )
				props.put("FASDriver", m_szDriver);
			if ( m_szDriverURL != null )
				props.put("RemoteURL", m_szDriverURL);
			if ( m_szDriverParameters != null )
				props.put("RemoteParameters", m_szDriverParameters);
			if ( ! bAdministratorDefault )
				props.put("FASAdministrator", m_szAdministrator);
			if ( szFASPort != null )
				props.put("FASPort", Integer.toString(m_AdministratorPort));
			if ( ! bLoaderDefault )
				props.put("FASLoader", m_szLoader);
			if ( ! bTempDefault )
				props.put("TEMPDIR", m_szTemp);
			if ( ! bTempPersistentDefault )
				props.put("TempDirPersistent", szTempDirPersistent);
			if ( szMaximumLoadConcurrency != null )
				props.put("MaximumLoadConcurrency", szMaximumLoadConcurrency);
			if ( szMaximumLoadPartitionRows != null )
				props.put("MaximumLoadPartitionRows", szMaximumLoadPartitionRows);
			if ( ! bSSLDefault )
				props.put("SSL", szSSL);
			// m_szURL is assigned last, so the finally block can treat null as failure.
			m_szURL = Driver.generateURL(props);
		}
		catch ( java.sql.SQLException exception )
		{
			throw exception;
		}
		catch ( Exception exception )
		{
			throw SQLException(exception);
		}
		finally
		{
			// A failed constructor closes any socket it opened and nulls it, ignoring close
			// errors.
			if ( m_szURL == null && m_Socket != null )
			{
				try
				{
					m_Socket.close();
				}
				catch ( Exception e )
				{
				}
				finally
				{
					m_Socket = null;
				}
			}
		}
	}

	/**
	 * Sends one request and returns the complete reply in server byte order, with its length in
	 * Recv[0]. The send buffer must be full: a backed array must match the capacity, and an
	 * unbacked buffer must have its position at the capacity.
	 */
	ByteBuffer accessNetwork(ByteBuffer bbSend, int[] Recv) throws Exception
	{
		Recv[0] = 0;
		if ( m_Socket == null )
			throw new FASException("08003", "Connection is closed");
		try
		{
			byte[] bytes;
			if ( bbSend.hasArray() )
				bytes = bbSend.array();
			else
			{
				bytes = new byte[bbSend.position()];
				for ( int i = 0; i < bytes.length; i++ )
					bytes[i] = bbSend.get(i);
			}
			if ( bbSend.capacity() != bytes.length )
				throw new Exception("Internal error: SEND packet size unexpected (" + bbSend.capacity() + ":" + bytes.length + ")");
			m_Socket.getOutputStream().write(bytes);
			// Packet header: 10 bytes, payload length at offset 2
			bytes = new byte[10];
			// Reads the full 10-byte header, looping because read may return fewer bytes than
			// asked; a zero or negative read fails with 08S01.
			int i = bytes.length;
			int k = 0;
			while ( i > 0 )
			{
				int j = m_Socket.getInputStream().read(bytes, k, i);
				if ( j <= 0 )
					throw new FASException("08S01", "Communication media error");
				i -= j;
				k += j;
			}
			ByteBuffer bbRecv = ByteBuffer.wrap(bytes);
			if ( m_ServerEndian == ENDIANNESS.LITTLE )
				bbRecv.order(ByteOrder.LITTLE_ENDIAN);
			else
				bbRecv.order(ByteOrder.BIG_ENDIAN);
			// The int at offset 2 is the payload length, and adding the 10 header bytes gives the
			// total; totals below 115 are rejected.
			i = bbRecv.getInt(2) + 10;
			if ( i < 115 )
				throw new FASException("08S01", "Communication media error");
			// the buffer grows with the data actually received, up to the announced length
			bytes = Arrays.copyOf(bytes, Math.min(i, 65536));
			k = 10;
			// Doubles the buffer whenever it fills, capped at the total: a 200000-byte payload
			// gives a total of 200010, and the buffer grows from 65536 to 131072 and then to
			// 200010.
			while ( k < i )
			{
				if ( k == bytes.length )
					bytes = Arrays.copyOf(bytes, (int)Math.min(i, 2L * bytes.length));
				int j = m_Socket.getInputStream().read(bytes, k, bytes.length - k);
				if ( j <= 0 )
					throw new FASException("08S01", "Communication media error");
				k += j;
			}
			Recv[0] = bytes.length;
			bbRecv = ByteBuffer.wrap(bytes);
			if ( m_ServerEndian == ENDIANNESS.LITTLE )
				bbRecv.order(ByteOrder.LITTLE_ENDIAN);
			else
				bbRecv.order(ByteOrder.BIG_ENDIAN);
			return bbRecv;
		}
		catch ( FASException exception )
		{
			m_Socket.close();
			m_Socket = null;
			throw(exception);
		}
		catch ( IOException exception )
		{
			m_Socket.close();
			m_Socket = null;
			throw new FASException("08S01", "Communication media error: " + exception.getMessage());
		}
		catch ( Exception exception )
		{
			m_Socket.close();
			m_Socket = null;
			throw new FASException("08S01", "Communication media error: " + exception.getMessage());
		}
	}

	/**
	 * Null messages are dropped, so callers can pass an absent message without any check.
	 */
	void addLoadMessage(FASStatement Statement, int Number, String szMessage, boolean bError)
	{
		if ( szMessage == null )
			return;
		synchronized(m_LoadMessages)
		{
			m_LoadMessages.add(new LOAD_MESSAGE(Statement, Number, szMessage, bError));
		}
	}

	/**
	 * Processes or kills only the loaders that belong to this statement, compared by identity; it
	 * does not remove them from the list.
	 */
	void clearLoaders(FASStatement Statement, boolean bProcess)
	{
		synchronized(m_Loaders)
		{
			for ( Loader Loader : m_Loaders )
			{
				if ( Loader.getStatement() != Statement )
					continue;
				if ( bProcess )
					Loader.process();
				else
					Loader.kill();
			}
		}
	}

	/**
	 * Copies the slice and decodes it as UTF-8.
	 */
	String decode(byte[] Bytes, int Start, int Length)
	{
		return new String(Arrays.copyOfRange(Bytes, Start, Start + Length), m_Charset);
	}

	/**
	 * Charset.encode may return a backing array longer than the encoded bytes, so the result is
	 * cut to the limit whenever the two differ.
	 */
	byte[] encode(String String)
	{
		ByteBuffer ByteBuffer = m_Charset.encode(CharBuffer.wrap(String));
		return ByteBuffer.limit() < ByteBuffer.capacity() ? Arrays.copyOf(ByteBuffer.array(), ByteBuffer.limit()) : ByteBuffer.array();
	}

	byte[] encodeUTF8(String String)
	{
		ByteBuffer ByteBuffer = m_UTF8Charset.encode(CharBuffer.wrap(String));
		return ByteBuffer.limit() < ByteBuffer.capacity() ? Arrays.copyOf(ByteBuffer.array(), ByteBuffer.limit()) : ByteBuffer.array();
	}

	/**
	 * Encodes only the first Length chars of Data.
	 */
	byte[] encodeUTF8(char[] Data, int Length)
	{
		ByteBuffer ByteBuffer = m_UTF8Charset.encode(CharBuffer.wrap(Data, 0, Length));
		return ByteBuffer.limit() < ByteBuffer.capacity() ? Arrays.copyOf(ByteBuffer.array(), ByteBuffer.limit()) : ByteBuffer.array();
	}

	void registerDirectory(String szDirectory)
	{
		if ( szDirectory == null )
			return;
		synchronized(m_LoadDirectories)
		{
			m_LoadDirectories.add(szDirectory);
		}
	}

	/**
	 * Adds the loader once (nulling the local makes later passes skip the add), then blocks until
	 * the count, including this loader, is at most m_LoadMaximumConcurrency. With a maximum of 2
	 * and two running, a third is added and waits until another unregisters.
	 */
	void registerLoader(Loader Loader)
	{
		if ( Loader == null )
			return;
		while ( true )
		{
			synchronized(m_Loaders)
			{
				if ( Loader != null )
				{
					m_Loaders.add(Loader);
					Loader = null;
				}
				if ( m_Loaders.size() <= m_LoadMaximumConcurrency )
					return;
			}
			// wait for a running loader to finish
			try { Thread.sleep(500); } catch ( Exception exception ) { }
		}
	}

	void registerSCT(SCT SCT)
	{
		if ( SCT == null )
			return;
		synchronized(m_SCTs)
		{
			m_SCTs.add(SCT);
		}
	}

	void registerStatement(FASStatement Statement)
	{
		if ( Statement == null )
			return;
		synchronized(m_Statements)
		{
			m_Statements.add(Statement);
		}
	}

	/**
	 * Returns and removes the first message that matches: a null Statement matches any, -1 on
	 * either side matches any number, and the error flag must be equal. It returns right after
	 * removing, so the for-each loop never resumes over the changed list.
	 */
	LOAD_MESSAGE retrieveLoadMessage(FASStatement Statement, int Number, boolean bError)
	{
		synchronized(m_LoadMessages)
		{
			for ( LOAD_MESSAGE Load : m_LoadMessages )
			{
				if ( Statement != null && Load.m_Statement != Statement )
					continue;
				if ( Number != -1 && Load.m_Number != -1 && Load.m_Number != Number )
					continue;
				if ( Load.m_bError != bError )
					continue;
				m_LoadMessages.remove(Load);
				return Load;
			}
		}
		return null;
	}

	/**
	 * Drains every matching error message into one chain through setNextException, in queue order;
	 * it returns null when none exist. The nested retrieve calls take the same monitor again,
	 * which Java allows.
	 */
	java.sql.SQLException makeLoadException(LOGGER LOGGER, FASStatement Statement, int Number)
	{
		synchronized(m_LoadMessages)
		{
			java.sql.SQLException Exception = null;
			for ( LOAD_MESSAGE Load = retrieveLoadMessage(Statement, Number, true); Load != null; Load = retrieveLoadMessage(Statement, Number, true) )
			{
				FASException e = Load.toException();
				if ( e != null )
				{
					if ( Exception == null )
						Exception = LOGGER.SQLException(e.getMessage());
					else
					{
						java.sql.SQLException SQLException = Exception;
						while ( SQLException.getNextException() != null )
							SQLException = SQLException.getNextException();
						SQLException.setNextException(LOGGER.SQLException(e.getMessage()));
					}
				}
			}
			return Exception;
		}
	}

	/**
	 * Appends every pending warning for the statement (null meaning all) to the given chain and
	 * returns the head; clearWarnings passes null and discards the result just to drain the queue.
	 */
	java.sql.SQLWarning makeLoadWarning(java.sql.SQLWarning SQLWarning, FASStatement Statement)
	{
		synchronized(m_LoadMessages)
		{
			for ( LOAD_MESSAGE Load = retrieveLoadMessage(Statement, -1, false); Load != null; Load = retrieveLoadMessage(Statement, -1, false) )
			{
				java.sql.SQLWarning Warning = Load.toWarning();
				if ( SQLWarning == null )
					SQLWarning = Warning;
				else
				if ( Warning != null )
				{
					java.sql.SQLWarning Last = SQLWarning;
					while ( Last.getNextWarning() != null )
						Last = Last.getNextWarning();
					Last.setNextWarning(Warning);
				}
			}
		}
		return SQLWarning;
	}

	/**
	 * Queues szMessage as an error for the loader's statement and number, a null message being
	 * dropped, then removes the loader; that removal is what ends waits in registerLoader and
	 * clear.
	 */
	void unregisterLoader(Loader Loader, String szMessage)
	{
		addLoadMessage(Loader.getStatement(), Loader.getNumber(), szMessage, true);
		if ( Loader == null )
			return;
		synchronized(m_Loaders)
		{
			m_Loaders.remove(Loader);
		}
	}

	void unregisterStatement(FASStatement Statement)
	{
		if ( Statement == null )
			return;
		synchronized(m_Statements)
		{
			m_Statements.remove(Statement);
		}
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		throw SQLExceptionNotImplemented("abort()");
	}

	@Override
	public void clearWarnings() throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.TRACE, "clearWarnings()");
		makeLoadWarning(null, null);
		m_Warning = null;
	}

	/**
	 * clear(false) kills loaders and deletes SCTs before logout. Logout goes through
	 * accessNetwork, which may null m_Socket on failure, so the socket is checked again before
	 * closing.
	 */
	@Override
	public void close() throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "close()");
		clear(false);
		try
		{
			if ( m_Socket != null )
				new QueryValues(this).logout();
			if ( m_Socket != null )
				m_Socket.close();
		}
		catch ( FASException exception )
		{
		}
		catch ( IOException exception )
		{
			throw SQLException("Failed to close the socket: " + exception.getMessage());
		}
		catch ( Exception exception )
		{
			throw SQLException(exception);
		}
		finally
		{
			// a logout that fails still closes the socket
			if ( m_Socket != null )
			{
				try
				{
					m_Socket.close();
				}
				catch ( IOException exception )
				{
				}
			}
			m_Socket = null;
			m_SCT = null;
		}
	}

	/**
	 * Commit marks m_EndTransaction as 1, processes loaders and registers SCTs through
	 * clear(true), and sends COMMIT WORK only when m_Receipt is not -1.
	 */
	@Override
	public void commit() throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "commit()");
		m_EndTransaction = 1;
		try
		{
			clear(true);
			if ( m_Receipt != -1 )
			{
				try
				{
					new QueryValues(this).command("COMMIT WORK");
				}
				catch ( Exception exception )
				{
					throw SQLException(exception);
				}
			}
			// Runs after clear so that errors queued by loaders during the commit surface here as
			// one chained SQLException.
			java.sql.SQLException e = makeLoadException(this, null, -1);
			if ( e != null )
				throw e;
		}
		finally
		{
			m_EndTransaction = 0;
		}
	}

	@Override
	public java.sql.Array createArrayOf(String szTypeName, Object[] elements) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("createArrayOf()");
	}

	@Override
	public java.sql.Blob createBlob() throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("createBlob()");
	}

	@Override
	public java.sql.Clob createClob() throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("createClob()");
	}

	@Override
	public java.sql.Struct createStruct(String szTypeName, Object[] attributes) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("createStruct()");
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		throw SQLExceptionNotImplemented("createNClob()");
	}

	/**
	 * Defaults are forward-only, read-only, and cursors closed at commit.
	 */
	@Override
	public java.sql.Statement createStatement() throws java.sql.SQLException
	{
		return createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
	{
		return createStatement(resultSetType, resultSetConcurrency, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "createStatement(" + resultSetType + "," + resultSetConcurrency + "," + resultSetHoldability + ")");
		return new FASStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		throw SQLExceptionNotImplemented("createSQLXML()");
	}

	@Override
	public boolean getAutoCommit() throws java.sql.SQLException
	{
		// Reports the stored flag; setAutoCommit only stores it and sends nothing to the server.
		return log(LOGGER.LEVEL.TRACE, "getAutoCommit()", m_bAutocommit);
	}

	@Override
	public String getCatalog() throws java.sql.SQLException
	{
		return log(LOGGER.LEVEL.TRACE, "getCatalog()", m_szCatalog);
	}

	@Override
	public java.util.Properties getClientInfo() throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("getClientInfo()");
	}

	@Override
	public String getClientInfo(String szName) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("getClientInfo()");
	}

	@Override
	public int getHoldability() throws java.sql.SQLException
	{
		// Always CLOSE_CURSORS_AT_COMMIT; setHoldability ignores its argument.
		return log(LOGGER.LEVEL.TRACE, "getHoldability()", java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException
	{
		return (java.sql.DatabaseMetaData)log(LOGGER.LEVEL.TRACE, "getMetaData()", m_Metadata);
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		throw SQLExceptionNotImplemented("getNetworkTimeout()");
	}

	@Override
	public int getTransactionIsolation() throws java.sql.SQLException
	{
		return log(LOGGER.LEVEL.TRACE, "getTransactionIsolation()", java.sql.Connection.TRANSACTION_SERIALIZABLE);
	}

	@Override
	public String getSchema() throws SQLException
	{
		throw SQLExceptionNotImplemented("getSchema()");
	}

	/**
	 * Name of the first registered SCT, or null when none is registered; the list is read without
	 * its lock.
	 */
	public String getSCTFileName()
	{
		return m_SCTs.size() < 1 ? null : m_SCTs.get(0).getName();
	}

	@Override
	public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("getTypeMap()");
	}

	@Override
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
	{
		// Merges the stored warning with pending load warnings from all statements, then clears
		// the stored one, so a second call returns only what was added since.
		java.sql.SQLWarning SQLWarning = makeLoadWarning(m_Warning, null);
		m_Warning = null;
		return (java.sql.SQLWarning)log(LOGGER.LEVEL.TRACE, "getWarnings()", SQLWarning);
	}

	@Override
	public boolean isClosed() throws java.sql.SQLException
	{
		// In local mode the socket is never opened, so this reports true from the start and
		// isValid reports false.
		return log(LOGGER.LEVEL.TRACE, "isClosed()", m_Socket == null);
	}

	@Override
	public boolean isReadOnly() throws java.sql.SQLException
	{
		// Always read-only; setReadOnly ignores its argument.
		return log(LOGGER.LEVEL.TRACE, "isReadOnly()", true);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		return log(LOGGER.LEVEL.TRACE, "isValid()", ! isClosed());
	}

	@Override
	public String nativeSQL(String szSQL) throws java.sql.SQLException
	{
		// Returns the SQL unchanged; when m_Receipt is not -1, the server checks the syntax first
		// and any error becomes an SQLException.
		if ( m_Receipt == -1 )
			return log(LOGGER.LEVEL.TRACE, "nativeSQL(" + STRING(szSQL) + ")", szSQL);
		else
		try
		{
			new QueryValues(this).syntax(szSQL);
			return log(LOGGER.LEVEL.TRACE, "nativeSQL(" + STRING(szSQL) + ")", szSQL);
		}
		catch ( Exception exception )
		{
			log(LOGGER.LEVEL.TRACE, "nativeSQL(" + STRING(szSQL) + ")");
			throw SQLException(exception);
		}
	}

	@Override
	public java.sql.CallableStatement prepareCall(String szSQL) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("prepareCall()");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String szSQL, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("prepareCall()");
	}

	@Override
	public java.sql.CallableStatement prepareCall(String szSQL, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("prepareCall()");
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String szSQL) throws java.sql.SQLException
	{
		// Every prepareStatement variant builds a FASPreparedStatement, filling any omitted
		// options with forward-only, read-only, cursors closed at commit and no generated keys.
		return prepareStatement(szSQL, java.sql.Statement.NO_GENERATED_KEYS);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String szSQL, int autoGeneratedKeys) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "prepareStatement(" + STRING(szSQL) + ", AutoGeneratedKeys=" + autoGeneratedKeys + ")");
		return new FASPreparedStatement(this, szSQL, autoGeneratedKeys, null, null, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String szSQL, int[] columnIndexes) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "prepareStatement(" + STRING(szSQL) + ", ColumnIndexes=" + POINTER(columnIndexes) + ")");
		return new FASPreparedStatement(this, szSQL, java.sql.Statement.NO_GENERATED_KEYS, columnIndexes, null, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String szSQL, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException
	{
		return prepareStatement(szSQL, resultSetType, resultSetConcurrency, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String szSQL, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "prepareStatement(" + STRING(szSQL) + "," + resultSetType + "," + resultSetConcurrency + "," + resultSetHoldability + ")");
		return new FASPreparedStatement(this, szSQL, java.sql.Statement.NO_GENERATED_KEYS, null, null, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public java.sql.PreparedStatement prepareStatement(String szSQL, String[] columnNames) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "prepareStatement(" + STRING(szSQL) + ", ColumnNames=" + POINTER(columnNames) + ")");
		return new FASPreparedStatement(this, szSQL, java.sql.Statement.NO_GENERATED_KEYS, null, columnNames, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("releaseSavepoint(Savepoint)");
	}

	/**
	 * Rollback marks m_EndTransaction as 2, kills loaders and deletes SCTs through clear(false),
	 * and sends ROLLBACK WORK only when m_Receipt is not -1.
	 */
	@Override
	public void rollback() throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "rollback()");
		m_EndTransaction = 2;
		try
		{
			clear(false);
			if ( m_Receipt != -1 )
			{
				try
				{
					new QueryValues(this).command("ROLLBACK WORK");
				}
				catch ( Exception exception )
				{
					throw SQLException(exception);
				}
			}
		}
		finally
		{
			m_EndTransaction = 0;
			// Builds and discards the loader error chain, draining queued errors so the next
			// commit does not report them.
			makeLoadException(this, null, -1);
		}
	}

	@Override
	public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("rollback(Savepoint)");
	}

	@Override
	public void setAutoCommit(boolean autocommit) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "setAutoCommit(" + autocommit + ")");
		m_bAutocommit = autocommit;
	}

	@Override
	public void setCatalog(String szCatalog) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "setCatalog(" + STRING(szCatalog) + ")");
		// A null name, or m_Receipt at -1, makes this a no-op; m_szCatalog changes only after the
		// server accepts the command, and unlike in the constructor it is not uppercased.
		if ( szCatalog == null || m_Receipt == -1 )
			return;
		try
		{
			new QueryValues(this).command("SET DB " + szCatalog);
			m_szCatalog = szCatalog;
		}
		catch ( Exception exception )
		{
			throw SQLException(exception);
		}
	}

	/**
	 * Client info is accepted and dropped, with no error.
	 */
	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
	}

	@Override
	public void setClientInfo(String szName, String szValue) throws SQLClientInfoException
	{
	}

	@Override
	public void setHoldability(int holdability) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.TRACE, "setHoldability(" + holdability + ") -- ignored");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw SQLExceptionNotImplemented("setNetworkTimeout()");
	}

	@Override
	public void setReadOnly(boolean readOnly) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.TRACE, "setReadOnly(" + readOnly + ") -- ignored");
	}

	@Override
	public java.sql.Savepoint setSavepoint() throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("setSavepoint()");
	}

	@Override
	public java.sql.Savepoint setSavepoint(String szName) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("setSavepoint()");
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "setSchema(" + STRING(schema) + ")");
		// Same guard as setCatalog; no schema name is kept locally.
		if ( schema == null || m_Receipt == -1 )
			return;
		try
		{
			new QueryValues(this).command("SET SCHEMA " + schema);
		}
		catch ( Exception exception )
		{
			throw SQLException(exception);
		}
	}

	@Override
	public void setTransactionIsolation(int level) throws java.sql.SQLException
	{
		log(LOGGER.LEVEL.INFORMATION, "setTransactionIsolation(" + level + ") -- ignored");
	}

	@Override
	public void setTypeMap(java.util.Map<String, Class<?>> map) throws java.sql.SQLException
	{
		throw SQLExceptionNotImplemented("setTypeMap()");
	}

	/**
	 * True when iface is a supertype of this class, for example java.sql.Connection.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		try
		{
			return log(LOGGER.LEVEL.TRACE, "isWrapperFor()", iface.isAssignableFrom(getClass()));
		}
		catch ( ClassCastException Exception )
		{
			log(LOGGER.LEVEL.TRACE, "isWrapperFor()");
			throw SQLException(Exception);
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		log(LOGGER.LEVEL.TRACE, "unwrap()");
		try
		{
			// A failing cast becomes an SQLException.
			return iface.cast(this);
		}
		catch ( ClassCastException Exception )
		{
			throw SQLException(Exception);
		}
	}
}
