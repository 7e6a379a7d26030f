/*
 * Describes one typed SQL value slot set: a TYPE tag, a name, nullability bits, a per-type length
 * word and an array of values addressed by 1-based position. Public setters turn Java values into
 * the stored form that the declared type expects, then hand off to a private make* helper that
 * checks the type and writes through makeValue, which grows the array on demand. Getters read
 * through getValue and convert the stored object to the requested Java type with a switch on the
 * tag. Metadata methods derive precision, scale, display width and JDBC Types codes from the tag
 * and m_sqllen. getLoadString renders a value as text, quoting it in comma-separated style when
 * asked.
 */
package com.valmeto.fas.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

final class SQLVAR
{
	/**
	 * The constructor accepts every value except UNKNOWN, which is only the field's initial value.
	 */
	enum TYPE { UNKNOWN, VARBINARY, BIGINT, NULL, CHAR, DECIMAL, INTEGER, SMALLINT, REAL, DOUBLE, VARCHAR, DATE, TIME, TIMESTAMP, BLOB, CLOB };
	/**
	 * The two low bits of m_sqlflags encode nullability; getNullable reads 3 as "no nulls", 2 as
	 * "nullable" and 0 or 1 as unknown.
	 */
	int FLAG_NULLABLE_MASK	= 0x0003;
	int FLAG_NULLABLE_YES	= 0x0002;
	int FLAG_NULLABLE_NO	= 0x0003;

	/**
	 * The switch only validates the tag, and UNKNOWN falls to the throw; every accepted type
	 * starts with no name, zero length and no data.
	 */
	SQLVAR(TYPE type) throws Exception
	{
		switch(type)
		{
		case NULL:
		case BLOB:
		case CHAR:
		case CLOB:
		case VARCHAR:
		case VARBINARY:
		case DECIMAL:
		case BIGINT:
		case INTEGER:
		case SMALLINT:
		case DOUBLE:
		case REAL:
		case DATE:
		case TIME:
		case TIMESTAMP:
			m_sqlname = null;
			m_sqltype = type;
			m_sqllen = 0;
			m_sqldata = null;
			break;
		default:
			throw new Exception("Invalid datatype: " + type);
		}
	}

	/**
	 * The length is applied only to CHAR, VARCHAR and VARBINARY; for any other type it is ignored
	 * and m_sqllen stays 0.
	 */
	SQLVAR(TYPE type, int length) throws Exception
	{
		this(type);
		if(type == TYPE.CHAR || type == TYPE.VARCHAR || type == TYPE.VARBINARY)
			setLength(length);
	}
	
	/**
	 * Precision and scale are packed into m_sqllen, and only for DECIMAL; other types ignore both
	 * arguments.
	 */
	SQLVAR(TYPE type, int precision, int scale) throws Exception
	{
		this(type);
		if(type == TYPE.DECIMAL)
		{
			setPrecision(precision);
			setScale(scale);
		}
	}
	
	/**
	 * Copies the tag, name, flags and length word, with TIMESTAMP lengths normalised by setLength.
	 * The data array reference itself is shared, so a write into an existing slot of either object
	 * shows in both until one of them reallocates in buildDataArray.
	 */
	SQLVAR(SQLVAR m) throws Exception
	{
		this(m.getType());
		setLength(m.getLength());
		setName(m.getName());
		m_sqlflags = m.m_sqlflags;
		m_sqldata = m.m_sqldata;
	}
	
	/**
	 * Each make* helper rejects a value whose kind does not match the declared type before it
	 * stores the value through makeValue, so public setters must convert first.
	 */
	private void makeBinary(int position, byte[] data) throws Exception
	{
		if(m_sqltype != TYPE.VARBINARY)
			throw new Exception("Data conversion not supported (BINARY)");
		makeValue(position, data);
	}

	private void makeBigint(int position, long data) throws Exception
	{
		if(m_sqltype != TYPE.BIGINT)
			throw new Exception("Data conversion not supported (BIGINT)");
		makeValue(position, new Long(data));
	}
	
	private void makeBlob(FASConnection c, FASStatement s, int position, String data) throws Exception
	{
		if(m_sqltype != TYPE.BLOB)
			throw new Exception("Data conversion not supported (BLOB)");
		makeValue(position, new FASBlob(c, s, data));
	}

	private void makeClob(FASConnection c, FASStatement s, int position, String data) throws Exception
	{
		if(m_sqltype != TYPE.CLOB)
			throw new Exception("Data conversion not supported (CLOB)");
		makeValue(position, new FASClob(c, s, data));
	}
	
	private void makeDecimal(int position, BigDecimal data) throws Exception
	{
		if(m_sqltype != TYPE.DECIMAL)
			throw new Exception("Data conversion not supported (DECIMAL)");
		makeValue(position, data);
	}
	
	private void makeDouble(int position, double data) throws Exception
	{
		if(m_sqltype != TYPE.DOUBLE)
			throw new Exception("Data conversion not supported (DOUBLE)");
		makeValue(position, new Double(data));
	}

	private void makeInteger(int position, int data) throws Exception
	{
		if(m_sqltype != TYPE.INTEGER)
			throw new Exception("Data conversion not supported (INTEGER)");
		makeValue(position, new Integer(data));
	}
	
	private void makeNull(int position) throws Exception
	{
		makeValue(position, null);
	}

	private void makeReal(int position, float data) throws Exception
	{
		if(m_sqltype != TYPE.REAL)
			throw new Exception("Data conversion not supported (REAL)");
		makeValue(position, new Float(data));
	}

	private void makeSmallint(int position, short data) throws Exception
	{
		if(m_sqltype != TYPE.SMALLINT)
			throw new Exception("Data conversion not supported (SMALLINT)");
		makeValue(position, new Short(data));
	}

	/**
	 * Besides storing the text, this keeps m_sqllen at the largest byte length seen, using the
	 * platform default charset; for example, storing "abc" and then "ab" leaves it at 3.
	 */
	private void makeString(int position, String data) throws Exception
	{
		if(m_sqltype != TYPE.CHAR && m_sqltype != TYPE.VARCHAR && m_sqltype != TYPE.DECIMAL)
			throw new Exception("Data conversion not supported (STRING)");
		makeValue(position, data);
		int l = data.getBytes().length;
		if(l > m_sqllen)
			m_sqllen = l;
	}

	private void makeTimestamp(int position, TIMESTAMP data) throws Exception
	{
		if(m_sqltype != TYPE.DATE && m_sqltype != TYPE.TIME && m_sqltype != TYPE.TIMESTAMP)
			throw new Exception("Data conversion not supported (DATETIME)");
		makeValue(position, data);
	}

	/**
	 * Positions are 1-based. A position past the end grows the array to exactly that size, so
	 * position 5 on a 2-slot array keeps slots 1 and 2, nulls slots 3 and 4, and stores at index
	 * 4.
	 */
	private void makeValue(int position, Object data) throws Exception
	{
		if(position < 1)
			throw new Exception("Internal error: Invalid position in dataset: " + position);
		if(m_sqldata == null || position > m_sqldata.length)
			buildDataArray(position);
		m_sqldata[position - 1] = data;
	}

	/**
	 * Resizes the value array to count slots and keeps existing values in the slots that remain,
	 * so shrinking from 5 to 3 keeps the first three. A count of 0 drops the array entirely.
	 */
	void buildDataArray(int count) throws Exception
	{
		if(count < 0)
			throw new Exception("Internal error: Invalid dataset elements count: " + count);
		else if(count == 0)
		{
			m_sqldata = null;
		}
		else
		{
			// A zero-length array is treated like no array at all and replaced with a fresh one.
			if(m_sqldata == null || m_sqldata.length < 1)
			{
				m_sqldata = new Object[count];
				for(int x = 0; x < count; x++)
					m_sqldata[x] = null;
			}
			else if(m_sqldata.length != count)
			{
				Object newdata[] = new Object[count];
				for(int x = 0; x < newdata.length; x++)
					newdata[x] = (x < m_sqldata.length) ? m_sqldata[x] : null;
				m_sqldata = newdata;
			}
		}
	}

	/**
	 * The position-less overloads here and below all act on position 1.
	 */
	byte[] getBinary() throws Exception
	{
		return getBinary(1);
	}

	byte[] getBinary(int position) throws Exception
	{
		switch(getType())
		{
		case VARBINARY:
			return (byte[])getValue(position);
		default:
			throw new Exception("Data conversion not supported (BINARY)");
		}		
	}
	
	FASBlob getBlob(int position) throws Exception
	{
		switch(getType())
		{
		case BLOB:
			return (FASBlob)getValue(position);
		default:
			throw new Exception("Data conversion not supported (BLOB)");
		}		
	}

	/**
	 * A string is false when it is null, empty or "0"; any other text, including "false", is true.
	 * Numbers are true when non-zero, but DECIMAL goes through getInteger and truncates, so 0.5
	 * gives false. An empty slot reads as 0 and so gives false.
	 */
	boolean getBoolean(int position) throws Exception
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			String s = getString(position);
			if(s == null || s.length() == 0 || getString(position).compareToIgnoreCase("0") == 0)
				return false;
			return true;
		case DECIMAL:
		case INTEGER:
		case SMALLINT:
			return (getInteger(position)) != 0;
		case BIGINT:
			return (getLong(position) != 0);
		case DOUBLE:
		case REAL:
			return (getDouble(position) != 0.0);
		default:
			throw new Exception("Data conversion not supported (BOOLEAN)");
		}		
	}

	/**
	 * An empty slot returns 0 before the type is checked, so unsupported types throw only when a
	 * value is present; the other numeric getters follow the same order. Numbers narrow by Java
	 * primitive rules, so an INTEGER 300 yields 44. Text is parsed by Byte.valueOf, which throws
	 * on out-of-range or non-numeric input.
	 */
	byte getByte(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return 0;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (Byte.valueOf((String)itm)).byteValue();
		case DECIMAL:
			return (((BigDecimal)itm).byteValue());
		case BIGINT:
			return (((Long)itm).byteValue());
		case INTEGER:
			return (((Integer)itm).byteValue());
		case SMALLINT:
			return (((Short)itm).byteValue());
		case DOUBLE:
			return (((Double)itm).byteValue());
		case REAL:
			return (((Float)itm).byteValue());
		default:
			throw new Exception("Data conversion not supported (BYTE)");
		}		
	}
	
	FASClob getClob(int position) throws Exception
	{
		switch(getType())
		{
		case CLOB:
			return (FASClob)getValue(position);
		default:
			throw new Exception("Data conversion not supported (CLOB)");
		}		
	}

	/**
	 * A NULL-typed variable exposes no data, so getValue returns null and getDataArrayLength
	 * returns 0 for it whatever the array holds.
	 */
	Object[] getDataArray()
	{
		return (getType() == TYPE.NULL) ? null : m_sqldata;
	}
	
	int getDataArrayLength()
	{
		Object[] data = getDataArray();
		return (data == null) ? 0 : data.length;
	}
	
	/**
	 * The Calendar argument is not consulted. The result comes from the first ten characters of
	 * the TIMESTAMP text form, parsed by Date.valueOf, and the time of day is dropped.
	 */
	Date getDate(int position, Calendar cal) throws Exception
	{
		switch(getType())
		{
		case DATE:
		case TIMESTAMP:
			TIMESTAMP timestamp = (TIMESTAMP)getValue(position);
			return ((timestamp == null) ? null : Date.valueOf(timestamp.toString(TYPE.TIMESTAMP, true).substring(0, 10)));
		default:
			throw new Exception("Data conversion not supported (DATE)");
		}		
	}

	/**
	 * The null check runs before the type switch, so an empty slot returns null even for a
	 * non-datetime type.
	 */
	TIMESTAMP getDatetime(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return null;
		switch(getType())
		{
		case DATE:
		case TIME:
		case TIMESTAMP:
			return (TIMESTAMP)itm;
		default:
			throw new Exception("Data conversion not supported (DATETIME)");
		}		
	}
	
	/**
	 * DOUBLE and REAL use the BigDecimal(double) constructor, which keeps the exact binary value,
	 * so a stored 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625.
	 */
	BigDecimal getDecimal(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return null;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (new BigDecimal((String)itm));
		case DECIMAL:
			return (BigDecimal)itm;
		case BIGINT:
			return (new BigDecimal(((Long)itm).longValue()));
		case INTEGER:
			return (new BigDecimal(((Integer)itm).intValue()));
		case SMALLINT:
			return (new BigDecimal(((Short)itm).shortValue()));
		case DOUBLE:
			return (new BigDecimal(((Double)itm).doubleValue()));
		case REAL:
			return (new BigDecimal(((Float)itm).floatValue()));
		default:
			throw new Exception("Data conversion not supported (LONG)");
		}		
	}
	
	/**
	 * Returns a display width in characters. VARBINARY counts two characters per byte. For
	 * DECIMAL, precision 10 with scale 0 gives 13, precision 10 with scale 2 gives 12, and a scale
	 * above the precision gives scale plus 3. NULL, BLOB and CLOB fall through with 0.
	 */
	int getDisplay()
	{
		int p, s, l = 0;
		
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			l = m_sqllen;
			break;
		case VARBINARY:
			l = (m_sqllen * 2);
			break;
		case DECIMAL:
			p = getPrecision();
			s = getScale();
			if(s == 0)
				l = p + 3;
			else if(s > p)
				l = s + 3;
			else
				l = p + 2;
			break;
		case BIGINT:
			l = 20;
			break;
		case INTEGER:
			l = 11;
			break;
		case SMALLINT:
			l = 6;
			break;
		case DOUBLE:
			l = 25;
			break;
		case REAL:
			l = 14;
			break;
		case DATE:
			l = 10;
			break;
		case TIME:
			l = 8;
			break;
		case TIMESTAMP:
			l = 26;
			break;
		}
		return l;			
	}

	/**
	 * Text is parsed with Double.valueOf, so malformed text throws NumberFormatException; an empty
	 * slot returns 0.0.
	 */
	double getDouble(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return 0.0;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (Double.valueOf((String)itm)).doubleValue();
		case DECIMAL:
			return (((BigDecimal)itm).doubleValue());
		case BIGINT:
			return (((Long)itm).doubleValue());
		case INTEGER:
			return (((Integer)itm).doubleValue());
		case SMALLINT:
			return (((Short)itm).doubleValue());
		case DOUBLE:
			return ((Double)itm).doubleValue();
		case REAL:
			return (((Float)itm).doubleValue());
		default:
			throw new Exception("Data conversion not supported (DOUBLE)");
		}		
	}
	
	float getFloat(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return (float)0.0;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (Float.valueOf((String)itm)).floatValue();
		case DECIMAL:
			return (((BigDecimal)itm).floatValue());
		case BIGINT:
			return (((Long)itm).floatValue());
		case INTEGER:
			return (((Integer)itm).floatValue());
		case SMALLINT:
			return (((Short)itm).floatValue());
		case DOUBLE:
			return (((Double)itm).floatValue());
		case REAL:
			return ((Float)itm).floatValue();
		default:
			throw new Exception("Data conversion not supported (FLOAT)");
		}		
	}
	
	/**
	 * For DECIMAL this returns the packed word rather than a byte count, so precision 10 with
	 * scale 2 gives 0x0A02, which is 2562. TIMESTAMP reports 12 only when exactly 12 is stored,
	 * and 16 otherwise, which matches what setLength keeps.
	 */
	int getLength()
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
		case VARBINARY:
		case DECIMAL:
			return m_sqllen;
		case TIMESTAMP:
			return (m_sqllen == 12) ? 12 : 16;
		default:
			return 0;
		}		
	}

	String getLoadString(boolean quote) throws Exception
	{
		return getLoadString(1, quote);
	}

	/**
	 * Produces the text written for a bulk load, and an empty slot yields null. DECIMAL is first
	 * rescaled to the declared scale with half-even rounding, so at scale 2 the value 2.345
	 * becomes 2.34 and 2.355 becomes 2.36. Datetime text comes from TIMESTAMP.toLoadString for the
	 * declared type.
	 */
	String getLoadString(int position, boolean quote) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return null;
		String s = null;
		String d = null;

		switch(getType())
		{
		case CHAR:
		case VARCHAR:
		case BIGINT:
		case INTEGER:
		case SMALLINT:
		case DOUBLE:
		case REAL:
			s = getString(position);
			break;
		case DECIMAL:
			BigDecimal b = (BigDecimal)itm;
			b = b.setScale(getScale(), BigDecimal.ROUND_HALF_EVEN);
			s = b.toString();
			break;
		case DATE:
		case TIME:
		case TIMESTAMP:
			s = ((TIMESTAMP)itm).toLoadString(getType());
			break;
		default:
			throw new Exception("Data not suppported for loading");
		}

		// Empty slots have already returned, so this is reached only when the conversion itself
		// produced no text.
		if(s == null)
			throw new Exception("Invalid load value: " + getString(position));
		if(quote)
		{
			// Embedded quotes are doubled before the wrapping test, so a"b becomes "a""b" with
			// surrounding quotes.
			d = s.replaceAll("\"", "\"\"");
			// Quote the field if it holds a separator, a quote or a line break
			if(d.contains(",") || d.contains("\"") || d.contains("\n"))
				d = ("\"" + d + "\"");
		}
		else
		{
			d = s;
		}
		return d;
	}

	/**
	 * Text is parsed with Integer.valueOf; fractional types truncate toward zero and a BIGINT
	 * keeps only its low 32 bits.
	 */
	int getInteger(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return 0;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (Integer.valueOf((String)itm)).intValue();
		case DECIMAL:
			return (((BigDecimal)itm).intValue());
		case BIGINT:
			return (((Long)itm).intValue());
		case INTEGER:
			return ((Integer)itm).intValue();
		case SMALLINT:
			return (((Short)itm).intValue());
		case DOUBLE:
			return (((Double)itm).intValue());
		case REAL:
			return (((Float)itm).intValue());
		default:
			throw new Exception("Data conversion not supported (INTEGER)");
		}		
	}

	/**
	 * The same conversion rules as getInteger apply here, widened to long; text must be a plain
	 * integer for Long.valueOf.
	 */
	long getLong(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return 0;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (Long.valueOf((String)itm)).longValue();
		case DECIMAL:
			return (((BigDecimal)itm).longValue());
		case BIGINT:
			return ((Long)itm).longValue();
		case INTEGER:
			return (((Integer)itm).longValue());
		case SMALLINT:
			return (((Short)itm).longValue());
		case DOUBLE:
			return (((Double)itm).longValue());
		case REAL:
			return (((Float)itm).longValue());
		default:
			throw new Exception("Data conversion not supported (LONG)");
		}		
	}

	String getName()
	{
		return m_sqlname;
	}

	boolean getNull(int position) throws Exception
	{
		return (getValue(position) == null);
	}

	/**
	 * The results match the JDBC ResultSetMetaData codes: 0 is no nulls, 1 is nullable and 2 is
	 * unknown. A new object has flags 0 and so reports 2.
	 */
	int getNullable()
	{
		if((m_sqlflags & FLAG_NULLABLE_MASK) == FLAG_NULLABLE_NO)
			return 0;
		else if((m_sqlflags & FLAG_NULLABLE_MASK) == FLAG_NULLABLE_YES)
			return 1;
		return 2;
	}

	/**
	 * Fixed-size types report constant precisions; CHAR, VARCHAR and VARBINARY report their byte
	 * length.
	 */
	int getPrecision()
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
		case VARBINARY:
			return m_sqllen;
		// For example, m_sqllen 0x0A02 yields precision 10.
		case DECIMAL:
			// DECIMAL keeps precision in the high byte and scale in the low byte of m_sqllen
			return ((m_sqllen >> 8) & 0xFF);
		case BIGINT:
			return 19;
		case INTEGER:
			return 10;
		case SMALLINT:
			return 5;
		case DOUBLE:
			return 14;
		case REAL:
			return 5;
		case DATE:
			return 8;
		case TIME:
			return 6;
		case TIMESTAMP:
			return 26;
		default:
			return 0;
		}		
	}

	/**
	 * The low byte of 0x0A02 gives scale 2. TIMESTAMP reports 12, the same number of fractional
	 * digits that setString pads to.
	 */
	int getScale()
	{
		switch(getType())
		{
		case DECIMAL:
			return (m_sqllen & 0xFF);
		case TIMESTAMP:
			return 12;
		default:
			return 0;
		}
	}
	
	/**
	 * The same conversion rules as getInteger apply here, narrowed to 16 bits, so an INTEGER 70000
	 * yields 4464.
	 */
	short getShort(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return 0;
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			return (Short.valueOf((String)itm)).shortValue();
		case DECIMAL:
			return (((BigDecimal)itm).shortValue());
		case BIGINT:
			return (((Long)itm).shortValue());
		case INTEGER:
			return (((Integer)itm).shortValue());
		case SMALLINT:
			return ((Short)itm).shortValue();
		case DOUBLE:
			return (((Double)itm).shortValue());
		case REAL:
			return (((Float)itm).shortValue());
		default:
			throw new Exception("Data conversion not supported (SHORT)");
		}		
	}

	/**
	 * Types that makeSQLType rejects, namely NULL and UNKNOWN, report Types.NULL instead of
	 * throwing.
	 */
	int getSQLType()
	{
		try
		{
			return makeSQLType(getType());			
		}
		catch(Exception e)
		{
			return Types.NULL;
		}
	}
	
	/**
	 * BLOB and CLOB return the identifier held by FASBlob or FASClob, not the content. Datetimes
	 * use TIMESTAMP.toString with the declared type.
	 */
	String getString(int position) throws Exception
	{
		Object itm = getValue(position);
		if(itm == null)
			return null;
		switch(getType())
		{
		case BLOB:
			return ((FASBlob)itm).getIdentifier();
		case CHAR:
		case VARCHAR:
			return (String)itm;
		case CLOB:
			return ((FASClob)itm).getIdentifier();
		case DECIMAL:
			return (((BigDecimal)itm).toString());
		case BIGINT:
			return (((Long)itm).toString());
		case INTEGER:
			return (((Integer)itm).toString());
		case SMALLINT:
			return (((Short)itm).toString());
		case DOUBLE:
			return (((Double)itm).toString());
		case REAL:
			return (((Float)itm).toString());
		case DATE:
		case TIME:
		case TIMESTAMP:
			return ((TIMESTAMP)itm).toString(getType(), true);
		default:
			throw new Exception("Data conversion not supported (STRING)");
		}		
	}

	/**
	 * Characters 11 to 18 of the timestamp text give hh:mm:ss, and fractional seconds are dropped;
	 * the Calendar argument is not consulted.
	 */
	Time getTime(int position, Calendar c) throws Exception
	{
		switch(getType())
		{
		case TIME:
		case TIMESTAMP:
			TIMESTAMP itm = (TIMESTAMP)getValue(position);
			return ((itm == null) ? null : Time.valueOf(itm.toString(TYPE.TIMESTAMP, true).substring(11, 19)));
		default:
			throw new Exception("Data conversion not supported (TIMESTAMP)");
		}		
	}

	/**
	 * The first 19 characters give the date and time to whole seconds, and nanoseconds come from
	 * picoseconds divided by 1000, so 123456789000 ps becomes 123456789 ns.
	 */
	Timestamp getTimestamp(int position, Calendar c) throws Exception
	{
		switch(getType())
		{
		case DATE:
		case TIME:
		case TIMESTAMP:
			TIMESTAMP itm = (TIMESTAMP)getValue(position);
			if(itm == null)
				return null;
			Timestamp t = Timestamp.valueOf(itm.toString(TYPE.TIMESTAMP, true).substring(0, 19));
			t.setNanos((int)(itm.getPicoseconds() / 1000));
			return t;
		default:
			throw new Exception("Data conversion not supported (TIMESTAMP)");
		}		
	}
	
	TYPE getType()
	{
		return m_sqltype;
	}
	
	String getTypeName()
	{
		return getTypeName(getType());
	}
		
	/**
	 * These names are not the enum names in every case: VARBINARY reports "BLOB", BIGINT reports
	 * "UNSIGNED" and DOUBLE reports "DOUBLE PRECISION".
	 */
	final static String getTypeName(TYPE type) 
	{
		switch(type)
		{
		case NULL:
			return new String("NULL");
		case BLOB:
			return new String("BLOB");
		case CHAR:
			return new String("CHAR"); 
		case CLOB:
			return new String("CLOB");
		case VARCHAR:
			return new String("VARCHAR"); 
		case VARBINARY:
			return new String("BLOB"); 
		case DECIMAL:
			return new String("DECIMAL");
		case BIGINT:
			return new String("UNSIGNED");
		case INTEGER:
			return new String("INTEGER");
		case SMALLINT:
			return new String("SMALLINT");
		case DOUBLE:
			return new String("DOUBLE PRECISION");
		case REAL:
			return new String("REAL");
		case DATE:
			return new String("DATE");
		case TIME:
			return new String("TIME");
		case TIMESTAMP:
			return new String("TIMESTAMP");
		default:
			return new String("UNKNOWN");
		}
	}

	/**
	 * Positions below 1 or past the end return null instead of throwing, so reads outside the
	 * stored range look like SQL NULL.
	 */
	Object getValue(int position)
	{
		Object data[] = getDataArray();
		return (position < 1 || (data == null) || (position > data.length)) ? null : data[position - 1];
	}

	/**
	 * Maps JDBC Types codes to TYPE. TINYINT widens to SMALLINT, and FLOAT and DOUBLE both map to
	 * DOUBLE, so a round trip through makeSQLType does not always return the original code.
	 * Unlisted codes throw.
	 */
	static TYPE makeDatabaseType(int type) throws Exception
	{
		switch(type)
		{
		case Types.TINYINT:
			return TYPE.SMALLINT;
		case Types.VARBINARY:
			return TYPE.VARBINARY;
		case Types.BIGINT:
			return TYPE.BIGINT;
		case Types.CHAR:
			return TYPE.CHAR;
		case Types.DECIMAL:
			return TYPE.DECIMAL;
		case Types.INTEGER:
			return TYPE.INTEGER;
		case Types.SMALLINT:
			return TYPE.SMALLINT; 
		case Types.DOUBLE:
		case Types.FLOAT:
			return TYPE.DOUBLE;
		case Types.REAL:
			return TYPE.REAL;
		case Types.VARCHAR:
			return TYPE.VARCHAR;
		case Types.DATE:
			return TYPE.DATE;
		case Types.TIME:
			return TYPE.TIME;
		case Types.TIMESTAMP:
			return TYPE.TIMESTAMP;
		case Types.BLOB:
			return TYPE.BLOB;
		case Types.CLOB:
			return TYPE.CLOB;
		default:
			throw new Exception("Type unknown or not supported");
		}
	}

	/**
	 * This is the reverse mapping; NULL and UNKNOWN have no JDBC code here and throw.
	 */
	static int makeSQLType(TYPE type) throws Exception
	{
		switch(type)
		{
		case BLOB:
			return Types.BLOB;
		case CHAR:
			return Types.CHAR; 
		case CLOB:
			return Types.CLOB;
		case VARCHAR:
			return Types.VARCHAR; 
		case VARBINARY:
			return Types.VARBINARY; 
		case DECIMAL:
			return Types.DECIMAL;
		case BIGINT:
			return Types.BIGINT;
		case INTEGER:
			return Types.INTEGER;
		case SMALLINT:
			return Types.SMALLINT;
		case DOUBLE:
			return Types.DOUBLE;
		case REAL:
			return Types.REAL;
		case DATE:
			return Types.DATE;
		case TIME:
			return Types.TIME;
		case TIMESTAMP:
			return Types.TIMESTAMP;
		default:
			throw new Exception("Type unknown or not supported");
		}
	}
	
	void setBinary(byte[] data) throws Exception
	{
		setBinary(1, data);
	}

	void setBinary(int position, byte[] data) throws Exception
	{
		switch(getType())
		{
		case VARBINARY:
			makeBinary(position, data);
			break;
		default:
			throw new Exception("Conversion not supported (BINARY)");
		}		
	}

	/**
	 * A BLOB or a CLOB slot accepts the object as given, with no conversion.
	 */
	void setBlob(int position, FASBlob data) throws Exception
	{
		switch(getType())
		{
		case BLOB:
		case CLOB:
			makeValue(position, data);
			break;
		default:
			throw new Exception("Conversion not supported (BLOB)");
		}		
	}

	void setClob(int position, FASClob data) throws Exception
	{
		switch(getType())
		{
		case BLOB:
		case CLOB:
			makeValue(position, data);
			break;
		default:
			throw new Exception("Conversion not supported (CLOB)");
		}		
	}
	
	void setDecimal(BigDecimal data) throws Exception
	{
		setDecimal(1, data);
	}

	/**
	 * CHAR and VARCHAR store the BigDecimal text through makeString, which also widens m_sqllen.
	 */
	void setDecimal(int position, BigDecimal data) throws Exception
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			makeString(position, data.toString());
			break;
		case DECIMAL:
			makeDecimal(position, data);
			break;
		default:
			throw new Exception("Conversion not supported (DECIMAL)");
		}		
	}
	
	void setFlags(int flags) throws Exception
	{
		m_sqlflags = 0;
	}
	
	void setFloat(double data) throws Exception
	{
		setFloat(1, data);
	}

	/**
	 * Narrowing casts truncate toward zero, so 3.9 stores 3 in an INTEGER. SMALLINT converts
	 * through int and then short, so 70000.0 becomes 70000 and then 4464. DECIMAL keeps the exact
	 * binary value of the double.
	 */
	void setFloat(int position, double data) throws Exception
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			makeString(position, Double.toString(data));
			break;
		case DECIMAL:
			makeDecimal(position, new BigDecimal(data));
			break;
		case BIGINT:
			makeBigint(position, (long)data);
			break;
		case INTEGER:
			makeInteger(position, (int)data);
			break;
		case SMALLINT:
			makeSmallint(position, (short)(int)data);
			break;
		case DOUBLE:
			makeDouble(position, data);
			break;
		case REAL:
			makeReal(position, (float)data);
			break;
		default:
			throw new Exception("Conversion not supported (FLOAT)");
		}		
	}
	
	void setInteger(long data) throws Exception
	{
		setInteger(1, data);
	}

	/**
	 * Casts to INTEGER and SMALLINT keep only the low bits, so 2147483648 becomes -2147483648 in
	 * an INTEGER. DOUBLE and REAL receive the long by implicit widening.
	 */
	void setInteger(int position, long data) throws Exception
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			makeString(position, Long.toString(data));
			break;
		case DECIMAL:
			makeDecimal(position, new BigDecimal(data));
			break;
		case BIGINT:
			makeBigint(position, data);
			break;
		case INTEGER:
			makeInteger(position, (int)data);
			break;
		case SMALLINT:
			makeSmallint(position, (short)data);
			break;
		case DOUBLE:
			makeDouble(position, data);
			break;
		case REAL:
			makeReal(position, data);
			break;
		default:
			throw new Exception("Conversion not supported (INTEGER)");
		}		
	}

	/**
	 * For DECIMAL this overwrites the packed precision and scale in one step. TIMESTAMP keeps 12
	 * only when given 12 and otherwise stores 16, and all other types reset to 0.
	 */
	SQLVAR setLength(int length) throws Exception
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
		case VARBINARY:
		case DECIMAL:
			m_sqllen = length;
			break;
		case TIMESTAMP:
			m_sqllen = ((length == 12) ? 12 : 16);
			break;
		default:
			m_sqllen = 0;			
		}
		return this;
	}	
	
	SQLVAR setName(String name) throws Exception
	{
		m_sqlname = (name == null) ? null : new String(name);
		return this;
	}
	
	void setNull() throws Exception
	{
		setNull(1);
	}

	void setNull(int position) throws Exception
	{
		makeNull(position);
	}

	SQLVAR setNullable(boolean nullable)
	{
		return setNullable(nullable ? 1 : 0);
	}

	/**
	 * Clears both nullability bits before setting them. Any value other than 0 or 1 leaves them
	 * clear, which getNullable reports as unknown.
	 */
	SQLVAR setNullable(int nullable)
	{
		m_sqlflags &= ~FLAG_NULLABLE_MASK;
		if(nullable == 0)
			m_sqlflags |= FLAG_NULLABLE_NO;
		else if(nullable == 1)
			m_sqlflags |= FLAG_NULLABLE_YES;
		return this;
	}
	
	/**
	 * Keeps the scale in the low byte and puts p into the high byte, masked to 8 bits, so a
	 * precision of 300 is stored as 44. For any type other than DECIMAL, the length word is reset
	 * to 0.
	 */
	SQLVAR setPrecision(int p) throws Exception
	{
		switch(getType())
		{
		case DECIMAL:
			m_sqllen &= 0xFF;
			m_sqllen |= ((p << 8) & 0xFF00);
			break;
		default:
			m_sqllen = 0;			
		}
		return this;
	}
	
	/**
	 * Keeps the precision in the high byte and stores only the low 8 bits of s.
	 */
	SQLVAR setScale(int s) throws Exception
	{
		switch(getType())
		{
		case DECIMAL:
			m_sqllen &= 0xFF00;
			m_sqllen |= (s & 0xFF);
			break;
		default:
			m_sqllen = 0;			
		}
		return this;
	}

	void setString(String data) throws Exception
	{
		setString(1, data);
	}

	void setString(int position, String data) throws Exception
	{
		setString(null, null, position, data);
	}

	/**
	 * The connection and statement are used only to build FASBlob or FASClob, and the shorter
	 * overloads pass null for both. Numeric text is parsed strictly and throws
	 * NumberFormatException when malformed; only DECIMAL input is trimmed first.
	 */
	void setString(FASConnection c, FASStatement s, int position, String data) throws Exception
	{
		switch(getType())
		{
		case BLOB:
			makeBlob(c, s, position, data);
			break;
		case CHAR:
		case VARCHAR:
			makeString(position, data);
			break;
		case CLOB:
			makeClob(c, s, position, data);
			break;
		case DECIMAL:
			makeDecimal(position, new BigDecimal(data.trim()));
			break;
		case BIGINT:
			makeBigint(position, Long.parseLong(data));
			break;
		case INTEGER:
			makeInteger(position, Integer.parseInt(data));
			break;
		case SMALLINT:
			makeSmallint(position, Short.parseShort(data));
			break;
		case DOUBLE:
			makeDouble(position, Double.parseDouble(data));
			break;
		case REAL:
			makeReal(position, Float.parseFloat(data));
			break;
		case DATE:
			{
				int y = 0, m = 0, d = 0;
				// A limit of -1 keeps empty trailing fields, so text without exactly two dashes
				// stores NULL, while a part that is present but empty throws from parseInt.
				String a[] = data.split("-", -1);
				if(a == null || a.length != 3)
					makeNull(position);
				else
				{
					y = Integer.parseInt(a[0]);
					m = Integer.parseInt(a[1]);
					d = Integer.parseInt(a[2]);
					makeTimestamp(position, new TIMESTAMP(y, m, d, 0, 0, 0, 0L, true));
				}
			}
			break;
		case TIME:
			{
				int h = 0, n = 0, sec = 0;
				// Text without exactly two colons stores NULL instead of throwing.
				String a[] = data.split(":", -1);
				if(a == null || a.length != 3)
					makeNull(position);
				else
				{
					h = Integer.parseInt(a[0]);
					n = Integer.parseInt(a[1]);
					sec = Integer.parseInt(a[2]);
					makeTimestamp(position, new TIMESTAMP(0, 0, 0, h, n, sec, 0L, true));
				}
			}
			break;
		case TIMESTAMP:
			{
				int y = 0, m = 0, d = 0, h = 0, n = 0, sec = 0, l;
				long p = 0;
				// The first 19 characters must hold the date and time and are split on dash,
				// colon, space or dot into six fields. The fraction starts at index 20, after the
				// separator. Text shorter than 19 characters throws from substring.
				String f = data.substring(0, 19);
				String sp = (data.length() > 20) ? data.substring(20) : null;
				String a[] = f.split("[-: \\.]", -1);
				if(a == null || a.length != 6)
					makeNull(position);
				else
				{
					y = Integer.parseInt(a[0]);
					m = Integer.parseInt(a[1]);
					d = Integer.parseInt(a[2]);
					h = Integer.parseInt(a[3]);
					n = Integer.parseInt(a[4]);
					sec = Integer.parseInt(a[5]);
					if(sp != null)
					{
						// Scale the fractional seconds to picoseconds
						p = Long.parseLong(sp);
						// A fraction of "5" becomes 500000000000 ps (half a second), and "123"
						// becomes 123000000000 ps.
						l = sp.length();
						while(l < 12)
						{
							p *= 10;
							l++;
						}
					}
					makeTimestamp(position, new TIMESTAMP(y, m, d, h, n, sec, p, true));
				}
			}
			break;
		default:
			throw new Exception("Conversion not supported (STRING)");
		}		
	}
	
	void setTimestamp(TIMESTAMP data) throws Exception
	{
		setTimestamp(1, data);
	}

	/**
	 * CHAR and VARCHAR store the result of TIMESTAMP's no-argument toString and widen m_sqllen to
	 * match.
	 */
	void setTimestamp(int position, TIMESTAMP data) throws Exception
	{
		switch(getType())
		{
		case CHAR:
		case VARCHAR:
			makeString(position, data.toString());
			break;
		case DATE:
		case TIME:
		case TIMESTAMP:
			makeTimestamp(position, data);
			break;
		default:
			throw new Exception("Conversion not supported (TIMESTAMP)");
		}		
	}
	
	/**
	 * Only the tag changes; stored values and m_sqllen stay as they are, and the getters cast
	 * stored objects by the new tag.
	 */
	SQLVAR setType(TYPE type) throws Exception
	{
		m_sqltype = type;
		return this;
	}
	
	private String m_sqlname = null;
	private int m_sqlflags = 0;
	private TYPE m_sqltype = TYPE.UNKNOWN;
	/**
	 * Holds the byte length for CHAR, VARCHAR and VARBINARY, precision and scale packed as high
	 * and low bytes for DECIMAL, 12 or 16 for TIMESTAMP, and 0 for other types.
	 */
	private int m_sqllen = 0;
	/**
	 * Slot i-1 holds position i. Depending on the tag, an element is a String, BigDecimal, Long,
	 * Integer, Short, Double, Float, byte[], TIMESTAMP, FASBlob or FASClob, and null stands for
	 * SQL NULL.
	 */
	private Object m_sqldata[] = null;
}
