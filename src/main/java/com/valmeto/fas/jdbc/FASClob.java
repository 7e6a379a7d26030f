/*
 * Presents character column data as a read-only JDBC Clob built from a Reader, a byte stream, or a
 * server identifier. For an identifier, both an FASInputStream and a UTF-8 reader over it are
 * kept. getSubString reads the whole value once into m_String and serves every later call from it,
 * so the first call consumes the reader or stream. Writing and searching methods throw
 * SQLFeatureNotSupportedException.
 */
package com.valmeto.fas.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

final class FASClob implements Clob {
	private Reader m_Reader = null;
	private InputStream m_Stream = null;
	private long m_Size = 0;
	/**
	 * Whole value cached by the first getSubString call; null until then.
	 */
	private String m_String = null;

	@Override
	protected final void finalize() throws Throwable {
		try {
			free();
		} finally {
			super.finalize();
		}
	}

	FASClob(Reader r, long size) throws SQLException {
		m_Reader = r;
		// A negative size means unknown and becomes Long.MAX_VALUE.
		m_Size = size < 0 ? Long.MAX_VALUE : size;
	}

	FASClob(InputStream is, long size) throws SQLException {
		m_Stream = is;
		m_Size = size < 0 ? Long.MAX_VALUE : size;
	}

	FASClob(FASConnection connection, FASStatement statement, String identifier) throws SQLException {
		// The reader wraps this same stream, so reading through either one consumes the same data.
		m_Stream = new FASInputStream(connection, statement, identifier);
		m_Size = ((FASInputStream)m_Stream).getSize();
		try {
			m_Reader = new InputStreamReader(m_Stream, "UTF-8");
		} catch(IOException e) {
			throw new SQLException(e.getMessage());
		}
	}

	final String getIdentifier() {
		return m_Stream != null && m_Stream instanceof FASInputStream ? ((FASInputStream)m_Stream).getIdentifier() : null;
	}

	/**
	 * m_String is kept, so getSubString can still answer from text read before free was called.
	 */
	public final void free() throws SQLException {
		m_Reader = null;
		m_Stream = null;
		m_Size = 0;
	}

	/**
	 * Returns the raw stream, which earlier reads may have partly consumed.
	 */
	public final InputStream getAsciiStream() throws SQLException {
		return m_Stream;
	}

	public final Reader getCharacterStream() throws SQLException {
		// With no reader held, the whole value is read and served from a StringReader starting at
		// position 1.
		return m_Reader != null ? m_Reader : getCharacterStream(1, Integer.MAX_VALUE);
	}

	public final Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)length));
	}

	public final String getSubString(long pos, int length) throws SQLException {
		if(m_String == null) {
			try {
				// The whole value is read and kept, up to m_Size (or to its end when the size is unknown).
				long limit = m_Size < 0 || m_Size > Integer.MAX_VALUE ? Integer.MAX_VALUE : m_Size;
				if(m_Reader != null) {
					StringBuilder sb = new StringBuilder();
					// The buffer holds at most 1 MiB of chars, and each read asks only for what is
					// left under the limit, so the text never grows past limit chars.
					char[] chars = new char[(int)Math.min(limit, 1024*1024)];
					for(int size; sb.length() < limit && (size = m_Reader.read(chars, 0, (int)Math.min(chars.length, limit - sb.length()))) > 0; )
						sb.append(chars, 0, size);
					m_String = sb.toString();
				} else if(m_Stream != null) {
					// When only a stream is held, an FASInputStream's bytes are decoded by its
					// connection; any other stream uses the platform default charset.
					byte[] bytes = m_Stream.readNBytes((int)limit);
					if(m_Stream instanceof FASInputStream) {
						m_String = ((FASInputStream)m_Stream).decode(bytes, bytes.length);
					} else {
						m_String = new String(bytes);
					}
				}
			} catch(IOException e) {
				throw new SQLException(e.getMessage());
			}
		}
		// Positions are 1-based, and a length running past the end is cut back. For a 5-char
		// value, pos 4 with length 10 gives offset 3 and length 2, returning the last two chars. A
		// pos beyond the end, or one below 1, gives an empty string.
		long offset = pos - 1;
		if(m_String != null && offset + length > m_String.length()) {
			length = (int)(m_String.length() - offset);
		}
		try {
			return m_String != null  && offset >= 0 && length >= 1 ? m_String.substring((int)offset, (int)(offset + length)) : "";
		} catch(Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	public final long length() throws SQLException {
		return m_Size;
	}

	public final long position(Clob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final long position(String pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final Writer setCharacterStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final int setString(long pos, String str) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final int setString(long pos, String str, int offset, int len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final void truncate(long len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
