/*
 * Answers JDBC parameter metadata from the SQLDA handed in at construction, reading each
 * parameter's type, type name, precision and scale from its SQLVAR entry. Each public method logs
 * its result at TRACE through the inherited log overloads, which return the value so logging and
 * returning take one expression, and any failure is logged by method name and rethrown as a
 * SQLException. close drops the SQLDA reference, after which the parameter count reports 0 while
 * per-parameter lookups throw. Mode and nullability are constants and never consult the SQLDA.
 */
package com.valmeto.fas.jdbc;

import java.sql.SQLException;

/**
* FASParameterMetaData describes the parameters of a statement using its SQLDA.
*/
final class FASParameterMetaData extends LOGGER implements java.sql.ParameterMetaData
{
//-----------------------------------------------------------------------------
// Private Member Data Definitions
//-----------------------------------------------------------------------------
private SQLDA			m_sqlda					= null;
//.............................................................................
//-----------------------------------------------------------------------------
// Private Member Function Definitions
//-----------------------------------------------------------------------------
/** getSQLDA returns the SQLDA; when bStrict is set, a closed statement throws.
*/
private final synchronized SQLDA getSQLDA(boolean bStrict) throws Exception
	{
	// The field is copied to a local while the monitor is held, so the null check and the returned
	// value see the same reference even if close runs on another thread.
	SQLDA	sqlda = m_sqlda;

	// Non-strict callers get null for a closed statement instead of an exception, which lets
	// getParameterCount answer 0 rather than fail.
	if (sqlda == null && bStrict)
		{ throw new Exception("Statement is closed"); }

	return(sqlda);
	}
//.............................................................................
/** getSQLVAR returns the SQLVAR of the given parameter.
*/
private final SQLVAR getSQLVAR(int iVariable) throws Exception
	{ return(getSQLDA(true).sqlvar(iVariable)); }
//-----------------------------------------------------------------------------
// Public Member Function Definitions
//-----------------------------------------------------------------------------
/** FASParameterMetaData() is the class constructor. */
FASParameterMetaData(SQLDA sqlda) throws SQLException
	{
	super(LOGGER.TYPE.PARAMETERMETADATA);
	
	// The SQLDA is kept by reference and shared with its owner; close is the only shown method
	// that clears it.
	m_sqlda = sqlda;
	}
//.............................................................................
//-----------------------------------------------------------------------------
// Java Interface Public Member Function Definitions
//-----------------------------------------------------------------------------
/** close releases the SQLDA reference. */
final synchronized void close()
	{ m_sqlda = null; }
//.............................................................................
public final String getParameterClassName(int iParameter) throws SQLException
	{ throw SQLExceptionNotImplemented("getParameterClassName()"); }
//.............................................................................
public final int getParameterCount() throws SQLException
	{
	try	{
		// Non-strict lookup, so counting parameters after close gives 0 rather than "Statement is
		// closed".
		SQLDA	sqlda = getSQLDA(false);

		return(log(LOGGER.LEVEL.TRACE,"getParameterCount()",sqlda == null ? 0 : sqlda.getCount()));
		}
	catch(Exception e)
		{
		// The failure line carries only the method name, since no value was obtained.
		log(LOGGER.LEVEL.TRACE,"getParameterCount()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int getParameterMode(int iParameter) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"getParameterMode(" + iParameter + ")",java.sql.ParameterMetaData.parameterModeIn)); }
//.............................................................................
public final int getParameterType(int iParameter) throws SQLException
	{
	// The index goes straight to the SQLDA's sqlvar, so any range or base check on it is left to
	// SQLDA.
	try	{ return(log(LOGGER.LEVEL.TRACE,"getParameterType(" + iParameter + ")",getSQLVAR(iParameter).getSQLType())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getParameterType()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final String getParameterTypeName(int iParameter) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getParameterTypeName(" + iParameter + ")",getSQLVAR(iParameter).getTypeName())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getParameterTypeName()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int getPrecision(int iParameter) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getPrecision(" + iParameter + ")",getSQLVAR(iParameter).getPrecision())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getPrecision()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int getScale(int iParameter) throws SQLException
	{
	try	{ return(log(LOGGER.LEVEL.TRACE,"getScale(" + iParameter + ")",getSQLVAR(iParameter).getScale())); }
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"getScale()");

		throw SQLException(e);
		}
	}
//.............................................................................
public final int isNullable(int iParameter) throws SQLException
	{ return(log(LOGGER.LEVEL.TRACE,"isNullable(" + iParameter + ")",java.sql.ParameterMetaData.parameterNullableUnknown)); }
//.............................................................................
public final boolean isSigned(int iParameter) throws SQLException
	{
	boolean	bSigned;

	try	{
		// The switch is on the driver's own getType value, not the java.sql.Types code from
		// getSQLType; only the five listed types report signed and any other type reports false.
		switch(getSQLVAR(iParameter).getType())
			{
			case DECIMAL :
			case INTEGER :
			case SMALLINT :
			case REAL :
			case DOUBLE :
				bSigned = true;

				break;
			default :
				bSigned = false;
				break;
			}

		return(log(LOGGER.LEVEL.TRACE,"isSigned(" + iParameter + ")",bSigned));
		}
	catch(Exception e)
		{
		log(LOGGER.LEVEL.TRACE,"isSigned()");

		throw SQLException(e);
		}
	}
//.............................................................................
//-----------------------------------------------------------------------------
// Java Interface Public Wrapper Member Function Definitions
//-----------------------------------------------------------------------------
public final boolean isWrapperFor(Class<?> iface) throws SQLException
	{
	// True when iface is this class or a supertype or interface of it, e.g.
	// java.sql.ParameterMetaData gives true and java.sql.ResultSet gives false.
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

	// Class.cast returns this unchanged when it is an instance of iface and throws
	// ClassCastException otherwise, which is rethrown as a SQLException.
	try	{ return(iface.cast(this)); }
	catch(ClassCastException e)
		{ throw SQLException(e); }
	}
//.............................................................................
}
//=============================================================================
// END OF MODULE
//=============================================================================
