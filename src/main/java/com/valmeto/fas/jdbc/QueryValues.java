/*
 * Encodes one request to the database server, sends it through the owning FASConnection and
 * decodes the reply back into the same object. Each interface method locks the connection, calls
 * initialize to clear every request and reply field and fill those its command needs from a
 * PARAMETERS holder, then calls call. call runs send, which sizes the buffer with calculateBuffer
 * and writes the header, strings, catalog or data blocks and SQLDAs in the server's byte order,
 * and then receive, which parses the reply into those fields. call turns the return code and
 * messages into a warning or FASException, and the interface method copies results onto the
 * statement or connection.
 */
package com.valmeto.fas.jdbc;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLWarning;
import java.util.StringTokenizer;

/**
 * An instance is tied by its constructor to a connection, a statement or a result set. Most
 * commands read m_Statement in initialize or afterwards, and fetch reads m_ResultSet. With a
 * connection alone, only cancel, login, logout, syntax, command and catalog(String) reach the
 * server, and qend then does nothing.
 */
final class QueryValues {
    
    // Command - Query stack
    private static final int API_QEND = 1;                     // Close query or result set
    private static final int API_COMMAND = 23;                 // Execute database command without parameter values
    private static final int API_EXECUTE = 24;                 // Execute prepared statement with parameter values
    private static final int API_DESCRIBECOLUMNS = 27;         // Describe result set columns
    private static final int API_NUCLEUSFETCH = 35;            // Fetch last execute or command result set
    private static final int API_PREPARE = 52;                 // Prepare a statement
    private static final int API_DESCRIBEPARAMETERS = 53;      // Describe statement parameters
    private static final int API_SYNTAX = 54;                  // Parse a statement for syntax
    private static final int API_LOGIN = 55;                   // Connect to database
    private static final int API_LOGOUT = 56;                  // Disconnect from database
    private static final int API_CANCEL = 57;                  // Cancel long running statement
    private static final int API_SSAFETCH = 59;                // Fetch last command result set
    private static final int API_GETDATA = 62;                 // Get LOB data
    private static final int API_CATALOG = 60;                 // Catalog function call
    
    // Communication layer control flags
    private static final byte CTL_RECEIVE_PTR_DATA = (byte)0x01;    // Create a pointer data structure
    /**
     * Each flag is one bit. Flags are OR-ed into the per-block control bytes that send writes at
     * buffer offsets 70 to 76 and that receive reads back from the reply. Every test uses (control
     * & flag) == flag, so several flags can be set at once.
     */
    private static final byte CTL_RECEIVE_NON_PTR  = (byte)0x02;    // Create a compact data structure
    private static final byte CTL_RECEIVE_ALLOC_BUF = (byte)0x04;   // Allocate a contiguous buffer
    private static final byte CTL_SEND_PTR_DATA = (byte)0x08;       // Send a pointer data structure
    private static final byte CTL_SEND_NON_PTR  = (byte)0x10;       // Send a compact data structure
    private static final byte CTL_SQLDA_MULTIROW_PACKET = (byte)0x40;  // SQLDA multirow packet
    
    // Catalog function codes
    private static final int ECF_JDBC_BASE = 200;
    /**
     * The codes run consecutively from ECF_JDBC_BASE (200) to 225. The one given to catalog(int,
     * ...) is written unchanged as the first int of the catalog block built in send.
     */
    static final int ECF_JDBC_Attributes            = 200;
    static final int ECF_JDBC_BestRowIdentifier     = 201;
    static final int ECF_JDBC_Catalogs              = 202;
    static final int ECF_JDBC_ClientInfoProperties  = 203;
    static final int ECF_JDBC_ColumnPrivileges      = 204;
    static final int ECF_JDBC_Columns               = 205;
    static final int ECF_JDBC_CrossReference        = 206;
    static final int ECF_JDBC_ExportedKeys          = 207;
    static final int ECF_JDBC_FunctionColumns       = 208;
    static final int ECF_JDBC_Functions             = 209;
    static final int ECF_JDBC_ImportedKeys          = 210;
    static final int ECF_JDBC_IndexInfo             = 211;
    static final int ECF_JDBC_PrimaryKeys           = 212;
    static final int ECF_JDBC_ProcedureColumns      = 213;
    static final int ECF_JDBC_Procedures            = 214;
    static final int ECF_JDBC_Schemas               = 215;
    static final int ECF_JDBC_Schemas2              = 216;
    static final int ECF_JDBC_SuperTables           = 217;
    static final int ECF_JDBC_SuperTypes            = 218;
    static final int ECF_JDBC_TablePrivileges       = 219;
    static final int ECF_JDBC_TableTypes            = 220;
    static final int ECF_JDBC_Tables                = 221;
    static final int ECF_JDBC_PseudoColumns         = 222;
    static final int ECF_JDBC_TypeInfo              = 223;
    static final int ECF_JDBC_UDTs                  = 224;
    static final int ECF_JDBC_VersionColumns        = 225;
    
    // Database data type codes
    private static final int TYPE_NULL        = 0;
    /**
     * Wire codes for the TYPE field of an SQLVAR. packSqlda maps SQLVAR.TYPE values to these and
     * unpackSqlda maps them back. BLOB, CLOB and UDCLOB appear only on the receive side, and
     * UDCLOB is read as CLOB.
     */
    private static final int TYPE_SMALLINT    = 1;
    private static final int TYPE_INTEGER     = 2;
    private static final int TYPE_DOUBLE      = 3; // DOUBLE PRECISION
    private static final int TYPE_DATE        = 4;
    private static final int TYPE_CHAR        = 6;
    private static final int TYPE_TIME        = 7;
    private static final int TYPE_DECIMAL     = 8;
    private static final int TYPE_VARCHAR     = 9;
    private static final int TYPE_TIMESTAMP   = 11;
    private static final int TYPE_SSATIMESTAMP= 32; // Timestamp with 16 byte length
    private static final int TYPE_REAL        = 15; // FLOAT
    private static final int TYPE_BIGINT      = 21;
    private static final int TYPE_VARBINARY   = 23;
    private static final int TYPE_BLOB        = 24;
    private static final int TYPE_CLOB        = 25;
    private static final int TYPE_UDCLOB      = 26;
    
    // Communication layer return code
    
    static final int INVALID_RECEIPT = -1;
    /**
     * Marks a statement with no open server query. command folds any reply ID below zero, or at or
     * above this value, into it, and qend sends API_QEND only for IDs below it.
     */
    static final int INVALID_QUERYID = 10000;
    
    // Connection object reference
    
    private FASConnection m_Connection = null;

    // Statement and ResultSet object reference
    
    private FASStatement m_Statement = null;
    /**
     * Read only by fetch, whose m_bCatalog flag chooses between the binary multirow fetch and the
     * text-row fetch.
     */
    private FASResultSet m_ResultSet = null;

    // Query values
    
    private int        m_QueryID = INVALID_QUERYID;      // QUERYID
    /**
     * These fields hold the request before call and are overwritten by the reply in receive.
     * m_Integer64, for instance, carries the requested row count to a fetch and comes back as the
     * number of rows returned; for login it comes back as the connection receipt.
     */
    private int        m_Command      = 0;      // COMMAND
    private int        m_EngineNotices = 0;     // ENGINE_NOTICES
    private int        m_Retcode      = 0;      // RETCODE
    private short      m_Integer16    = 0;      // INTEGER16
    private long       m_Integer64    = 0;      // INTEGER64
    private String     m_szString1    = null;   // STRING1
    /**
     * Each text field has a byte twin that calculateBuffer fills using the connection's encode.
     * send writes those bytes with a trailing zero byte, so the text must be set before the buffer
     * is sized.
     */
    private byte[]     m_String1      = null;
    private String     m_szString2    = null;   // STRING2
    private byte[]     m_String2      = null;
    private String     m_szString3    = null;   // STRING3
    private byte[]     m_String3      = null;
    private int        m_cbCatalog    = 0;      // CATALOG_SIZE
    /**
     * Used only when m_Command is API_CATALOG. calculateBuffer then sets m_cbCatalog to the
     * catalog block size and encodes the non-null strings.
     */
    private int        m_CatalogFunction   = 0; 
    private String     m_szCatalogString1  = null;
    private byte[]     m_CatalogString1    = null;
    private String     m_szCatalogString2  = null;
    private byte[]     m_CatalogString2    = null;
    private String     m_szCatalogString3  = null;
    private byte[]     m_CatalogString3    = null;
    private String     m_szCatalogString4  = null;
    private byte[]     m_CatalogString4    = null;
    private String     m_szCatalogString5  = null;
    private byte[]     m_CatalogString5    = null;
    private String     m_szCatalogString6  = null;
    private byte[]     m_CatalogString6    = null;
    private int        m_CatalogInteger1   = 0;
    private int        m_CatalogInteger2   = 0;
    private int        m_CatalogInteger3   = 0;
    private byte[]     m_Data1        = null;   // DATA_1
    private byte[]     m_Data2        = null;   // DATA_2
    /**
     * A nonzero m_cbData2 marks m_Data2 as a caller-owned receive buffer for getData: send
     * advertises the size with receive flags, and receive copies the reply bytes into it starting
     * at m_Offset. When it is zero, m_Data2 is sent as an outgoing data block, as the login
     * password is.
     */
    private int        m_cbData2      = 0;      // DATA_2_SIZE
    private int        m_Offset       = 0;      // DATA_2 offset
    private SQLDA      m_Sqlda1       = null;   // SQLDA_1 or COLUMN_DESCRIPTION or CATALOG_DESRIPTION
    private SQLDA      m_Sqlda2       = null;   // SQLDA_2
    /**
     * Control bytes for the two SQLDAs, selecting whether descriptions, values or both travel and
     * in which direction. Each is written to the header only if its SQLDA is non-null.
     */
    private byte       m_ControlSqlda1 = 0;     // SQLDA_CONTROL_1
    private byte       m_ControlSqlda2 = 0;     // SQLDA_CONTROL_2
    private long       m_nRows        = 0;      // #ROWS or QUERYROWS
    private int        m_nParameters  = 0;      // #PARAMETERS
    private int        m_nColumns     = 0;      // #COLUMNS
    /**
     * Both are set from the reply. call moves an error that came with a non-negative return code
     * into m_Warning and attaches the warning to the statement or connection.
     */
    private String     m_Error        = null;
    private String     m_Warning      = null;
    
    // Internal PARAMETERS class for passing call parameters
    
    static final class PARAMETERS {
        String m_szCatalog = null;
        String m_szUID = null;
        byte[] m_Password = null;
        String m_szNode = null;
        String m_szSchema = null;
        String m_szTable = null;
        String m_szSQL = null;
        boolean m_bCatalog = false;
        int m_CatalogFunction = 0;
        String m_szCatalogString1 = null;
        String m_szCatalogString2 = null;
        String m_szCatalogString3 = null;
        String m_szCatalogString4 = null;
        String m_szCatalogString5 = null;
        String m_szCatalogString6 = null;
        int m_CatalogInteger1 = 0;
        int m_CatalogInteger2 = 0;
        int m_CatalogInteger3 = 0;
        byte[] m_Data1 = null;
        byte[] m_Data2 = null;
        long m_Offset1 = 0;
        int m_Offset2 = 0;
        int m_Size = 0;
        int m_nRows = 0;
        SQLDA m_sqlda = null;
        
        PARAMETERS(String szSQL) {
            m_szSQL = szSQL;
        }
        PARAMETERS(String szSQL, boolean bCatalog) {
            m_szSQL = szSQL;
            m_bCatalog = bCatalog;
        }
        PARAMETERS(int nRows) {
            m_nRows = nRows;
        }
        PARAMETERS(SQLDA sqlda) {
            m_sqlda = sqlda;
        }
        PARAMETERS(SQLDA sqlda, int nRows) {
            m_sqlda = sqlda;
            m_nRows = nRows;
        }
        PARAMETERS(String szSchema, String szTable, SQLDA sqlda) {
            m_szSchema = szSchema;
            m_szTable = szTable;
            m_sqlda = sqlda;
        }
        PARAMETERS(String szCatalog, String szUID, byte[] password, String szNode) throws Exception {
            m_szCatalog = szCatalog;
            m_szUID = szUID;
            m_Password = password;
            m_szNode = szNode;
        }
        PARAMETERS(int CatalogFunction, String szCatalogString1, String szCatalogString2, String szCatalogString3, String szCatalogString4, String szCatalogString5, String szCatalogString6, int CatalogInteger1, int CatalogInteger2, int CatalogInteger3) {
            m_CatalogFunction = CatalogFunction;
            m_szCatalogString1 = szCatalogString1;
            m_szCatalogString2 = szCatalogString2;
            m_szCatalogString3 = szCatalogString3;
            m_szCatalogString4 = szCatalogString4;
            m_szCatalogString5 = szCatalogString5;
            m_szCatalogString6 = szCatalogString6;
            m_CatalogInteger1 = CatalogInteger1;
            m_CatalogInteger2 = CatalogInteger2;
            m_CatalogInteger3 = CatalogInteger3;
        }
        /**
         * For getData, the identifier is converted with String.getBytes in the platform default
         * charset, not with the connection's encode. A null identifier throws NullPointerException
         * here.
         */
        PARAMETERS(String szIdentifier, long Offset1, int Offset2, int Size, byte[] Data) {
            m_Data1 = szIdentifier.getBytes();
            m_Data2 = Data;
            m_Offset1 = Offset1;
            m_Offset2 = Offset2;
            m_Size = Size;
        }
    }
    
    // Build send message
    
    private void initialize(int nCommand) throws Exception {
        initialize(nCommand, null);
    }

    @SuppressWarnings("fallthrough")
    private void initialize(int nCommand, PARAMETERS p) throws Exception {
        // Every field is reset before the switch so nothing from a previous call on this instance
        // leaks into the request. Without this, a leftover m_Data2 or SQLDA would be sized and
        // sent again.
        m_QueryID = INVALID_QUERYID;
        m_Command = nCommand;
        m_EngineNotices = 0;     // ENGINE_NOTICES
        m_Retcode       = 0;     // RETCODE
        m_Integer16     = 0;     // INTEGER16
        m_Integer64     = 0;     // INTEGER64
        m_szString1     = null;  // STRING1
        m_String1       = null;
        m_szString2     = null;  // STRING2
        m_String2       = null;
        m_szString3     = null;  // STRING3
        m_String3       = null;
        m_cbCatalog     = 0;     // CATALOG_SIZE
        m_CatalogFunction   = 0; 
        m_szCatalogString1  = null;
        m_CatalogString1    = null;
        m_szCatalogString2  = null;
        m_CatalogString2    = null;
        m_szCatalogString3  = null;
        m_CatalogString3    = null;
        m_szCatalogString4  = null;
        m_CatalogString4    = null;
        m_szCatalogString5  = null;
        m_CatalogString5    = null;
        m_szCatalogString6  = null;
        m_CatalogString6    = null;
        m_CatalogInteger1   = 0;
        m_CatalogInteger2   = 0;
        m_CatalogInteger3   = 0;
        m_Data1         = null;  // DATA_1
        m_Data2         = null;  // DATA_2
        m_cbData2       = 0;     // DATA_2_SIZE
        m_Offset       = 0;      // DATA_2 offset
        m_Sqlda1        = null;  // SQLDA_1 or DESCRIPTION
        m_Sqlda2        = null;  // SQLDA_2
        m_ControlSqlda1 = 0;     // SQLDA_CONTROL_1
        m_ControlSqlda2 = 0;     // SQLDA_CONTROL_2
        m_nRows         = 0;     // #ROWS or QUERYROWS
        m_nParameters   = 0;     // #PARAMETERS
        m_nColumns      = 0;     // #COLUMNS
        m_Error         = null;
        m_Warning       = null;
        // Commands that need an open server query check the statement's ID and throw "Invalid
        // statement state" when it is INVALID_QUERYID. API_QEND and API_GETDATA copy the ID
        // without checking. Commands missing from the switch send only the reset values.
        switch (m_Command) {
        case API_QEND:  // Release query
            m_QueryID = m_Statement.m_QueryID;
            break;
        case API_COMMAND:
            m_szString1 = p.m_szSQL;
            m_Integer64 = p.m_bCatalog ? 1 : 0;
            break;
        case API_EXECUTE:
            if (m_Statement.m_QueryID != INVALID_QUERYID) {
                m_QueryID = m_Statement.m_QueryID;
                if (p.m_sqlda != null && p.m_sqlda.getCount() > 0) {
                    m_Sqlda1 = p.m_sqlda;
                    // The parameter SQLDA is attached only when it has at least one column. With
                    // CTL_SEND_PTR_DATA set, calculateSqlda and packSqlda use one row, so values
                    // come from row 1 of each SQLVAR.
                    m_ControlSqlda1 = (CTL_SEND_PTR_DATA | CTL_SEND_NON_PTR);
                }
            }
            else throw new Exception("Invalid statement state");
            break;
        case API_DESCRIBECOLUMNS:
            if (m_Statement.m_QueryID != INVALID_QUERYID) {
                m_QueryID = m_Statement.m_QueryID;
                // An empty SQLDA sized to the statement's column count is sent with
                // receive-description flags. receive replaces m_Sqlda1 with the unpacked
                // descriptions, which describeColumns stores.
                m_Sqlda1 = new SQLDA(m_Statement.m_nColumns);
                m_ControlSqlda1 = (CTL_RECEIVE_NON_PTR | CTL_SEND_NON_PTR);
            }
            else throw new Exception("Invalid statement state");
            break;
        case API_NUCLEUSFETCH:
            if (m_Statement.m_QueryID != INVALID_QUERYID) {
                m_QueryID = m_Statement.m_QueryID;
                m_Integer64 = p.m_nRows;
                m_Sqlda2 = p.m_sqlda;
                // The caller's SQLDA carries the column descriptions, and the row count goes in
                // m_Integer64. No send-data flag is set, so only the header and SQLVAR entries are
                // sent, and the multirow flag makes the reply hold fixed-width slots for each row.
                m_ControlSqlda2 = (CTL_RECEIVE_PTR_DATA | CTL_RECEIVE_NON_PTR | CTL_SEND_NON_PTR | CTL_SQLDA_MULTIROW_PACKET);
            }
            else throw new Exception("Invalid statement state");
            break;
        case API_SSAFETCH:
            if (m_Statement.m_QueryID != INVALID_QUERYID) {
                m_QueryID = m_Statement.m_QueryID;
                m_Integer64 = p.m_nRows;
            }
            else throw new Exception("Invalid statement state");
            break;
        case API_PREPARE:
            if (p.m_szSQL != null) {
                m_szString1 = p.m_szSQL;
                // A one-column placeholder SQLDA is sent with receive-description flags. receive
                // reads the parameter count from the reply only for this command.
                m_Sqlda1 = new SQLDA(1);
                m_ControlSqlda1 = (CTL_RECEIVE_NON_PTR | CTL_SEND_NON_PTR);
            }
            else throw new Exception("Invalid statement state");
            break;
        case API_DESCRIBEPARAMETERS:
            if (m_Statement.m_QueryID != INVALID_QUERYID) {
                m_QueryID = m_Statement.m_QueryID;
                m_Sqlda1 = new SQLDA(m_Statement.m_nParameters);
                m_ControlSqlda1 = (CTL_RECEIVE_NON_PTR | CTL_SEND_NON_PTR);
            }
            else throw new Exception("Invalid statement state");
            break;
        case API_SYNTAX:
            if (p.m_szSQL != null) m_szString1 = p.m_szSQL;
            else throw new Exception("Invalid statement state");
            break;
        case API_LOGIN:
            m_szString1 = p.m_szCatalog;
            m_szString2 = p.m_szUID;
            m_szString3 = p.m_szNode;
            m_Data2 = p.m_Password;
            // Bit 0 of the engine notices is set for login alone. The password rides in m_Data2
            // with m_cbData2 left at zero, so calculateBuffer and send treat it as an outgoing
            // data block.
            m_EngineNotices |= 1;
            break;
        case API_LOGOUT:
        case API_CANCEL:
            // Logout and cancel share this case by falling through, and both send the receipt that
            // login stored on the connection.
            m_Integer64 = m_Connection.m_Receipt;
            break;
        case API_CATALOG:
            m_CatalogFunction = p.m_CatalogFunction;
            m_szCatalogString1 = p.m_szCatalogString1;
            m_szCatalogString2 = p.m_szCatalogString2;
            m_szCatalogString3 = p.m_szCatalogString3;
            m_szCatalogString4 = p.m_szCatalogString4;
            m_szCatalogString5 = p.m_szCatalogString5;
            m_szCatalogString6 = p.m_szCatalogString6;
            m_CatalogInteger1 = p.m_CatalogInteger1;
            m_CatalogInteger2 = p.m_CatalogInteger2;
            m_CatalogInteger3 = p.m_CatalogInteger3;
            break;
        case API_GETDATA:
            // The identifier bytes go as DATA_1 and the read position as INTEGER64. m_cbData2 is
            // the requested size, which makes m_Data2 a receive buffer, and m_Offset is where in
            // it the reply bytes are copied.
            m_QueryID = m_Statement.m_QueryID;
            m_Integer64 = p.m_Offset1;
            m_Data1 = p.m_Data1;
            m_Data2 = p.m_Data2;
            m_cbData2 = p.m_Size;
            m_Offset = p.m_Offset2;
            break;
        }
    }
    
    // Send request and receive response
    
    private int call() throws Exception {
        // A one-element array serves as an out-parameter for the reply length that accessNetwork
        // reports; receive checks its final parse position against it.
        int[] nReceive = new int[1];
        ByteBuffer rcv = m_Connection.accessNetwork(send(), nReceive);
        receive(rcv, nReceive[0]);
        // A server message that comes with a non-negative return code is kept as a warning rather
        // than an error. For example, return code 0 with a message becomes an SQLWarning and the
        // call succeeds.
        if (m_Error != null) {
            if (m_Retcode >= 0) {
                m_Warning = m_Error;
                m_Error = null;
            }
        }
        // A negative code without a message still fails: return code -5 gives "An unknown error
        // was returned: -5". Because any negative code leaves m_Error set, call returns only
        // non-negative codes.
        if (m_Retcode < 0 && m_Error == null) m_Error = "An unknown error was returned: " + m_Retcode;
        if (m_Warning != null) {
            // The warning replaces any earlier one on the statement if this instance has one,
            // otherwise on the connection.
            if (m_Statement == null) m_Connection.m_Warning = new SQLWarning(m_Warning);
            else m_Statement.m_Warning = new SQLWarning(m_Warning);
        }
        if (m_Error != null) throw new FASException(m_Error);
        return m_Retcode;
    }
    
    // Packing methods

    private static int align(int i, int mask) {
        // Rounds up to the next multiple of mask+1, which must be a power of two; widening to long
        // keeps i+mask from wrapping. For example, align8(115) is (115+7) & ~7 = 120, and
        // align8(120) stays 120.
        long l = i;
        l += mask;
        return (int)(l & ~mask & 0xFFFFFFFFl);
    }
    private static int align2(int i) {
        return align(i, 0x1);
    }
    private static int align4(int i) {
        return align(i, 0x3);
    }
    private static int align8(int i) {
        return align(i, 0x7);
    }
    /**
     * Aligns to the server's pointer size: 4 gives 4-byte alignment, and any other value gives
     * 8-byte alignment.
     */
    private static int alignP(int i, int serverSize) {
        if (serverSize == 4) return align4(i);
        else return align8(i);
    }
    
    /**
     * Returns size plus the bytes packSqlda will write for this SQLDA, and must follow packSqlda
     * step for step. Any mismatch either makes a put in send throw BufferOverflowException or
     * leaves unwritten zero bytes at the end of the message.
     */
    private int calculateSqlda(int size,  byte control, SQLDA sqlda) throws Exception {
        
        int SQLDA_COUNT = sqlda.getCount();
        int SQLDA_VARS = 0;
        
        // The row count follows the flags: receive-data uses m_Integer16, send-data uses one row,
        // and otherwise no data section is sized.
        if ((control & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA) {
            SQLDA_VARS = m_Integer16;
        } else if ((control & CTL_SEND_PTR_DATA) == CTL_SEND_PTR_DATA) {
            SQLDA_VARS = 1;
        }
        
        // The fixed SQLDA header is 16 bytes and each SQLVAR entry 10 (short type, int length, int
        // column size), so three columns cost 16 + 30 = 46 bytes before any data.
        size += 8;                      // IF_SIZE            (8)
        size += 4;                      // RESULT_SIZE        (4)
        size += 2;                      // MAX_COLUMNS        (2)
        size += 2;                      // N_COLUMNS          (2)

        if ((control & CTL_SEND_NON_PTR) == CTL_SEND_NON_PTR || (control & CTL_SEND_PTR_DATA) == CTL_SEND_PTR_DATA) {
            size += SQLDA_COUNT * 10;   // SQLVAR
        }
        
        if ((control & CTL_SEND_PTR_DATA) == CTL_SEND_PTR_DATA) {
            for (int i = 1; i <= SQLDA_COUNT; i++) {
                SQLVAR sqlvar = sqlda.sqlvar(i);
                if (sqlvar != null) {
                    
                    // Each column's indicator array and value area start on an 8-byte boundary,
                    // exactly as packSqlda positions them.
                    size = align8(size);
                    size += (SQLDA_VARS * 2);   // SQLVAR_IND (SLOT_1)
        
                    // Value bytes are counted unless the packet is single-row, receives no data
                    // and row 1 is null; such a null parameter sends only its indicator.
                    if ((control & CTL_SQLDA_MULTIROW_PACKET) == CTL_SQLDA_MULTIROW_PACKET ||
                          (control & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA || 
                          !sqlvar.getNull(1)) {
                        
                        size = align8(size);
                        switch (sqlvar.getType()) {
                        case DATE:
                            size += SQLDA_VARS * 6;     // SQLDA_DATE
                            break;
                        case TIME:
                            size += SQLDA_VARS * 3;     // SQLDA_TIME
                            break;
                        case TIMESTAMP:
                            // A timestamp takes 12 or 16 bytes per row according to its declared
                            // length, matching the two layouts packSqlda writes.
                            size += SQLDA_VARS * sqlvar.getLength();   // SQLDA_TIMESTAMP (SLOT_1)
                            break;
                        case SMALLINT:
                            size += SQLDA_VARS * 2;     // SQLDA_INTEGER16
                            break;
                        case REAL:
                            size += SQLDA_VARS * 4;     // SQLDA_SINGLE
                            break;
                        case INTEGER:
                            size += SQLDA_VARS * 4;     // SQLDA_INTEGER32
                            break;
                        case DOUBLE:
                            size += SQLDA_VARS * 8;     // SQLDA_DOUBLE
                            break;
                        case BIGINT:
                            size += SQLDA_VARS * 8;     // SQLDA_INTEGER64
                            break;
                        // The DECIMAL length packs precision into the high byte and scale into the
                        // low byte. The text takes nLen digits plus a sign, a point and a
                        // terminator, with one more byte for a leading zero when all digits are
                        // fractional. For example, precision 10 and scale 2 gives 10+3 = 13 bytes.
                        case DECIMAL:
                            final BigDecimal bd = sqlvar.getDecimal(1);
                            int nP, nQ, nL = sqlvar.getLength();
                            int nLen;
                            // With no declared length, the BigDecimal's own precision and scale
                            // are used. 123.45 has precision 5 and scale 2, giving 5 digits plus 3
                            // bytes, 8 in all, for the 7-byte text "123.45" and its terminator.
                            nP = bd.precision();
                            nQ = bd.scale();
                            nLen = (nP > nQ) ? (nP) : (nQ);
                            if (nL != 0) {
                                nQ = (nL & 0xff);
                                nP = ((nL >> 8) & 0xff);
                                nLen = (nP - nQ);
                                nLen += nQ;
                            }
                            size += nLen; 
                            size += nLen == nQ ? 4 : 3;
                            // The length is rewritten in the same form, precision in the high byte
                            // and scale in the low byte, so packSqlda sends it as LENGTH.
                            // Precision 10 and scale 2 becomes (10 << 8) + 2 = 2562.
                            sqlvar.setLength((nLen << 8) + nQ);
                            break;
                        // VARBINARY and NULL have no data bytes; packSqlda sends only a null
                        // indicator for them.
                        case VARBINARY:
                        case NULL:
                            break;
                        case CHAR:
                            size += sqlvar.getLength() * SQLDA_VARS;   // SQLDA_CHAR
                            break;
                        case VARCHAR:
                            // VARCHAR reserves a 2-byte length prefix plus the declared length,
                            // the room packSqlda uses for the encoded text after its prefix.
                            size += 2 + sqlvar.getLength();            // SQLDA_VCHAR
                            break;
                        default:
                            throw new Exception("Internal error: Invalid SQLVAR data type");
                        }
                    }
                }
            }
        }
        return size;
    }
    
    /**
     * Sizes the whole request and, as a side effect, encodes every string into its byte field,
     * which send then writes; this is why send calls it first. The 115 bytes are the fixed block
     * that send fills by absolute offset before moving to position 115. For example, a login whose
     * catalog, user and node encode to 2, 3 and 4 bytes, with an 8-byte password, gives 115 + 3 +
     * 4 + 5 = 127, aligned to 128, plus 8 = 136.
     */
    private int calculateBuffer() throws Exception {
        
        int nSize = 115; // S_QUERYBLOCK
        
        if (m_szString1 != null) {
            m_String1 = m_Connection.encode(m_szString1);
            nSize += (m_String1.length + 1);
        }
        if (m_szString2 != null) {
            m_String2 = m_Connection.encode(m_szString2);
            nSize += (m_String2.length + 1);
        }
        if (m_szString3 != null) {
            m_String3 = m_Connection.encode(m_szString3);
            nSize += (m_String3.length + 1);
        }
        if (m_Command == API_CATALOG) {
            // The 72 bytes are the eighteen ints send writes at the start of the catalog block:
            // function, a constant 1, three integers, five zeros, six string-presence flags and
            // two zeros. Each present string then adds its bytes and a terminator.
            m_cbCatalog = 72;
            if (m_szCatalogString1 != null) {
                m_CatalogString1 = m_Connection.encode(m_szCatalogString1);
                m_cbCatalog += (m_CatalogString1.length + 1);
            }
            if (m_szCatalogString2 != null) {
                m_CatalogString2 = m_Connection.encode(m_szCatalogString2);
                m_cbCatalog += (m_CatalogString2.length + 1);
            }
            if (m_szCatalogString3 != null) {
                m_CatalogString3 = m_Connection.encode(m_szCatalogString3);
                m_cbCatalog += (m_CatalogString3.length + 1);
            }
            if (m_szCatalogString4 != null) {
                m_CatalogString4 = m_Connection.encode(m_szCatalogString4);
                m_cbCatalog += (m_CatalogString4.length + 1);
            }
            if (m_szCatalogString5 != null) {
                m_CatalogString5 = m_Connection.encode(m_szCatalogString5);
                m_cbCatalog += (m_CatalogString5.length + 1);
            }
            if (m_szCatalogString6 != null) {
                m_CatalogString6 = m_Connection.encode(m_szCatalogString6);
                m_cbCatalog += (m_CatalogString6.length + 1);
            }
            nSize = align8(nSize);
            nSize += m_cbCatalog;
        }
        else if (m_Data1 != null) {
            // The catalog block and DATA_1 are mutually exclusive, in the same order send writes
            // them, and both start on an 8-byte boundary.
            nSize = align8(nSize);
            nSize += m_Data1.length;
        }
        if (m_Data2 != null) {
            // m_Data2 is counted only when it is outgoing; a receive buffer (nonzero m_cbData2)
            // adds nothing to the request.
            if (m_cbData2 == 0) {
                nSize = align8(nSize);
                nSize += m_Data2.length;
            }
        }
        if (m_Sqlda1 != null) nSize = calculateSqlda(nSize, m_ControlSqlda1, m_Sqlda1);
        if (m_Sqlda2 != null) nSize = calculateSqlda(nSize, m_ControlSqlda2, m_Sqlda2);
        return nSize;
    }

    /**
     * Writes the SQLDA in the layout calculateSqlda sizes. First comes a 16-byte header with the
     * row count, then 10-byte SQLVAR entries if either send flag is set, then, with
     * CTL_SEND_PTR_DATA, each column's indicators and values.
     */
    private void packSqlda(ByteBuffer bb, byte control, SQLDA sqlda) throws Exception {
        
        int SQLDA_COUNT = sqlda.getCount();
        int SQLDA_VARS = 0;
        
        if ((control & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA) {
            SQLDA_VARS = m_Integer16;
        } else if ((control & CTL_SEND_PTR_DATA) == CTL_SEND_PTR_DATA) {
            SQLDA_VARS = 1;
        }
        
        // SQLDA
        
        bb.putLong(0);              // spare (8)
        bb.putInt(SQLDA_VARS);         // RESULT_SIZE
        bb.putShort((short)SQLDA_COUNT);    // MAX_COLUMNS
        bb.putShort((short)SQLDA_COUNT);    // N_COLUMNS
        
        // SQLVAR
        
        if ((control & CTL_SEND_NON_PTR) == CTL_SEND_NON_PTR || (control & CTL_SEND_PTR_DATA) == CTL_SEND_PTR_DATA) {
            for (int i = 1; i <= SQLDA_COUNT; i++) {
                SQLVAR sqlvar = sqlda.sqlvar(i);
                if (sqlvar == null) {
                    // A missing SQLVAR is sent as a CHAR placeholder with length and column size
                    // 0, so the entry count still matches N_COLUMNS.
                    bb.putShort((short)TYPE_CHAR);  // TYPE
                    bb.putInt(0);          // LENGTH
                    bb.putInt(0);          // COLUMN_SIZE
                }
                else {
                    int type;
                    int length = 0;
                    switch (sqlvar.getType()) {
                    case NULL:
                        type = TYPE_NULL;
                        break;
                    case DATE:
                        type = TYPE_DATE;
                        length = 6;
                        break;
                    case TIME:
                        type = TYPE_TIME;
                        length = 3;
                        break;
                    case TIMESTAMP:
                        length = sqlvar.getLength();
                        // A 12-byte timestamp is sent as TYPE_TIMESTAMP and any other length as
                        // TYPE_SSATIMESTAMP.
                        type = (length == 12) ? TYPE_TIMESTAMP : TYPE_SSATIMESTAMP;
                        break;
                    case SMALLINT:
                        type = TYPE_SMALLINT;
                        length = 2;
                        break;
                    case REAL:
                        type = TYPE_REAL;
                        length = 4;
                        break;
                    case INTEGER:
                        type = TYPE_INTEGER;
                        length = 4;
                        break;
                    case DOUBLE:
                        type = TYPE_DOUBLE;
                        length = 8;
                        break;
                    case BIGINT:
                        type = TYPE_BIGINT;
                        length = 8;
                        break;
                    case DECIMAL:
                        type = TYPE_DECIMAL;
                        length = sqlvar.getLength();
                        break;
                    case VARBINARY:
                        type = TYPE_VARBINARY;
                        length = sqlvar.getLength();
                        break;
                    case CHAR:
                        type = TYPE_CHAR;
                        length = sqlvar.getLength();
                        break;
                    case VARCHAR:
                        type = TYPE_VARCHAR;
                        length = sqlvar.getLength();
                        break;
                    default:
                        throw new Exception("Internal error: Invalid SQLVAR data type");
                    }
                    bb.putShort((short)type);   // TYPE
                    bb.putInt(length);          // LENGTH
                    bb.putInt(-1);              // COLUMN_SIZE

                }
            }
        }
        
        // SQLDA_DATA

        if ((control & CTL_SEND_PTR_DATA) == CTL_SEND_PTR_DATA) {
            for (int i = 1; i <= SQLDA_COUNT; i++) {
                SQLVAR sqlvar = sqlda.sqlvar(i);
                // A missing SQLVAR contributes no data section at all, as in calculateSqlda.
                SQLVAR.TYPE type = sqlvar == null ? SQLVAR.TYPE.NULL : sqlvar.getType();
                // NULL and VARBINARY values are always sent as null indicators
                boolean bNoData = type == SQLVAR.TYPE.NULL || type == SQLVAR.TYPE.VARBINARY;
                if (sqlvar != null) {
                    bb.position(align8(bb.position()));
                    for (int j = 1; j <= SQLDA_VARS; j++) {         // SQLVAR_IND, one short per row
                        // Null is written as -1 and a present value as 0.
                        bb.putShort((short)(bNoData || sqlvar.getNull(j) ? -1 : 0));
                    }
                    if ((control & CTL_SQLDA_MULTIROW_PACKET) == CTL_SQLDA_MULTIROW_PACKET || (control & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA || !sqlvar.getNull(1)) {
                        bb.position(align8(bb.position()));
                        switch (type) {
                        case REAL:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                bb.putFloat(sqlvar.getFloat(j));
                            }
                            break;
                        case DOUBLE:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                bb.putDouble(sqlvar.getDouble(j));
                            }
                            break;
                        case INTEGER:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                bb.putInt(sqlvar.getInteger(j));
                            }
                            break;
                        case BIGINT:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                bb.putLong(sqlvar.getLong(j));
                            }
                            break;
                        case SMALLINT:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                bb.putShort(sqlvar.getShort(j));
                            }
                            break;
                        case TIME:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                TIMESTAMP cTimestamp = sqlvar.getDatetime(j);
                                // TIME takes three bytes per row (hour, minute and second),
                                // matching the 3 in calculateSqlda and the three gets in
                                // unpackSqlda.
                                bb.put((byte)cTimestamp.getHour());
                                bb.put((byte)cTimestamp.getMinute());
                                bb.put((byte)cTimestamp.getSecond());
                            }
                            break;
                        case DATE:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                TIMESTAMP cTimestamp = sqlvar.getDatetime(j);
                                // DATE takes three shorts, six bytes per row.
                                bb.putShort((short)cTimestamp.getYear());
                                bb.putShort((short)cTimestamp.getMonth());
                                bb.putShort((short)cTimestamp.getDay());
                            }
                            break;
                        case TIMESTAMP:
                            // Both timestamp layouts start with a year short, five date-time bytes
                            // and a zero pad byte, 8 bytes in all. The 16-byte form adds the
                            // picoseconds as a long; the 12-byte form adds an int of picoseconds
                            // divided by 1,000,000, so 1,500,000,000 picoseconds is sent as 1500.
                            boolean bSSATIMESTAMP = sqlvar.getLength() == 16;
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                TIMESTAMP cTimestamp = sqlvar.getDatetime(j);
                                bb.putShort((short)cTimestamp.getYear());
                                bb.put((byte)cTimestamp.getMonth());
                                bb.put((byte)cTimestamp.getDay());
                                bb.put((byte)cTimestamp.getHour());
                                bb.put((byte)cTimestamp.getMinute());
                                bb.put((byte)cTimestamp.getSecond());
                                bb.put((byte)0);
                                if (bSSATIMESTAMP) bb.putLong(cTimestamp.getPicoseconds());
                                else bb.putInt((int)(cTimestamp.getPicoseconds()/1000000L));
                            }
                            break;
                        case CHAR:
                            // CHAR is padded with spaces (0x20) to the declared length, and cut to
                            // it when longer, so every row takes exactly that many bytes.
                            int nLen = sqlvar.getLength();
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                final byte[] bytes = m_Connection.encode(sqlvar.getString(j));
                                for (int k = 0; k < nLen; k++) {
                                    if (k < bytes.length) bb.put(bytes[k]);
                                    else bb.put((byte)0x20);
                                }
                            }
                            break;
                        case VARCHAR:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                final byte[] bytes = m_Connection.encode(sqlvar.getString(j));
                                // VARCHAR sends its encoded byte count as a short, followed by the
                                // bytes with no terminator.
                                bb.putShort((short)bytes.length);
                                bb.put(bytes);
                            }
                            break;
                        case DECIMAL:
                            for (int j = 1; j <= SQLDA_VARS; j++) {
                                // DECIMAL is sent as the BigDecimal's toString text, encoded, with
                                // a zero terminator.
                                String decimal = sqlvar.getDecimal(j).toString();
                                bb.put(m_Connection.encode(decimal));
                                bb.put((byte)0);
                            }
                            break;
                        case VARBINARY:
                        case NULL:
                            break;
                        default:
                            throw new Exception("Internal error: Invalid SQLVAR data type");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads one SQLDA from the reply at the current position and returns it, or null when it has
     * no columns. Descriptions are read when either receive flag is set. Values are read only with
     * CTL_RECEIVE_PTR_DATA and a return code that is non-negative and not 100, so m_Retcode must
     * already be set, which receive does first.
     */
    @SuppressWarnings("fallthrough")
    private SQLDA unpackSqlda(ByteBuffer bb, byte control) throws Exception {
        
        // Allocate SQLDA

        bb.getLong();   // spare (8)
        int SQLDA_VARS = bb.getInt();
        int SQLDA_MAX  = bb.getShort();
        int SQLDA_COUNT= bb.getShort();
        // The column count is capped at MAX_COLUMNS.
        if (SQLDA_COUNT > SQLDA_MAX) SQLDA_COUNT = SQLDA_MAX;
        
        // The header's row count is used only for multirow receive-data packets. A single-row
        // packet is read as one row, and a description-only packet as none.
        if ((control & CTL_RECEIVE_PTR_DATA) != CTL_RECEIVE_PTR_DATA) SQLDA_VARS = 0;
        else if ((control & CTL_SQLDA_MULTIROW_PACKET) != CTL_SQLDA_MULTIROW_PACKET) SQLDA_VARS = 1;
        if (SQLDA_COUNT == 0) return null;
        SQLDA sqlda = new SQLDA(SQLDA_COUNT);

        // SQLVAR
        
        if ((control & CTL_RECEIVE_NON_PTR) == CTL_RECEIVE_NON_PTR || (control & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA) {
            for (int i = 1; i <= SQLDA_COUNT; i++) {
                SQLVAR.TYPE type;
                SQLVAR sqlvar;
                
                // Received entries differ from sent ones: a flags short, a type short, a size int
                // and a zero-terminated name.
                short flags = bb.getShort();
                short tindex = bb.getShort();
                int tsize = bb.getInt();
                String name = unpackString(bb);
                
                switch (tindex) {
                case TYPE_DATE:
                    type = SQLVAR.TYPE.DATE;
                    break;
                case TYPE_TIME:
                    type = SQLVAR.TYPE.TIME;
                    break;
                case TYPE_TIMESTAMP:
                case TYPE_SSATIMESTAMP:
                    type = SQLVAR.TYPE.TIMESTAMP;
                    // The timestamp length comes from the type code, 12 or 16, whatever size the
                    // server reported.
                    tsize = (tindex == TYPE_TIMESTAMP) ? 12 : 16;
                    break;
                case TYPE_SMALLINT:
                    type = SQLVAR.TYPE.SMALLINT;
                    break;
                case TYPE_REAL:
                    type = SQLVAR.TYPE.REAL;
                    break;
                case TYPE_INTEGER:
                    type = SQLVAR.TYPE.INTEGER;
                    break;
                case TYPE_DOUBLE:
                    type = SQLVAR.TYPE.DOUBLE;
                    break;
                case TYPE_BIGINT:
                    type = SQLVAR.TYPE.BIGINT;
                    break;
                case TYPE_DECIMAL:
                    type = SQLVAR.TYPE.DECIMAL;
                    break;
                case TYPE_VARBINARY:
                    type = SQLVAR.TYPE.VARBINARY;
                    break;
                case TYPE_CHAR:
                    type = SQLVAR.TYPE.CHAR;
                    break;
                case TYPE_VARCHAR:
                    type = SQLVAR.TYPE.VARCHAR;
                    break;
                case TYPE_BLOB:
                    type = SQLVAR.TYPE.BLOB;
                    break;
                case TYPE_CLOB:
                case TYPE_UDCLOB:
                    type = SQLVAR.TYPE.CLOB; 
                    break;
                case TYPE_NULL:
                    type = SQLVAR.TYPE.NULL; 
                    break;
                default:
                    throw new Exception("Internal error: Invalid database data type");
                }
                sqlvar = sqlda.sqlvar(i, type);
                sqlvar.setFlags(flags);
                sqlvar.setLength(tsize);
                // A column without a name is named by its 1-based number, such as "3".
                sqlvar.setName(name == null ? i + "" : name);
            }
        }

        // SQLDA_DATA

        if ((control & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA && m_Retcode >= 0 && m_Retcode != 100) {
            boolean[] bInd = new boolean[SQLDA_VARS];
            // build allocates storage for the rows before any value is set. NULL-type columns
            // carry neither indicators nor values, so they are skipped.
            sqlda.build(SQLDA_VARS);
            for (int i = 1; i <= SQLDA_COUNT; i++) {
                SQLVAR sqlvar = sqlda.sqlvar(i);
                SQLVAR.TYPE type = sqlvar.getType();
                if (type != SQLVAR.TYPE.NULL) {
                    bb.position(align8(bb.position()));
                    for (int j = 0; j < SQLDA_VARS; j++) {                  // SQLVAR_IND, one short per row
                        bInd[j] = bb.getShort() != 0;
                    }
                    // In a multirow packet every row has a fixed slot, which is read even when
                    // null to keep the position. A single-row packet with a null value carries no
                    // value bytes.
                    if ((control & CTL_SQLDA_MULTIROW_PACKET) == CTL_SQLDA_MULTIROW_PACKET || !bInd[0]) {
                        bb.position(align8(bb.position()));
                        switch (type) {
                        case REAL:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                float value = bb.getFloat();
                                if (!bInd[j]) sqlvar.setFloat(j+1, value);
                            }
                            break;
                        case DOUBLE:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                double value = bb.getDouble();
                                if (!bInd[j]) sqlvar.setFloat(j+1, value);
                            }
                            break;
                        case INTEGER:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                int value = bb.getInt();
                                if (!bInd[j]) sqlvar.setInteger(j+1, value);
                            }
                            break;
                        case BIGINT:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                long value = bb.getLong();
                                if (!bInd[j]) sqlvar.setInteger(j+1, value);
                            }
                            break;
                        case SMALLINT:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                short value = bb.getShort();
                                if (!bInd[j]) sqlvar.setInteger(j+1, value);
                            }
                            break;
                        case VARBINARY:
                            // Binary values are skipped, not kept: each row is set to null and its
                            // indicator forced true. An unknown length uses an 8,388,608-byte
                            // slot, and the length prefix is 4 or 8 bytes by server pointer size.
                            // A present single-row value advances by its length; otherwise the
                            // position moves by a slot rounded up to the pointer size.
                            int nMax = sqlvar.getLength();
                            if (nMax == 0) nMax = 1024*1024*8;
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                int nLen;
                                if (m_Connection.m_ServerSize == 4) nLen = bb.getInt();
                                else nLen = (int)bb.getLong();
                                if (!bInd[j] && ((control & CTL_SQLDA_MULTIROW_PACKET) != CTL_SQLDA_MULTIROW_PACKET)) bb.position(bb.position() + nLen);
                                else bb.position(alignP(bb.position() + nMax, m_Connection.m_ServerSize));
                                sqlvar.setBinary(j + 1, null);
                                bInd[j] = true;
                            }
                            break;
                        case CHAR:
                            // One buffer of the declared width is reused for every row. The first
                            // zero byte and everything after it become spaces, so width 4 holding
                            // 'A','B',0,'x' yields "AB  ". Null rows just skip the width.
                            byte[] cCHAR = new byte[sqlvar.getLength()];
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                if (bInd[j]) {
                                    for (int k = 0; k < sqlvar.getLength(); k++) bb.get();
                                }
                                else {
                                    byte ch;
                                    boolean bPad = false;
                                    for (int k = 0; k < cCHAR.length; k++) {
                                        ch = bb.get();
                                        if (ch == 0) bPad = true;
                                        if (bPad) ch = 0x20;
                                        cCHAR[k] = ch;
                                    }
                                    sqlvar.setString(j+1, new String(cCHAR));
                                }
                            }
                            break;
                        case VARCHAR:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                // The short prefix gives the byte count. In a multirow packet the
                                // slot after it is the declared length rounded up to even (5
                                // becomes 6); a single-row packet advances only by the bytes read.
                                short nVarLength = bb.getShort();
                                int p = bb.position();
                                int nRead = 0;
                                if (!bInd[j]) {
                                    byte[] bytes = new byte[nVarLength];
                                    while (nRead < nVarLength) {
                                        bytes[nRead] = bb.get();
                                        nRead++;
                                    }
                                    sqlvar.setString(j+1, new String(bytes));
                                }
                                if ((control & CTL_SQLDA_MULTIROW_PACKET) == CTL_SQLDA_MULTIROW_PACKET)
                                    bb.position(p + align2(sqlvar.getLength()));
                                else bb.position(p + nRead);
                            }
                            break;
                        case DECIMAL:
                            int nP, nQ, nLen;
                            // Precision and scale come from the packed length. The loop keeps '-',
                            // '.' and digits and stops at the first other byte once digits have
                            // started, so precision 5 and scale 2 give a 7-byte slot, and "
                            // -12.50" yields "-12.50". Each row then skips to the end of its slot.
                            nP = (sqlvar.getLength() >> 8) & 0xff;
                            nQ = sqlvar.getLength() & 0xff;
                            // The slot width follows the same precision and scale rule as
                            // calculateSqlda, less the terminator: equal precision and scale gives
                            // +3.
                            nLen = nP;
                            nLen += ((nP == nQ) ? 3 : 2);
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                byte ch;
                                int p = bb.position();
                                int nChars = 0;
                                byte[] str = null;
                                if (!bInd[j]) {
                                    for (int k = 0; k < nLen; k++) {
                                        ch = bb.get();
                                        if (ch == '-' || ch == '.' || (ch >= '0' && ch <= '9')) {
                                            if (str == null) str = new byte[nLen];
                                            str[nChars++] = ch;
                                        }
                                        else if (nChars > 0) break;
                                    }
                                }
                                if (str != null) sqlvar.setString(j + 1, new String(str, 0, nChars));
                                bb.position(p + nLen);
                            }
                            break;
                        case TIMESTAMP:
                            // This reverses packSqlda's timestamp layout: the 12-byte form's int
                            // is multiplied by 1,000,000, so 1500 becomes 1,500,000,000 again.
                            boolean bSSATIMESTAMP = sqlvar.getLength() == 16;
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                int YYYY   = bb.getShort();
                                int MM     = bb.get();
                                int DD     = bb.get();
                                int hh     = bb.get();
                                int mm     = bb.get();
                                int ss     = bb.get();
                                bb.get();
                                long ns = bSSATIMESTAMP ? bb.getLong() : bb.getInt() * 1000L * 1000L;
                                if (!bInd[j]) sqlvar.setTimestamp(j + 1, new TIMESTAMP(YYYY, MM, DD, hh, mm, ss, ns, false));
                            }
                            break;
                        case TIME:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                byte hh = bb.get();
                                byte mm = bb.get();
                                byte ss = bb.get();
                                if (!bInd[j]) sqlvar.setTimestamp(j + 1, new TIMESTAMP(0, 0, 0, hh, mm, ss, 0, false));
                            }
                            break;
                        case DATE:
                            for (int j = 0; j < SQLDA_VARS; j++) {
                                short YYYY = bb.getShort();
                                short MM   = bb.getShort();
                                short DD   = bb.getShort();
                                if (!bInd[j]) sqlvar.setTimestamp(j + 1, new TIMESTAMP(YYYY, MM, DD, 0, 0, 0, 0, false));
                            }
                            break;
                        default:
                            throw new Exception("Internal error: Invalid SQLVAR data type");
                        }
                    }
                }
            }
        }
        return sqlda;
    }

    private String unpackString(ByteBuffer bb) throws Exception { return unpackString(bb, -1); }

    private String unpackString(ByteBuffer bb, int length) throws Exception { return unpackString(bb, length, null); }

    private String unpackString(ByteBuffer bb, boolean[] bIsNull) throws Exception { return unpackString(bb, -1, bIsNull); }

    /**
     * Scans from the current position with absolute gets, up to a zero byte or, when length is
     * non-negative, at most length bytes. A one-byte 0x7f string is a null marker, returned as
     * null with bIsNull[0] set. An empty string also returns null, but without the marker. A fixed
     * length always advances exactly length bytes; otherwise the position moves past the
     * terminator, so 'O','K',0 gives "OK" and advances 3. Any failure is rethrown as "Unpack
     * error".
     */
    private String unpackString(ByteBuffer bb, int length, boolean[] bIsNull) throws Exception {
        try {
            String string = null;
            boolean bNullMarker = false;
            int start = bb.position();
            int i = 0;
            while (!(length >= 0 && i >= length) && bb.get(start + i) != 0x0) i++;
            if (i == 1 && bb.get(start) == 0x7f) bNullMarker = true;
            else if (i > 0) string = m_Connection.decode(bb.array(), start, i);
            if (length >= 0) bb.position(start + length);
            else bb.position(start + i + 1);
            if (bIsNull != null) bIsNull[0] = bNullMarker;
            return string;
        } catch (Exception e) {
            throw new Exception("Unpack error: " + e.toString());
        }
    }

    /**
     * Parses a reply laid out like the request. Fixed fields are read by absolute offset. From
     * offset 83 come a 32-byte warning field, a terminated error, the parameter and column counts,
     * a description, a timeout, a row count and a spare int, followed by any data blocks and
     * SQLDAs in request order.
     */
    private void receive(ByteBuffer bb, int size) throws Exception {
        
        m_Data1         = null;
        // A caller's getData buffer survives so the reply can be copied into it; any outgoing
        // DATA_2 is dropped.
        m_Data2         = m_cbData2 > 0 ? m_Data2 : null;
        m_szString1     = null;
        m_szString2     = null;
        m_szString3     = null;

        m_QueryID       = bb.getShort(14);
        m_Integer64     = bb.getLong(18);
        m_EngineNotices = bb.getInt(26);
        m_Retcode       = bb.getShort(30);
        m_Integer16     = bb.getShort(32);
        int cbData1     = bb.getInt(54);
        m_cbData2       = bb.getInt(58);
        byte ctlData1   = bb.get(73);
        byte ctlData2   = bb.get(74);
        byte ctlSqlda1  = bb.get(75);
        byte ctlSqlda2  = bb.get(76);

        bb.position(83); // S_QUERYBLOCK_RECEIVE
        
        m_Warning       = unpackString(bb, 32);
        m_Error         = unpackString(bb);
        // The parameter count is taken only for prepare; for other commands the short is read and
        // discarded to stay in step.
        if (m_Command == API_PREPARE) m_nParameters = bb.getShort();
        else bb.getShort();
        m_nColumns      = bb.getShort();
        unpackString(bb); // DESCRIPTION
        int nTimeout    = bb.getInt();
        m_nRows         = bb.getLong();
        bb.getInt();
        
        // The server's timeout is stored on the connection, with zero or negative values stored as
        // 0.
        if (nTimeout <= 0) m_Connection.m_Timeout = 0;
        else m_Connection.m_Timeout = nTimeout;
        
        // DATA_1 holds the text rows for the text fetch and is read only when its receive flag is
        // set and its size is positive.
        if ((ctlData1 & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA && cbData1 > 0) {
            m_Data1 = new byte[cbData1];
            bb.position(align8(bb.position()));
            bb.get(m_Data1);                // DATA_1
        }
        if ((ctlData2 & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA && m_cbData2 > 0) {
            if (m_Data2 == null) {
                m_Data2 = new byte[m_cbData2];
                m_Offset = 0;
            } else {
                // The reply must fit between m_Offset and the end of the buffer. A 100-byte buffer
                // at offset 90 accepts at most 10 bytes, so a 20-byte reply throws "Buffer
                // overflow".
                if (m_Data2.length - m_Offset < m_cbData2) throw new Exception("Buffer overflow");
            }
            bb.position(align8(bb.position()));
            bb.get(m_Data2, m_Offset, m_cbData2);    // DATA_2
        }
        if ((ctlSqlda1 & CTL_RECEIVE_NON_PTR) == CTL_RECEIVE_NON_PTR || (ctlSqlda1 & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA) {
            m_Sqlda1 = unpackSqlda(bb, ctlSqlda1);
        }
        if ((ctlSqlda2 & CTL_RECEIVE_NON_PTR) == CTL_RECEIVE_NON_PTR || (ctlSqlda2 & CTL_RECEIVE_PTR_DATA) == CTL_RECEIVE_PTR_DATA) {
            m_Sqlda2 = unpackSqlda(bb, ctlSqlda2);
        }
        
        // Every byte of the reply must have been consumed, so any layout mismatch with the server
        // surfaces here as an exception.
        if (bb.position() != size) throw new Exception("Internal error: RECEIVE packet size unexpected" + " (" + bb.position() + ":" + size + ")");
    }

    /**
     * Builds the request. The buffer is sized by calculateBuffer, which also encodes the strings,
     * and set to the server's byte order. Header fields are written by absolute offset, and the
     * body from 115 follows calculateBuffer's order.
     */
    private ByteBuffer send() throws Exception {

        ByteBuffer sendMessage = ByteBuffer.allocate(calculateBuffer());
        if (m_Connection.m_ServerEndian == FASConnection.ENDIANNESS.LITTLE) sendMessage.order(ByteOrder.LITTLE_ENDIAN);
        else sendMessage.order(ByteOrder.BIG_ENDIAN);
        
        sendMessage.putShort(0, (short)3);
        // Offset 2 holds the message length less 10, so a 136-byte request records 126.
        sendMessage.putInt(2, sendMessage.capacity() - 10);
        sendMessage.putInt(6, 0);
        sendMessage.putShort(10, (short)4);
        sendMessage.putShort(12, (short)m_QueryID);
        sendMessage.putShort(14, (short)m_QueryID);
        sendMessage.putShort(16, (short)m_Command);
        sendMessage.putLong(18, m_Integer64);
        sendMessage.putInt(26, m_EngineNotices);
        sendMessage.putShort(32, m_Integer16);
        
        // -1 at these offsets flags which strings and SQLDAs follow in the body. Sizes for the
        // catalog or DATA_1 block and for DATA_2 go at 54 and 58.
        if (m_String1 != null) sendMessage.putInt(34, -1);
        if (m_String2 != null) sendMessage.putInt(38, -1);
        if (m_szString3 != null) sendMessage.putInt(42, -1);
        
        if (m_Sqlda1 != null) sendMessage.putInt(46, -1);
        if (m_Sqlda2 != null) sendMessage.putInt(50, -1);

        if (m_cbCatalog > 0) {
            sendMessage.putInt(54, m_cbCatalog);
            sendMessage.putInt(62, -1);
        }
        else if (m_Data1 != null) {
            sendMessage.putInt(54, m_Data1.length);
            sendMessage.putInt(62, -1);
        }
        
        if (m_cbData2 > 0) {
            sendMessage.putInt(58, m_cbData2);
        }
        else if (m_Data2 != null) {
            sendMessage.putInt(58, m_Data2.length);
            sendMessage.putInt(66, -1);
        }

        if (m_String1 != null) sendMessage.put(70, (byte)(CTL_SEND_PTR_DATA | CTL_SEND_NON_PTR));
        if (m_String2 != null) sendMessage.put(71, (byte)(CTL_SEND_PTR_DATA | CTL_SEND_NON_PTR));
        if (m_String3 != null) sendMessage.put(72, (byte)(CTL_SEND_PTR_DATA | CTL_SEND_NON_PTR));

        if (m_cbCatalog > 0 || m_Data1 != null) sendMessage.put(73, (byte)(CTL_SEND_PTR_DATA | CTL_SEND_NON_PTR));
        
        // A receive buffer advertises only its size, with receive-and-allocate flags, and sends no
        // bytes; an outgoing DATA_2 gets send flags.
        if (m_cbData2 > 0) sendMessage.put(74, (byte)(CTL_RECEIVE_PTR_DATA | CTL_RECEIVE_NON_PTR | CTL_RECEIVE_ALLOC_BUF));
        else if (m_Data2 != null) sendMessage.put(74, (byte)(CTL_SEND_PTR_DATA | CTL_SEND_NON_PTR));

        if (m_Sqlda1 != null) sendMessage.put(75, m_ControlSqlda1);
        if (m_Sqlda2 != null) sendMessage.put(76, m_ControlSqlda2);
        
        // Every request carries the connection receipt that login stored.
        sendMessage.putInt(77, m_Connection.m_Receipt);
        
        sendMessage.position(115);
        
        if (m_String1 != null) {
            sendMessage.put(m_String1);
            sendMessage.put((byte)0);
        }
        if (m_String2 != null) {
            sendMessage.put(m_String2);
            sendMessage.put((byte)0);
        }
        if (m_String3 != null) {
            sendMessage.put(m_String3);
            sendMessage.put((byte)0);
        }
        
        // This block is the 72 bytes counted in calculateBuffer, followed by the present strings
        // in order, each with a zero byte.
        if (m_cbCatalog > 0) {
            sendMessage.position(align8(sendMessage.position()));
            sendMessage.putInt(m_CatalogFunction);   // Function
            sendMessage.putInt(1);
            sendMessage.putInt(m_CatalogInteger1);
            sendMessage.putInt(m_CatalogInteger2);
            sendMessage.putInt(m_CatalogInteger3);
            sendMessage.putInt(0);
            sendMessage.putInt(0);
            sendMessage.putInt(0);
            sendMessage.putInt(0);
            sendMessage.putInt(0);
            sendMessage.putInt(m_CatalogString1 == null ? 0 : -1);
            sendMessage.putInt(m_CatalogString2 == null ? 0 : -1);
            sendMessage.putInt(m_CatalogString3 == null ? 0 : -1);
            sendMessage.putInt(m_CatalogString4 == null ? 0 : -1);
            sendMessage.putInt(m_CatalogString5 == null ? 0 : -1);
            sendMessage.putInt(m_CatalogString6 == null ? 0 : -1);
            sendMessage.putInt(0);
            sendMessage.putInt(0);
            if (m_CatalogString1 != null) {
                sendMessage.put(m_CatalogString1);
                sendMessage.put((byte)0);
            }
            if (m_CatalogString2 != null) {
                sendMessage.put(m_CatalogString2);
                sendMessage.put((byte)0);
            }
            if (m_CatalogString3 != null) {
                sendMessage.put(m_CatalogString3);
                sendMessage.put((byte)0);
            }
            if (m_CatalogString4 != null) {
                sendMessage.put(m_CatalogString4);
                sendMessage.put((byte)0);
            }
            if (m_CatalogString5 != null) {
                sendMessage.put(m_CatalogString5);
                sendMessage.put((byte)0);
            }
            if (m_CatalogString6 != null) {
                sendMessage.put(m_CatalogString6);
                sendMessage.put((byte)0);
            }
        }
        else if (m_Data1 != null) {
            sendMessage.position(align8(sendMessage.position()));
            sendMessage.put(m_Data1);
        }

        if (m_Data2 != null) {
            if (m_cbData2 == 0) {
                sendMessage.position(align8(sendMessage.position()));
                sendMessage.put(m_Data2);
            }
        }

        // SQLDAs come last, first then second, matching calculateBuffer's order.
        if (m_Sqlda1 != null) packSqlda(sendMessage, m_ControlSqlda1, m_Sqlda1);
        if (m_Sqlda2 != null) packSqlda(sendMessage, m_ControlSqlda2, m_Sqlda2);
        
        return sendMessage;
    }
    
    // Constructors
    
    QueryValues(FASConnection connection) throws Exception {
        m_Connection = connection;
    }
    
    QueryValues(FASStatement statement) throws Exception {
        m_Connection = statement.m_Connection;
        m_Statement = statement;
    }
    
    QueryValues(FASResultSet resultset) throws Exception {
        m_Connection = resultset.m_Statement.m_Connection;
        m_Statement = resultset.m_Statement;
        m_ResultSet = resultset;
    }
    
    // Interface

    void cancel() throws Exception {
        // Every interface method runs initialize, call and its result copying while holding the
        // connection's monitor, so requests on one connection do not interleave.
        synchronized (m_Connection) {
            initialize(API_CANCEL);
            call();
        }
    }
    
    void catalog(int CatalogFunction, String szCatalogString1, String szCatalogString2, String szCatalogString3, String szCatalogString4, String szCatalogString5, String szCatalogString6, int CatalogInteger1, int CatalogInteger2, int CatalogInteger3) throws Exception {
        synchronized (m_Connection) {
            initialize(API_CATALOG, new PARAMETERS(CatalogFunction, szCatalogString1, szCatalogString2, szCatalogString3, szCatalogString4, szCatalogString5, szCatalogString6, CatalogInteger1, CatalogInteger2, CatalogInteger3));
            // On success, the reply's query ID, counts and row count are copied onto the
            // statement, which must be bound, so later fetch and describe calls work on the
            // catalog result set.
            if (call() >= 0) {
                m_Statement.m_QueryID = m_QueryID;
                m_Statement.m_nColumns = m_nColumns;
                m_Statement.m_nParameters = m_nParameters;
                m_Statement.m_nRows = m_nRows;
            }
        }
    }
    
    void catalog(String szSQL) throws Exception { command(szSQL, true); }
    
    void command(String szSQL) throws Exception { command(szSQL, false); }
    
    void command(String szSQL, boolean bCatalog) throws Exception {
        synchronized (m_Connection) {
            initialize(API_COMMAND, new PARAMETERS(szSQL, bCatalog));
            if (call() >= 0) {
                // Any reply ID outside 0 to 9999 is folded into INVALID_QUERYID, meaning the
                // command left no result set open.
                m_QueryID = (m_QueryID < 0 || m_QueryID >= INVALID_QUERYID) ? INVALID_QUERYID : m_QueryID;
                // When a command produces no result set, a command of exactly the form "SET DB
                // <name>" records <name> as the current catalog.
                if (m_Statement == null || m_QueryID == INVALID_QUERYID) {
                    StringTokenizer tokens = new StringTokenizer(szSQL, " \t\r\n", false);
                    String token = tokens.hasMoreTokens() ? tokens.nextToken() : null;
                    if (token != null && token.equalsIgnoreCase("SET")) {
                        token = tokens.hasMoreTokens() ? tokens.nextToken() : null;
                        if (token != null && token.equalsIgnoreCase("DB")) {
                            token = tokens.hasMoreTokens() ? tokens.nextToken() : null;
                            // Tokens are split on spaces, tabs and line breaks and compared
                            // case-insensitively. "set db\tsales" records sales, "SET DB a b"
                            // changes nothing, and a bare "SET DB" stores null.
                            if (!tokens.hasMoreTokens()) m_Connection.m_szCatalog = token;
                        }
                    }
                }
                if (m_Statement != null) {
                    m_Statement.m_QueryID = m_QueryID;
                    m_Statement.m_nColumns = m_nColumns;
                    m_Statement.m_nParameters = m_nParameters;
                    m_Statement.m_nRows = m_nRows;
                }
            }
        }
    }
    
    void describeColumns() throws Exception {
        synchronized (m_Connection) {
            // Columns are cleared first, so they stay null when the statement has no columns or
            // the call throws.
            m_Statement.m_Columns = null;
            if (m_Statement.m_nColumns > 0) {
                initialize(API_DESCRIBECOLUMNS);
                call();
                m_Statement.m_Columns = m_Sqlda1;
            }
        }
    }
    
    void describeParameters() throws Exception {
        synchronized (m_Connection) {
            // Parameters are cleared first, so they stay null when there are none or the call
            // throws.
            m_Statement.m_Parameters = null;
            if (m_Statement.m_nParameters > 0) {
                initialize(API_DESCRIBEPARAMETERS);
                call();
                m_Statement.m_Parameters = m_Sqlda1;
            }
        }
    }
    
    void execute(SQLDA sqlda) throws Exception {
        synchronized (m_Connection) {
            initialize(API_EXECUTE, new PARAMETERS(sqlda));
            call();
            // Only the row count from the reply is copied onto the statement.
            m_Statement.m_nRows = m_nRows;
        }
    }
    
    SQLDA fetch(SQLDA sqlda, int nRows) throws Exception {
        synchronized (m_Connection) {
            // A row count below one returns null without contacting the server.
            if (nRows < 1) return null;
            if (m_ResultSet.m_bCatalog) {
                initialize(API_NUCLEUSFETCH, new PARAMETERS(sqlda, nRows));
                call();
                // Catalog result sets use the binary multirow fetch and return the unpacked SQLDA
                // directly.
                return m_Sqlda2;
            }
            else {
                boolean[] bIsNull = new boolean[1];
                initialize(API_SSAFETCH, new PARAMETERS(nRows));
                call();
                // The text fetch returns the row count in m_Integer64 and the rows in DATA_1; no
                // rows or no data gives null.
                if (m_Integer64 < 1 || m_Data1 == null) return null;
                ByteBuffer bb = ByteBuffer.wrap(m_Data1);
                SQLDA RowsSqlda = new SQLDA(sqlda, (int)m_Integer64);
                for (int i = 1; i <= RowsSqlda.getRows(); i++) {
                    for (int j = 1; j <= RowsSqlda.getCount(); j++) {
                        bIsNull[0] = false;
                        // Values are zero-terminated strings in row-major order, one per column.
                        // The 0x7f marker becomes SQL null, an empty string becomes "", and
                        // anything else is converted by the SQLVAR using the connection and
                        // statement.
                        String value = unpackString(bb, bIsNull);
                        SQLVAR sqlvar = RowsSqlda.sqlvar(j);
                        if (bIsNull[0] ) sqlvar.setNull(i);
                        else if (value == null) sqlvar.setString(i, ""); 
                        else sqlvar.setString(m_Connection, m_Statement, i, value);
                    }
                }
                return RowsSqlda;
            }
        }
    }

    int getData(String szIdentifier, long Offset1, int Offset2, int Size, byte[] Data) throws Exception {
        synchronized (m_Connection) {
            initialize(API_GETDATA, new PARAMETERS(szIdentifier, Offset1, Offset2, Size, Data));
            call();
            // The returned count is DATA_2_SIZE from the reply header, the number of bytes copied
            // into Data by this call.
            return m_cbData2;
        }
    }
    
    void login(String szCatalog, String szUID, byte[] Password, String szNode) throws Exception {
        synchronized (m_Connection) {
            initialize(API_LOGIN, new PARAMETERS(szCatalog, szUID, Password, szNode));
            call();
            // The receipt from the reply is kept on the connection and sent in every later request
            // header, including logout and cancel.
            m_Connection.m_Receipt = (int)m_Integer64;
            m_Connection.m_szCatalog = szCatalog;
        }
    }
    
    void logout() throws Exception {
        synchronized (m_Connection) {
            initialize(API_LOGOUT);
            call();
        }
    }
    
    void prepare(String szSQL) throws Exception {
        synchronized (m_Connection) {
            initialize(API_PREPARE, new PARAMETERS(szSQL));
            // The prepared statement's ID and counts are copied onto the statement so
            // describeParameters, describeColumns and execute can use them.
            if (call() >= 0) {
                m_Statement.m_QueryID = m_QueryID;
                m_Statement.m_nColumns = m_nColumns;
                m_Statement.m_nParameters = m_nParameters;
                m_Statement.m_nRows = m_nRows;
            }
        }
    }
    
    void qend() throws Exception {
        synchronized (m_Connection) {
            // Only a statement with an open query ID is closed. The finally clause marks the ID
            // invalid even if the call throws, so the statement counts as closed either way.
            if (m_Statement != null && m_Statement.m_QueryID < INVALID_QUERYID) {
                try {
                    initialize(API_QEND);
                    call();
                }
                finally {
                    m_Statement.m_QueryID = INVALID_QUERYID;
                }
            }
        }
    }
    
    void syntax(String szSQL) throws Exception {
        synchronized (m_Connection) {
            // Syntax checking returns nothing; its outcome shows only as an exception or a warning
            // from call.
            initialize(API_SYNTAX, new PARAMETERS(szSQL));
            call();
        }
    }

}
