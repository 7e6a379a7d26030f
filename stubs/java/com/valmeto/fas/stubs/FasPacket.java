/*
 * Stands in for the FAS server's side of the packet layout: it reads the requests that the driver's
 * QueryValues.send writes (the 10-byte frame, the fixed header, the variable part from byte 115, the
 * SQLDA that packSqlda writes) and packs the responses that QueryValues.receive reads (the fixed
 * header, the variable part from byte 83, DATA_1/DATA_2, the SQLDA that unpackSqlda reads).
 */
package com.valmeto.fas.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FasPacket
{
	// command codes, as QueryValues sends them
	static final int API_QEND = 1;
	static final int API_COMMAND = 23;
	static final int API_EXECUTE = 24;
	static final int API_DESCRIBECOLUMNS = 27;
	static final int API_NUCLEUSFETCH = 35;
	static final int API_PREPARE = 52;
	static final int API_DESCRIBEPARAMETERS = 53;
	static final int API_SYNTAX = 54;
	static final int API_LOGIN = 55;
	static final int API_LOGOUT = 56;
	static final int API_CANCEL = 57;
	static final int API_SSAFETCH = 59;
	static final int API_CATALOG = 60;
	static final int API_GETDATA = 62;

	// control flags of the data blocks and SQLDAs
	static final byte CTL_RECEIVE_PTR_DATA = 0x01;
	static final byte CTL_RECEIVE_NON_PTR = 0x02;
	static final byte CTL_SEND_PTR_DATA = 0x08;
	static final byte CTL_SEND_NON_PTR = 0x10;
	static final byte CTL_SQLDA_MULTIROW_PACKET = 0x40;

	// data type codes on the wire
	static final int TYPE_SMALLINT = 1;
	static final int TYPE_INTEGER = 2;
	static final int TYPE_DOUBLE = 3;
	static final int TYPE_DATE = 4;
	static final int TYPE_CHAR = 6;
	static final int TYPE_TIME = 7;
	static final int TYPE_DECIMAL = 8;
	static final int TYPE_VARCHAR = 9;
	static final int TYPE_REAL = 15;
	static final int TYPE_BIGINT = 21;
	static final int TYPE_BLOB = 24;
	static final int TYPE_CLOB = 25;
	static final int TYPE_SSATIMESTAMP = 32;

	static final int INVALID_QUERYID = 10000;
	// the driver's own bounds: CHAR/VARCHAR lengths up to 4056, DECIMAL precision up to 127
	static final int MAX_LENGTH = 4056;
	static final int MAX_PRECISION = 127;
	static final byte NULL_MARKER = 0x7f;

	/** A column or parameter description: the SQLVAR that unpackSqlda builds. */
	static final class Column
	{
		final String m_szName;
		final int m_Type;
		final int m_Length;
		final boolean m_bNullable;

		Column(String szName, int Type, int Length, boolean bNullable)
		{
			m_szName = szName;
			m_Type = Type;
			m_Length = Length;
			m_bNullable = bNullable;
		}
	}

	/** A request as QueryValues.send writes it. */
	static final class Request
	{
		int m_Command;
		int m_QueryID;
		long m_Integer64;
		String m_szString1;
		byte[] m_Data1;		// DATA_1, or the catalog block of a CATALOG request
		int m_cbData2;		// DATA_2 size, or the size asked for
		Object[] m_Values;	// SQLDA_1 values (one row), null when no SQLDA_1 was sent
	}

	/** A response as QueryValues.receive reads it. */
	static final class Reply
	{
		int m_QueryID = INVALID_QUERYID;
		long m_Integer64 = 0;
		int m_Retcode = 0;
		String m_szError = null;
		int m_nParameters = 0;
		int m_nColumns = 0;
		int m_Timeout = 0;
		long m_nRows = 0;
		byte[] m_Data1 = null;
		byte[] m_Data2 = null;
		byte m_ControlSqlda1 = 0;
		byte[] m_Sqlda1 = null;
		byte m_ControlSqlda2 = 0;
		byte[] m_Sqlda2 = null;

		/** Answers with a column or parameter description as SQLDA_1. */
		void describe(List<Column> Columns)
		{
			m_ControlSqlda1 = CTL_RECEIVE_NON_PTR;
			m_Sqlda1 = packColumns(Columns, 0);
		}

		/** Where SQLDA_2 starts in the packet: the SQLDAs are aligned from the packet's first byte. */
		int sqlda2()
		{
			int Size = 83 + 32 + ( m_szError == null ? 0 : m_szError.getBytes(StandardCharsets.UTF_8).length ) + 1 + 2 + 2 + 1 + 4 + 8 + 4;
			if ( m_Data1 != null && m_Data1.length > 0 )
				Size = align8(Size) + m_Data1.length;
			if ( m_Data2 != null && m_Data2.length > 0 )
				Size = align8(Size) + m_Data2.length;
			return Size + ( m_Sqlda1 == null ? 0 : m_Sqlda1.length );
		}

		byte[] pack(int Command)
		{
			byte[] Error = m_szError == null ? new byte[0] : m_szError.getBytes(StandardCharsets.UTF_8);
			boolean bData1 = m_Data1 != null && m_Data1.length > 0;
			boolean bData2 = m_Data2 != null && m_Data2.length > 0;
			int Size = sqlda2();
			if ( m_Sqlda2 != null )
				Size += m_Sqlda2.length;
			ByteBuffer bb = ByteBuffer.allocate(Size).order(ByteOrder.LITTLE_ENDIAN);
			bb.putShort(0, (short)3);
			bb.putInt(2, Size - 10);
			bb.putShort(10, (short)4);
			bb.putShort(12, (short)m_QueryID);
			bb.putShort(14, (short)m_QueryID);
			bb.putShort(16, (short)Command);
			bb.putLong(18, m_Integer64);
			bb.putShort(30, (short)m_Retcode);
			if ( bData1 )
			{
				bb.putInt(54, m_Data1.length);
				bb.put(73, CTL_RECEIVE_PTR_DATA);
			}
			if ( bData2 )
			{
				bb.putInt(58, m_Data2.length);
				bb.put(74, CTL_RECEIVE_PTR_DATA);
			}
			if ( m_Sqlda1 != null )
				bb.put(75, m_ControlSqlda1);
			if ( m_Sqlda2 != null )
				bb.put(76, m_ControlSqlda2);
			bb.position(83 + 32);	// after the 32-byte warning field
			bb.put(Error).put((byte)0);
			bb.putShort((short)m_nParameters);
			bb.putShort((short)m_nColumns);
			bb.put((byte)0);	// DESCRIPTION
			bb.putInt(m_Timeout);
			bb.putLong(m_nRows);
			bb.putInt(0);
			if ( bData1 )
				bb.position(align8(bb.position())).put(m_Data1);
			if ( bData2 )
				bb.position(align8(bb.position())).put(m_Data2);
			if ( m_Sqlda1 != null )
				bb.put(m_Sqlda1);
			if ( m_Sqlda2 != null )
				bb.put(m_Sqlda2);
			return bb.array();
		}
	}

	static int align8(int i)
	{
		return ( i + 7 ) & ~7;
	}

	static boolean readFully(InputStream In, byte[] Bytes, int Offset, int Length) throws IOException
	{
		while ( Length > 0 )
		{
			int n = In.read(Bytes, Offset, Length);
			if ( n <= 0 )
				return false;
			Offset += n;
			Length -= n;
		}
		return true;
	}

	/** Reads one request; null when the client has gone at a packet boundary. */
	static Request read(InputStream In) throws IOException
	{
		byte[] Frame = new byte[10];
		if ( ! readFully(In, Frame, 0, 1) )
			return null;
		if ( ! readFully(In, Frame, 1, 9) )
			throw new EOFException();
		byte[] Bytes = Arrays.copyOf(Frame, 10 + ByteBuffer.wrap(Frame).order(ByteOrder.LITTLE_ENDIAN).getInt(2));
		if ( ! readFully(In, Bytes, 10, Bytes.length - 10) )
			throw new EOFException();
		ByteBuffer bb = ByteBuffer.wrap(Bytes).order(ByteOrder.LITTLE_ENDIAN);
		Request r = new Request();
		r.m_QueryID = bb.getShort(14);
		r.m_Command = bb.getShort(16);
		r.m_Integer64 = bb.getLong(18);
		r.m_cbData2 = bb.getInt(58);
		bb.position(115);
		if ( bb.getInt(34) == -1 )
			r.m_szString1 = getString(bb);
		if ( bb.getInt(38) == -1 )
			getString(bb);	// STRING_2 and STRING_3 (the login's user and node) are not used
		if ( bb.getInt(42) == -1 )
			getString(bb);
		if ( bb.getInt(62) == -1 )
		{
			r.m_Data1 = new byte[bb.getInt(54)];
			bb.position(align8(bb.position())).get(r.m_Data1);
		}
		if ( bb.getInt(66) == -1 )	// DATA_2 (the login's password block) is not used
			bb.position(align8(bb.position()) + r.m_cbData2);
		if ( bb.getInt(46) == -1 )
			getSqlda(bb, bb.get(75), r);
		return r;
	}

	static String getString(ByteBuffer bb)
	{
		int Start = bb.position();
		int End = Start;
		while ( bb.get(End) != 0 )
			End++;
		bb.position(End + 1);
		return new String(bb.array(), Start, End - Start, StandardCharsets.UTF_8);
	}

	/** Reads SQLDA_1 as packSqlda writes it: header, one SQLVAR each, then one row of values. */
	static void getSqlda(ByteBuffer bb, byte Control, Request r)
	{
		bb.getLong();
		bb.getInt();
		bb.getShort();
		int Count = bb.getShort();
		int[] Types = new int[Count];
		r.m_Values = new Object[Count];
		int[] Lengths = new int[Count];
		boolean[] Present = new boolean[Count];
		if ( ( Control & ( CTL_SEND_NON_PTR | CTL_SEND_PTR_DATA ) ) != 0 )
		{
			for ( int i = 0; i < Count; i++ )
			{
				Types[i] = bb.getShort();
				Lengths[i] = bb.getInt();
				Present[i] = bb.getInt() != 0;	// a missing SQLVAR is sent with column size 0
			}
		}
		if ( ( Control & CTL_SEND_PTR_DATA ) == 0 )
			return;
		for ( int i = 0; i < Count; i++ )
		{
			if ( ! Present[i] )
				continue;
			bb.position(align8(bb.position()));
			boolean bNull = bb.getShort() != 0;
			if ( bNull && ( Control & ( CTL_SQLDA_MULTIROW_PACKET | CTL_RECEIVE_PTR_DATA ) ) == 0 )
				continue;
			bb.position(align8(bb.position()));
			Object Value = null;
			switch ( Types[i] )
			{
			case TYPE_SMALLINT:
				Value = bb.getShort();
				break;
			case TYPE_INTEGER:
				Value = bb.getInt();
				break;
			case TYPE_BIGINT:
				Value = bb.getLong();
				break;
			case TYPE_REAL:
				Value = bb.getFloat();
				break;
			case TYPE_DOUBLE:
				Value = bb.getDouble();
				break;
			case TYPE_DATE:
				Value = LocalDate.of(bb.getShort(), bb.getShort(), bb.getShort());
				break;
			case TYPE_TIME:
				Value = LocalTime.of(bb.get(), bb.get(), bb.get());
				break;
			case TYPE_SSATIMESTAMP:	// the only TIMESTAMP form the stand-in describes
				{
					int Year = bb.getShort();
					int Month = bb.get(), Day = bb.get(), Hour = bb.get(), Minute = bb.get(), Second = bb.get();
					bb.get();
					Value = LocalDateTime.of(Year, Month, Day, Hour, Minute, Second, (int)( bb.getLong() / 1000 ));
				}
				break;
			case TYPE_DECIMAL:
				Value = new BigDecimal(getString(bb));
				break;
			case TYPE_CHAR:
				{
					byte[] Bytes = new byte[Lengths[i]];
					bb.get(Bytes);
					Value = new String(Bytes, StandardCharsets.UTF_8);
				}
				break;
			case TYPE_VARCHAR:
				{
					byte[] Bytes = new byte[bb.getShort()];
					bb.get(Bytes);
					Value = new String(Bytes, StandardCharsets.UTF_8);
				}
				break;
			default:	// NULL and VARBINARY carry no value
				break;
			}
			r.m_Values[i] = bNull ? null : Value;
		}
	}

	/** Packs the SQLDA header (nRows in RESULT_SIZE) and the column descriptions, as unpackSqlda reads them. */
	static byte[] packColumns(List<Column> Columns, int nRows)
	{
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(0).putInt(nRows).putShort((short)Columns.size()).putShort((short)Columns.size());
		Out.writeBytes(bb.array());
		for ( Column c : Columns )
		{
			bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			bb.putShort((short)( c.m_bNullable ? 2 : 3 )).putShort((short)c.m_Type).putInt(c.m_Length);
			Out.writeBytes(bb.array());
			putString(Out, c.m_szName);
		}
		return Out.toByteArray();
	}

	/** Writes a zero-terminated string; null is the lone 0x7f marker that QueryValues.fetch reads. */
	static void putString(ByteArrayOutputStream Out, String szValue)
	{
		if ( szValue == null )
			Out.write(NULL_MARKER);
		else
			Out.writeBytes(szValue.getBytes(StandardCharsets.UTF_8));
		Out.write(0);
	}

	/** The columns of an H2 result, described by their types on the wire. */
	static List<Column> columns(ResultSetMetaData Metadata) throws SQLException
	{
		List<Column> Columns = new ArrayList<>();
		for ( int i = 1; Metadata != null && i <= Metadata.getColumnCount(); i++ )
			Columns.add(column(Metadata.getColumnLabel(i), Metadata.getColumnType(i), Metadata.getPrecision(i), Metadata.getScale(i), Metadata.isNullable(i) != ResultSetMetaData.columnNoNulls));
		return Columns;
	}

	/** Describes a column or parameter of an H2 type (java.sql.Types) by its type on the wire. */
	static Column column(String szName, int SQLType, long Precision, int Scale, boolean bNullable)
	{
		switch ( SQLType )
		{
		case Types.BOOLEAN:
		case Types.BIT:
		case Types.TINYINT:
		case Types.SMALLINT:
			return new Column(szName, TYPE_SMALLINT, 0, bNullable);
		case Types.INTEGER:
			return new Column(szName, TYPE_INTEGER, 0, bNullable);
		case Types.BIGINT:
			return new Column(szName, TYPE_BIGINT, 0, bNullable);
		case Types.REAL:
			return new Column(szName, TYPE_REAL, 0, bNullable);
		case Types.FLOAT:
		case Types.DOUBLE:
			return new Column(szName, TYPE_DOUBLE, 0, bNullable);
		case Types.NUMERIC:
		case Types.DECIMAL:
			{
				int p = (int)Math.min(Precision, MAX_PRECISION);
				return new Column(szName, TYPE_DECIMAL, p << 8 | Math.max(0, Math.min(Scale, p)), bNullable);
			}
		case Types.DATE:
			return new Column(szName, TYPE_DATE, 0, bNullable);
		case Types.TIME:
			return new Column(szName, TYPE_TIME, 0, bNullable);
		case Types.TIMESTAMP:
			return new Column(szName, TYPE_SSATIMESTAMP, 16, bNullable);
		case Types.CHAR:
			return new Column(szName, TYPE_CHAR, (int)Math.min(Precision, MAX_LENGTH), bNullable);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return new Column(szName, TYPE_BLOB, 0, bNullable);
		case Types.CLOB:
		case Types.NCLOB:
			return new Column(szName, TYPE_CLOB, 0, bNullable);
		default:	// every other type travels as its text
			return new Column(szName, TYPE_VARCHAR, (int)Math.min(Math.max(Precision, 0), MAX_LENGTH), bNullable);
		}
	}

	/** The text of a value that SQLVAR.setString parses for the column's type; null for NULL. */
	static String value(ResultSet rs, int i, int Type) throws SQLException
	{
		switch ( Type )
		{
		case TYPE_SMALLINT:
			{
				short v = rs.getShort(i);
				return rs.wasNull() ? null : Short.toString(v);
			}
		case TYPE_INTEGER:
		case TYPE_BIGINT:
			{
				long v = rs.getLong(i);
				return rs.wasNull() ? null : Long.toString(v);
			}
		case TYPE_REAL:
			{
				float v = rs.getFloat(i);
				return rs.wasNull() ? null : Float.toString(v);
			}
		case TYPE_DOUBLE:
			{
				double v = rs.getDouble(i);
				return rs.wasNull() ? null : Double.toString(v);
			}
		case TYPE_DECIMAL:
			{
				BigDecimal v = rs.getBigDecimal(i);
				return v == null ? null : v.toPlainString();
			}
		case TYPE_DATE:
			{
				LocalDate v = rs.getObject(i, LocalDate.class);
				return v == null ? null : String.format("%04d-%02d-%02d", v.getYear(), v.getMonthValue(), v.getDayOfMonth());
			}
		case TYPE_TIME:
			{
				LocalTime v = rs.getObject(i, LocalTime.class);
				return v == null ? null : String.format("%02d:%02d:%02d", v.getHour(), v.getMinute(), v.getSecond());
			}
		case TYPE_SSATIMESTAMP:
			{
				LocalDateTime v = rs.getObject(i, LocalDateTime.class);
				return v == null ? null : String.format("%04d-%02d-%02d %02d:%02d:%02d.%09d", v.getYear(), v.getMonthValue(), v.getDayOfMonth(), v.getHour(), v.getMinute(), v.getSecond(), v.getNano());
			}
		default:
			return rs.getString(i);
		}
	}
}
