/*
 * Answers JDBC result-set column metadata from an SQLDA, plus a connection used for the catalog
 * name and for catalog lookups of table and schema. Most column methods read one SQLVAR, log the
 * value at TRACE and return it; failures are logged by method name and rethrown as SQLException.
 * getTableName and getSchemaName each run a query on a fresh statement of the connection, matching
 * the column by its upper-cased name. The bCatalog flag given at construction makes CHAR columns
 * report as VARCHAR. close clears only the SQLDA, so getCatalogName keeps answering through the
 * connection.
 */
package com.valmeto.fas.jdbc;

import java.sql.SQLException;

//=============================================================================
// FASResultSetMetaData describes the columns of a result set using its SQLDA.
//=============================================================================
final class FASResultSetMetaData extends LOGGER implements java.sql.ResultSetMetaData
{
//-----------------------------------------------------------------------------
// Private Member Data Definitions
//-----------------------------------------------------------------------------
private FASConnection		m_Connection		= null;
/**
 * Shared with the owning result set; cleared by close, after which every per-column lookup throws
 * "Statement is closed".
 */
private SQLDA				m_sqlda				= null;
/**
 * Set when the metadata describes a catalog query result; it only changes what getColumnType
 * reports.
 */
private boolean				m_bCatalog			= false;
//.............................................................................
//-----------------------------------------------------------------------------
// Private Member Function Definitions
//-----------------------------------------------------------------------------
/** getFASConnection returns the connection or throws if the result set is closed.
*/
private final synchronized FASConnection getFASConnection() throws Exception
	{
	// Local copy taken under the monitor so the check and the return see the same reference.
	FASConnection	conn = m_Connection;

	// m_Connection is assigned only in the constructor, so this throws only when a null connection
	// was passed in.
	if (conn == null)
		{ throw new Exception("Resultset is closed"); }

	return(conn);
	}
//.............................................................................
/** getSQLDA returns the SQLDA; when bStrict is set, a closed statement throws.
*/
private final synchronized SQLDA getSQLDA(boolean bStrict) throws Exception
	{
	// Same snapshot-under-lock pattern as getFASConnection; strict callers get an exception,
	// non-strict ones get null.
	SQLDA	sqlda = m_sqlda;

	if (sqlda == null && bStrict)
		{ throw new Exception("Statement is closed"); }

	return(sqlda);
	}
//.............................................................................
/** getSQLVAR returns the SQLVAR of the given column.
*/
private final SQLVAR getSQLVAR(int iColumn) throws Exception
	{ return(getSQLDA(true).sqlvar(iColumn)); }
//-----------------------------------------------------------------------------
// Public Member Function Definitions
//-----------------------------------------------------------------------------
/** FASResultSetMetaData() is the class constructor. */
FASResultSetMetaData(FASConnection conn,SQLDA sqlda,boolean bCatalog) throws SQLException
	{
	super(LOGGER.TYPE.RESULTSETMETADATA);
	
	m_Connection	= conn;
	m_sqlda			= sqlda;
	m_bCatalog		= bCatalog;
	}
//.............................................................................
//-----------------------------------------------------------------------------
// Java Interface Public Member Function Definitions
//-----------------------------------------------------------------------------
/** close releases the SQLDA reference. */
final synchronized void close()
	{ m_sqlda = null; }
//.............................................................................
public final String getCatalogName(int iColumn) throws SQLException
	{
	// The catalog name comes from the connection, so every column, whatever iColumn, reports the
	// same value.
	try	{ return(log(LOGGER.LEVEL.TRACE,"CatalogName(" + iColumn + ")",getFASConnection().m_szCatalog)); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"CatalogName(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final String getColumnClassName(int iColumn) throws SQLException
	{ throw SQLExceptionNotImplemented("getColumnClassName()"); }
//.............................................................................
public final int getColumnCount() throws SQLException
	{
	try	{
		// Non-strict lookup, so a closed result set reports 0 columns instead of throwing.
		SQLDA	sqlda = getSQLDA(false);

		return(log(LOGGER.LEVEL.TRACE,"getColumnCount()",sqlda == null ? 0 : sqlda.getCount()));
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getColumnCount()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int getColumnDisplaySize(int iColumn) throws SQLException
	{
	// Display size is read from the SQLVAR as is, with no adjustment by type.
	try	{ return(log(LOGGER.LEVEL.TRACE,"getColumnDisplaySize(" + iColumn + ")",getSQLVAR(iColumn).getDisplay())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getColumnDisplaySize(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final String getColumnLabel(int iColumn) throws SQLException
	{
	// Label and name both come from getName, so getColumnLabel and getColumnName always return the
	// same string.
	try	{ return(log(LOGGER.LEVEL.TRACE,"getColumnLabel(" + iColumn + ")",getSQLVAR(iColumn).getName())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getColumnLabel(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final String getColumnName(int iColumn) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getColumnName(" + iColumn + ")",getSQLVAR(iColumn).getName())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getColumnName(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
/** getColumnType reports catalog CHAR columns as VARCHAR. */
public final int getColumnType(int iColumn) throws SQLException
	{
	try	{
		// Example: in a catalog result, a column whose SQL type is java.sql.Types.CHAR is reported
		// as Types.VARCHAR; in any other result it stays CHAR.
		int	sqltype = getSQLVAR(iColumn).getSQLType();

		// The remap applies only to CHAR; every other type passes through unchanged even when
		// m_bCatalog is set.
		if (m_bCatalog && sqltype == java.sql.Types.CHAR)
			{ sqltype = java.sql.Types.VARCHAR; }

		return(log(LOGGER.LEVEL.TRACE,"getColumnType(" + iColumn + ")",sqltype));
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getColumnType(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final String getColumnTypeName(int iColumn) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getColumnTypeName(" + iColumn + ")",getSQLVAR(iColumn).getTypeName())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getColumnTypeName(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int getPrecision(int iColumn) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getPrecision(" + iColumn + ")",getSQLVAR(iColumn).getPrecision())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getPrecision(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int getScale(int iColumn) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getScale(" + iColumn + ")",getSQLVAR(iColumn).getScale())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getScale(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
/** getSchemaName looks up the schema of the column by name in the catalog. */
public final String getSchemaName(int iColumn) throws SQLException
	{
	try	{
		String			szValue;
		String			szQuery;
		java.sql.Statement	stmt;
		java.sql.ResultSet	rset;

		// The column name is upper-cased and each single quote doubled before it is placed in the
		// literal, e.g. o'neil becomes 'O''NEIL'. Only the name is matched, so when several tables
		// hold a column of that name, the first row the catalog returns decides the answer.
		szQuery = "SELECT S.name "
				+ "FROM public.columns C, public.tables T, public.schemas S "
				+ "WHERE C.name = '" + getSQLVAR(iColumn).getName().toUpperCase().replace("'","''") + "' AND "
				+ "T.tableid = C.tableid AND "
				+ "S.schemaid = T.schemaid";
		// Each call creates a new statement on the result set's connection, which throws if the
		// result set is closed. The statement, and with it its result set, is closed again
		// whether or not the lookup succeeds.
		stmt = getFASConnection().createStatement();
	
		try	{
			// The statement is cast to FASStatement to reach executeCatalog, so createStatement on
			// the connection must return that class or a ClassCastException is rethrown as
			// SQLException.
			rset = ((FASStatement)stmt).executeCatalog(szQuery);

			// Stays null unless the query returns at least one row; only the first row is read.
			szValue = null;

			if (rset.next())
				{ szValue = rset.getString(1); }
			}
		finally
			{ stmt.close(); }
		
		// No matching row yields an empty string, so callers see "" rather than null when the
		// column is not found.
		if (szValue == null)
			{ szValue = ""; }

		log(LOGGER.LEVEL.TRACE,"getSchemaName(" + iColumn + ")",szValue);

		// szValue is non-null here, so STRING returns it unchanged.
		return(STRING(szValue));
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getSchemaName(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
/** getTableName looks up the table of the column by name in the catalog. */
public final String getTableName(int iColumn) throws SQLException
	{
	try	{
		String			szValue;
		String			szQuery;
		java.sql.Statement	stmt;
		java.sql.ResultSet	rset;

		// Same lookup as getSchemaName, but joined only as far as the tables catalog to return the
		// table name.
		szQuery = "SELECT T.name "
				+ "FROM public.columns C, public.tables T "
				+ "WHERE C.name = '" + getSQLVAR(iColumn).getName().toUpperCase().replace("'","''") + "' AND "
				+ "T.tableid = C.tableid";
		// Fresh statement per call on the connection; getFASConnection throws before any query if
		// the connection is null.
		stmt = getFASConnection().createStatement();
	
		try	{
			// The finally below closes the statement on both success and failure, so each call
			// leaves no open statement behind.
			rset = ((FASStatement)stmt).executeCatalog(szQuery);

			szValue = null;

			if (rset.next())
				{ szValue = rset.getString(1); }
			}
		finally
			{ stmt.close(); }
		
		// An unmatched column reports an empty table name, not null.
		if (szValue == null)
			{ szValue = ""; }

		log(LOGGER.LEVEL.TRACE,"getTableName(" + iColumn + ")",szValue);

		return(STRING(szValue));
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getTableName(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final boolean isAutoIncrement(int iColumn) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isAutoIncrement(" + iColumn + ")",false)); }
//.............................................................................
public final boolean isCaseSensitive(int iColumn) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isCaseSensitive(" + iColumn + ")",true)); }
//.............................................................................
public final boolean isCurrency(int iColumn) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isCurrency(" + iColumn + ")",false)); }
//.............................................................................
public final boolean isDefinitelyWritable(int iColumn) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isDefinitelyWritable(" + iColumn + ")",false)); }
//.............................................................................
public final int isNullable(int iColumn) throws SQLException
	{
	// Unlike the parameter metadata, which always answers unknown, nullability here comes from the
	// SQLVAR.
	try	{ return(log(LOGGER.LEVEL.TRACE,"isNullable(" + iColumn + ")",getSQLVAR(iColumn).getNullable())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"isNullable(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final boolean isReadOnly(int iColumn) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isReadOnly(" + iColumn + ")",true)); }
//.............................................................................
public final boolean isSearchable(int iColumn) throws SQLException
	{
	boolean	bSearchable;

	try	{
		// The eleven listed character, numeric and date-time types report searchable; any other
		// type reported by getType gives false.
		switch(getSQLVAR(iColumn).getType())
			{
			case CHAR :
			case VARCHAR :
			case BIGINT :
			case DECIMAL :
			case INTEGER :
			case SMALLINT :
			case DOUBLE :
			case REAL :
			case DATE :
			case TIME :
			case TIMESTAMP :
				bSearchable = true;

				break;
			default :
				bSearchable = false;
				break;
			}
		
		return(log(LOGGER.LEVEL.TRACE,"isSearchable(" + iColumn + ")",bSearchable));
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"isSearchable(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final boolean isSigned(int iColumn) throws SQLException
	{
	boolean	bSigned;

	try	{
		// BIGINT is searchable above but is not in this signed list, so it reports false here.
		switch(getSQLVAR(iColumn).getType())
			{
			case DECIMAL :
			case INTEGER :
			case SMALLINT :
			case DOUBLE :
			case REAL :
				bSigned = true;

				break;
			default :
				bSigned = false;
				break;
			}

		// Logged and returned in two steps, with the same result as the one-expression form used
		// elsewhere.
		log(LOGGER.LEVEL.TRACE,"isSigned(" + iColumn + ")",bSigned);

		return(bSigned);
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"isSigned(" + iColumn + ")");

		throw SQLException(e);
		}
	}
//.............................................................................
public final boolean isWritable(int iColumn) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isWritable(" + iColumn + ")",false)); }
//.............................................................................
//-----------------------------------------------------------------------------
// Java Interface Public Wrapper Member Function Definitions
//-----------------------------------------------------------------------------
public final boolean isWrapperFor(Class<?> iface) throws SQLException
	{
	// Example: java.sql.ResultSetMetaData gives true because this class implements it.
	try	{ return(log(LOGGER.LEVEL.TRACE,"isWrapperFor()",iface.isAssignableFrom(getClass()))); }
	catch(ClassCastException e)
		{
		log(LOGGER.LEVEL.TRACE,"isWrapperFor()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final <T> T unwrap(Class<T> iface) throws SQLException
	{
	log(LOGGER.LEVEL.TRACE,"unwrap()");

	// Returns this when it is an instance of iface, otherwise the ClassCastException is rethrown
	// as SQLException.
	try	{ return(iface.cast(this)); }
	catch(ClassCastException e)
		{ throw SQLException(e); }
	}
//.............................................................................
}
//=============================================================================
// END OF MODULE
//=============================================================================
