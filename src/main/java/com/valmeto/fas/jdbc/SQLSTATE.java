/*
 * Plain holder for an SQLSTATE code and its diagnostic details, such as constraint, schema, table,
 * column, routine and message; each field starts null.
 */
package com.valmeto.fas.jdbc;

final class SQLSTATE
{
	String m_szSQLState=null;
	String m_szConstraintSchema=null;
	String m_szConstraint=null;
	String m_szDomainSchema=null;
	String m_szDomain=null;
	String m_szTriggerSchema=null;
	String m_szTrigger=null;
	String m_szAuthorization=null;
	String m_szSchema=null;
	String m_szTable=null;
	String m_szColumn=null;
	String m_szCursor=null;
	String m_szRoutineSchema=null;
	String m_szRoutine=null;
	String m_szMessage=null;
	String m_szParameter=null;
	String m_szDatabase=null;
}
