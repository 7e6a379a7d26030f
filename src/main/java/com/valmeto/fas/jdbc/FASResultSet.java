/*
 * Serves query rows to JDBC callers as a forward-only, read-only ResultSet fed from one of three
 * sources: an SQLDA that already holds every row, blocks that next() fetches through QueryValues
 * for the owning FASStatement, or rows that an SCT.READER supplies. The constructor settles the
 * column SQLDA, the metadata and a fetch size. next() then advances m_DatabaseRow and m_SQLDARow,
 * replacing m_sqlda as blocks run out and settling the row total when the source ends. Each typed
 * getter reads the current block row from m_sqlda, records its NULL indicator for wasNull(),
 * traces through the inherited log methods and wraps failures in SQLException.
 */
package com.valmeto.fas.jdbc;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Inherits from LOGGER, whose constructor here receives LOGGER.TYPE.RESULTSET, the log, STRING,
 * SQLException and SQLExceptionNotImplemented helpers that every method uses. SQLException(...) is
 * one of those helpers, not a constructor, and it also accepts a caught exception and returns one
 * to throw. Position moves other than next() and every update method throw, in line with the
 * TYPE_FORWARD_ONLY and CONCUR_READ_ONLY values that getType and getConcurrency report.
 */
final class FASResultSet
    extends LOGGER
    implements ResultSet
{
    /**
     * These repeat the values of the java.sql.ResultSet constants with the same names, e.g.
     * CONCUR_READ_ONLY 1007 and TYPE_FORWARD_ONLY 1003, and hide the inherited interface fields
     * inside this class, so getType, getConcurrency, getFetchDirection, getHoldability and
     * setFetchDirection read these copies.
     */
    static final int            CLOSE_CURSORS_AT_COMMIT = 2;
    static final int            CONCUR_READ_ONLY        = 1007;
    static final int            CONCUR_UPDATABLE        = 1008;
    static final int            FETCH_FORWARD           = 1000;
    static final int            FETCH_REVERSE           = 1001;
    static final int            FETCH_UNKNOWN           = 1002;
    static final int            HOLD_CURSORS_OVER_COMMIT= 1;
    static final int            TYPE_FORWARD_ONLY       = 1003;
    static final int            TYPE_SCROLL_INSENSITIVE = 1004;
    static final int            TYPE_SCROLL_SENSITIVE   = 1005;
    
    
    static public final int SQL_DEFAULT                = 99;
    
    static public final int SQL_TYPE_UNKNOWN           = 0;
    
    /**
     * SQL_CHAR through SQL_DOUBLE and SQL_VARCHAR share their numbers with the java.sql.Types
     * constants for the same type, e.g. SQL_INTEGER and Types.INTEGER are both 4, while
     * SQL_DATETIME and SQL_INTERVAL have no Types counterpart. The switches in this file test
     * Types constants, not these.
     */
    static public final int SQL_CHAR                   = 1;
    static public final int SQL_NUMERIC                = 2;
    static public final int SQL_DECIMAL                = 3;
    static public final int SQL_INTEGER                = 4;
    static public final int SQL_SMALLINT               = 5;
    static public final int SQL_FLOAT                  = 6;
    static public final int SQL_REAL                   = 7;
    static public final int SQL_DOUBLE                 = 8;
    /**
     * SQL_DATETIME and SQL_INTERVAL hold 9 and 10, the same numbers as SQL_DATE and SQL_TIME
     * below, so a switch over these codes cannot carry both names of a pair as separate cases.
     */
    static public final int SQL_DATETIME               = 9;
    static public final int SQL_INTERVAL               = 10;
    static public final int SQL_VARCHAR                = 12;
    
    // One-parameter shortcuts for datetime data types
    static public final int SQL_DATE                   = 9;
    static public final int SQL_TIME                   = 10;
    static public final int SQL_TIMESTAMP              = 11;
    
    // ODBC concise data types
    static public final int SQL_TYPE_DATE              = 91;
    /**
     * The concise codes 91, 92 and 93 equal Types.DATE, Types.TIME and Types.TIMESTAMP, whereas
     * the one-parameter shortcuts 9, 10 and 11 match no Types constant.
     */
    static public final int SQL_TYPE_TIME              = 92;
    static public final int SQL_TYPE_TIMESTAMP         = 93;
    /**
     * The negative codes from SQL_LONGVARCHAR (-1) to SQL_BIT (-7) match Types.LONGVARCHAR through
     * Types.BIT one for one, e.g. SQL_BIGINT and Types.BIGINT are both -5.
     */
    static public final int SQL_LONGVARCHAR            = (-1);
    static public final int SQL_BINARY                 = (-2);
    static public final int SQL_VARBINARY              = (-3);
    static public final int SQL_LONGVARBINARY          = (-4);
    static public final int SQL_BIGINT                 = (-5);
    static public final int SQL_TINYINT                = (-6);
    static public final int SQL_BIT                    = (-7);
    /**
     * SQL_TYPE_NULL shares 0 with SQL_TYPE_UNKNOWN, SQL_ALL_TYPES and Types.NULL; the
     * constructor's row-size switch counts a Types.NULL column as 8 bytes.
     */
    static public final int SQL_TYPE_NULL              = 0;
    
    
    /**
     * Fetch orientation codes run from 1 to 6 and then skip to 8 for SQL_FETCH_BOOKMARK; next()
     * only moves forward one row and takes no orientation.
     */
    static public final int SQL_FETCH_NEXT             = 1;
    static public final int SQL_FETCH_FIRST            = 2;
    static public final int SQL_FETCH_LAST             = 3;
    static public final int SQL_FETCH_PRIOR            = 4;
    static public final int SQL_FETCH_ABSOLUTE         = 5;
    static public final int SQL_FETCH_RELATIVE         = 6;
    static public final int SQL_FETCH_BOOKMARK         = 8;
    
    /**
     * The rule and deferrability codes 0 to 7 carry the same numbers as the
     * java.sql.DatabaseMetaData importedKey constants, e.g. SQL_CASCADE and importedKeyCascade are
     * both 0 and SQL_NOT_DEFERRABLE and importedKeyNotDeferrable both 7.
     */
    static public final int SQL_CASCADE                = 0;
    static public final int SQL_RESTRICT               = 1;
    static public final int SQL_SET_NULL               = 2;
    static public final int SQL_NO_ACTION              = 3;
    static public final int SQL_SET_DEFAULT            = 4;
    static public final int SQL_INITIALLY_DEFERRED     = 5;
    static public final int SQL_INITIALLY_IMMEDIATE    = 6;
    static public final int SQL_NOT_DEFERRABLE         = 7;
    
    /*
     *  SQLGetInfo                                search capabilities
     */
    static public final int SQL_PRED_NONE              = 0x0000;
    /**
     * The search flags combine: SQL_PRED_SEARCHABLE is 3, the bitwise OR of SQL_PRED_CHAR 0x0001
     * and SQL_PRED_BASIC 0x0002, and the four values equal DatabaseMetaData typePredNone,
     * typePredChar, typePredBasic and typeSearchable.
     */
    static public final int SQL_PRED_CHAR              = 0x0001;
    static public final int SQL_PRED_BASIC             = 0x0002;
    static public final int SQL_PRED_SEARCHABLE        = 3;
    
    static public final int SQL_ALL_TYPES              = 0;
    
    /**
     * Parameter role codes 0 to 5 equal DatabaseMetaData procedureColumnUnknown,
     * procedureColumnIn, procedureColumnInOut, procedureColumnResult, procedureColumnOut and
     * procedureColumnReturn, in that order.
     */
    static public final int SQL_PARAM_TYPE_UNKNOWN     = 0;
    static public final int SQL_PARAM_INPUT            = 1;
    static public final int SQL_PARAM_INPUT_OUTPUT     = 2;
    static public final int SQL_RESULT_COL             = 3;
    static public final int SQL_PARAM_OUTPUT           = 4;
    static public final int SQL_RETURN_VALUE           = 5;
    
    /**
     * The values 0, 1 and 2 equal DatabaseMetaData procedureResultUnknown, procedureNoResult and
     * procedureReturnsResult.
     */
    static public final int SQL_PT_UNKNOWN             = 0;
    static public final int SQL_PT_PROCEDURE           = 1;
    static public final int SQL_PT_FUNCTION            = 2;
    
    /* column types and scopes in SQLSpecialColumns      */
    static public final int SQL_BEST_ROWID             = 1;
    static public final int SQL_ROWVER                 = 2;
    
    /* SQL_BEST_ROWID */
    static public final int SQL_SCOPE_CURROW           = 0;
    /**
     * Scope codes 0 to 2 equal DatabaseMetaData bestRowTemporary, bestRowTransaction and
     * bestRowSession.
     */
    static public final int SQL_SCOPE_TRANSACTION      = 1;
    static public final int SQL_SCOPE_SESSION          = 2;
    
    /* SQL_BEST_ROWID    pseudo-column */
    static public final int SQL_PC_UNKNOWN             = 0;
    /**
     * Pseudo-column codes 0 to 2 equal DatabaseMetaData bestRowUnknown, bestRowNotPseudo and
     * bestRowPseudo.
     */
    static public final int SQL_PC_NOT_PSEUDO          = 1;
    static public final int SQL_PC_PSEUDO              = 2;
    
    /* table types in SQLStatistics */
    static public final int SQL_TABLE_STAT             = 0;
    
    /* index types in SQLStatistics */
    static public final int SQL_INDEX_CLUSTERED        = 1;
    /**
     * With SQL_TABLE_STAT at 0, the index type codes 0 to 3 equal DatabaseMetaData
     * tableIndexStatistic, tableIndexClustered, tableIndexHashed and tableIndexOther.
     */
    static public final int SQL_INDEX_HASHED           = 2;
    static public final int SQL_INDEX_OTHER            = 3;
    
    /* values for the UNIQUE    argument of SQLStatistics */
    static public final int SQL_INDEX_UNIQUE           = 0;
    static public final int SQL_INDEX_ALL              = 1;
    
    static public final int SQL_QUICK                  = 0;
    static public final int SQL_ENSURE                 = 1;
    
    static public final int SQL_FALSE                  = 0;
    static public final int SQL_TRUE                   = 1;
    
    static public final int SQL_ATTR_READ_ONLY         = 0;
    static public final int SQL_ATTR_WRITE             = 1;
    static public final int SQL_ATTR_READWRITE_UNKNOWN = 2;
    
    /**
     * Nullability codes 0 to 2 equal columnNoNulls, columnNullable and columnNullableUnknown in
     * both DatabaseMetaData and ResultSetMetaData.
     */
    static public final int SQL_NO_NULLS               = 0;
    static public final int SQL_NULLABLE               = 1;
    static public final int SQL_NULLABLE_UNKNOWN       = 2;
    
    
    /**
     * Owning statement, or null when the caller hands over a complete SQLDA. The constructor reads
     * its m_Columns, m_ResultSetMetaData, m_nRows and m_FetchSize, isClosed reads its m_QueryID,
     * and close() sets this to null.
     */
    FASStatement            m_Statement             = null;
    /**
     * Column metadata. The constructor's fetch-size loop and getObject read column types from it,
     * so it must describe the same columns as m_Columns. close() sets it to null, after which
     * getMetaData returns null.
     */
    FASResultSetMetaData    m_Metadata              = null;
    /**
     * Row source for the reader constructor; when set, each next() refills m_sqlda from it.
     * close() closes it and sets it to null.
     */
    SCT.READER              m_Reader                = null;
    /**
     * The block of rows the getters read, indexed by m_SQLDARow. It is null before the first fetch
     * from the database, after a fetch comes back empty and after close(); a getter then hits a
     * NullPointerException that leaves as an SQLException.
     */
    SQLDA                   m_sqlda                 = null;
    /**
     * Column description passed to each database fetch. When rows were supplied up front it is the
     * same object as m_sqlda, which is how next() tells that case apart.
     */
    SQLDA                   m_Columns               = null;

    /**
     * One-based number of the current row: 0 before the first next(), and the total plus one after
     * next() has passed the last row of a non-empty set.
     */
    long                    m_DatabaseRow           = 0;
    /**
     * Total row count, or a negative value when unknown. next() sets it to the count returned so
     * far once the source runs out, which makes RowsRemaining 0 for every later call.
     */
    long                    m_nDatabaseRows         = 0;

    /**
     * One-based row within m_sqlda. It is 0 until next() first steps through a held SQLDA, and
     * reset to 1 for each fresh block or reader row.
     */
    int                     m_SQLDARow              = 0;
    /**
     * Rows requested per database fetch; next() lowers a request to the rows known to remain. A
     * positive value from the statement or from setFetchSize is used as is; otherwise the
     * constructor computes one.
     */
    int                     m_FetchSize             = 0;

    /**
     * When true, close() also closes m_Statement.
     */
    boolean                 m_bAutomaticClose       = false;
    /**
     * Marks a catalog result set; getString then trims CHAR values.
     */
    boolean                 m_bCatalog              = false;
    /**
     * Set by close(); next() is the only method here that checks it.
     */
    boolean                 m_bClosed               = false;
    /**
     * NULL indicator of the column read most recently by any getter. wasNull() returns it, and
     * next() leaves it unchanged.
     */
    boolean                 m_bWasNullFlag          = false;
    
    
    /**
     * Settles the row source. When sqlda is given, it serves both as the column description and as
     * the held rows. When sqlda is null and a statement exists, the columns come from the
     * statement and next() fetches the rows later. Metadata is taken from the statement when it
     * has some; otherwise it is built from m_Columns, with isCatalog passed on.
     */
    FASResultSet(FASConnection connection,FASStatement statement,SQLDA sqlda,boolean automaticClose,boolean isCatalog)
        throws SQLException
    {
        super(LOGGER.TYPE.RESULTSET);
        int     i;

        m_Statement = statement;
        // When no sqlda is given but a statement is, the statement's column SQLDA describes the
        // columns and m_sqlda stays null until next() fetches. In every other case one object
        // plays both roles, which next() detects by comparing the two.
        m_Columns   = sqlda==null && m_Statement!=null ? m_Statement.m_Columns : sqlda;
        m_sqlda     = sqlda;
        m_bAutomaticClose = automaticClose;
        m_bCatalog  = isCatalog;
        // FASResultSetMetaData is built here only when there is no statement or the statement
        // holds no metadata.
        m_Metadata  = m_Statement!=null && m_Statement.m_ResultSetMetaData!=null
                        ? m_Statement.m_ResultSetMetaData
                        : new FASResultSetMetaData(connection,m_Columns,isCatalog);

        if ( m_Statement == null )
        {   // Without a statement the SQLDA already holds every row.
            try
            {
                // getRows gives the number of rows held. An exception here leaves m_FetchSize at
                // 0, so m_nDatabaseRows also becomes 0 and next() reports no rows at all.
                m_FetchSize = m_sqlda.getRows();
            }
            catch (Exception exception)
            {   // Ignored; the fetch size is then computed below.
            }

            // The held row count is also the total, so next() knows from the start when the rows
            // run out.
            m_nDatabaseRows = m_FetchSize;
        }
        else
        {
            // Row total and fetch size come from the statement; a negative m_nRows marks the total
            // as unknown for next().
            m_nDatabaseRows = m_Statement.m_nRows;
            m_FetchSize = m_Statement.m_FetchSize;
        }

        if ( m_FetchSize < 1 )
        {   // The user wants a fetch size that is determined automatically
            // based upon the result set row size.
            long    RowSize=0;      // Size of a row in the result set
            boolean bLOB=false;     // True if the row contains a VARBINARY column

            // Add up the row size column by column; the fetch size is
            // recomputed after each column, and is 1 once a VARBINARY column is seen.
            for ( i = 1; i <= m_Metadata.getColumnCount(); i++ )
            {
                // Types are read through m_Metadata, so a statement's shared metadata decides the
                // sizes; each case adds that column's byte count to RowSize.
                switch(m_Metadata.getColumnType(i))
                {
                    case Types.BIGINT:
                        RowSize += 8;
                        break;
                    case Types.VARBINARY:
                        // A VARBINARY column is counted as over 8 MB, and a row holding one is
                        // fetched one at a time.
                        RowSize += 8388612;
                        bLOB = true;
                        break;
                    case Types.NULL:
                        RowSize += 8;
                        break;
                    case Types.CHAR:
                        // A CHAR column counts its full declared precision in bytes, e.g. CHAR(20)
                        // adds 20.
                        RowSize += m_Metadata.getPrecision(i);
                        break;
                    case Types.DECIMAL:
                        // Packed digits and sign: a precision of 7 gives 4 bytes and a precision
                        // of 1 gives 1.
                        RowSize += (m_Metadata.getPrecision(i) / 2 + 1);
                        break;
                    case Types.INTEGER:
                        RowSize += 4;
                        break;
                    case Types.SMALLINT:
                        RowSize += 2;
                        break;
                    case Types.REAL:
                        RowSize += 4;
                        break;
                    case Types.DOUBLE:
                        RowSize += 8;
                        break;
                    case Types.VARCHAR:
                        {   // VARCHARs are preceded by a length indicator and
                            // take an even number of bytes.
                            int length = 2 + m_Metadata.getPrecision(i);

                            // Odd totals are rounded up to even: precision 5 gives 7, counted as
                            // 8, while precision 10 gives 12 as is.
                            RowSize += (length & 1) == 0 ? length : length + 1;
                            break;
                        }
                    case Types.DATE:
                        RowSize += 6;
                        break;
                    case Types.TIME:
                        RowSize += 3;
                        break;
                    case Types.TIMESTAMP:
                        RowSize += 12;
                        break;
                    // LOB columns count a flat 30 bytes whatever their stored length. Unlike
                    // VARBINARY they leave bLOB false, so they do not force one-row fetches.
                    case Types.BLOB:
                    case Types.CLOB:
                        RowSize += 30;
                        break;
                    default:
                        // Any other code, such as Types.FLOAT or Types.NUMERIC, ends construction
                        // with this SQLException. The check runs only on this path, so with a
                        // positive preset fetch size the constructor accepts such columns.
                        throw SQLException("Internal error: Invalid SQLVAR data type");
                }

                // Once a VARBINARY column has been seen, one row is fetched per call, whatever
                // the columns before it.
                m_FetchSize = bLOB ? 1 : (int)(524288/RowSize);

                // With INTEGER, CHAR(20) and DECIMAL(7) columns, RowSize ends at 4 + 20 + 4 = 28,
                // and 524288 / 28 gives 18724 rows per fetch. A single row above 524288 bytes,
                // such as one CHAR of precision 600000, gives 0, which is raised here to 1.
                if ( m_FetchSize < 1 )
                    m_FetchSize = 1;
            }
        }
    }
    
    
    /**
     * Builds the column and row SQLDA from the first line the reader returns, parsed by
     * FASStatement.Tokenizer against the statement, and then keeps the reader so next() can refill
     * that SQLDA row by row. Neither automatic close nor catalog trimming is enabled.
     */
    FASResultSet(FASConnection connection,FASStatement statement,SCT.READER reader)
        throws SQLException,FASException
    {
        this(connection, statement, new FASStatement.Tokenizer(reader.readLine()).getParameters(statement),false,false);
        // Set only after this(...) returns, so the fetch-size work in the main constructor runs
        // without the reader. With m_Reader set, next() reads from it before considering the held
        // SQLDA.
        m_Reader = reader;
    }
    
    
    /**
     * Calls close() when the object is collected, which closes the reader and, for an
     * automatic-close set, the statement.
     */
    public void finalize()
        throws Throwable
    {
        close();
    }
    
    
    /**
     * Any move other than next() throws, since getType reports TYPE_FORWARD_ONLY; the same holds
     * for afterLast, beforeFirst, first, last, previous and relative.
     */
    public boolean absolute(int row)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("absolute()");
    }
    
    public void afterLast()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("afterLast()");
    }
    
    public void beforeFirst()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("beforeFirst()");
    }
    
    public void cancelRowUpdates()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("cancelRowUpdates()");
    }
    
    /**
     * Nothing is recorded to clear; getWarnings always returns null.
     */
    public void clearWarnings()
        throws SQLException
    {
    }
    
    
    /**
     * Marks the set closed and drops its references; with m_bAutomaticClose it also closes the
     * owning statement. A second call finds m_Statement and m_Reader already null and only sets
     * the flag again. isClosed does not read the flag; it looks at m_Statement and m_sqlda, which
     * are both null afterwards.
     */
    public void close()
        throws SQLException
    {
        synchronized(this)
        {
            // Set first, so a next() call waiting on the monitor sees the set closed as soon as it
            // enters.
            m_bClosed = true;

            if ( m_bAutomaticClose )
            {
                if ( m_Statement != null )
                {
                    // Detaches this result set from the statement before closing it, so the
                    // statement no longer refers to it while its own close() runs.
                    m_Statement.m_ResultSet = null;
                    m_Statement.close();
                }
            }

            // The reader is closed only once, because it is set to null straight after.
            if ( m_Reader != null )
            {
                m_Reader.close();
                m_Reader = null;
            }

            if ( m_Metadata != null )
            {
                m_Metadata = null;
            }

            // With these null, later getters fail on m_sqlda and findColumn fails on m_Columns,
            // both surfacing as SQLException.
            m_Statement = null;
            m_sqlda     = null;
            m_Columns   = null;
        }
    }
    
    
    public void deleteRow()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("deleteRows()");
    }
    
    
    /**
     * Looks up a column by a linear, case-insensitive scan of the names in m_Columns, with
     * surrounding blanks trimmed, and returns the first match as a one-based index; with two
     * columns named id and ID, the first wins. Every by-name getter calls this first.
     */
    public int findColumn(String columnLabel)
        throws SQLException
    {
        int     column;

        synchronized(this)
        {
            log(LEVEL.TRACE, "findColumn(" + STRING(columnLabel) + ")");

            try
            {
                // The loop has no exit test of its own; it ends either at a match or at the throw
                // below.
                for ( column = 0; ; column++ )
                {
                    // This SQLException is caught by the handler below and handed to
                    // SQLException(exception), so callers receive it in wrapped form. After
                    // close(), m_Columns is null and the resulting NullPointerException is wrapped
                    // the same way.
                    if ( column >= m_Columns.getCount() )
                        throw SQLException("Cannot find column: " + STRING(columnLabel));

                    // SQLDA names are one-based while the loop counts from 0, so loop position 0
                    // reads name 1.
                    String name = m_Columns.getName(column + 1);

                    if (name != null)
                        name = name.trim();

                    // A null name never matches; a null columnLabel makes compareToIgnoreCase
                    // throw, which the handler wraps.
                    if ( name != null && name.compareToIgnoreCase(columnLabel) == 0 )
                        break;
                }
            }
            catch (Exception exception)
            {
                throw SQLException(exception);
            }

            // Turns the zero-based loop position into the JDBC index, e.g. a match at position 2
            // returns 3.
            column++;   // Adjust to JDBC standard.
        }
        
        return(column);
    }
    
    
    public boolean first()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("first()");
    }
    
    public Array getArray(int i)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getArray()");
    }
    
    public Array getArray(String colName)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getArray()");
    }
    
    /**
     * Returns the same stream as getBinaryStream, over the column's raw bytes, with no character
     * conversion.
     */
    public java.io.InputStream getAsciiStream(int columnIndex)
        throws SQLException
    {
        return(getBinaryStream(columnIndex));
    }
    
    public java.io.InputStream getAsciiStream(String columnName)
        throws SQLException
    {
        return(getAsciiStream(findColumn(columnName)));
    }
    
    /**
     * Follows the pattern of the other typed getters: it asks the SQLDA for the NULL indicator at
     * m_SQLDARow, stores it for wasNull(), reads the value only for a non-NULL column and returns
     * null otherwise. Unlike them, it reads through the column's sqlvar object rather than through
     * a getter on the SQLDA itself.
     */
    public BigDecimal getBigDecimal(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            BigDecimal  value = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.sqlvar(columnIndex).getDecimal(m_SQLDARow);

                // The result passes through log, and the method returns what log hands back; every
                // getter follows this pattern.
                value = (BigDecimal)log(LEVEL.TRACE, "getBigDecimal(" + columnIndex + ")", value);
            }
            catch (Exception exception)
            {
                // Logs the call without a value so the trace still shows it, then wraps the
                // failure; a failure in getNull leaves m_bWasNullFlag at its previous value.
                log(LEVEL.TRACE, "getBigDecimal(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }

    
    public BigDecimal getBigDecimal(String columnName)
        throws SQLException
    {
        return(getBigDecimal(findColumn(columnName)));
    }
    
    
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int columnIndex, int scale)
        throws SQLException
    {
        //NOTE:     Deprecated in JDBC; not supported.
        throw SQLExceptionNotImplemented("getBigDecimal(Index,scale)");
    }

    
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(String columnName, int scale)
        throws SQLException
    {
        //NOTE:     Deprecated in JDBC; not supported.
        throw SQLExceptionNotImplemented("getBigDecimal(szColumn,scale)");
    }

    
    /**
     * Builds the stream over a byte array already held in memory, so the whole column value is
     * loaded first; SQL NULL gives null. Any SQLException from getBytes is wrapped once more by
     * the handler.
     */
    public java.io.InputStream getBinaryStream(int columnIndex)
        throws SQLException
    {
        try
        {
            byte[]  bytes = getBytes(columnIndex);

            return((ByteArrayInputStream)log(LEVEL.TRACE,"getBinaryStream(" + columnIndex + ")",bytes==null ? null : new ByteArrayInputStream(bytes)));
        }
        catch (Exception exception)
        {
            log(LEVEL.TRACE,"getBinaryStream(" + columnIndex + ")");
            throw SQLException(exception);
        }
    }
    
    
    public java.io.InputStream getBinaryStream(String columnName)
        throws SQLException
    {
        return(getBinaryStream(findColumn(columnName)));
    }
    
    
    /**
     * Returns the FASBlob the SQLDA builds for the current row, or null for SQL NULL.
     */
    public Blob getBlob(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            FASBlob blob = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    blob = m_sqlda.getBlob(columnIndex,m_SQLDARow);

                return((Blob)log(LEVEL.TRACE,"getBlob(" + columnIndex + ")",blob));
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getBlob(" + columnIndex + ")");
                throw SQLException(exception);
            }
        }   // End of synchronized block
    }
    
    
    public Blob getBlob(String columnName)
        throws SQLException
    {
        return(getBlob(findColumn(columnName)));
    }
    
    
    /**
     * SQL NULL yields false; callers tell it apart from a stored false only through wasNull().
     */
    public boolean getBoolean(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            boolean value = false;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getBoolean(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getBoolean(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getBoolean(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public boolean getBoolean(String columnName)
        throws SQLException
    {
        return(getBoolean(findColumn(columnName)));
    }
    
    
    /**
     * SQL NULL yields 0; the conversion to byte is left to the SQLDA's getByte.
     */
    public byte getByte(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            byte    value = 0;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getByte(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getByte(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getByte(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public byte getByte(String columnName)
        throws SQLException
    {
        return(getByte(findColumn(columnName)));
    }
    
    
    /**
     * Returns the SQLDA's binary form of the value, or null for SQL NULL. getBinaryStream,
     * getAsciiStream and getObject for VARBINARY columns all build on this.
     */
    public byte[] getBytes(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            byte[] value = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getBinary(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getBytes(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getBytes(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public byte[] getBytes(String columnName)
        throws SQLException
    {
        return(getBytes(findColumn(columnName)));
    }
    
    
    /**
     * Reads the whole value through getString, so catalog CHAR values arrive trimmed, and wraps it
     * in a StringReader; SQL NULL gives null.
     */
    public Reader getCharacterStream(int columnIndex)
        throws SQLException
    {
        try
        {
            String  string = getString(columnIndex);

            return((Reader)log(LEVEL.TRACE,"getCharacterStream(" + columnIndex + ")",string==null ? null : new StringReader(string)));
        }
        catch (Exception exception)
        {
            log(LEVEL.TRACE,"getCharacterStream(" + columnIndex + ")");
            throw SQLException(exception);
        }
    }
    
    
    public Reader getCharacterStream(String columnName)
        throws SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }
    
    
    /**
     * Returns the FASClob the SQLDA builds for the current row, or null for SQL NULL.
     */
    public Clob getClob(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            FASClob clob = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    clob = m_sqlda.getClob(columnIndex,m_SQLDARow);

                return((Clob)log(LEVEL.TRACE,"getClob(" + columnIndex + ")",clob));
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getClob(" + columnIndex + ")");
                throw SQLException(exception);
            }
        }   // End of synchronized block
    }
    
    
    public Clob getClob(String columnName)
        throws SQLException
    {
        return(getClob(findColumn(columnName)));
    }
    
    
    /**
     * Always returns CONCUR_READ_ONLY (1007); every update method throws.
     */
    public int getConcurrency()
        throws SQLException
    {
        return(log(LEVEL.TRACE, "getConcurrency()", CONCUR_READ_ONLY));
    }
    
    
    /**
     * No cursor name is kept, so this always returns null.
     */
    public String getCursorName()
        throws SQLException
    {
        log(LEVEL.TRACE, "getCursorName() = null");
        return(null);
    }
    
    
    /**
     * Passes a null Calendar, leaving the conversion to whatever default the SQLDA's getDate
     * applies.
     */
    public Date getDate(int columnIndex)
        throws SQLException
    {
        return(getDate(columnIndex, null));
    }
    
    
    public Date getDate(String columnName)
        throws SQLException
    {
        return(getDate(findColumn(columnName)));
    }
    
    
    /**
     * Reads the date at the current block row, handing the given Calendar to the SQLDA; SQL NULL
     * gives null.
     */
    public Date getDate(int columnIndex, Calendar cal)
        throws SQLException
    {
        synchronized(this)
        {
            Date    value = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getDate(columnIndex,m_SQLDARow,cal);

                value = (Date)log(LEVEL.TRACE,"getDate(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getDate(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public Date getDate(String columnName, Calendar cal)
        throws SQLException
    {
        return getDate(findColumn(columnName), cal);
    }
    
    
    /**
     * SQL NULL yields 0.0; check wasNull() to tell it from a stored zero.
     */
    public double getDouble(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            double  value = 0.0;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getDouble(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getDouble(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getDouble(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public double getDouble(String columnName)
        throws SQLException
    {
        return(getDouble(findColumn(columnName)));
    }
    
    
    /**
     * Always returns FETCH_FORWARD, the only direction setFetchDirection accepts.
     */
    public int getFetchDirection()
        throws SQLException
    {
        return(log(LEVEL.TRACE,"getFetchDirection()",FETCH_FORWARD));
    }
    
    
    /**
     * Returns the size in force: a preset value, the one the constructor computed, or the last
     * positive value given to setFetchSize.
     */
    public int getFetchSize()
        throws SQLException
    {
        return(log(LEVEL.TRACE,"getFetchSize()",m_FetchSize));
    }
    
    
    /**
     * SQL NULL yields 0; getObject uses this for REAL columns.
     */
    public float getFloat(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            float   value = 0;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getFloat(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getFloat(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getFloat(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    public float getFloat(String columnName)
        throws SQLException
    {
        return(getFloat(findColumn(columnName)));
    }
    
    
    /**
     * Always returns CLOSE_CURSORS_AT_COMMIT, the local copy holding 2.
     */
    public int getHoldability()
        throws SQLException
    {
        return(log(LEVEL.TRACE,"getType()",CLOSE_CURSORS_AT_COMMIT));
    }
    
    
    /**
     * SQL NULL yields 0. The SQLDA's getInteger does the conversion, and getObject boxes this for
     * INTEGER columns.
     */
    public int getInt(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            int value = 0;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getInteger(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getInt(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getInt(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    public int getInt(String columnName)
        throws SQLException
    {
        return(getInt(findColumn(columnName)));
    }
    
    
    /**
     * SQL NULL yields 0; getObject boxes this for BIGINT columns.
     */
    public long getLong(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            long    value = 0;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getLong(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getLong(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getLong(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    public long getLong(String columnName)
        throws SQLException
    {
        return(getLong(findColumn(columnName)));
    }
    
    
    /**
     * Returns the shared or newly built metadata from the constructor, or null once close() has
     * run.
     */
    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        return((ResultSetMetaData)log(LEVEL.TRACE,"getMetadata()",m_Metadata));
    }
    
    
    public Reader getNCharacterStream(int columnIndex)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getNCharacterStream()");
    }

    
    public Reader getNCharacterStream(String columnLabel)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getNCharacterStream()");
    }

    
    public NClob getNClob(int columnIndex)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getNClob");
    }
    
    
    public NClob getNClob(String columnLabel)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getNClob()");
    }
    
    
    public String getNString(int columnIndex)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getNString()");
    }
    
    
    public String getNString(String columnLabel)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getNString()");
    }
    
    
    /**
     * Chooses the Java type from the column's java.sql.Types code in the metadata and delegates to
     * the matching typed getter; SQL NULL returns null without reaching the switch. For example, a
     * SMALLINT column holding 7 returns Short 7, and a FLOAT column returns a Double.
     */
    public Object getObject(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            Object  value = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                {
                    // The typed getters called here lock the same monitor again, which Java's
                    // reentrant monitors allow, and each reads the NULL indicator and logs once
                    // more.
                    switch (m_Metadata.getColumnType(columnIndex))
                    {
                        case Types.BIGINT:
                            value = new Long(getLong(columnIndex));
                            break;

                        case Types.VARBINARY:
                            value = getBytes(columnIndex);
                            break;

                        case Types.CHAR:
                        case Types.VARCHAR:
                            value = getString(columnIndex);
                            break;

                        case Types.DATE:
                            value = getDate(columnIndex);
                            break;

                        case Types.DECIMAL:
                            value = getBigDecimal(columnIndex);
                            break;

                        case Types.INTEGER:
                            value = new Integer(getInt(columnIndex));
                            break;

                        case Types.SMALLINT:
                            value = new Short(getShort(columnIndex));
                            break;

                        case Types.TIME:
                            value = getTime(columnIndex);
                            break;

                        case Types.TIMESTAMP:
                            value = getTimestamp(columnIndex);
                            break;

                        case Types.BLOB:
                            value = getBlob(columnIndex);
                            break;

                        case Types.CLOB:
                            value = getClob(columnIndex);
                            break;

                        case Types.FLOAT:
                        case Types.DOUBLE:
                            value = new Double(getDouble(columnIndex));
                            break;

                        case Types.REAL:
                            value = new Float(getFloat(columnIndex));
                            break;

                        default:
                            // Types without a case, such as NUMERIC, BIT or NULL, reach this
                            // throw, which the handler below wraps again.
                            throw SQLException("Invalid SQL data type");
                    }
                }

                // Logs once for getObject itself, after the typed getter has logged its own read.
                value = log(LEVEL.TRACE,"getObject(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getObject(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public Object getObject(String columnName)
        throws SQLException
    {
        return(getObject(findColumn(columnName)));
    }
    
    
    public Object getObject(int i, Map<String, Class<?>> map)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getObject()");
    }
    
    
    public Object getObject(String colName, Map<String, Class<?>> map)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getObject()");
    }
    
    
    public <T> T getObject(int columnIndex, Class<T> type)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getObject()");
    }
    
    
    public <T> T getObject(String columnLabel, Class<T> type)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getObject()");
    }
    
    
    public Ref getRef(int i)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getRef()");
    }
    
    
    public Ref getRef(String colName)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getRef()");
    }
    
    
    /**
     * The row number as JDBC reports it: with 10 rows it returns 4 while on row 4, and 0 both
     * before the first next() and after next() has returned false, when m_DatabaseRow is 11.
     */
    public int getRow()
        throws SQLException
    {
        // The row number is held as a long and cast to int; past the last row there is none (0).
        return(((int)log(LEVEL.TRACE,"getRow()",m_nDatabaseRows>=0&&m_DatabaseRow>m_nDatabaseRows?0:m_DatabaseRow)));
    }
    
    
    public RowId getRowId(int columnIndex)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getRowId()");
    }

    
    public RowId getRowId(String columnLabel)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getRowId()");
    }

    /**
     * SQL NULL yields 0; getObject boxes this for SMALLINT columns.
     */
    public short getShort(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            short   value = 0;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getShort(columnIndex,m_SQLDARow);

                value = log(LEVEL.TRACE,"getShort(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getShort(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public short getShort(String columnName)
        throws SQLException
    {
        return(getShort(findColumn(columnName)));
    }
    
    
    /**
     * Returns the owning statement, which is null for a set built from a complete SQLDA and after
     * close().
     */
    public Statement getStatement()
        throws SQLException
    {
        return((Statement)log(LEVEL.TRACE,"getStatement()",m_Statement));
    }
    
    
    public SQLXML getSQLXML(int columnIndex)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getSQLXML()");
    }
    
    
    public SQLXML getSQLXML(String columnLabel)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("getSQLXML()");
    }
    
    
    /**
     * Reads the value as text; SQL NULL gives null. getCharacterStream, getURL and getObject for
     * CHAR and VARCHAR columns all go through here, so the catalog trimming below reaches them as
     * well.
     */
    public String getString(int columnIndex)
        throws SQLException
    {
        synchronized(this)
        {
            String value = null;

            try
            {
                // Uses the same NULL test as the other getters; the trimming below applies only to
                // non-NULL values.
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getString(columnIndex,m_SQLDARow);

                // Only catalog result sets trim their values, and only for CHAR columns, so
                // padded CHAR values from ordinary queries keep their trailing blanks.
                if ( m_bCatalog && value != null )
                if ( m_sqlda.sqlvar(columnIndex).getSQLType() == Types.CHAR )
                    value = value.trim();

                value = log(LEVEL.TRACE,"getString(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getString(" + columnIndex + ")");
                throw SQLException(exception);
            }
    
            return(value);
        }   // End of synchronized block
    }
    
    
    public String getString(String columnName)
        throws SQLException
    {
        return(getString(findColumn(columnName)));
    }
    
    
    /**
     * Passes a null Calendar to the SQLDA, as getDate does.
     */
    public Time getTime(int columnIndex)
        throws SQLException
    {
        return(getTime(columnIndex, null));
    }
    
    
    public Time getTime(String columnName)
        throws SQLException
    {
        return(getTime(findColumn(columnName)));
    }
    
    
    /**
     * SQL NULL gives null; otherwise the SQLDA converts the current row's value using cal.
     */
    public Time getTime(int columnIndex, Calendar cal)
        throws SQLException
    {
        synchronized(this)
        {
            Time    value = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getTime(columnIndex,m_SQLDARow,cal);

                value = (Time)log(LEVEL.TRACE,"getTime(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getTime(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public Time getTime(String columnName, Calendar cal)
        throws SQLException
    {
        return(getTime(findColumn(columnName),cal));
    }
    
    
    /**
     * Passes a null Calendar to the SQLDA, as getDate does.
     */
    public Timestamp getTimestamp(int columnIndex)
        throws SQLException
    {
        return(getTimestamp(columnIndex, null));
    }
    
    
    public Timestamp getTimestamp(String columnName)
        throws SQLException
    {
        return(getTimestamp(findColumn(columnName)));
    }
    
    
    /**
     * SQL NULL gives null; otherwise the SQLDA converts the current row's value using cal.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
        throws SQLException
    {
        synchronized(this)
        {
            Timestamp   value = null;

            try
            {
                m_bWasNullFlag = m_sqlda.getNull(columnIndex,m_SQLDARow);

                if ( ! m_bWasNullFlag )
                    value = m_sqlda.getTimestamp(columnIndex,m_SQLDARow,cal);

                value = (Timestamp)log(LEVEL.TRACE,"getTimestamp(" + columnIndex + ")",value);
            }
            catch (Exception exception)
            {
                log(LEVEL.TRACE,"getTimestamp(" + columnIndex + ")");
                throw SQLException(exception);
            }

            return(value);
        }   // End of synchronized block
    }
    
    
    public Timestamp getTimestamp(String columnName, Calendar cal)
        throws SQLException
    {
        return(getTimestamp(findColumn(columnName),cal));
    }
    
    
    /**
     * Always returns TYPE_FORWARD_ONLY (1003); next() is the only way to move.
     */
    public int getType()
        throws SQLException
    {
        return(log(LEVEL.TRACE,"getType()",TYPE_FORWARD_ONLY));
    }
    
    
    /**
     * Parses the column text with java.net.URL. A malformed value raises MalformedURLException,
     * which the handler wraps, and SQL NULL gives null.
     */
    public URL getURL(int columnIndex)
        throws SQLException
    {
        try
        {
            String  string = getString(columnIndex);

            return((URL)log(LEVEL.TRACE,"getURL(" + columnIndex + ")",string==null ? null : new URL(string)));
        }
        catch (Exception exception)
        {
            log(LEVEL.TRACE,"getURL(" + columnIndex + ")");
            throw SQLException(exception);
        }
    }
    
    
    public URL getURL(String columnName)
        throws SQLException
    {
        return getURL(findColumn(columnName));
    }
    
    
    @SuppressWarnings("deprecation")
    public java.io.InputStream getUnicodeStream(int columnIndex)
        throws SQLException
    {
        //NOTE:     Deprecated in JDBC; not supported.
        throw SQLExceptionNotImplemented("getUnicodeStream()");
    }
    
    
    @SuppressWarnings("deprecation")
    public java.io.InputStream getUnicodeStream(String columnName)
        throws SQLException
    {
        //NOTE:     Deprecated in JDBC; not supported.
        throw SQLExceptionNotImplemented("getUnicodeStream()");
    }
    
    
    /**
     * No warnings are collected, so this always returns null.
     */
    public SQLWarning getWarnings()
        throws SQLException
    {
        return(null);
    }
    
    
    public void insertRow()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("insertRow()");
    }
    
    
    /**
     * For 3 rows from the database: after the fourth next() call m_DatabaseRow is 4 and
     * m_nDatabaseRows is 3, so this is true. A set that never returned a row keeps m_DatabaseRow
     * at 0 and reports false.
     */
    public boolean isAfterLast()
        throws SQLException
    {
        synchronized(this)
        {
            // Once a row has been returned: true when no rows are held, or when the row count is
            // known and the position has passed it. An unknown count (negative) never makes this
            // true unless m_sqlda is null.
            return(log(LEVEL.TRACE,"isAfterLast()",m_DatabaseRow>0&&(m_sqlda==null||m_nDatabaseRows>=0&&m_DatabaseRow>m_nDatabaseRows)));
        }   // End of synchronized block
    }
    
    
    /**
     * True until next() first returns a row. For an empty set next() never moves m_DatabaseRow off
     * 0, so this stays true after next() has returned false.
     */
    public boolean isBeforeFirst()
        throws SQLException
    {
        synchronized(this)
        {
            return(log(LEVEL.TRACE,"isBeforeFirst()",m_DatabaseRow==0));
        }   // End of synchronized block
    }
    
    
    /**
     * Reports closed when there is no usable statement query and no held rows. close() sets
     * m_Statement and m_sqlda to null, so this is true afterwards. A set reading blocks from the
     * database also has a null m_sqlda once the source runs out, and then the statement's
     * m_QueryID decides.
     */
    public boolean isClosed()
        throws SQLException
    {
        synchronized(this)
        {
            return(log(LEVEL.TRACE,"isClosed()",(m_Statement==null||m_Statement.m_QueryID==QueryValues.INVALID_QUERYID)&&m_sqlda==null));
        }   // End of synchronized block
    }
    
    
    /**
     * True only while on row 1, e.g. after exactly one successful next().
     */
    public boolean isFirst()
        throws SQLException
    {
        synchronized(this)
        {
            return(log(LEVEL.TRACE,"isFirst()",m_DatabaseRow==1));
        }   // End of synchronized block
    }
    
    
    /**
     * With m_nDatabaseRows at 5, this is true only while m_DatabaseRow is 5; after next() passes
     * the end m_DatabaseRow is 6 and this turns false again.
     */
    public boolean isLast()
        throws SQLException
    {
        synchronized(this)
        {
            // Once a row has been returned, compares against the known row count. m_nDatabaseRows
            // is fixed to the final position only once next() has run past the end, so before that
            // an unknown count of -1 never matches.
            return(log(LEVEL.TRACE,"isLast()",m_DatabaseRow>0&&m_DatabaseRow==m_nDatabaseRows));
        }   // End of synchronized block
    }
    
    
    public boolean last()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("last()");
    }
    
    
    public void moveToCurrentRow()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("moveToCurrentRow()");
    }
    
    
    public void moveToInsertRow()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("moveToInsertRow()");
    }
    
    
    /**
     * Moves forward one row, from one of three sources: the reader, an SQLDA that already holds
     * every row, or blocks fetched from the database. m_DatabaseRow counts rows returned so far,
     * one more once past the last, and m_SQLDARow is the one-based row within the current block.
     */
    public boolean next()
        throws SQLException
    {
        synchronized(this)
        {
            // Rows left by the known total: with 10 rows and m_DatabaseRow at 3 this is 7, and a
            // position past the total gives 0 through Math.max. A negative total gives -1, meaning
            // unknown, which never takes the early return below.
            long    RowsRemaining = m_nDatabaseRows < 0 ? -1 : Math.max(0, m_nDatabaseRows - m_DatabaseRow);

            // Checked before anything moves, so a closed set throws instead of returning false.
            if ( m_bClosed )
                throw SQLException("ResultSet is closed");

            // If there are known to be no more rows then step past the last row, if any, and
            // return false.
            if ( RowsRemaining == 0 )
            {
                // An empty set keeps m_DatabaseRow at 0, so isBeforeFirst stays true and
                // isAfterLast false. A non-empty set lands on the total plus one, e.g. 11 for 10
                // rows, which getRow and isAfterLast read as past the end.
                if ( m_DatabaseRow > 0 )
                    m_DatabaseRow = m_nDatabaseRows + 1;
                return(false);
            }

            try
            {
                // The reader test must come first. A reader-built set also has m_sqlda equal to
                // m_Columns, so checking the held-SQLDA case first would step through the single
                // parsed row instead of reading more.
                if ( m_Reader != null )
                {   // Fetch the next row from the reader
                    // readData refills the same m_sqlda with one row on each call, so that row
                    // always sits at position 1; false means the reader has no more rows.
                    if ( m_Reader.readData(m_sqlda) )
                    {
                        m_SQLDARow = 1;
                        m_DatabaseRow++;
                        return(true);
                    }

                    // There are no more rows in the reader; next() steps past the total now known
                    m_nDatabaseRows = m_DatabaseRow;
                    // With the total now set to the rows returned, the recursive call finds
                    // RowsRemaining 0, moves past the end and returns false; it recurses only one
                    // level.
                    return(next());
                }
                else if ( m_sqlda != null && m_sqlda == m_Columns )
                {   // Step through the rows already held in the SQLDA
                    // Held rows run out once m_SQLDARow reaches getRows(). When the total given to
                    // the constructor equals the rows held, RowsRemaining reaches 0 first and this
                    // point is not reached.
                    if ( m_SQLDARow >= m_sqlda.getRows() )
                    {
                        // Settles the total at the rows returned so far, so the recursive call
                        // reports the end.
                        m_nDatabaseRows = m_DatabaseRow;
                        return(next());
                    }

                    m_SQLDARow++;
                }
                else
                {   // Fetch the next row from the database
                    // Rows left in the current fetched block are served before a new fetch is
                    // made.
                    if ( m_sqlda != null && m_SQLDARow < m_sqlda.getRows() )
                    {
                        m_SQLDARow++;
                    }
                    else
                    {   // Calculate the next fetch size
                        int FetchSize = m_FetchSize;

                        // Caps the request at the known remainder: a fetch size of 100 with 7 rows
                        // left asks for 7. With an unknown total, RowsRemaining is -1 and the full
                        // fetch size is requested.
                        if ( RowsRemaining > 0 )
                            if ( FetchSize > RowsRemaining )
                                FetchSize = (int)RowsRemaining;

                        m_SQLDARow = 1;
                        // QueryValues fetches the next block for this result set using the column
                        // description; the returned SQLDA replaces the previous block, whose rows
                        // have all been read.
                        m_sqlda = new QueryValues(this).fetch(m_Columns, FetchSize);

                        // An empty block counts as the end, the same as no block.
                        if ( m_sqlda != null )
                            if ( m_sqlda.getRows() == 0 )
                                m_sqlda = null;

                        if ( m_sqlda == null )
                        {   // There are no more rows to return
                            // The total becomes the count returned so far, which next() steps past,
                            // and m_sqlda stays null, which isAfterLast reads as the end.
                            m_nDatabaseRows = m_DatabaseRow;
                            return(next());
                        }
                    }
                }

                // Shared by the held-SQLDA and fetched-block paths; the reader path counts its row
                // itself before returning.
                m_DatabaseRow++;    // We found a row
                return(true);
            }
            catch (Exception exception)
            {
                // Failures from the reader, getRows or the fetch are passed on wrapped in
                // SQLException, including an SQLException thrown by a recursive call.
                throw SQLException(exception);
            }
        }   // End of synchronized block
    }
    
    
    public boolean previous()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("previous()");
    }
    
    
    public void refreshRow()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("refreshRow()");
    }
    
    
    public boolean relative(int rows)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("relative()");
    }
    
    
    public boolean rowDeleted()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("rowDeleted()");
    }
    
    
    public boolean rowInserted()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("rowInserted()");
    }
    
    
    public boolean rowUpdated()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("rowUpdated()");
    }
    
    
    /**
     * Only FETCH_FORWARD is accepted, and it changes nothing because rows are read forward anyway.
     * FETCH_REVERSE and FETCH_UNKNOWN throw through SQLExceptionNotImplemented, and any other
     * value is refused as invalid.
     */
    public void setFetchDirection(int direction)
        throws SQLException
    {
        log(LEVEL.TRACE,"setFetchDirection(" + direction + ")");

        switch (direction)
        {
        case FETCH_FORWARD:
            return;
        case FETCH_REVERSE:
            throw SQLExceptionNotImplemented("setFetchDirection(FETCH_REVERSE)");
        case FETCH_UNKNOWN:
            throw SQLExceptionNotImplemented("setFetchDirection(FETCH_UNKNOWN)");
        default :
            throw SQLException("Invalid value: " + direction);
        }
    }
    
    
    /**
     * A new size takes effect at the next block fetch in next(). The block already held is kept,
     * and rows from a reader or a held SQLDA are not refetched.
     */
    public void setFetchSize(int rows)
        throws SQLException
    {
        log(LEVEL.INFORMATION,"setFetchSize(" + rows + ")");

        synchronized(this)
        {
            // 0 gives no hint and keeps the current fetch size. Only a negative value is refused.
            if ( rows < 0 )
                throw SQLException("Invalid value: " + rows);

            if ( rows > 0 )
                m_FetchSize = rows;
        }
    }
    
    
    /**
     * Every update method below throws through SQLExceptionNotImplemented; getConcurrency reports
     * CONCUR_READ_ONLY.
     */
    public void updateArray(int columnIndex, Array x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateArray()");
    }
    
    
    public void updateArray(String columnName, Array x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateArray()");
    }
    
    
    public void updateAsciiStream(int columnIndex, java.io.InputStream x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateAsciiStream()");
    }
    
    
    public void updateAsciiStream(String columnName, java.io.InputStream x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateAsciiStream()");
    }
    
    
    public void updateAsciiStream(int columnIndex, java.io.InputStream x,int length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateAsciiStream()");
    }
    
    
    public void updateAsciiStream(String columnLabel,java.io.InputStream x,int length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateAsciiStream()");
    }
    
    
    public void updateAsciiStream(int columnIndex,java.io.InputStream x,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateAsciiStream()");
    }
    
    
    public void updateAsciiStream(String columnLabel,java.io.InputStream x,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateAsciiStream()");
    }
    
    
    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBigDecimal()");
    }
    
    
    public void updateBigDecimal(String columnName, BigDecimal x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBigDecimal()");
    }
    
    
    public void updateBinaryStream(int columnIndex, java.io.InputStream x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBinaryStream()");
    }
    
    
    public void updateBinaryStream(String columnName, java.io.InputStream x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBinaryStream()");
    }
    
    
    public void updateBinaryStream(int columnIndex, java.io.InputStream x,int length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBinaryStream()");
    }
    
    
    public void updateBinaryStream(String columnLabel,java.io.InputStream x,int length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBinaryStream()");
    }
    
    
    public void updateBinaryStream(int columnIndex,java.io.InputStream x,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBinaryStream()");
    }
    
    
    public void updateBinaryStream(String columnLabel,java.io.InputStream x,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBinaryStream()");
    }
    
    
    public void updateBlob(int columnIndex, Blob x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBlob()");
    }
    
    
    public void updateBlob(String columnName, Blob x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBlob()");
    }
    
    
    public void updateBlob(int columnIndex, java.io.InputStream inputStream)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBlob()");
    }
    
    
    public void updateBlob(String columnLabel, java.io.InputStream inputStream)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBlob()");
    }
    
    
    public void updateBlob(int columnIndex,java.io.InputStream inputStream,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBlob()");
    }
    
    
    public void updateBlob(String columnLabel,java.io.InputStream inputStream,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBlob()");
    }
    
    
    public void updateBoolean(int columnIndex, boolean x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBoolean()");
    }
    
    
    public void updateBoolean(String columnName, boolean x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBoolean()");
    }
    
    
    public void updateByte(int columnIndex, byte x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateByte()");
    }
    
    
    public void updateByte(String columnName, byte x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateByte()");
    }
    
    
    public void updateBytes(int columnIndex, byte[] x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBytes()");
    }
    
    
    public void updateBytes(String columnName, byte[] x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateBytes()");
    }
    
    
    public void updateCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateCharacterStream()");
    }
    
    
    public void updateCharacterStream(String columnName, Reader x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateCharacterStream()");
    }
    
    
    public void updateCharacterStream(int columnIndex,Reader x,int length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateCharacterStream()");
    }
    
    
    public void updateCharacterStream(String columnLabel,Reader reader,int length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateCharacterStream()");
    }
    
    
    public void updateCharacterStream(int columnIndex,Reader x,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateCharacterStream()");
    }
    
    
    public void updateCharacterStream(String columnLabel,Reader reader,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateCharacterStream()");
    }
    
    
    public void updateClob(int columnIndex, Clob x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateClob()");
    }
    
    
    public void updateClob(String columnName, Clob x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateClob()");
    }
    
    
    public void updateClob(int columnIndex, Reader reader)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateClob()");
    }
    
    
    public void updateClob(String columnLabel, Reader reader)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateClob()");
    }
    
    
    public void updateClob(int columnIndex, Reader reader,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateClob()");
    }
    
    
    public void updateClob(String columnLabel, Reader reader,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateClob()");
    }
    
    
    public void updateDate(int columnIndex, Date x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateDate()");
    }
    
    
    public void updateDate(String columnName, Date x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateDate()");
    }
    
    
    public void updateDouble(int columnIndex, double x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateDouble()");
    }
    
    
    public void updateDouble(String columnName, double x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateDouble()");
    }
    
    
    public void updateFloat(int columnIndex, float x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateFloat()");
    }
    
    
    public void updateFloat(String columnName, float x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateFloat()");
    }
    
    
    public void updateInt(int columnIndex, int x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateInt()");
    }
    
    
    public void updateInt(String columnName, int x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateInt()");
    }
    
    
    public void updateLong(int columnIndex, long x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateLong()");
    }
    
    
    public void updateLong(String columnName, long x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateLong()");
    }
    
    
    public void updateNCharacterStream(int columnIndex, Reader x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNCharacterStream()");
    }
    
    
    public void updateNCharacterStream(String columnLabel, Reader reader)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNCharacterStream()");
    }
    
    
    public void updateNCharacterStream(int columnIndex, Reader x, long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNCharacterStream()");
    }
    
    
    public void updateNCharacterStream(String columnLabel, Reader reader,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNCharacterStream()");
    }
    
    
    public void updateNClob(int columnIndex, NClob clob)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNClob()");
    }
    
    
    public void updateNClob(String columnLabel, NClob clob)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNClob()");
    }
    
    
    public void updateNClob(int columnIndex, Reader reader)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNClob()");
    }
    
    
    public void updateNClob(String columnLabel, Reader reader)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNClob()");
    }
    
    
    public void updateNClob(int columnIndex, Reader reader,long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNClob()");
    }
    
    
    public void updateNClob(String columnLabel, Reader reader, long length)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNClob()");
    }
    
    
    public void updateNString(int columnIndex, String nString)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNString()");
    }
    
    
    public void updateNString(String columnLabel, String nString)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNString()");
    }
    
    
    public void updateNull(int columnIndex)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNull()");
    }
    
    
    public void updateNull(String columnName)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateNull()");
    }
    
    
    public void updateObject(int columnIndex, Object x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateObject()");
    }
    
    
    public void updateObject(String columnName, Object x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateObject()");
    }
    
    
    public void updateObject(int columnIndex, Object x, int scaleOrLength)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateObject()");
    }
    
    
    public void updateObject(String columnName, Object x, int scaleOrLength)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateObject()");
    }
    
    
    public void updateRef(int columnIndex, Ref x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateRef()");
    }
    
    
    public void updateRef(String columnName, Ref x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateRef()");
    }
    
    
    public void updateRow()
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateRow()");
    }
    
    
    public void updateRowId(int columnIndex, RowId x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateRowId()");
    }
    
    
    public void updateRowId(String columnName, RowId x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateRowId()");
    }
    
    
    public void updateShort(int columnIndex, short x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateShort()");
    }
    
    
    public void updateShort(String columnName, short x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateShort()");
    }
    
    
    public void updateSQLXML(int columnIndex, SQLXML xmlObject)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateSQLXML()");
    }
    
    
    public void updateSQLXML(String columnLabel, SQLXML xmlObject)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateSQLXML()");
    }
    
    
    public void updateString(int columnIndex, String x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateString()");
    }
    
    
    public void updateString(String columnName, String x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateString()");
    }
    
    
    public void updateTime(int columnIndex, Time x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateTime()");
    }
    
    
    public void updateTime(String columnName, Time x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateTime()");
    }
    
    
    public void updateTimestamp(int columnIndex, Timestamp x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateTimestamp()");
    }
    
    
    public void updateTimestamp(String columnName, Timestamp x)
        throws SQLException
    {
        throw SQLExceptionNotImplemented("updateTimestamp()");
    }
    
    
    /**
     * Reports the NULL indicator of the last getter call. getObject sets it both directly and
     * through the typed getter it calls, and a getter that failed inside getNull leaves the
     * previous value in place.
     */
    public boolean wasNull()
        throws SQLException
    {
        return(log(LEVEL.TRACE,"wasNull()",m_bWasNullFlag));
    }

    
    /**
     * True when iface is this class or one of its supertypes, e.g. ResultSet, java.sql.Wrapper,
     * AutoCloseable, LOGGER or Object.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        try
        {
            return( log(LEVEL.TRACE, "isWrapperFor()", iface.isAssignableFrom(getClass())) );
        }
        catch (ClassCastException exception)
        {
            log(LEVEL.TRACE, "isWrapperFor()");
            throw SQLException(exception);
        }
    }


    /**
     * Returns this object cast to iface; a type it does not implement raises ClassCastException,
     * which is passed on as SQLException.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        log(LEVEL.TRACE, "unwrap()");

        try
        {
            return(iface.cast(this));
        }
        catch (ClassCastException exception)
        {
            throw SQLException(exception);
        }
    }
}
