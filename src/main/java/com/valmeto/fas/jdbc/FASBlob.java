/*
 * Presents binary column data as a read-only JDBC Blob. A value comes either from a
 * caller-supplied stream with a size, or from a server identifier wrapped in an FASInputStream
 * that fetches bytes by position. getBytes uses the positional fetch for the latter and reads
 * forward through the stream for the former, using m_Offset to track how far it has consumed.
 * Writing and searching methods throw SQLFeatureNotSupportedException.
 */
package com.valmeto.fas.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

final class FASBlob implements Blob {
	private InputStream m_Stream = null;
	private long m_Size = 0;
	/**
	 * Bytes consumed so far, or after a positional fetch the position just past the last byte
	 * returned.
	 */
	private long m_Offset = 0;

	@Override
	protected final void finalize() throws Throwable {
		try {
			free();
		} finally {
			super.finalize();
		}
	}

	FASBlob(InputStream is, long size) throws SQLException {
		m_Stream = is;
		// A negative size means unknown and becomes Long.MAX_VALUE, so reads end only at the
		// stream's end.
		m_Size = size < 0 ? Long.MAX_VALUE : size;
	}

	FASBlob(FASConnection connection, FASStatement statement, String identifier) throws SQLException {
		// A null identifier gives an empty blob of size 0; otherwise the size comes from the
		// identifier and is -1 when unknown.
		m_Stream = identifier == null ? null : new FASInputStream(connection, statement, identifier);
		m_Size = m_Stream == null ? 0 : ((FASInputStream)m_Stream).getSize();
	}

	final String getIdentifier() {
		return m_Stream != null && m_Stream instanceof FASInputStream ? ((FASInputStream)m_Stream).getIdentifier() : null;
	}

	/**
	 * Drops the stream without closing it; afterwards getBytes returns an empty array and length
	 * returns 0.
	 */
	public final void free() throws SQLException {
		m_Stream = null;
		m_Size = 0;
		m_Offset = 0;
	}

	public final InputStream getBinaryStream() throws SQLException {
		return m_Stream;
	}

	/**
	 * Lengths over Integer.MAX_VALUE are capped, and the bytes are read into memory all at once.
	 */
	public final InputStream getBinaryStream(long pos, long length) throws SQLException {
		byte[] data = getBytes(pos, length > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)length);
		return new ByteArrayInputStream(data);
	}

	/**
	 * Positions are 1-based. For a plain stream, the bytes before pos are read and discarded, and
	 * a position already passed cannot be reached again: after reading positions 1 to 10, m_Offset
	 * is 10, so asking for pos 5 throws. Reaching the end of the stream lowers m_Size to the
	 * number of bytes actually seen.
	 */
	public final byte[] getBytes(long pos, int length) throws SQLException {
		try {
			if(m_Stream == null || !(m_Stream instanceof FASInputStream)) {
				if(m_Stream != null) {
					// m_Offset counts the bytes already read, so position pos is next when m_Offset is pos - 1.
					while(m_Offset < pos - 1) {
						if(m_Offset >= m_Size || m_Stream.read() < 0) {
							m_Size = m_Size < m_Offset ? m_Size : m_Offset;
							m_Offset = m_Size;
							return new byte[0];
						}
						m_Offset++;
					}
					if(pos - 1 < m_Offset) {
						throw new SQLException("Invalid position: cannot read backwards");
					}
					// The request is cut to the bytes left within the size.
					if(m_Offset + length > m_Size) {
						length = (int)(m_Size - m_Offset);
					}
					byte[] bytes = new byte[length];
					// One read may return fewer bytes than asked, and the array is then trimmed to
					// what arrived; a result of 0 or end of stream records the current count as
					// the size.
					if((length = m_Stream.read(bytes)) <= 0) {
						m_Size = m_Size < m_Offset ? m_Size : m_Offset;
						m_Offset = m_Size;
					} else {
						m_Offset += length;
					}
					if(length < bytes.length) {
						bytes = Arrays.copyOf(bytes, length < 0 ? 0 : length);
					}
					return bytes;
				} else {
					return new byte[0];
				}
			}
			// A positional fetch does not depend on earlier reads, so any pos is allowed; m_Offset
			// only records where it ended, capped at the size.
			byte[] data = ((FASInputStream)m_Stream).getBytes(pos, length);
			if(data != null) {
				m_Offset = pos + data.length;
				if(m_Offset > m_Size) {
					m_Offset = m_Size;
				}
			}
			return data;
		} catch(IOException e) {
			throw new SQLException(e);
		}
	}

	public final long length() throws SQLException {
		return m_Size;
	}

	public final long position(Blob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final long position(byte[] pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final OutputStream setBinaryStream(long pos) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final int setBytes(long pos, byte[] bytes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final void truncate(long len) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
}
