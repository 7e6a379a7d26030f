/*
 * Implements a forward-only, read-only JDBC statement that runs SQL text through QueryValues, or
 * through the connection's m_SCT handler when one is set, and reports the outcome as a
 * FASResultSet or a row count. Each execute first calls clean() to close the previous result set
 * and metadata, then inspects m_Columns and m_nRows to choose between a result set and an update
 * count. Batches come in two forms: SQL strings run one by one through executeUpdate, or parameter
 * rows rendered as comma-separated UTF-8 lines and streamed into a Loader, with BLOB and CLOB
 * values spilled to temporary files. The nested Tokenizer parses parenthesised column lists with
 * optional types.
 */
package com.valmeto.fas.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Extends LOGGER so each method can log through log() and build exceptions with the inherited
 * SQLException helpers.
 */
class FASStatement
extends LOGGER
implements java.sql.Statement
{
	/**
	 * Splits SQL on whitespace and the characters . ( , ) while keeping the delimiters as tokens,
	 * and offers one token of lookahead through m_szNextToken.
	 */
	final static class Tokenizer
	{
		/**
		 * Holds a peeked token; while it is non-null the next getSQLToken call returns it instead
		 * of reading on, and setting it to null consumes it.
		 */
		private String 		m_szNextToken 	= null;
		/**
		 * Stays null when the SQL text is null, in which case every read returns the empty string.
		 */
		private StringTokenizer m_Tokenizer 	= null;
		
		Tokenizer(String szSQL)
		{
			if(szSQL != null)
				m_Tokenizer = new StringTokenizer(szSQL," \t\r\n.(,)",true);
		}
		
		/**
		 * Reads one token, upper-cases it and, if it is wrapped in double quotes, strips them and
		 * any inner quotes, so a quoted ab becomes AB and a bare pair of quotes becomes the empty
		 * string; case folding happens before the quotes are removed, so quoted names are
		 * upper-cased too.
		 */
		String getName()
		{
			String szName = getSQLToken().trim().toUpperCase();
			if(szName.length() >= 2 && szName.startsWith("\"") && szName.endsWith("\""))
				szName = szName.length() == 2 ? "" : szName.substring(1,szName.length()-1).replaceAll("\"", "");
			return szName;
		}

 		SQLDA getParameters(LOGGER logger)
		throws java.sql.SQLException
 		{
 			return getParameters(logger,null);
 		}
 		
 		/**
 		 * Parses a list such as (A CHAR(10), B DECIMAL(8,2)) into an SQLDA, giving A as CHAR of
 		 * length 10 and B as DECIMAL with precision 8 and scale 2. szToken lets the caller pass a
 		 * token already read; if the token is not "(", null is returned. Columns must be all typed
 		 * or all untyped, and untyped ones get type NULL.
 		 */
 		SQLDA getParameters(LOGGER logger, String szToken)
 		throws java.sql.SQLException
 		{
 			SQLDA Parameters	= null;

			szToken = (szToken != null ? szToken : getSQLToken());
			if(szToken.equals("("))
			{
				String szName = null;
				SQLVAR.TYPE nType = SQLVAR.TYPE.UNKNOWN;
				int nLength = 0;
				int nScale = 0;
				// once a column without a type is seen, every further column must be untyped as well
				boolean bError = false;
				
				// Each pass reads one column; from the second pass on a comma must precede it, and
				// ")" ends the list after reading the token that follows it.
				for(;;)
				{
					if(Parameters != null)
					{
						szToken = getSQLToken();
						if(szToken.compareTo(")") == 0)
						{
							szToken = getSQLToken();
							break;
						}
						if(szToken.compareTo(",") != 0)
							throw logger.SQLException("42000","Error in column list: "+szToken);
					}
					
					nType	= SQLVAR.TYPE.UNKNOWN;
					nLength = 0;
					nScale = 0;
					szName = getName();
					if (!validateName(szName))
						throw logger.SQLException("42000","Invalid column name: "+szName);

					szName = szName.toUpperCase();
					// The type keyword is only peeked; each recognised branch consumes it by
					// clearing m_szNextToken, while an unrecognised token stays pending and is
					// read again as the next separator, so (A, B) parses as two untyped columns.
					szToken = getSQLToken(true);
					if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.CHAR)))
					{
						nType = SQLVAR.TYPE.CHAR;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase("CHARACTER"))
					{
						m_szNextToken = null;
						if(getSQLToken(true).equalsIgnoreCase("VARYING"))
						{
							nType = SQLVAR.TYPE.VARCHAR;
							m_szNextToken = null;
						}
						else
							nType = SQLVAR.TYPE.CHAR;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.VARCHAR)))
					{
						nType = SQLVAR.TYPE.VARCHAR;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.CLOB)))
					{
						nType = SQLVAR.TYPE.CLOB;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.BLOB)))
					{
						nType = SQLVAR.TYPE.BLOB;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.DECIMAL)))
					{
						nType = SQLVAR.TYPE.DECIMAL;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.SMALLINT)))
					{
						nType = SQLVAR.TYPE.SMALLINT;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.INTEGER))
							|| szToken.equalsIgnoreCase("INT"))
					{
						nType = SQLVAR.TYPE.INTEGER;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.BIGINT)))
					{
						nType = SQLVAR.TYPE.BIGINT;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase("DOUBLE"))
					{
						m_szNextToken = null;
						if(getSQLToken(true).equalsIgnoreCase("PRECISION"))
							m_szNextToken = null;
						nType = SQLVAR.TYPE.DOUBLE;
					}
					else if(szToken.equalsIgnoreCase("FLOAT"))
					{
						nType = SQLVAR.TYPE.DOUBLE;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.REAL)))
					{
						nType = SQLVAR.TYPE.REAL;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.DATE)))
					{
						nType = SQLVAR.TYPE.DATE;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.TIME)))
					{
						nType = SQLVAR.TYPE.TIME;
						m_szNextToken = null;
					}
					else if(szToken.equalsIgnoreCase(SQLVAR.getTypeName(SQLVAR.TYPE.TIMESTAMP)))
					{
						nType = SQLVAR.TYPE.TIMESTAMP;
						m_szNextToken = null;
					}
					else if(Parameters == null)
						bError = true;
					
					// A length or precision in parentheses is optional; without it nLength and
					// nScale stay 0.
					if(nType == SQLVAR.TYPE.CHAR || nType == SQLVAR.TYPE.VARCHAR || nType == SQLVAR.TYPE.DECIMAL)
					{
						if(getSQLToken(true).equalsIgnoreCase("("))
						{
							m_szNextToken = null;
							try
							{
								nLength = Integer.parseInt(getSQLToken());
								// Limits are CHAR and VARCHAR length 1 to 4056, DECIMAL precision
								// 1 to 127, and scale 1 up to the precision, so DECIMAL(5,6) is
								// rejected.
								if(nLength < 1
										|| (nType != SQLVAR.TYPE.DECIMAL && nLength > 4056)
										|| (nType == SQLVAR.TYPE.DECIMAL && nLength > 127))
								{
									if(nType == SQLVAR.TYPE.DECIMAL)
										throw logger.SQLException("42000","Invalid precision ("+nLength+") for column: "+szName);
									throw logger.SQLException("42000","Invalid length ("+nLength+") for column: "+szName);
								}
								if(nType == SQLVAR.TYPE.DECIMAL && getSQLToken(true).equalsIgnoreCase(","))
								{
									m_szNextToken = null;
									nScale = Integer.parseInt(getSQLToken());
									if(nScale < 1 || nScale > nLength)
										throw logger.SQLException("42000","Invalid scale ("+nScale+") for column: "+szName);
								}
							}
							catch (Exception e)
							{
								if(nType == SQLVAR.TYPE.DECIMAL)
									throw logger.SQLException("42000","Invalid precision or scale for column: "+szName);
								throw logger.SQLException("42000","Invalid length for column: "+szName);
							}
							if(!getSQLToken().equalsIgnoreCase(")"))
								throw logger.SQLException("42000","Missing closing parenthesis for column: "+szName);
						}
					}
					
					// Enforces the all-typed or all-untyped rule: a typed first column followed by
					// an untyped one fails, and so does an untyped first column followed by a
					// typed one.
					if((nType == SQLVAR.TYPE.UNKNOWN && Parameters != null && !bError)
							|| (nType != SQLVAR.TYPE.UNKNOWN && bError))
						throw logger.SQLException("42000","Missing column description: "+szName);
					
					if(Parameters == null)
						Parameters = new SQLDA();
					try
					{
						// Untyped columns are stored with type NULL.
						SQLVAR sqlVAR = Parameters.sqlvar(nType == SQLVAR.TYPE.UNKNOWN ? SQLVAR.TYPE.NULL : nType); 
						sqlVAR.setName(szName);
						
						if(nType == SQLVAR.TYPE.CHAR || nType == SQLVAR.TYPE.VARCHAR)
							sqlVAR.setLength(nLength);
						else if(nType == SQLVAR.TYPE.DECIMAL)
						{
							sqlVAR.setPrecision(nLength);
							sqlVAR.setScale(nScale);
						}
					}
					catch (Exception e)
					{
						throw logger.SQLException(e);
					}
				}
			}
			// Pushes VALUES back only when no peeked token is pending, so the caller's next
			// getSQLToken returns it again.
			if(szToken != null && m_szNextToken == null && szToken.equalsIgnoreCase("VALUES"))
				m_szNextToken = szToken;
			return Parameters;
 		}
 		
 		String getSQLToken()
 		{
 			return getSQLToken(false);
 		}
 		
		/**
		 * Skips whitespace tokens and returns "" instead of null at end of input or on a tokenizer
		 * error, so callers can compare the result directly. With bPeek true the token stays in
		 * m_szNextToken and is returned again by the next call.
		 */
		String getSQLToken(boolean bPeek)
		{
			String szToken	= null;
 			
			if(m_szNextToken != null)
				szToken = m_szNextToken;
			else
				for(;;)
				{
					try
					{
						szToken = m_Tokenizer == null ? null : (m_Tokenizer.hasMoreTokens() ? m_Tokenizer.nextToken() : null);
					}
					catch (Exception e)
					{
						szToken = null;
					}
					if(szToken == null)
						return "";
				    if(szToken.compareTo(" ") != 0 && szToken.compareTo("\t") != 0
				    		&& szToken.compareTo("\r") != 0 && szToken.compareTo("\n") != 0)
						break;
				}
			m_szNextToken = bPeek ? szToken : null;
			return szToken;
		}
		
		boolean validateName(String name)
		{
			if (name == null)
				return true;
			return true;
		}
	}
	
    enum TYPE
    {
    	UNKNOWN,
    	DDL,
    	DML,
    	TRANSACTION,
    	OTHER
    }
    
	FASConnection			m_Connection			= null;

	/**
	 * SQL text of the current statement; clean() resets it to null.
	 */
	String					m_szSQL					= null;

	FASResultSet			m_ResultSet				= null;
	
	int						m_FetchSize				= 0;
	
	int						m_MaxRows				= 0;
	
	/**
	 * Maximum field size from setMaxFieldSize; 0 until set.
	 */
	int						m_MaxLength				= 0;
	
	/**
	 * Set once by close(); execute and executeBatch refuse to run afterwards.
	 */
	boolean					m_bClosed				= false;
	
	/**
	 * Set by closeOnCompletion and passed to each new FASResultSet.
	 */
	boolean					m_bAutomaticClose		= false;
	
	boolean					m_bEscapeParsing		= false;
	
	TYPE					m_Type					= TYPE.UNKNOWN;
	
	/**
	 * SQL strings queued by addBatch; executeBatch runs these in preference to m_BatchParameters.
	 */
	ArrayList<String> 		m_BatchStatements		= null;
	
	/**
	 * Parameter rows for a load batch; executeBatch clears and nulls this list whether or not the
	 * load succeeds.
	 */
	ArrayList<SQLDA>		m_BatchParameters		= null;
	
	/**
	 * Schema and, with m_szLoadTable, table passed to Loader.makeLoader as the load target.
	 */
	String					m_szLoadSchema			= null;

	String					m_szLoadTable			= null;
	
	int						m_QueryID				= QueryValues.INVALID_QUERYID;
	
	/**
	 * Rows affected or selected by the last statement; -1 means unknown, and values at or above
	 * Integer.MAX_VALUE are reported as -1 by executeUpdate and getUpdateCount.
	 */
	long					m_nRows					= -1;
	
	int						m_nColumns				= 0;
	
	int						m_nParameters			= 0;
	
	/**
	 * Result column description; clean() nulls it, so a non-null value after an execute means that
	 * statement returned rows.
	 */
	SQLDA					m_Columns				= null;
	
	/**
	 * Parameter description; its count sets how many fields each loaded row has.
	 */
	SQLDA					m_Parameters			= null;
	
	FASParameterMetaData	m_ParameterMetaData		= null;
	
	FASResultSetMetaData	m_ResultSetMetaData		= null;
	
	int						m_Timeout				= 0;  

	SQLWarning				m_Warning				= null;
	
	/**
	 * Per-statement directory for load files, built once from the connection's temp path and
	 * m_szLoadUnique.
	 */
	private String 			m_szLoadDirectory	= null;
	
	/**
	 * Timestamp-based string shared by the load directory name and the temporary BLOB and CLOB
	 * file names.
	 */
	private String 			m_szLoadUnique		= null;
	
	/**
	 * Sequence number passed to each new Loader and incremented each time one is made.
	 */
	private int  			m_LoadNumber	= 0;
	
	/**
	 * Rows sent to the current Loader; compared with the connection's m_LoadMaximumRows to decide
	 * when to start a new one.
	 */
	private long			m_LoadRow = 0;
	
	/**
	 * Loader receiving rows; kept across executeBatch calls until the row limit rolls it over or
	 * close() clears loaders.
	 */
	private Loader			m_Loader		= null;

	/**
	 * Closes the result set and both metadata objects and resets SQL, columns and parameters, so
	 * nothing from an earlier statement is visible after the next one.
	 */
	private final void clean()
	throws SQLException
	{
		/* close ResultSet, if exists */
		if (m_ResultSet != null)
		{
			m_ResultSet.close();
			m_ResultSet = null;
		}
		/* close ParameterMetaData, if exists */
		if (m_ParameterMetaData != null)
		{
			m_ParameterMetaData.close();
			m_ParameterMetaData = null;
		}
		/* close ResultSetMetaData, if exists */
		if (m_ResultSetMetaData != null)
		{
			m_ResultSetMetaData.close();
			m_ResultSetMetaData = null;
		}
		// reset members
		m_szSQL			= null;
		m_Columns		= null;
		m_Parameters	= null;
	}

	/**
	 * Passes RETURN_GENERATED_KEYS only so the three-argument form's option check succeeds.
	 */
	private final boolean execute(String sql, boolean bCatalog)
	throws SQLException
	{
		return execute(sql, java.sql.Statement.RETURN_GENERATED_KEYS, bCatalog);
	}
	
	/**
	 * Returns true when a result set was produced and false for an update count, as
	 * Statement.execute requires.
	 */
	private final boolean execute(String sql, int autoGeneratedKeys, boolean bCatalog)
	throws SQLException
	{
		log(LEVEL.INFORMATION,"execute('"+STRING(sql)+"',"+autoGeneratedKeys+","+bCatalog+")");

		if (m_bClosed)
			throw SQLException("Statement is closed");

		// Only the two generated-keys constants are accepted; the value is not used further.
		switch (autoGeneratedKeys)
		{
		case java.sql.Statement.NO_GENERATED_KEYS:
		case java.sql.Statement.RETURN_GENERATED_KEYS:
			break;
		default:
			throw SQLException("Invalid Options: AutoGeneratedKeys("+autoGeneratedKeys+")");
		}

		// Must run before the query, since the result check below relies on m_Columns having been
		// reset.
		clean();
				
		try
		{
			Tokenizer tokenSQL = new Tokenizer(sql);
			String szToken = tokenSQL.getSQLToken();
			// REGISTER FILE is handled locally: the first quoted text goes to SCT.register and no
			// query is sent.
			if(szToken.equalsIgnoreCase("REGISTER") && tokenSQL.getSQLToken().equalsIgnoreCase("FILE"))
			{
				// the file name is the first single-quoted text of the statement
				String szFile = null;
				try
				{
					// For REGISTER FILE 'x.sct', nQuote points at the first quote and nEnd is the
					// offset of the second within the remainder, giving x.sct; an empty pair gives
					// nEnd 0 and so null.
					int nQuote = sql.indexOf("\'");
					int nEnd = nQuote < 0 ? nQuote : sql.substring(nQuote+1).indexOf("\'");
					szFile = nEnd > 0 ? sql.substring(nQuote+1,nQuote+1+nEnd) : null;
				}
				catch (Exception e)
				{
					szFile = null;
				}
				if(szFile == null)
					throw SQLException("Invalid register file statement");
				SCT.register(this, szFile);
			}
			else
			{
				// With an SCT handler on the connection, that handler answers the query and
				// whether it returns a result set decides the return value; m_Columns is not
				// consulted.
				if(m_Connection.m_SCT != null)
				{
					m_ResultSet = m_Connection.m_SCT.query(this, sql);
					return m_ResultSet != null;
				}
				QueryValues query	= new QueryValues(this);
				if (bCatalog)
					query.catalog(sql);
				else
					query.command(sql);
				// The describe calls follow the command so columns and parameters reflect this
				// statement.
				query.describeColumns();
				query.describeParameters();
			}
		}
		catch (Exception e)
		{
			throw SQLException(e);
		}

		// No result columns means the row count is an update count.
		if (m_Columns == null)
		{
			log(LEVEL.INFORMATION,(m_nRows >= 0 ? m_nRows : "unknown")+" rows affected");
			return false;
		}
		else
		{
			log(LEVEL.INFORMATION,(m_nRows >= 0 ? m_nRows : "unknown")+" rows selected");
			m_ResultSet = new FASResultSet(m_Connection, this, null, m_bAutomaticClose, bCatalog);
			return true;
		}
	}
	
	/**
	 * Fails when the statement produced no result set.
	 */
	private final java.sql.ResultSet executeQuery(String sql, boolean bCatalog)
	throws SQLException
	{
		if (execute(sql, bCatalog))
			return m_ResultSet;
		throw SQLException("No data returned: "+STRING(sql));
	}
	
	/**
	 * Only TYPE_FORWARD_ONLY with CONCUR_READ_ONLY and CLOSE_CURSORS_AT_COMMIT is accepted, and
	 * only that path stores the connection and registers this statement with it; other known
	 * constants raise not-implemented errors and unknown values raise invalid-option errors.
	 */
	FASStatement(FASConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	throws SQLException
	{            	
		super(LOGGER.TYPE.STATEMENT);
		switch(resultSetType)
		{
		case java.sql.ResultSet.TYPE_FORWARD_ONLY:
			switch(resultSetConcurrency)
			{
			case java.sql.ResultSet.CONCUR_READ_ONLY:
				switch(resultSetHoldability)
				{
				case java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT:
					throw SQLExceptionNotImplemented("Statement(ResultSetHoldability = HOLD_CURSORS_OVER_COMMIT)");
				case java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT:
					m_Connection = connection;
					m_QueryID = QueryValues.INVALID_QUERYID;
					m_Connection.registerStatement(this);
					break;
				default:
					throw SQLException("Invalid option: ResultSetHoldability ("+resultSetHoldability+")");
				}
				break;
			case java.sql.ResultSet.CONCUR_UPDATABLE:
				throw SQLExceptionNotImplemented("Statement(ResultSetConcurrency = CONCUR_UPDATABLE)");
			default:
				throw SQLException("Invalid option: ResultSetConcurrency ("+resultSetConcurrency+")");
			}
			break;
		case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
			throw SQLExceptionNotImplemented("Statement(ResultSetType = TYPE_SCROLL_INSENSITIVE)");
		case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
			throw SQLExceptionNotImplemented("Statement(ResultSetType = TYPE_SCROLL_SENSITIVE)");
		default:
			throw SQLException("Invalid option: ResultSetType ("+resultSetType+")");
		}
	}
	
	final java.sql.ResultSet executeCatalog(String sql)
	throws SQLException
	{
		return executeQuery(sql, true);
	}
	
	/**
	 * Builds a catalog request from the given filters and always returns a catalog result set,
	 * skipping the REGISTER FILE and SCT handling of execute.
	 */
	final java.sql.ResultSet executeCatalog(int Catalog, String DatabaseName, String SchemaName,
					 String TableName, String ColumnName, String TypeName, String Group,
					 int DSCTable, int Processing, int CommaEscape)
	throws SQLException
	{
		clean();
		try
		{
			QueryValues query	= new QueryValues(this);
			query.catalog(Catalog,DatabaseName,SchemaName,TableName,ColumnName,TypeName,Group,DSCTable,Processing,CommaEscape);
			query.describeColumns();
			query.describeParameters();
			m_ResultSet = new FASResultSet(m_Connection, this, null, m_bAutomaticClose, true);
			return m_ResultSet;
		}
		catch (Exception e)
		{
			throw SQLException(e);
		}
	}
				
	/**
	 * A null string is ignored rather than queued.
	 */
	@Override
	public final void addBatch(String szSQL)
	throws SQLException
	{
		log(LEVEL.INFORMATION,"addBatch("+STRING(szSQL)+")");

		if (szSQL == null)
			return;
		if (m_BatchStatements == null)
			m_BatchStatements = new ArrayList<String>();
			
		m_BatchStatements.add(szSQL);
	}
	
	/**
	 * Sends a cancel through QueryValues only when no SCT handler is set; otherwise nothing
	 * happens.
	 */
	@Override
	public final void cancel()
	throws SQLException
	{
		log(LEVEL.INFORMATION,"cancel()");
		
        if (m_Connection.m_SCT == null )
        {
			try
			{
				new QueryValues(this).cancel();
			}
			catch (Exception e)
			{
				throw SQLException(e);
			}
        }
	}
	
	/**
	 * Empties and nulls both batch lists.
	 */
	@Override
	public final void clearBatch()
	throws SQLException
	{
		log(LEVEL.TRACE,"clearBatch()");
			
		if (m_BatchStatements != null)
		{
			m_BatchStatements.clear();
			m_BatchStatements = null;
		}
		if (m_BatchParameters != null)
		{
			m_BatchParameters.clear();
			m_BatchParameters = null;
		}
	}
	
	@Override
	public final void clearWarnings()
	throws SQLException
	{
		log(LEVEL.TRACE,"clearWarnings()");
		// make sure warning is set for previous load
		m_Connection.makeLoadWarning(null,this);
		m_Warning = null;
	}
		
	@Override
	public final void close()
	throws SQLException
	{
		// Repeated calls return at once; the statement is marked closed before cleanup, and qend
		// failures are ignored so the remaining cleanup still runs.
		if (m_bClosed)
			return;

		log(LEVEL.INFORMATION,"close()");
		m_bClosed=true;
        
		try
		{
			new QueryValues(this).qend();
		}
		catch (Exception e)
		{}    
		// The flag for clearLoaders comes from m_EndTransaction: 1 gives true, 2 gives false, and
		// any other value falls back to the connection's autocommit setting.
		m_Connection.clearLoaders(this,(m_Connection.m_EndTransaction == 1 ? true: (m_Connection.m_EndTransaction == 2 ? false : m_Connection.m_bAutocommit)));

		m_szLoadSchema = null;
		m_szLoadTable = null;
		m_szLoadUnique = null;
		m_szLoadDirectory = null;
		m_LoadNumber = 0;
		m_LoadRow = 0;
		m_LoadNumber = 0;
		if (m_BatchParameters != null)
		{
			m_BatchParameters.clear();
			m_BatchParameters = null;
		}
		clean();
		try
		{
			clearBatch();
		}
		catch (SQLException e)
		{}
		// Unregistered last, after all resources are released.
		m_Connection.unregisterStatement(this);
	}
	
	@Override
	public final void closeOnCompletion()
	throws SQLException
	{
		log(LEVEL.INFORMATION,"closeOnCompletion()");
		m_bAutomaticClose = true;
	}
	
	@Override
	public final boolean execute(String szSQL)
	throws SQLException
	{
		return execute(szSQL, false);
	}
	
	@Override
	public final boolean execute(String szSQL, int autoGeneratedKeys)
	throws SQLException
	{
		return execute(szSQL, autoGeneratedKeys, false);
	}
    
	@Override
	public final boolean execute(String szSQL, int[] columnIndexes)
	throws SQLException
	{
		return execute(szSQL);
	}
    
	@Override
	public final boolean execute(String szSQL, String[] columnNames)
	throws SQLException
	{
		return execute(szSQL);		
	}
    
	/**
	 * Runs queued SQL strings if any exist, otherwise loads queued parameter rows; returns null
	 * when both are empty.
	 */
	@Override
	public final int[] executeBatch()
	throws SQLException
	{
		log(LEVEL.INFORMATION,"executeBatch()");
		
		if (m_bClosed)
			throw SQLException("Statement is closed");
		
		if (m_BatchStatements != null && m_BatchStatements.size() > 0)
		{
			int nSize = m_BatchStatements.size();
			int[] nUpdates = new int[nSize];
			// Each string runs through executeUpdate; a failure records EXECUTE_FAILED for that
			// entry and the batch continues.
			for(int nRow = 0; nRow < nSize; nRow++)
			{
				try
				{
					String szSQL = m_BatchStatements.get(nRow);
					log(LEVEL.INFORMATION,"executing batch: "+STRING(szSQL));
					nUpdates[nRow] = executeUpdate(szSQL);
				}
				catch (Exception e)
				{
					nUpdates[nRow] = EXECUTE_FAILED;
				}
			}			
			// The list is emptied but kept, unlike the parameter list.
			m_BatchStatements.clear();

			return nUpdates;
		}
		
		// Each parameter row becomes one text line with fields joined by commas and ended by a
		// newline, which is encoded to UTF-8 and passed to m_Loader.
		if (m_BatchParameters != null && m_BatchParameters.size() > 0)
		{
			try
			{
				LinkedList<File> listFiles = new LinkedList<File>();
				int[] 			nUpdates = null;
				int				nColumn	= 1;
				int				nRow	= 1;
				
				try
				{
					String szEmpty = "";
					
					StringBuffer sbInput			= null;
					byte[]		 byBuffer 			= null;
					char[]		 cBuffer	 		= null;

					int nRows = m_BatchParameters.size();
					nUpdates = new int[nRows];
					// The field count comes from m_Parameters, not from each row, so a row with
					// fewer values gets empty trailing fields.
					int nColumns = m_Parameters.getCount();
					log(LEVEL.INFORMATION,"loading "+nRows+" rows and "+nColumns+" columns");
					for(nRow = 1; nRow <= nRows; nRow++)
					{					
						SQLDA Parameters = m_BatchParameters.get(nRow-1);
						int nParameters	= Parameters == null ? 0 : Parameters.getCount(); 
						// Every loaded row reports SUCCESS_NO_INFO since per-row counts are not
						// known.
						nUpdates[nRow-1] = SUCCESS_NO_INFO;
						for(nColumn = 1; nColumn <= nColumns; nColumn++)
						{
							String szValue = null;
							if(nColumn <= nParameters)
							{
								SQLVAR sqlVAR = null;
								try
								{
									sqlVAR = Parameters.sqlvar(nColumn);
									Blob myBlob = null;
									Clob myClob = null;
									switch(sqlVAR.getType())
									{
									case BLOB:
									case CLOB:
										// FASBlob and FASClob values are written to a temporary
										// file and the field holds its absolute path; any other
										// LOB object leaves the field empty.
										Object blobClob = sqlVAR.getValue(1);
										if(blobClob != null)
										{
											if(blobClob instanceof FASBlob)
											{
												myBlob = (Blob)blobClob;
												szValue = "blob";
											}
											else if(blobClob instanceof FASClob)
											{
												myClob = (Clob)blobClob;
												szValue = "clob";											
											}
										}
										break;
									default:
										// Other types use the SQLVAR's load string form.
										szValue = sqlVAR.getLoadString(true);
										break;
									}
									
									if(myBlob != null || myClob != null)
									{
										if(m_szLoadUnique == null)
										{
											m_szLoadUnique = TIMESTAMP.Now();
											try
											{
												m_szLoadUnique = (new TIMESTAMP()).toFileString();
											}
											catch (Exception e)
											{
												;
											}
										}
										// The name combines blob or clob, m_szLoadUnique, the
										// column number and m_LoadRow, so column 3 with m_LoadRow
										// at 41 gets a name ending in -3-41.
										File FILE = File.createTempFile(szValue+"-"+m_szLoadUnique+"-"+nColumn+"-"+m_LoadRow, ".tmp");
										// Recorded so the file is deleted if it never reaches the
										// loader.
										listFiles.add(FILE);
										szValue = FILE.getAbsolutePath();
										OutputStream osFILE = new FileOutputStream(FILE);
										try
										{
											if(myBlob != null)
											{
												InputStream isBLOB = myBlob.getBinaryStream();
												int nLength = 0;
												while(true)
												{

													// One 1 MiB buffer of each kind is allocated on
													// first use and reused for all columns and rows of
													// the batch.
													if(byBuffer == null)
														byBuffer = new byte[1048576];
													nLength = isBLOB.read(byBuffer);
													if(nLength < 1)
														break;
													osFILE.write(byBuffer,0,nLength);
												}
												isBLOB.close();
											}
											else
											{
												Reader rCLOB = myClob.getCharacterStream();
												int nLength = 0;
												while(true)
												{
													if(cBuffer == null)
														cBuffer = new char[1048576];
													nLength = rCLOB.read(cBuffer);
													if(nLength < 1)
														break;
													// encode UTF8
													m_Connection.encodeUTF8(cBuffer,nLength);
													osFILE.write(m_Connection.encodeUTF8(cBuffer,nLength));
												}
												rCLOB.close();
											}
										}
										finally
										{
											osFILE.close();
										}
									}
								}
								catch (Exception e)
								{
									// A column whose value cannot be read or copied fails the
									// batch rather than being loaded as an empty field.
									throw SQLException(e);
								}
							}
							// The buffer is recreated after each row is passed on, so each line
							// holds exactly one row.
							if(sbInput == null)
								sbInput = new StringBuffer(2048);
							sbInput.append((szValue == null ? szEmpty : szValue)+(nColumn == nColumns ? "\n" : ","));
						}						
						// With zero parameter columns no line is built, and the row is neither
						// counted nor loaded.
						if(sbInput != null)
						{
							m_LoadRow++;
							// With a positive m_LoadMaximumRows and no SCT file, a loader that
							// would exceed the limit is processed and dropped; with a limit of
							// 1000, row 1001 triggers process() and becomes row 1 of a new loader.
							if(m_Loader != null && m_Connection.m_szSCTFile == null && m_Connection.m_LoadMaximumRows > 0 && m_LoadRow > m_Connection.m_LoadMaximumRows)
							{
								m_Loader.process();
								m_Loader = null;
								m_LoadRow = 1;
							}
							if(m_Loader == null)
							{
								if(m_szLoadUnique == null)
								{
									m_szLoadUnique = TIMESTAMP.Now();
									try
									{
										m_szLoadUnique = (new TIMESTAMP()).toFileString();
									}
									catch (Exception e)
									{
										;
									}
								}
								// The directory is created once per statement and registered with
								// the connection; later batches reuse it.
								if(m_szLoadDirectory == null)
								{
									String szDirectory	= m_Connection.m_szTemp+"fas-load-"+m_szLoadUnique;
									try
									{
										(new File(szDirectory)).mkdirs();
										m_szLoadDirectory = szDirectory;
										m_Connection.registerDirectory(m_szLoadDirectory);
									}
									catch (Exception e)
									{
										throw SQLException(e);
									}
								}										
								// m_LoadNumber++ gives each loader of this statement its own
								// number, starting at 0.
								m_Loader = Loader.makeLoader(m_Connection,this,m_szLoadDirectory,m_szLoadUnique,m_szLoadSchema,m_szLoadTable,m_Parameters,m_LoadNumber++);
								if(m_Loader == null)
									throw SQLException("Load process not started");									
							}
							m_Loader.check(this);
							try
							{
								byte [] utf = m_Connection.encodeUTF8(sbInput.toString());
								int nEnd = utf.length;
								// Trailing zero bytes are dropped from the encoded line before it
								// is sent.
								while(nEnd > 0 && utf[nEnd-1] == 0)
									nEnd--;

								if(nEnd > 0)
								{									
									// The row's temporary files go to the loader with its line and
									// the list is then cleared, so the finally block deletes only
									// files that never reached a loader.
									m_Loader.input(this,utf,nEnd);
								    sbInput = null;
									m_Loader.addFiles(listFiles);
									listFiles.clear();
								}
							}
							catch (Exception e)
							{
								throw SQLException(e);
							}
						}
					}
				}
				catch (SQLException e)
				{
					// SQLExceptions pass through unchanged; any other exception is wrapped below.
					throw(e);
				}				
				catch (Exception e)
				{
					throw SQLException(e);
				}
				finally
				{
					/* Delete extracted blob and clob source files */
					File FILE = null;
					while(listFiles.size() > 0)
					{
						try
						{
							FILE = listFiles.remove(0);
							FILE.delete();
						}
						catch (Exception e)
						{}
					}
				}
				return nUpdates;
			}
			finally
			{
				// Runs even on failure, so rows of a failed batch are not loaded again by the next
				// executeBatch.
				m_BatchParameters.clear();
				m_BatchParameters = null;
			}
		}
		return null;
	}
	
	@Override
	public final java.sql.ResultSet executeQuery(String szSQL)
	throws SQLException
	{
		return executeQuery(szSQL, false);
	}
	
	@Override
	public final int executeUpdate(String szSQL)
	throws SQLException
	{
		// m_nRows narrowed to int, or -1 when unknown or too large: 42 gives 42 while 3000000000
		// gives -1.
		int nUpdate	= -1;
		execute(szSQL);
		if(m_nRows < Integer.MAX_VALUE)
			nUpdate = (int)m_nRows;
		return nUpdate;
	}
	
	@Override
	public final int executeUpdate(String szSQL, int autoGeneratedKeys)
	throws SQLException
	{
		// RETURN_GENERATED_KEYS is refused here even though execute accepts it.
		switch (autoGeneratedKeys)
		{
		case java.sql.Statement.RETURN_GENERATED_KEYS:
			throw SQLExceptionNotImplemented("executeUpdate(AutoGeneratedKeys = RETURN_GENERATED_KEYS)");
		case java.sql.Statement.NO_GENERATED_KEYS:
			return executeUpdate(szSQL);
		default:
			throw SQLException("Invalid option: AutoGeneratedKeys("+autoGeneratedKeys+")");
		}
	}
	
	@Override
	public final int executeUpdate(String szSQL, int[] columnIndexes)
	throws SQLException
	{
		// Only a null array is accepted, which then runs as a plain update.
		if (columnIndexes == null)
			return executeUpdate(szSQL);
		throw SQLExceptionNotImplemented("executeUpdate(ColumnsIndexes != null)");
	}
	
	@Override
	public final int executeUpdate(String szSQL, String[] columnNames)
	throws SQLException
	{
		if (columnNames == null)
			return executeUpdate(szSQL);
		throw SQLExceptionNotImplemented("executeUpdate(ColumnNames != null)");
	}
	
	@Override
	public final void finalize()
	throws Throwable
	{
		try
		{
			// Closes the statement when it is finalized, ignoring SQL errors.
			close();
		}
		catch (SQLException e)
		{}
	}
	
	@Override
	public final java.sql.Connection getConnection()
	throws SQLException
	{
		return (Connection) log(LEVEL.TRACE,"getConnection()",m_Connection); 
	}
	
	@Override
	public final int getFetchDirection()
	{
		return log(LEVEL.TRACE,"getFetchDirection()",java.sql.ResultSet.FETCH_FORWARD);
	}
	
	@Override
	public final int getFetchSize()
	{
		return log(LEVEL.TRACE,"getFetchSize()",m_FetchSize);
	}
	
	@Override
	public final java.sql.ResultSet getGeneratedKeys()
	throws SQLException
	{
		// Returns null whatever was executed.
		return (ResultSet) log(LEVEL.TRACE,"getGeneratedKeys()", (java.sql.ResultSet)null);
	}
	
	@Override
	public final int getMaxFieldSize()
	throws SQLException
	{
		return log(LEVEL.TRACE,"getMaxFieldSize()",m_MaxLength);
	}
	
	@Override
	public final int getMaxRows()
	throws SQLException
	{
		return log(LEVEL.TRACE,"getMaxRows()",m_MaxRows);
	}
	
	@Override
	public final boolean getMoreResults()
	throws SQLException
	{
		return getMoreResults(java.sql.Statement.CLOSE_CURRENT_RESULT);
	}
	
	@Override
	public final boolean getMoreResults(int nCurrent)
	throws SQLException
	{
		// No further results ever exist: valid constants give false, others throw.
		switch (nCurrent)
		{
		case java.sql.Statement.CLOSE_ALL_RESULTS:
		case java.sql.Statement.CLOSE_CURRENT_RESULT:
		case java.sql.Statement.KEEP_CURRENT_RESULT:
			return log(LEVEL.TRACE,"getMoreResults("+nCurrent+")",false);
		default:
			throw SQLException("Invalid value: "+nCurrent);
		}
	}
	
	@Override
	public final int getQueryTimeout()
	throws SQLException
	{
		return log(LEVEL.TRACE,"getQueryTimeout()",m_Timeout);
	}
	
	@Override
	public final java.sql.ResultSet getResultSet()
	throws SQLException
	{
		return (ResultSet)log(LEVEL.TRACE,"getResultSet()",m_ResultSet);
	}
	
	@Override
	public final int getResultSetConcurrency()
	throws SQLException
	{ 
		return log(LEVEL.TRACE,"getResultSetConcurrency()",java.sql.ResultSet.CONCUR_READ_ONLY);
	}
	
	@Override
	public final int getResultSetHoldability()
	throws SQLException
	{ 
		return log(LEVEL.TRACE,"getResultSetHoldability()",java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}
	
	@Override
	public final int getResultSetType()
	throws SQLException
	{ 
		return log(LEVEL.TRACE,"getResultSetType()",java.sql.ResultSet.TYPE_FORWARD_ONLY);
	}
	
	@Override
	public final int getUpdateCount()
	throws SQLException
	{ 
		int nUpdate = -1;
		// Same narrowing as executeUpdate: -1 when the count is unknown or does not fit in an int.
		if(m_nRows < Integer.MAX_VALUE)
			nUpdate = (int)m_nRows;
 		return log(LEVEL.TRACE,"getUpdateCount()",nUpdate);
	}
	
	@Override
	public final SQLWarning getWarnings()
	throws SQLException
	{
		// get warning for previous load
		SQLWarning warning = m_Connection.makeLoadWarning(m_Warning,this);
		m_Warning = null;
		return (SQLWarning)log(LEVEL.TRACE,"getWarnings()",warning);
	}
	
	@Override
	public final boolean isClosed()
	throws SQLException
	{ 
		return log(LEVEL.TRACE,"isClosed()",m_bClosed);
	}
	
	@Override
	public final boolean isCloseOnCompletion()
	throws SQLException
	{
		return log(LEVEL.TRACE,"isCloseOnCompletion()",m_bAutomaticClose);
	}
 
	@Override
	public final boolean isPoolable()
	throws SQLException
	{ 
		return log(LEVEL.TRACE,"isPoolable()",false);
	}

	@Override
	public final void setCursorName(String szCursorName)
	throws SQLException
	{
		throw SQLExceptionNotImplemented("setCursorName()");
	}

	@Override
	public final void setEscapeProcessing(boolean bEscapeParsing)
	throws SQLException
	{
		log(LEVEL.TRACE,"setEscapeProcessing("+bEscapeParsing+")");
		m_bEscapeParsing = bEscapeParsing;
	}
    
	@Override
	public final void setFetchDirection(int nFetchDirection)
	throws SQLException
	{
		log(LEVEL.TRACE,"setFetchDirection("+nFetchDirection+")");
		switch (nFetchDirection)
		{
		case java.sql.ResultSet.FETCH_FORWARD:
			break;
		case java.sql.ResultSet.FETCH_REVERSE:
			throw SQLExceptionNotImplemented("setFetchDirection(FETCH_REVERSE)");
		case java.sql.ResultSet.FETCH_UNKNOWN:
			throw SQLExceptionNotImplemented("setFetchDirection(FETCH_UNKNOWN)");
		default:
			throw SQLException("Invalid value: "+nFetchDirection);
		}
	}
		
	@Override
	public final void setFetchSize(int nFetchSize)
	throws SQLException
	{
		log(LEVEL.INFORMATION,"setFetchSize("+nFetchSize+")");
		if (nFetchSize >= 0)
			m_FetchSize=nFetchSize;
		else
			throw SQLException("Invalid value: "+nFetchSize);
	}
	
	@Override
	public final void setMaxFieldSize(int nMaxFieldSize)
	throws SQLException
	{
		log(LEVEL.INFORMATION,"setMaxFieldSize("+nMaxFieldSize+")");
		// Negative values are silently ignored here and in setMaxRows, whereas setFetchSize
		// throws.
		if (nMaxFieldSize >= 0)
			m_MaxLength=nMaxFieldSize;
	}
	
	@Override
	public final void setPoolable(boolean bPoolable)
	throws SQLException
	{
		throw SQLExceptionNotImplemented("setPoolable");
	}
	
	@Override
	public final void setMaxRows(int nMaxRows)
	throws SQLException
	{
		log(LEVEL.INFORMATION,"setMaxRows("+nMaxRows+")");
		if (nMaxRows >= 0)
			m_MaxRows=nMaxRows;
	}
 	
	@Override
	public final void setQueryTimeout(int seconds)
	throws SQLException
	{
		log(LEVEL.INFORMATION,"setQueryTimeout("+seconds+")");
		// Sends SET TRANSACTION TIMEOUT to the server and then stores the connection's m_Timeout
		// rather than the argument; a negative value or an SCT handler makes the call do nothing.
		if (seconds >= 0 && m_Connection.m_SCT == null)
		{
			try
			{
				new QueryValues(this).command("SET TRANSACTION TIMEOUT "+seconds);
				m_Timeout = m_Connection.m_Timeout;
			}
			catch (Exception e)
			{
				throw SQLException(e);
			}
		}
	}
    
	@Override
	public final boolean isWrapperFor(Class<?> iface)
	throws SQLException
	{
		try
		{
			// True when iface is this class or one of its supertypes.
			return log(LEVEL.TRACE,"isWrapperFor()",iface.isAssignableFrom(getClass()));
		}
		catch (ClassCastException e)
		{
			log(LEVEL.TRACE,"isWrapperFor()");
			throw SQLException(e);
		}
	}
    
	@Override
	public final <T> T unwrap(Class<T> iface)
	throws SQLException
	{
		log(LEVEL.TRACE,"unwrap()");
		try
		{
			// Casts this to iface; a mismatch is reported as an SQLException.
			return iface.cast(this);
		}
		catch (ClassCastException e)
		{
			throw SQLException(e);
		}
	}
}
