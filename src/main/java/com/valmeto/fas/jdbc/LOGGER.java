/*
 * Base class that gives each driver object a sequential identifier and a four-letter type tag, and
 * writes pipe-separated lines to one process-wide log file shared by all instances. The static
 * level, file, destination, timestamp flag and identifier counter are guarded by the M_Lock
 * monitor; initializeLOGGER must run before anything is written, and finalizeLOGGER closes the
 * file and resets the level to NONE. The log overloads return their argument so callers can log
 * and return in one expression. The SQLException helpers turn an exception or message into a
 * SQLException, logging those built from plain messages as errors.
 */
package com.valmeto.fas.jdbc;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.UUID;

/**
* LOGGER provides customized logging for the JDBC Driver.  The current
* implementation is limited to writing to a single log file.
*/
class LOGGER
{
//---------------------[ Public Enumerations ]-------------------------------
protected static enum LEVEL 
	{
	/**
	 * Declaration order runs from least to most verbose; validateLevel treats each level as
	 * including those above it.
	 */
	NONE,						// No messages are written
	ERROR,						// Only error messages 
	INFORMATION,				// Error and information messages
	TRACE						// Error, information and Interface trace messages
	}
//.............................................................................
protected static enum TYPE 
	{
	NONE,
	DRIVER,
	CONNECTION,
	DATABASEMETADATA,
	PARAMETERMETADATA,
	RESULTSET,
	RESULTSETMETADATA,
	STATEMENT
	}
//.............................................................................
//---------------------[ Private Static Member Data Definitions ]-------------
private static String		M_Lock			= "LOGGER";
/**
 * Starts at NONE, so nothing is written until initializeLOGGER raises it.
 */
private static LEVEL		M_Level			= LEVEL.NONE;
/**
 * Null means no log file is open; log checks this before writing anything.
 */
private static java.io.FileWriter M_File	= null;
/**
 * Shared counter that hands out instance identifiers; only ever incremented, under M_Lock.
 */
private static int			M_CurrentIdentifier = 0;
/**
 * Holds the destination as passed to initializeLOGGER, which may be null even when the file went
 * to the working directory.
 */
private static String		M_szDestination	= null;
private static boolean		M_bTimestamp	= false;
//.............................................................................
//---------------------[ Private Member Data Definitions ]--------------------
private int					m_Identifier	= 0;
/**
 * Four-letter tag for the object's kind, e.g. RSMD for result-set metadata.
 */
private String				m_szType		= null;
//.............................................................................
//---------------------[ Constant Definitions ]--------------------------------
private static final	String	LOG_LEVEL_NAME_NONE				= "NONE";
private static final	String	LOG_LEVEL_NAME_ERROR			= "ERROR";
private static final	String	LOG_LEVEL_NAME_INFORMATION		= "INFO";
private static final	String	LOG_LEVEL_NAME_TRACE			= "TRACE";
private static final	String	LOG_TYPE_NAME_UNKNOWN			= "";
private static final	String	LOG_TYPE_NAME_DRIVER			= "DRVR";
private static final	String	LOG_TYPE_NAME_CONNECTION		= "CONN";
private static final	String	LOG_TYPE_NAME_DATABASE_MD		= "DBMD";
private static final	String	LOG_TYPE_NAME_PARAMETER_MD		= "PMMD";
private static final	String	LOG_TYPE_NAME_RESULTSET			= "RSLT";
private static final	String	LOG_TYPE_NAME_RESULTSET_MD		= "RSMD";
private static final	String	LOG_TYPE_NAME_STATEMENT			= "STMT";
//-----------------------------------------------------------------------------
// Private Static Member Function Definitions
//-----------------------------------------------------------------------------
/** validateLevel tells whether a message of msglevel is written at the logger level. */
private static final boolean validateLevel(LEVEL level,LEVEL msglevel)
	{
	// Example: a logger at INFORMATION writes ERROR and INFORMATION messages but returns false for
	// TRACE; a NONE message is never written.
	if (	(msglevel == LEVEL.ERROR)
		&&	(level == LEVEL.ERROR || level == LEVEL.INFORMATION || level == LEVEL.TRACE)
		)
		{ return(true); }

	if (	(msglevel == LEVEL.INFORMATION)
		&&	(level == LEVEL.INFORMATION || level == LEVEL.TRACE)
		)
		{ return(true); }

	if (	(msglevel == LEVEL.TRACE)
		&&	(level == LEVEL.TRACE)
		)
		{ return(true); }

	return(false);
	}
//-----------------------------------------------------------------------------
// Protected Static Member Function Definitions
//-----------------------------------------------------------------------------
static final String getLogDestination()
	{ return(M_szDestination); }
//.............................................................................
static final String getLogLevel()
	{ return(getLogLevel(M_Level)); }
//................................................................................
/** getLogLevel returns the name of the given level. */
static final String getLogLevel(LEVEL level)
	{
	// NONE and any level not listed fall through to the NONE name.
	switch(level)
		{
		case ERROR :
			return(LOG_LEVEL_NAME_ERROR);
		case INFORMATION :
			return(LOG_LEVEL_NAME_INFORMATION);
		case TRACE :
			return(LOG_LEVEL_NAME_TRACE);

		}
		return(LOG_LEVEL_NAME_NONE);
	}
//................................................................................
/** getLogLevel parses a level name; unknown names give NONE. */
static final LEVEL getLogLevel(String level)
	{
	// Case-insensitive match on the short names, e.g. "info" gives INFORMATION, while
	// "INFORMATION" or null give NONE.
	if (level != null)
		{
		if		(level.compareToIgnoreCase(LOG_LEVEL_NAME_ERROR) == 0)
			{ return(LEVEL.ERROR); }
		else if (level.compareToIgnoreCase(LOG_LEVEL_NAME_INFORMATION) == 0)
			{ return(LEVEL.INFORMATION); }
		else if (level.compareToIgnoreCase(LOG_LEVEL_NAME_TRACE) == 0)
			{ return(LEVEL.TRACE); }
		}

	return(LEVEL.NONE);
	}
//................................................................................
static final boolean getLogTimestamp()
	{ return(M_bTimestamp); }
//................................................................................
/** initializeLOGGER raises the log level and opens the log file if none is open. */
static final void initializeLOGGER(LEVEL level,String destination,String name,String extension,boolean bTimestamp)
	{
	synchronized(M_Lock)
		{

		// The level can only be raised: TRACE always wins, anything replaces NONE, and INFORMATION
		// replaces ERROR. E.g. at INFORMATION, a request for ERROR leaves INFORMATION in place.
		if (	level == LEVEL.TRACE
			||	M_Level == LEVEL.NONE
			)
			{ M_Level = level; }
		else if (	level == LEVEL.INFORMATION
				&&	M_Level == LEVEL.ERROR
				)
			{ M_Level = level; }

		// A file is opened only by the first call that leaves the level above NONE; later calls
		// keep the open file and its destination and timestamp settings.
		if (	M_Level != LEVEL.NONE
			&&	M_File == null
			)
			{
			String			szTemp;
			boolean			bFirst = true;
			boolean			bLocked = false;
			int				iIndex = 0;
			
			// Destination and timestamp flag are recorded only when a file is about to be opened.
			M_szDestination		= destination;
			M_bTimestamp		= bTimestamp;

			szTemp = name;

			// File name: name_<uuid>[_<timestamp>]<extension>
			try	{
				// The random UUID makes each opened log file name distinct, e.g. name "fas",
				// extension ".log" gives fas_<uuid>.log, with _<timestamp> before the extension
				// when timestamps are on.
				szTemp += "_" + UUID.randomUUID().toString();

				if (M_bTimestamp)
					{ szTemp += "_" + new TIMESTAMP().toFileString(); }

				szTemp += extension;
				}
			catch (Exception e)
				{ ; }

			// Null destination means the JVM working directory.
			if (destination == null)
				{ destination = System.getProperty("user.dir"); }

			if (bFirst || bLocked)
				{
				bFirst = false;
			
				// iIndex is 0 on entry here, so the name gets no numeric suffix.
				name = szTemp
							+	(	iIndex == 0
								?	""
								:	"_" + iIndex
								);
				bLocked = false;
				iIndex++;

				try	{
					java.io.File				file;
				
					file = new java.io.File(destination,name);
			
					if (	M_bTimestamp
						&&	(	file.exists()
							||	!file.createNewFile()
							)
						)
						{ bLocked = true; }
				
					// The FileWriter is opened on the file whatever the timestamp checks above
					// found.
					M_File = new java.io.FileWriter(file);
					}
				catch(java.io.IOException e)
					{
					// On failure no file is kept, so log writes nothing even though M_Level stays
					// raised; the error goes only to standard output.
					M_File = null;

					System.out.println(e.getMessage());
					}
				}
			}
		}
	}
//................................................................................
/** finalizeLOGGER closes the log file and turns logging off. */
static final void finalizeLOGGER()
	{
	synchronized(M_Lock)
		{
		// Close errors are ignored so the file reference and level are always reset.
		if (M_File != null)
			{
			try	{ M_File.close(); }
			catch(Exception e)
				{ ; }

			M_File = null;
			}

		// Back at NONE, the next initializeLOGGER call accepts any level and may open a new file.
		M_Level = LEVEL.NONE;
		}
	}
//-----------------------------------------------------------------------------
// Protected Member Function Definitions
//-----------------------------------------------------------------------------
/** LOGGER is the class constructor. */
protected LOGGER(TYPE type)
	{
	// Any TYPE not listed, including NONE, gets an empty tag.
	switch(type)
		{
		case DRIVER :
			m_szType = LOG_TYPE_NAME_DRIVER;

			break;
		case CONNECTION :
			m_szType = LOG_TYPE_NAME_CONNECTION;

			break;
		case DATABASEMETADATA :
			m_szType = LOG_TYPE_NAME_DATABASE_MD;
	
			break;
		case PARAMETERMETADATA :
			m_szType = LOG_TYPE_NAME_PARAMETER_MD;

			break;
		case RESULTSET :
			m_szType = LOG_TYPE_NAME_RESULTSET;

			break;
		case RESULTSETMETADATA :
			m_szType = LOG_TYPE_NAME_RESULTSET_MD;

			break;
		case STATEMENT :
			m_szType = LOG_TYPE_NAME_STATEMENT;

			break;

		default :
			m_szType = LOG_TYPE_NAME_UNKNOWN;
			break;
		}

	synchronized(M_Lock)
		{
		// Pre-increment under the lock gives each instance a distinct identifier, starting at 1
		// for the first object created.
		m_Identifier = ++M_CurrentIdentifier;
		}
	}
//...........................................................................
/** SQLException wraps the specified Exception in a SQLException. */
protected final SQLException SQLException(Exception e)
	{
	String			szMessage;
	String			szSQLState;
	SQLException	sqle = null;

	// A null exception becomes a SQLException with message "unknown", logged at ERROR.
	if (e == null)
		{ sqle = SQLException((String)null); }
	else if (e instanceof java.sql.SQLException)
		{ sqle = (SQLException)e; }
	else if (e instanceof FASException)
		{
		szMessage	= e.getMessage();
		szSQLState	= "HY000";

		// FAS messages may start with a bracketed five-character state, e.g. "[42S02] Table not
		// found" gives state 42S02 and message "Table not found"; otherwise the state is HY000 and
		// the message is kept whole.
		if (szMessage.startsWith("["))
			{
			szSQLState	= szMessage.substring(1,6);
			szMessage	= szMessage.substring(7);
			}

		sqle = new SQLException(szMessage,szSQLState);
		// Copying the stack trace makes the new exception point at where the original was thrown.
		sqle.setStackTrace(e.getStackTrace());
		}
	else
		{
		// Other exceptions are wrapped as the cause, with their stack trace copied.
		sqle = new SQLException(e);
		sqle.setStackTrace(e.getStackTrace());
		}

	return(sqle);
	}
//...........................................................................
/** SQLException logs the specified message as an error and creates a SQLException with it. */
protected final SQLException SQLException(String szMessage)
	{
	if (szMessage == null)
		{ szMessage = "unknown"; }

	// log returns its message, so the exception text is exactly what was written at ERROR.
	return(new SQLException(log(LEVEL.ERROR,szMessage)));
	}
//...........................................................................
protected final SQLException SQLException(String szSQLState,String szMessage)
	{
	if (szMessage == null)
		{ szMessage = "unknown"; }

	// Same as the one-argument form but with a caller-given SQLState.
	return(new SQLException(log(LEVEL.ERROR,szMessage),szSQLState));
	}
//...........................................................................
/** SQLExceptionNotImplemented creates and wraps a SQLFeatureNotSupportedException. */
protected final SQLException SQLExceptionNotImplemented()
	{ return(SQLException(new SQLFeatureNotSupportedException())); }
//...........................................................................
/** SQLExceptionNotImplemented creates and wraps a SQLFeatureNotSupportedException. */
protected final SQLException SQLExceptionNotImplemented(String szMessage)
	{ return(SQLException(new SQLFeatureNotSupportedException(szMessage))); }
//.............................................................................
/** log writes the message to the log file if its level is enabled and returns it. */
protected final String log(LEVEL level,String szMessage )
	{
	// Both the open-file and level checks must pass; with no file open, nothing is written
	// regardless of level.
	if (	M_File != null
		&&	validateLevel(M_Level,level)
		)
		{
		synchronized(M_Lock)
			{
			try	{
				// Line layout: timestamp|thread name|level|type tag|identifier|message, with
				// "(null)" for a null message.
				M_File.write(
						String.format(
							"%s|%s|%s|%s|%d|%s\n",
							TIMESTAMP.Now(),
							Thread.currentThread().getName(),
							getLogLevel(level),
							m_szType,
							m_Identifier,
							szMessage == null ? "(null)" : szMessage
							)
						);
				// Flushed on each line so the file is current even if the process stops without
				// finalizeLOGGER.
				M_File.flush();
				}
			catch(Exception e)
				{
				// Write failures are reported to standard output and swallowed, so logging never
				// fails the caller.
				System.out.println("Error writing to trace: " + e.getMessage());
				}
		}
	}

	// The message is returned whether or not it was written, so callers can pass it straight on.
	return(szMessage);
	}
//.............................................................................
protected final boolean log(LEVEL level,String szMessage,boolean bSuffix)
	{
	// The typed overloads append ": value" to the message and return the value unchanged, so a
	// getter can return log(...) directly.
	log(level,szMessage + ": " + bSuffix);

	return(bSuffix);
	}
//.............................................................................
protected final byte log(LEVEL level,String szMessage,byte iSuffix)
	{
	log(level,szMessage + ": " + iSuffix);

	return(iSuffix);
	}
//.............................................................................
protected final byte[] log(LEVEL level,String szMessage,byte[] szSuffix)
	{
	log(level,szMessage + ": " + szSuffix);

	return(szSuffix);
	}
//.............................................................................
protected final double log(LEVEL level,String szMessage,double iSuffix)
	{
	log(level,szMessage + ": " + iSuffix);

	return(iSuffix);
	}
//.............................................................................
protected final float log(LEVEL level,String szMessage,float iSuffix)
	{
	log(level,szMessage + ": " + iSuffix);

	return(iSuffix);
	}
//.............................................................................
protected final short log(LEVEL level,String szMessage,short iSuffix)
	{
	log(level,szMessage + ": " + iSuffix);

	return(iSuffix);
	}
//.............................................................................
protected final int log(LEVEL level,String szMessage,int iSuffix)
	{
	log(level,szMessage + ": " + iSuffix);

	return(iSuffix);
	}
//.............................................................................
protected final long log(LEVEL level,String szMessage,long iSuffix)
	{
	log(level,szMessage + ": " + iSuffix);

	return(iSuffix);
	}
//.............................................................................
protected final String log(LEVEL level,String szMessage,String szSuffix)
	{
	// A null suffix is logged as "(null)" but returned as null.
	log(	level
		,	szMessage
			+ ": "
			+ (szSuffix == null ? "(null)" : szSuffix));

	return(szSuffix);
	}
//.............................................................................
/** log writes LOGGER objects by their identifier, others by toString(). */
protected final Object log(LEVEL level,String szMessage,Object object)
	{
	// LOGGER objects are logged by identifier, tying the line to that object's own log lines;
	// other objects use " = " with toString.
	if (	object != null
		&&	object instanceof LOGGER
		)
		{ log(level,szMessage + " = " + ((LOGGER)object).m_Identifier); }
	else
		{ log(level,szMessage + " = " + (object == null ? "(null)" : object.toString())); }

	return(object);
	}
//.............................................................................
/** STRING returns the input string or the value "(null)" if the string is null. */
protected final String STRING(String szValue)
	{ return(szValue == null ? "(null)" : szValue); }
//.............................................................................
/** POINTER tells whether the object is null, for logging. */
protected final String POINTER(Object object)
	{
	// Reports only null or not null, never the object's contents.
	if (object == null)
		{ return("(null)"); }

	return("(not null)");
	}
//.............................................................................
}
//=============================================================================
// END OF MODULE
//=============================================================================
