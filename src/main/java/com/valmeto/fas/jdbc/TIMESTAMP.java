/*
 * Converts between JDBC date, time and timestamp values and a set of calendar fields held in UTC
 * plus a picosecond fraction, and renders those fields as text. Every constructor ends in set,
 * which, when told the fields are local, parses them in the default zone and re-reads them in UTC
 * before storing; the constructors taking a java.sql value pass true and store what their calendar
 * reads. Rendering runs the other way: toString formats the stored fields, parses them back as UTC
 * and prints them in the default zone, while toLoadString and toFileString print the stored fields
 * with no zone change. The static format getters lazily build shared templates and hand out
 * clones.
 */
package com.valmeto.fas.jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds a date and time in UTC fields, with the fraction of a second kept as picoseconds (1 ms =
 * 1,000,000,000 ps). The time zones and formatters are created once and then shared by every
 * instance; each use gets its own copy of a formatter, as a formatter is not thread-safe.
 */
final class TIMESTAMP {
	/**
	 * getTimeZone fills both zones on first request and keeps them, so the default zone is read
	 * once and later changes to the JVM default are not picked up here.
	 */
	private static TimeZone M_TimeZone = null;
	private static TimeZone M_TimeZoneUTC = null;
	/**
	 * Templates, each built once with its zone by a synchronized getter and afterwards only
	 * cloned.
	 */
	private static DateFormat M_DateFormat = null;
	private static DateFormat M_TimeFormat = null;
	private static DateFormat M_TimeFormatUTC = null;
	private static DateFormat M_TimestampFormat = null;
	private static DateFormat M_TimestampFormatUTC = null;
	private int m_Year;
	/**
	 * Month is 1-based: every read of Calendar.MONTH adds 1 before storing.
	 */
	private int m_Month;
	private int m_Day;
	private int m_Hour;
	private int m_Minute;
	private int m_Second;
	/**
	 * Fraction of the second; the constructors give values below 1,000,000,000,000, which fits the
	 * 12 digits printed by toLoadString and toString.
	 */
	private long m_Picoseconds;

	/**
	 * Callers get the same shared zone object each time, not a copy; the UTC zone uses the GMT id.
	 */
	static TimeZone getTimeZone(boolean p_UTC) throws Exception {
		TimeZone t_TimeZone = null;

		if (p_UTC) {
			if (null == M_TimeZoneUTC) {
				M_TimeZoneUTC = TimeZone.getTimeZone("GMT");
			}

			t_TimeZone = M_TimeZoneUTC;
		} else {
			if (null == M_TimeZone) {
				M_TimeZone = TimeZone.getDefault();
			}

			t_TimeZone = M_TimeZone;
		}

		return t_TimeZone;
	}

	/**
	 * Only true picks the UTC zone; false leaves t_TimeZone null and falls through to a calendar
	 * in the default zone. Each call returns a new calendar, so callers may change it freely.
	 */
	static Calendar getCalendar(boolean p_UTC) throws Exception {
		TimeZone t_TimeZone = null;

		if (p_UTC)
			t_TimeZone = getTimeZone(true);

		if (null != t_TimeZone) {
			return java.util.Calendar.getInstance(t_TimeZone);
		}

		return java.util.Calendar.getInstance();
	}

	static String getDateFormat() {
		return "yyyy-MM-dd";
	}

	static synchronized DateFormat getDateFormat(boolean p_UTC) throws Exception {
		if (null == M_DateFormat) {
			M_DateFormat = new SimpleDateFormat(getDateFormat());
			M_DateFormat.setTimeZone(getTimeZone(true));
		}

		return (DateFormat)M_DateFormat.clone();
	}

	static String getTimeFormat() {
		return "HH:mm:ss";
	}

	/**
	 * Builds the UTC or default-zone template once under the class lock and returns a clone, so
	 * each caller parses and formats without sharing formatter state.
	 */
	static synchronized DateFormat getTimeFormat(boolean p_UTC) throws Exception {
		DateFormat t_TimeFormat = null;

		if (p_UTC) {
			if (null == M_TimeFormatUTC) {
				M_TimeFormatUTC = new SimpleDateFormat(getTimeFormat());
				M_TimeFormatUTC.setTimeZone(getTimeZone(true));
			}

			t_TimeFormat = M_TimeFormatUTC;
		} else {
			if (null == M_TimeFormat) {
				M_TimeFormat = new SimpleDateFormat(getTimeFormat());
				M_TimeFormat.setTimeZone(getTimeZone(false));
			}

			t_TimeFormat = M_TimeFormat;
		}

		return (DateFormat)t_TimeFormat.clone();
	}

	static String getTimestampFormat() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	/**
	 * Same scheme as getTimeFormat, with the full date-and-time pattern.
	 */
	static synchronized DateFormat getTimestampFormat(boolean p_UTC) throws Exception {
		DateFormat t_TimestampFormat = null;

		if (p_UTC) {
			if (null == M_TimestampFormatUTC) {
				M_TimestampFormatUTC = new SimpleDateFormat(getTimestampFormat());
				M_TimestampFormatUTC.setTimeZone(getTimeZone(true));
			}

			t_TimestampFormat = M_TimestampFormatUTC;
		} else {
			if (null == M_TimestampFormat) {
				M_TimestampFormat = new SimpleDateFormat(getTimestampFormat());
				M_TimestampFormat.setTimeZone(getTimeZone(false));
			}

			t_TimestampFormat = M_TimestampFormat;
		}

		return (DateFormat)t_TimestampFormat.clone();
	}

	/**
	 * Shows the current moment in local time through toString; any failure yields an empty string
	 * instead of an exception.
	 */
	static String Now() {
		String t_Now = "";

		try {
			t_Now = new TIMESTAMP().toString();
		} catch (Exception p_Exception) {
		}

		return t_Now;
	}

	/**
	 * Reads the clock in the default zone and passes false so set converts to UTC; milliseconds
	 * scale by 10^9, e.g. 250 ms gives 250,000,000,000 ps.
	 */
	TIMESTAMP() throws Exception {
		Calendar t_Calendar = java.util.Calendar.getInstance();

		set(t_Calendar.get(Calendar.YEAR), t_Calendar.get(Calendar.MONTH) + 1, t_Calendar.get(Calendar.DAY_OF_MONTH), t_Calendar.get(Calendar.HOUR_OF_DAY), t_Calendar.get(Calendar.MINUTE), t_Calendar.get(Calendar.SECOND),
				t_Calendar.get(Calendar.MILLISECOND) * 1000000000L, false);
	}

	/**
	 * The source fields are already UTC, so true makes set store them unchanged.
	 */
	TIMESTAMP(TIMESTAMP p_Stamp) throws Exception {
		set(p_Stamp.getYear(), p_Stamp.getMonth(), p_Stamp.getDay(), p_Stamp.getHour(), p_Stamp.getMinute(), p_Stamp.getSecond(), p_Stamp.getPicoseconds(), true);
	}

	TIMESTAMP(int p_Year, int p_Month, int p_Day, int p_Hour, int p_Minute, int p_Second, long p_Picoseconds, boolean p_UTC) throws Exception {
		set(p_Year, p_Month, p_Day, p_Hour, p_Minute, p_Second, p_Picoseconds, p_UTC);
	}

	TIMESTAMP(java.sql.Date p_Date, boolean p_UTC) throws Exception {
		this(p_Date, null, p_UTC);
	}

	/**
	 * Only the calendar date is kept and the time is zeroed. The fields are stored as given,
	 * without conversion, whatever p_UTC says; a date without a calendar is read in the default zone.
	 */
	TIMESTAMP(Date p_Date, Calendar p_Calendar, boolean p_UTC) throws Exception {
		if (null == p_Calendar) {
			p_Calendar = getCalendar(false);
		}

		// setTime changes a caller-supplied calendar as a side effect.
		p_Calendar.setTime(p_Date);

		set(p_Calendar.get(Calendar.YEAR), p_Calendar.get(Calendar.MONTH) + 1, p_Calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0, true);
	}

	TIMESTAMP(java.sql.Time p_Time, boolean p_UTC) throws Exception {
		this(p_Time, null, p_UTC);
	}

	/**
	 * The year, month and day come from the calendar before it is set to p_Time. With a fresh
	 * calendar that is today's date. The fields are stored as given, without conversion, whatever
	 * p_UTC says; a time without a calendar is read in the default zone.
	 */
	TIMESTAMP(Time p_Time, Calendar p_Calendar, boolean p_UTC) throws Exception {
		if (null == p_Calendar) {
			p_Calendar = getCalendar(false);
		}

		int t_Year = p_Calendar.get(Calendar.YEAR);
		int t_Month = p_Calendar.get(Calendar.MONTH) + 1;
		int t_Day = p_Calendar.get(Calendar.DAY_OF_MONTH);

		// Must follow the three reads above; after this the calendar's date fields belong to
		// p_Time.
		p_Calendar.setTime(p_Time);

		set(t_Year, t_Month, t_Day, p_Calendar.get(Calendar.HOUR_OF_DAY), p_Calendar.get(Calendar.MINUTE), p_Calendar.get(Calendar.SECOND), 0, true);
	}

	TIMESTAMP(java.sql.Timestamp p_Stamp, boolean p_UTC) throws Exception {
		this(p_Stamp, null, p_UTC);
	}

	/**
	 * Nanoseconds become picoseconds here (500,000,000 ns gives 500,000,000,000 ps). The fraction
	 * comes from getNanos(), not from the calendar. The fields are stored as given, without
	 * conversion, whatever p_UTC says; a timestamp without a calendar is read in the default zone.
	 */
	TIMESTAMP(Timestamp p_Stamp, Calendar p_Calendar, boolean p_UTC) throws Exception {
		if (null == p_Calendar) {
			p_Calendar = getCalendar(false);
		}

		// Only whole seconds are read from the calendar; the fraction comes from getNanos below.
		p_Calendar.setTime(p_Stamp);

		set(p_Calendar.get(Calendar.YEAR), p_Calendar.get(Calendar.MONTH) + 1, p_Calendar.get(Calendar.DAY_OF_MONTH), p_Calendar.get(Calendar.HOUR_OF_DAY), p_Calendar.get(Calendar.MINUTE), p_Calendar.get(Calendar.SECOND),
				p_Stamp.getNanos() * 1000L, true);
	}

	int getYear() {
		return m_Year;
	}

	int getMonth() {
		return m_Month;
	}

	int getDay() {
		return m_Day;
	}

	int getHour() {
		return m_Hour;
	}

	int getMinute() {
		return m_Minute;
	}

	int getSecond() {
		return m_Second;
	}

	long getPicoseconds() {
		return m_Picoseconds;
	}

	void set(int p_Year, int p_Month, int p_Day, int p_Hour, int p_Minute, int p_Second, long p_Picoseconds, boolean p_UTC) throws Exception {
		// local time fields are converted to UTC before being stored
		if (!p_UTC) {
			// A year of 0 marks a time-only value: only hour, minute and second are converted, and
			// the date fields are stored as passed.
			if (0 == p_Year) {
				Calendar t_Calendar = getCalendar(true);
				java.util.Date t_Time;

				// The time-only text is parsed in the default zone and re-read in UTC, and any day
				// carried over is dropped; in a zone two hours ahead, 01:30:00 becomes 23:30:00.
				t_Time = getTimeFormat(false).parse(String.format("%02d:%02d:%02d", p_Hour, p_Minute, p_Second));

				t_Calendar.setTime(t_Time);

				p_Hour = t_Calendar.get(Calendar.HOUR_OF_DAY);
				p_Minute = t_Calendar.get(Calendar.MINUTE);
				p_Second = t_Calendar.get(Calendar.SECOND);
			} else {
				Calendar t_Calendar = getCalendar(true);
				java.util.Date t_Timestamp;

				// The full local date and time is parsed in the default zone and re-read in UTC,
				// so the date can move: 00:30 on the first of a month in a zone one hour ahead
				// becomes 23:30 on the last day of the previous month. Picoseconds pass through
				// untouched.
				t_Timestamp = getTimestampFormat(false).parse(String.format("%04d-%02d-%02d %02d:%02d:%02d", p_Year, p_Month, p_Day, p_Hour, p_Minute, p_Second));

				t_Calendar.setTime(t_Timestamp);

				p_Year = t_Calendar.get(Calendar.YEAR);
				p_Month = t_Calendar.get(Calendar.MONTH) + 1;
				p_Day = t_Calendar.get(Calendar.DAY_OF_MONTH);
				p_Hour = t_Calendar.get(Calendar.HOUR_OF_DAY);
				p_Minute = t_Calendar.get(Calendar.MINUTE);
				p_Second = t_Calendar.get(Calendar.SECOND);
			}
		}

		m_Year = p_Year;
		m_Month = p_Month;
		m_Day = p_Day;

		m_Hour = p_Hour;
		m_Minute = p_Minute;
		m_Second = p_Second;
		m_Picoseconds = p_Picoseconds;
	}

	/**
	 * Replaces only the fraction; the date and time fields stay as they are.
	 */
	void setPicoseconds(long p_Picoseconds) {
		m_Picoseconds = p_Picoseconds;
	}

	String toFileString() {
		// Divides by 10^9 to print milliseconds, e.g. 123,456,789,000 ps gives 123; the text uses
		// only dashes and dots as separators.
		return String.format("%04d-%02d-%02d-%02d.%02d.%02d.%03d", m_Year, m_Month, m_Day, m_Hour, m_Minute, m_Second, m_Picoseconds / 1000000000L);
	}

	String toLoadString(SQLVAR.TYPE p_SQLTYPE) throws Exception {
		String t_LoadString = new String("");

		// Prints the stored UTC fields with no zone change; any type other than DATE, TIME or
		// TIMESTAMP yields an empty string.
		switch (p_SQLTYPE) {
		default:
			break;

		case DATE:
			t_LoadString = String.format("%04d-%02d-%02d", m_Year, m_Month, m_Day);
			break;

		case TIME:
			t_LoadString = String.format("%02d:%02d:%02d", m_Hour, m_Minute, m_Second);
			break;

		case TIMESTAMP:
			t_LoadString = String.format("%04d-%02d-%02d-%02d.%02d.%02d.%012d", m_Year, m_Month, m_Day, m_Hour, m_Minute, m_Second, m_Picoseconds);
			break;
		}

		return t_LoadString;
	}

	@Override
	public String toString() {
		try {
			// Full timestamp in local time; any error gives an empty string.
			return toString(SQLVAR.TYPE.TIMESTAMP, false);
		} catch (Exception p_Exception) {
		}

		return "";
	}

	String toString(SQLVAR.TYPE p_SQLTYPE, boolean p_UTC) throws Exception {
		String t_String = new String("");

		switch (p_SQLTYPE) {
		default:
			break;

		// The date is printed as stored, with no zone change, whatever p_UTC says.
		case DATE:
			t_String = String.format("%04d-%02d-%02d", m_Year, m_Month, m_Day);
			break;

		case TIME:
			t_String = String.format("%02d:%02d:%02d", m_Hour, m_Minute, m_Second);

			if (!p_UTC) {
				// Zone shift by round trip: parse the UTC text, print it in the default zone, e.g.
				// 23:30:00 becomes 01:30:00 two hours ahead; any change of day is lost.
				t_String = getTimeFormat(false).format(getTimeFormat(true).parse(t_String));
			}

			break;

		case TIMESTAMP:
			t_String = String.format("%04d-%02d-%02d %02d:%02d:%02d", m_Year, m_Month, m_Day, m_Hour, m_Minute, m_Second);

			if (!p_UTC) {
				// Same round trip with the date included, so the day may change; the fraction is
				// appended afterwards because the formatters carry only whole seconds.
				t_String = getTimestampFormat(false).format(getTimestampFormat(true).parse(t_String));
			}

			t_String = t_String + String.format(".%012d", m_Picoseconds);

			break;
		}

		return t_String;
	}
}
