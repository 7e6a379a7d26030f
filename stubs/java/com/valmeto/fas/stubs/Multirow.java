// Stands in for the FAS server's multirow SQLDA packet, the rows that NUCLEUSFETCH returns for a
// catalog request: laid out and aligned exactly as QueryValues.unpackSqlda reads an SQLDA whose
// control has CTL_SQLDA_MULTIROW_PACKET set.
package com.valmeto.fas.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Multirow
{
	static final byte CONTROL = FasPacket.CTL_RECEIVE_PTR_DATA | FasPacket.CTL_RECEIVE_NON_PTR | FasPacket.CTL_SQLDA_MULTIROW_PACKET;

	private static int align(int i, int n)
	{
		return (i + n - 1) / n * n;
	}

	/**
	 * Reads up to nMax rows of rs and returns the SQLDA holding them, to be placed at byte nBase of
	 * the response packet (alignment counts from the packet's first byte); nRows[0] gets the row
	 * count. Column types are VARCHAR, SMALLINT, INTEGER and BIGINT, as Catalog answers them.
	 * With no rows the data part is left out: the reply then carries return code 100, and
	 * unpackSqlda reads no data.
	 */
	static byte[] pack(ResultSet rs, int nMax, int nBase, int[] nRows) throws SQLException
	{
		ResultSetMetaData m = rs.getMetaData();
		int n = m.getColumnCount();
		List<Object[]> rows = new ArrayList<Object[]>();
		while (rows.size() < nMax && rs.next())
		{
			Object[] row = new Object[n];
			for (int i = 1; i <= n; i++) row[i - 1] = m.getColumnType(i) == Types.VARCHAR ? rs.getString(i) : rs.getObject(i);
			rows.add(row);
		}
		nRows[0] = rows.size();
		int[] width = new int[n];
		List<FasPacket.Column> columns = new ArrayList<FasPacket.Column>();
		for (int i = 1; i <= n; i++)
		{
			width[i - 1] = Math.max(1, m.getPrecision(i));
			for (Object[] row : rows)
				if (row[i - 1] instanceof String) width[i - 1] = Math.max(width[i - 1], ((String)row[i - 1]).getBytes(StandardCharsets.UTF_8).length);
			int type = FasPacket.column("", m.getColumnType(i), 0, 0, true).m_Type;
			columns.add(new FasPacket.Column(m.getColumnLabel(i), type, type == FasPacket.TYPE_VARCHAR ? width[i - 1] : 0, m.isNullable(i) != ResultSetMetaData.columnNoNulls));
		}
		byte[] description = FasPacket.packColumns(columns, rows.size());
		int nSize = nBase + description.length;
		for (int i = 0; i < n; i++)
			nSize += 16 + rows.size() * (10 + width[i]);
		ByteBuffer bb = ByteBuffer.allocate(nSize).order(ByteOrder.LITTLE_ENDIAN);
		bb.position(nBase);
		bb.put(description);
		for (int i = 1; i <= n && nRows[0] > 0; i++)    // per column: the null indicators, then the values
		{
			bb.position(align(bb.position(), 8));
			for (Object[] row : rows) bb.putShort((short)(row[i - 1] == null ? -1 : 0));
			bb.position(align(bb.position(), 8));
			for (Object[] row : rows)
			{
				Object o = row[i - 1];
				switch (columns.get(i - 1).m_Type)
				{
				case FasPacket.TYPE_SMALLINT: bb.putShort(o == null ? 0 : ((Number)o).shortValue()); break;
				case FasPacket.TYPE_INTEGER: bb.putInt(o == null ? 0 : ((Number)o).intValue()); break;
				case FasPacket.TYPE_BIGINT: bb.putLong(o == null ? 0 : ((Number)o).longValue()); break;
				default:
					byte[] b = o == null ? new byte[0] : ((String)o).getBytes(StandardCharsets.UTF_8);
					bb.putShort((short)b.length);
					int p = bb.position();
					bb.put(b);
					bb.position(p + align(width[i - 1], 2));
				}
			}
		}
		return Arrays.copyOfRange(bb.array(), nBase, bb.position());
	}
}
