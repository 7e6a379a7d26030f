// Stands in for the FAS server's LOB locators: a BLOB or CLOB value of a fetched row is sent as
// an identifier (27 characters, the size in 8 hex digits at characters 19 to 27, as FASInputStream
// reads it), and GETDATA returns the bytes asked for from it.
package com.valmeto.fas.stubs;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Lobs
{
	private final ConcurrentHashMap<String, byte[]> m_Values = new ConcurrentHashMap<String, byte[]>();
	private final AtomicLong m_Next = new AtomicLong();

	/** The identifier of a BLOB's bytes or a CLOB's UTF-8 text; null for NULL. */
	String identifier(byte[] bytes)
	{
		if (bytes == null) return null;
		String szIdentifier = String.format("LOB%016X%08X", m_Next.incrementAndGet(), bytes.length);
		m_Values.put(szIdentifier, bytes);
		return szIdentifier;
	}

	/** GETDATA: up to nSize bytes of the value from the 0-based offset. */
	byte[] read(String szIdentifier, long offset, int nSize) throws SQLException
	{
		byte[] bytes = m_Values.get(szIdentifier);
		if (bytes == null) throw new SQLException("Unknown LOB identifier: " + szIdentifier);
		int from = (int)Math.min(Math.max(offset, 0), bytes.length);
		return Arrays.copyOfRange(bytes, from, (int)Math.min(bytes.length, from + (long)Math.max(nSize, 0)));
	}
}
