/*
 * Holds an array of SQLVAR column descriptors addressed by 1-based column number, with each SQLVAR
 * holding the per-row data for its column. Columns are sized up front with the int constructor and
 * then typed by sqlvar(column, type), appended one at a time with sqlvar(type), or copied from
 * another SQLDA. build then gives each column a data array with the requested row count. The typed
 * getters pass a column and row to the matching SQLVAR. Several static forms accept a null SQLDA
 * and return 0 or null.
 */
package com.valmeto.fas.jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

final class SQLDA
{
	/**
	 * Null until the array is sized or the first column is appended; getCount and getRows treat
	 * null as zero, while sqlvar lookups throw.
	 */
	private SQLVAR[] m_sqlvars=null;
	
	SQLDA()
	{
		m_sqlvars=null;
	}
	
	/**
	 * Slots start null until sqlvar(column, type) fills them; sqlvar(column) on an unfilled slot
	 * returns null rather than throwing.
	 */
	SQLDA(int p_nColumns) throws Exception
	{
		if (p_nColumns<1) throw new Exception ("Internal error: Invalid number of elements");
		m_sqlvars=new SQLVAR[p_nColumns];
	}
	
	/**
	 * A null or empty source gives a zero-length array, not null, so later lookups throw Column
	 * out of range instead of Operation not allowed.
	 */
	SQLDA(SQLDA p_SQLDA) throws Exception
	{
		m_sqlvars=new SQLVAR[getCount(p_SQLDA)];
		for (int nIndex=0;nIndex<m_sqlvars.length;nIndex++)
		{
			m_sqlvars[nIndex]=new SQLVAR(sqlvar(p_SQLDA, nIndex+1));
		}
	}
	
	SQLDA(SQLDA p_SQLDA, int p_nRows) throws Exception
	{
		this(p_SQLDA);
		build(p_nRows);
	}
	
	void build(int p_nRows) throws Exception
	{
		build(this, p_nRows);
	}
	
	/**
	 * If any column fails to allocate, including a null slot, every column is rebuilt with zero
	 * rows before the exception is rethrown.
	 */
	static void build(SQLDA p_SQLDA, int p_nRows) throws Exception
	{
		if (p_SQLDA==null) throw new Exception ("Internal error: null pointer");
		if (p_nRows<1) throw new Exception ("Internal error: Invalid number of rows: "+p_nRows);
		try
		{
			for (int nIndex=0;nIndex<getCount(p_SQLDA);nIndex++)	p_SQLDA.m_sqlvars[nIndex].buildDataArray(p_nRows);
		}
		catch (Exception e)
		{
			clear(p_SQLDA);
			throw e;
		}
	}
	
	void clear()
	{
		clear(this);
	}
	
	/**
	 * Null slots are skipped; an exception from a column ends the loop silently.
	 */
	static void clear(SQLDA p_SQLDA)
	{
		try
		{
			if (p_SQLDA!=null&&p_SQLDA.m_sqlvars!=null)
			{
				for (int nIndex=0;nIndex<p_SQLDA.m_sqlvars.length;nIndex++)
				{
					if (p_SQLDA.m_sqlvars[nIndex]!=null) p_SQLDA.m_sqlvars[nIndex].buildDataArray(0);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	boolean getBoolean(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getBoolean(p_nRow);
	}
	
	byte[] getBinary(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getBinary(p_nRow);
	}
	
	FASBlob getBlob(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getBlob(p_nRow);
	}
	
	byte getByte(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getByte(p_nRow);
	}
	
	FASClob getClob(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getClob(p_nRow);
	}
	
	int getCount() throws Exception
	{
		return getCount(this);
	}
	
	static int getCount(SQLDA p_SQLDA) throws Exception
	{
		return ((p_SQLDA==null||p_SQLDA.m_sqlvars==null)?0:p_SQLDA.m_sqlvars.length);
	}

	static Object getData(SQLDA p_SQLDA, int p_nColumn, int p_nRow) throws Exception
	{
		if (p_SQLDA==null) return null;
		SQLVAR sqlvar=sqlvar(p_SQLDA, p_nColumn);
		if (sqlvar==null) return null;
		return sqlvar.getValue(p_nRow);
	}
	
	Date getDate(int p_nColumn, int p_nRow, Calendar p_Calendar) throws Exception
	{
		return sqlvar(p_nColumn).getDate(p_nRow,p_Calendar);
	}
		
	double getDouble(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getDouble(p_nRow);
	}
	
	float getFloat(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getFloat(p_nRow);
	}
	
	String getFullTypeName(int p_nColumn) throws Exception
	{
		return getFullTypeName(this,p_nColumn);
	}
	
	/**
	 * CHAR and VARCHAR get their length appended and DECIMAL gets precision and scale. For
	 * example, a DECIMAL with precision 10 and scale 2 ends in (10,2); other types return the bare
	 * name. Loader writes this text as the column types of its CREATE TABLE DDL.
	 */
	static String getFullTypeName(SQLDA p_SQLDA, int p_nColumn) throws Exception
	{
		if (p_SQLDA==null) return null;
		SQLVAR sqlvar=sqlvar(p_SQLDA, p_nColumn);
		if (sqlvar==null) return null;
		
		String r_szTypeName=sqlvar.getTypeName();

		switch (sqlvar.getType())
		{
		case CHAR:
		case VARCHAR:
			return r_szTypeName+"("+sqlvar.getLength()+")";
		case DECIMAL:
			return r_szTypeName+"("+sqlvar.getPrecision()+","+sqlvar.getScale()+")";
		default:
			break;
		}
		return r_szTypeName;
	}
	
	int getInteger(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getInteger(p_nRow);
	}
	
	long getLong(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getLong(p_nRow);
	}
	
	boolean getNull(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getNull(p_nRow);
	}
	
	int getRows() throws Exception
	{
		return getRows(this);
	}
	
	/**
	 * Only the first column is measured, so all columns must have been built with the same row
	 * count, as build does.
	 */
	static int getRows(SQLDA p_SQLDA) throws Exception
	{
		return ((p_SQLDA==null||p_SQLDA.m_sqlvars==null||p_SQLDA.m_sqlvars.length==0||p_SQLDA.m_sqlvars[0]==null)?0:p_SQLDA.m_sqlvars[0].getDataArrayLength());
	}
	
	short getShort(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getShort(p_nRow);
	}
	
	String getString(int p_nColumn, int p_nRow) throws Exception
	{
		return sqlvar(p_nColumn).getString(p_nRow);
	}
	
	Time getTime(int p_nColumn, int p_nRow, Calendar p_Calendar) throws Exception
	{
		return sqlvar(p_nColumn).getTime(p_nRow, p_Calendar);
	}
	
	Timestamp getTimestamp(int p_nColumn, int p_nRow, Calendar p_Calendar) throws Exception
	{
		return sqlvar(p_nColumn).getTimestamp(p_nRow, p_Calendar);
	}
	
	String getName(int p_nColumn) throws Exception
	{
		return getName(this,p_nColumn);
	}
	
	static String getName(SQLDA p_SQLDA, int p_nColumn) throws Exception
	{
		if (p_SQLDA==null) return null;
		SQLVAR sqlvar=sqlvar(p_SQLDA, p_nColumn);
		if (sqlvar==null) return null;
		return sqlvar.getName();
	}
	
	/**
	 * Arrays.copyOf keeps the existing slots and adds one null slot at the end, which is then
	 * typed. For example, with two columns the array grows to length 3 and column 3 is created.
	 */
	SQLVAR sqlvar(SQLVAR.TYPE p_Type) throws Exception
	{
		if (m_sqlvars==null) m_sqlvars=new SQLVAR[1];
		else m_sqlvars=Arrays.copyOf(m_sqlvars, m_sqlvars.length+1);
		
		return sqlvar(m_sqlvars.length, p_Type);
	}
	
	SQLVAR sqlvar(int p_nColumn) throws Exception
	{
		return sqlvar(this, p_nColumn);
	}
	
	/**
	 * Column numbers run from 1 to the column count; 0 or a larger number throws, and an untyped
	 * slot comes back as null.
	 */
	static SQLVAR sqlvar(SQLDA p_SQLDA, int p_nColumn) throws Exception
	{
		if (p_SQLDA==null||p_SQLDA.m_sqlvars==null) throw new Exception ("Operation not allowed");
		if (p_nColumn<1||p_nColumn>p_SQLDA.m_sqlvars.length) throw new Exception ("Column out of range");
		return p_SQLDA.m_sqlvars[p_nColumn-1];
	}
	
	SQLVAR sqlvar(int p_nColumn, SQLVAR.TYPE p_Type) throws Exception
	{
		return sqlvar(this, p_nColumn, p_Type);
	}
	
	SQLVAR sqlvar(int p_nColumn, String p_szName, SQLVAR.TYPE p_Type, boolean p_bNullable) throws Exception
	{
		return sqlvar(p_nColumn, p_Type).setName(p_szName).setNullable(p_bNullable?1:0);
	}
	
	SQLVAR sqlvar(int p_nColumn, String p_szName, SQLVAR.TYPE p_Type, int p_nLength, boolean p_bNullable) throws Exception
	{
		return sqlvar(p_nColumn, p_szName, p_Type, p_bNullable).setLength(p_nLength);
	}
	
	SQLVAR sqlvar(int p_nColumn, String p_szName, SQLVAR.TYPE p_Type, int p_nPrecision, int p_nScale, boolean p_bNullable) throws Exception
	{
		return sqlvar(p_nColumn, p_szName, p_Type, p_bNullable).setPrecision(p_nPrecision).setScale(p_nScale);
	}
	
	/**
	 * The slot is replaced only when it is null or UNKNOWN, so a column that already has a type
	 * keeps it along with its settings, and p_Type is ignored.
	 */
	static SQLVAR sqlvar(SQLDA p_SQLDA, int p_nColumn, SQLVAR.TYPE p_Type) throws Exception
	{
		if (p_SQLDA==null||p_SQLDA.m_sqlvars==null) throw new Exception ("Operation not allowed");
		if (p_nColumn<1||p_nColumn>p_SQLDA.m_sqlvars.length) throw new Exception ("Column out of range");
		
		if (p_SQLDA.m_sqlvars[p_nColumn-1]==null||p_SQLDA.m_sqlvars[p_nColumn-1].getType()==SQLVAR.TYPE.UNKNOWN)
		{
			p_SQLDA.m_sqlvars[p_nColumn-1]=new SQLVAR(p_Type);
		}
		return p_SQLDA.m_sqlvars[p_nColumn-1];
	}
}
