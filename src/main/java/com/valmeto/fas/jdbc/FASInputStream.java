/*
 * Streams a server-held value named by an identifier, fetching each requested range through
 * QueryValues on the owning statement. read moves a 0-based m_Offset forward, while getBytes
 * fetches from any 1-based position without moving it. calculateLength checks the arguments and
 * clips each request to the known size. It returns -1 at the end, after close, or when the
 * identifier is null.
 */
package com.valmeto.fas.jdbc;

import java.io.IOException;
import java.io.InputStream;

final class FASInputStream extends InputStream {
	private FASConnection m_Connection = null;
	private FASStatement m_Statement = null;
	private String m_szIdentifier = null;
	private long m_Offset = 0;
	private long m_Size = 0;

	/**
	 * Returns the count to fetch, 0 for an empty request, or -1 when nothing is left. start is
	 * 1-based: with size 100 and start 96, a request of 10 is cut to 5. With no buffer, a negative
	 * len means as much as possible.
	 */
	private int calculateLength(byte[] b, int off, long start, int len) throws IOException {
		if(m_szIdentifier != null && m_Connection != null && m_Statement != null) {
			if(b != null && (off < 0 || off > b.length)) {
				throw new IOException("invalid offset");
			}
			if(b != null && len < 0) {
				throw new IOException("invalid length");
			}
			if(start < 1) {
				throw new IOException("invalid position");
			}
			// A size below 0 is unknown: reads go on until the server returns no more data.
			if(m_Size >= 0 && start > m_Size) {
				return -1;
			}
			// An unknown size allows up to Integer.MAX_VALUE bytes per request.
			long size = m_Size < 0 ? Integer.MAX_VALUE : m_Size - start + 1;
			if(size > Integer.MAX_VALUE) {
				size = Integer.MAX_VALUE;
			}
			if(b != null) {
				if(len == 0) {
					return 0;
				} else if(len > (b.length - off)) {
					len = (b.length - off);
				}
			}
			if(len < 0 || len > size) {
				len = (int)size;
			}
			if(len <= 0) {
				len = -1;
			}
			return len;
		}
		return -1;
	}

	FASInputStream(FASConnection connection, FASStatement statement, String identifier) {
		m_Connection = connection;
		m_Statement = statement;
		m_szIdentifier = identifier;
		// A null identifier is empty; one shorter than 27 chars, or with an unreadable size field,
		// has unknown size -1.
		if(m_szIdentifier == null) {
			m_Size = 0;
		} else if(m_szIdentifier.length() < 27) {
			m_Size = -1;
		} else {
			// The size is encoded in hexadecimal at characters 19 to 27 of the identifier.
			try {
				m_Size = Long.parseLong(m_szIdentifier.substring(19, 27), 16);
			} catch(Exception e) {
				m_Size = -1;
			}
		}
	}

	String decode(byte[] bytes, int length) {
		return m_Connection.decode(bytes, 0, length);
	}

	final byte[] getBytes(long position, int length) throws IOException {
		byte[] bytes = null;
		if((length = calculateLength(null, 0, position, length)) >= 1) {
			try {
				bytes = new byte[length];
				// The server offset is 0-based, hence position - 1.
				length = new QueryValues(m_Statement).getData(m_szIdentifier, position - 1, 0, length, bytes);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		if(bytes == null || length < 1) {
			bytes = new byte[0];
		}
		return bytes;
	}
	
	final String getIdentifier() {
		return m_szIdentifier;
	}

	final long getSize() {
		return m_Size;
	}

	public final int available() throws IOException {
		// An unknown size reports 1048576 bytes as available rather than 0.
		long available = m_Size < 0 ? 1048576L : (m_Size - m_Offset);
		if(available > Integer.MAX_VALUE) {
			available = Integer.MAX_VALUE;
		}
		return (int)(available < 0 ? 0 : available);
	}

	/**
	 * With the connection cleared, calculateLength returns -1 and every later read reports end of
	 * stream.
	 */
	public final void close() throws IOException {
		m_Connection = null;
		m_Statement = null;
		m_Size = 0;
		m_Offset = 0;
	}

	public final boolean markSupported() {
		return false;
	}

	/**
	 * Returns the byte as 0 to 255, or the 0 or -1 result from the bulk read.
	 */
	public final int read() throws IOException {
		int read;
		byte[] bytes = new byte[1];
		if((read = read(bytes, 0, 1)) > 0) {
			return bytes[0] & 0xff;
		}
		return read;
	}

	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	public final int read(byte[] b, int off, int len) throws IOException {
		if(b == null) {
			off = 0;
		}
		// m_Offset is 0-based, so the next byte is at 1-based position m_Offset + 1; a result of 0
		// or -1 is passed straight back.
		if((len = calculateLength(b, off, m_Offset + 1, len)) < 1) {
			return len;
		}
		try {
			int read = new QueryValues(m_Statement).getData(m_szIdentifier, m_Offset, off, len, b);
			m_Offset += read;
			return read < 1 ? -1 : read;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Goes back to the start of the value; mark is not needed.
	 */
	public final void reset() throws IOException {
		m_Offset = 0;
	}

	/**
	 * A skip past a known size stops at the end and returns only the bytes actually skipped: for
	 * size 50 at offset 40, skip(20) moves to 50 and returns 10. With an unknown size the offset
	 * moves freely.
	 */
	public final long skip(long skip) throws IOException {
		m_Offset += skip;
		if(m_Size >= 0 && m_Offset > m_Size) {
			skip -= m_Offset - m_Size;
			m_Offset = m_Size;
		}
		return skip;
	}
}
