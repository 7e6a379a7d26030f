package com.valmeto.fas.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Answers DatabaseMetaData for one FASConnection. Capability questions return fixed answers.
 * Lookups with no engine query behind them return a result set that has the standard JDBC column
 * layout and no data. Catalog, schema, table, column, key and privilege lookups are tried in a
 * fixed order: the m_SCT delegate, then a numbered catalog request when m_bCatalog is set, then
 * generated SQL over the system tables. Every return value passes through log, and whatever log
 * returns is what the caller receives.
 */
final class FASDatabaseMetaData extends LOGGER implements DatabaseMetaData {

    /**
     * This is the width of the name columns in the hand-built result sets. It is twice the 128
     * (120 + 8) reported by the getMax...NameLength methods, so any name within the reported limit
     * fits.
     */
    static final int MAXIMUM_NAME_LENGTH = 256;
    /**
     * The owning connection. It supplies the catalog name, the versions, the URL, the user name,
     * and the m_SCT and m_bCatalog settings that decide how each lookup is answered.
     */
    private FASConnection m_Connection = null;

    /**
     * Only single quotes are doubled. The LIKE wildcards % and _ in a caller's value keep their
     * pattern meaning. Example: O'BRIEN becomes O''BRIEN.
     */
    private static String escapeQuotes(String s) {
        //
        // Double single quotes so the value stays inside its SQL string literal.
        //
        return s.replace("'", "''");
    }

    /**
     * Builds the derived table FC that getColumns left-joins to learn each column's catalog type,
     * precision and scale. Only rows whose database name is 'ADM' or the connection's catalog are
     * kept, so a column of the same name in another database cannot supply the type. The text
     * carries no alias, and getColumns appends " FC".
     */
    private String getColumnsString() {
        return (new StringBuilder())
                .append("    (SELECT                             \n" +
                "       CDB.\"NAME\"  AS DbName,         \n" +
                "       CC.schemaname AS SchemaName,     \n" +
                "       CC.tablename  AS TableName,      \n" +
                "       CC.columnname AS ColumnName,     \n" +
                "       CD.Datatype   AS Datatype,       \n" +
                "       CT.\"NAME\"   AS \"TYPE\",       \n" +
                "       CD.Prec       AS Prec,           \n" +
                "       CD.\"SCALE\"  AS \"SCALE\",      \n" +
                "       CT.\"NAME\"   AS dt_name         \n" +
                "     FROM                               \n" +
                "         \"PUBLIC\".sds_cat_column CC   \n" +
                "       LEFT MATCH JOIN                  \n" +
                "         \"PUBLIC\".sds_cat_domain CD   \n" +
                "       ON                               \n" +
                "         CC.domid = CD.domid            \n" +
                "       LEFT MATCH JOIN                  \n" +
                "         \"PUBLIC\".sds_cat_datatype CT \n" +
                "       ON                               \n" +
                "         CD.datatype = CT.datatype      \n" +
                "       LEFT MATCH JOIN                  \n" +
                "         \"PUBLIC\".sds_cat_db AS CDB   \n" +
                "       ON                               \n" +
                "         CC.dbid = CDB.dbid             \n" +
                "     WHERE CDB.\"NAME\" in ('ADM','")
                  .append(getCatalogName()).append("')\n")
                  .append("    )")
                .toString();
    }

    /**
     * Builds the derived table used as S by most catalog queries. It holds one row per schema with
     * its display name, its schemaId and its owning catalog. A schema with no sds_cat_schema entry
     * keeps its own name and is credited to the connection's catalog. The WHERE clause keeps
     * schemas of this catalog, schemas not registered in any catalog, and SYSTEM and PUBLIC
     * whatever catalog they belong to. The text ends at the closing parenthesis, and every caller
     * appends the alias.
     */
    private String getSchemasString() {
        return (new StringBuilder())
                .append("    (SELECT                                               \n" +
                "       CASE                                               \n" +
                "         WHEN CS.\"NAME\" IS NULL THEN SS.\"NAME\"        \n" +
                "         ELSE CS.\"NAME\"                                 \n" +
                "       END AS \"NAME\",                                   \n" +
                "       SS.schemaId,                                       \n" +
                "       CASE                                               \n" +
                "         WHEN CS.db_name IS NULL THEN '").append(getCatalogName()).append("'\n")
                .append("         ELSE CS.db_name                                  \n" +
                "       END AS db_name                                     \n" +
                "     FROM                                                 \n" +
                "         \"PUBLIC\".schemas SS                            \n" +
                "       LEFT JOIN                                          \n" +
                "         (SELECT                                          \n" +
                "            CAT_DB.\"NAME\" AS db_name,                   \n" +
                "            CAT_S.\"NAME\"  AS \"NAME\",                  \n" +
                "            CAT_S.name_int  AS name_int                   \n" +
                "          FROM                                            \n" +
                "              \"PUBLIC\".sds_cat_schema CAT_S             \n" +
                "            JOIN                                          \n" +
                "              \"PUBLIC\".sds_cat_db CAT_DB                \n" +
                "            ON                                            \n" +
                "              CAT_S.dbid=CAT_DB.dbid                      \n" +
                "         ) CS                                             \n" +
                "       ON                                                 \n" +
                "         SS.\"NAME\"=CS.name_int                          \n" +
                "     WHERE                                                \n" +
                "       CS.db_name IS NULL OR                              \n" +
                "       CS.db_name='").append(getCatalogName()).append("' OR           \n")
                .append("       SS.\"NAME\" IN ('SYSTEM','PUBLIC')                 \n" +
                "    )")
                .toString();
    }

    /**
     * Returns null instead of throwing when no connection is held. The statement closes with the
     * result set that the lookup hands back.
     */
    private FASStatement createStatement() throws SQLException {
        FASConnection connection = getFASConnection();
        FASStatement stmt = ((connection == null) ? null : (FASStatement)connection.createStatement());
        if (stmt != null) {
            stmt.closeOnCompletion();
        }
        return stmt;
    }

    /**
     * Returns null when no connection is held. Callers splice the result straight into SQL text.
     */
    private String getCatalogName() {
        FASConnection connection = getFASConnection();
        return ((connection == null) ? null : connection.m_szCatalog);
    }

    /**
     * Reads the field under this object's monitor, the same lock getConnection holds while it
     * checks for a closed connection.
     */
    private FASConnection getFASConnection() {
        synchronized(this) {
            return m_Connection;
        }
    }

    /**
     * Returns null when no connection is held. The driver version getters turn the resulting
     * failure into 0.
     */
    private FASDriver getFASDriver() {
        FASConnection connection = getFASConnection();
        return ((connection == null) ? null : connection.m_Driver);
    }

    /**
     * The argument must be a FASConnection. Any other Connection fails the cast with
     * ClassCastException before the object can be used.
     */
    FASDatabaseMetaData(Connection cxn) throws SQLException {
        super(TYPE.DATABASEMETADATA);
        m_Connection = (FASConnection)cxn;
    }

    public boolean allProceduresAreCallable() throws SQLException {
        //
        // Does the database support calling all procedures?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "allProceduresAreCallable()", b);
    }

    public boolean allTablesAreSelectable() throws SQLException {
        //
        // Can all tables be used in a SELECT statement?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "allTablesAreSelectable()", b);
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        //
        // Are all ResultSets closed if an auto commit fails?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "autoCommitFailureClosesAllResultSets()", b);
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        //
        // Does a data definition statement within a transaction force the transaction to commit?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "dataDefinitionCausesTransactionCommit()", b);
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        //
        // Are data definition statements within a transaction ignored?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "dataDefinitionIgnoredInTransactions()", b);
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        //
        // Are deletes visible to ResultSets?
        //
        // In:  type of ResultSet
        // Out: true if visible; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "deletesAreDetected()", b);
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        //
        // Is the max row size valid for LOBs?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "doesMaxRowSizeIncludeBlobs()", b);
    }

    /**
     * No value is set on any column, so the result carries only the JDBC attribute layout. The
     * filter arguments are logged and otherwise unused.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        //
        // Look up User Defined Types attributes.
        //
        // In:  catalog to match
        //      schema to match
        //      types to match
        //      attribute name to match
        // Out: FASResultSet containing matching attributes
        //
        log(LEVEL.INFORMATION, "getAttributes(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(typeNamePattern) + "," + STRING(attributeNamePattern) + ")");
        //
        try {
            // The count passed to SQLDA must equal the highest sqlvar index, because columns are
            // numbered from 1.
            SQLDA sqlda = new SQLDA(21);
            sqlda.sqlvar( 1, "TYPE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TYPE_CAT may be null
            sqlda.sqlvar( 2, "TYPE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TYPE_SCHEM may be null
            sqlda.sqlvar( 3, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "ATTR_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 6, "ATTR_TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar( 7, "ATTR_SIZE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 8, "DECIMAL_DIGITS", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar( 9, "NUM_PREC_RADIX", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(10, "NULLABLE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(11, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(12, "ATTR_DEF", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(13, "SQL_DATA_TYPE", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(14, "SQL_DATETIME_SUB", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(15, "CHAR_OCTET_LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(16, "ORDINAL_POSITION", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(17, "IS_NULLABLE", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar(18, "SCOPE_CATLOG", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(19, "SCOPE_SCHEMA", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(20, "SCOPE_TABLE", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(21, "SOURCE_DATA_TYPE", SQLVAR.TYPE.SMALLINT, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * Returns only the eight-column layout. The scope argument is neither logged nor used.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        //
        // Look up best RowId columns.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        //      scope (not used)
        //      nullable (not used)
        // Out: FASResultSet containing metadata
        //
        log(LEVEL.INFORMATION, "getBestRowIdentifier(" + STRING(catalog) + "," + STRING(schema) + "," + STRING(table) + "," + nullable + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(8);
            sqlda.sqlvar(1, "SCOPE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(2, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(3, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(4, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(5, "COLUMN_SIZE", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(6, "BUFFER_LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(7, "DECIMAL_DIGITS", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar(8, "PSEUDO_COLUMN", SQLVAR.TYPE.SMALLINT, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * Used together with isCatalogAtStart: a qualified name begins with the catalog, followed by
     * this separator.
     */
    public String getCatalogSeparator() throws SQLException {
        //
        // Get the catalog separator string.
        //
        // In:  Nothing
        // Out: Catalog separator string
        //
        String s = ".";
        return log(LEVEL.TRACE, "getCatalogSeparator()", s);
    }

    public String getCatalogTerm() throws SQLException {
        //
        // Get the catalog term.
        //
        // In:  Nothing
        // Out: Catalog term string
        //
        String s = "CATALOG";
        return log(LEVEL.TRACE, "getCatalogTerm()", s);
    }

    /**
     * Tries, in order, the m_SCT delegate, catalog request 202 when m_bCatalog is set, and
     * otherwise SQL over the system tables. Every lookup that has a query form follows this order.
     */
    public ResultSet getCatalogs() throws SQLException {
        //
        // Get the catalogs.
        //
        // In:  Nothing
        // Out: ResultSet containing 1 column and 1 row per catalog
        //
        log(LEVEL.INFORMATION, "getCatalogs()");
        //
        if (m_Connection.m_SCT != null) {
            try {
                // Any failure from the delegate, checked or unchecked, is rethrown as
                // SQLException.
                return m_Connection.m_SCT.getCatalogs();
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            // This request takes no filters, so all names are null and the three trailing ints are
            // -1.
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_Catalogs, null, null, null, null, null, null, -1, -1, -1);
        }
        // UNION removes duplicates, so the connection's own catalog appears once even when
        // sds_cat_db also lists it. The DISTINCT branch returns the connection's catalog only when
        // PUBLIC.schemas has at least one row. ORDER BY 1 sorts by TABLE_CAT.
        return this.createStatement().executeCatalog((new StringBuilder())
                                                           .append("SELECT DISTINCT                           \n")
                                                           .append("  '").append(getCatalogName()).append("' AS TABLE_CAT \n")
                                                           .append("FROM                                      \n")
                                                           .append("  \"PUBLIC\".schemas                      \n")
                                                           .append("UNION SELECT                              \n")
                                                           .append("  \"NAME\" AS TABLE_CAT                   \n")
                                                           .append("FROM                                      \n")
                                                           .append("  \"PUBLIC\".sds_cat_db                   \n")
                                                           .append("ORDER BY 1")
                                                           .toString());
    }

    /**
     * The layout lists no properties, since no row is filled in.
     */
    public ResultSet getClientInfoProperties() throws SQLException {
        //
        // Get the client info properties.
        //
        // In:  Nothing
        // Out: ResultSet containing client properties
        //
        log(LEVEL.INFORMATION, "getClientInfoProperties()");
        //
        try {
            SQLDA sqlda = new SQLDA(4);
            sqlda.sqlvar(1, "NAME", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar(2, "MAX_LEN", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(3, "DEFAULT_VALUE", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(4, "DESCRIPTION", SQLVAR.TYPE.VARCHAR, 128 * 4, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * Patterns are upper-cased before matching, because identifiers are stored in upper case
     * (storesUpperCaseIdentifiers returns true). A null pattern becomes '%' and matches every
     * name. The catalog argument is used only by the delegate and the catalog request, while the
     * SQL form takes its catalogs from the schema subquery.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        //
        // Get matching column privileges.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        //      column name to match
        // Out: ResultSet containing column privileges
        //
        log(LEVEL.INFORMATION, "getColumnPrivileges(" + STRING(catalog) + "," + STRING(schema) + "," + STRING(table) + "," + STRING(columnNamePattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                return m_Connection.m_SCT.getColumnPrivileges(catalog, schema, table, columnNamePattern);
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            // The patterns go to the catalog request as given, without upper-casing or quoting.
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_ColumnPrivileges, catalog, schema, table, columnNamePattern, null, null, -1, -1, -1);
        }
        // The first branch lists privileges recorded in colprivs, kept to codes S, I, U and R. The
        // second branch adds a row for each matching column, each grantee and each code in PP,
        // with grantor DBA and IS_GRANTABLE 'YES'. PP is the set of first letters of datatype TYPE
        // values, kept only when the letter is S, I, D, R or U. UNION drops rows the two branches
        // share. RTRIM strips the blank padding that a CASE over literals of unequal length
        // produces, so PRIVILEGE reads 'SELECT' and not 'SELECT' followed by spaces. ORDER BY 4, 7
        // sorts by COLUMN_NAME and then PRIVILEGE.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT                                 \n")
                .append("  S.db_name       AS \"TABLE_CAT\",    \n")
                .append("  S.\"NAME\"      AS \"TABLE_SCHEM\",  \n")
                .append("  T.\"NAME\"      AS \"TABLE_NAME\",   \n")
                .append("  C.\"NAME\"      AS \"COLUMN_NAME\",  \n")
                .append("  A1.\"NAME\"     AS \"GRANTOR\",      \n")
                .append("  A2.\"NAME\"     AS \"GRANTEE\",      \n")
                .append("  RTRIM(CASE P.\"PRIVILEGE\"           \n")
                .append("     WHEN 'S' THEN 'SELECT'            \n")
                .append("     WHEN 'I' THEN 'INSERT'            \n")
                .append("     WHEN 'U' THEN 'UPDATE'            \n")
                .append("     WHEN 'D' THEN 'DELETE'            \n")
                .append("     WHEN 'R' THEN 'REFERENCES'        \n")
                .append("     WHEN 'T' THEN 'TRIGGER'           \n")
                .append("  ELSE 'OTHER'                         \n")
                .append("  END) AS \"PRIVILEGE\",               \n")
                .append("  RTRIM(CASE P.\"GRANTABLE\"           \n")
                .append("     WHEN 'N' THEN 'NO'                \n")
                .append("     WHEN 'Y' THEN 'YES'               \n")
                .append("  ELSE NULL                            \n")
                .append("  END) AS IS_GRANTABLE                 \n")
                .append("FROM                                   \n")
                .append("  ").append(getSchemasString()).append(" S,        \n")
                .append("  \"PUBLIC\".tables T,                 \n")
                .append("  \"PUBLIC\".columns C,                \n")
                .append("  \"PUBLIC\".authorizations A1,        \n")
                .append("  \"PUBLIC\".authorizations A2,        \n")
                .append("  \"PUBLIC\".colprivs P                \n")
                .append("WHERE                                  \n")
                .append("  S.\"NAME\" LIKE '").append(schema == null ? "%" : escapeQuotes(schema.toUpperCase())).append("' AND\n")
                .append("  T.\"NAME\" LIKE '").append(table == null ? "%" : escapeQuotes(table.toUpperCase())).append("' AND\n")
                .append("  C.\"NAME\" LIKE '").append(columnNamePattern == null ? "%" : escapeQuotes(columnNamePattern.toUpperCase())).append("' AND\n")
                .append("  T.SchemaId = S.SchemaId AND  \n")
                .append("  A1.AuthId  = P.Grantor  AND  \n")
                .append("  A2.AuthId  = P.Grantee  AND  \n")
                .append("  C.TableId  = T.TableId  AND  \n")
                .append("  P.TableId  = C.TableId  AND  \n")
                .append("  P.ColNo    = C.ColNo    AND  \n")
                .append("  P.Privilege IN ('S','I','U','R')\n")
                .append("UNION                           \n")
                .append("SELECT                          \n")
                .append("  S.db_name   AS TABLE_CAT,     \n")
                .append("  S.\"NAME\"  AS TABLE_SCHEM,   \n")
                .append("  T.\"NAME\"  AS TABLE_NAME,    \n")
                .append("  C.\"NAME\"  AS COLUMN_NAME,   \n")
                .append("  A1.\"NAME\" AS GRANTOR,       \n")
                .append("  A2.\"NAME\" AS GRANTEE,       \n")
                .append("  RTRIM(CASE PP.DT              \n")
                .append("     WHEN 'S' THEN 'SELECT'     \n")
                .append("     WHEN 'I' THEN 'INSERT'     \n")
                .append("     WHEN 'U' THEN 'UPDATE'     \n")
                .append("     WHEN 'D' THEN 'DELETE'     \n")
                .append("     WHEN 'R' THEN 'REFERENCES' \n")
                .append("     WHEN 'T' THEN 'TRIGGER'    \n")
                .append("  ELSE 'OTHER'                  \n")
                .append("  END) AS \"PRIVILEGE\",        \n")
                .append("  'YES' AS IS_GRANTABLE         \n")
                .append("FROM                            \n")
                .append("  ").append(getSchemasString()).append(" S, \n")
                .append("  \"PUBLIC\".tables T,          \n")
                .append("  \"PUBLIC\".columns C,         \n")
                .append("  \"PUBLIC\".authorizations A1, \n")
                .append("  \"PUBLIC\".authorizations A2, \n")
                .append(" ( SELECT P.DT FROM (SELECT distinct(LEFT(\"TYPE\",1)) DT FROM \"PUBLIC\".datatypes) P WHERE P.DT in ('S','I','D','R','U') ) PP \n")
                .append("WHERE                         \n")
                .append("  S.\"NAME\" LIKE '").append(schema == null ? "%" : escapeQuotes(schema.toUpperCase())).append("' AND \n")
                .append("  T.\"NAME\" LIKE '").append(table == null ? "%" : escapeQuotes(table.toUpperCase())).append("' AND \n")
                .append("  C.\"NAME\" LIKE '").append(columnNamePattern == null ? "%" : escapeQuotes(columnNamePattern.toUpperCase())).append("' AND \n")
                .append("  A1.\"NAME\" = 'DBA'      AND \n")
                .append("  C.TableId   = T.TableId  AND \n")
                .append("  T.SchemaId  = S.SchemaId     \n")
                .append("ORDER BY 4, 7")
                .toString());
    }

    /**
     * Same filtering rules as getColumnPrivileges: patterns are upper-cased and quote-escaped,
     * null means '%', and the catalog argument is used only by the delegate and the catalog
     * request.
     */
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        //
        // Get columns matching the specified catalog, schema, table and column pattern.
        //
        // In:  catalog name
        //      schema pattern
        //      table pattern
        //      column pattern
        // Out: ResultSet containing matching columns
        //
        log(LEVEL.INFORMATION, "getColumns(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(tablePattern) + "," + STRING(columnPattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                return m_Connection.m_SCT.getColumns(catalog, schemaPattern, tablePattern, columnPattern);
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            // The patterns go to the catalog request as given. Upper-casing happens only in the
            // SQL form below.
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_Columns, catalog, schemaPattern, tablePattern, columnPattern, null, null, -1, -1, -1);
        }
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT                                               \n")
                .append("  S.db_name       AS TABLE_CAT,                      \n")
                .append("  S.\"NAME\"      AS TABLE_SCHEM,                    \n")
                .append("  T.\"NAME\"      AS TABLE_NAME,                     \n")
                .append("  C.\"NAME\"      AS COLUMN_NAME,                    \n")
                .append("  CASE                                               \n")
                .append("    WHEN FC.\"TYPE\" = 'BLOB'      THEN 2004\n")
                .append("    WHEN FC.\"TYPE\" = 'CLOB'      THEN 2005\n")
                .append("    WHEN FC.\"TYPE\" = 'UDCLOB'    THEN 2005\n")
                .append("    WHEN FC.\"TYPE\" = 'INTEGER'   THEN 4\n")
                .append("    WHEN DT.\"TYPE\" = 'CHAR'      THEN 1\n")
                .append("    WHEN DT.\"TYPE\" = 'VARCHAR'   THEN 12\n")
                .append("    WHEN DT.\"TYPE\" = 'BLOB'      THEN -3\n")
                .append("    WHEN DT.\"TYPE\" = 'DECIMAL'   THEN 3\n")
                .append("    WHEN DT.\"TYPE\" = 'UNSIGNED'  THEN -5\n")
                .append("    WHEN FC.\"TYPE\" IS NULL AND DT.\"TYPE\" = 'INTEGER' THEN 4\n")
                .append("    WHEN DT.\"TYPE\" = 'SMALLINT'  THEN 5\n")
                .append("    WHEN DT.\"TYPE\" = 'FLOAT'     THEN 8\n")
                .append("    WHEN DT.\"TYPE\" = 'REAL'      THEN 7\n")
                .append("    WHEN DT.\"TYPE\" = 'DATE'      THEN 91\n")
                .append("    WHEN DT.\"TYPE\" = 'TIME'      THEN 92\n")
                .append("    WHEN DT.\"TYPE\" = 'TIMESTAMP' THEN 93\n")
                .append("    ELSE NULL                                        \n")
                .append("  END         AS DATA_TYPE,                          \n")
                .append("  CASE                                               \n")
                .append("    WHEN FC.\"TYPE\" IS NULL THEN DT.\"TYPE\"        \n")
                .append("    ELSE FC.\"TYPE\"                                 \n")
                .append("  END         AS TYPE_NAME,                          \n")
                .append("  CASE                                               \n")
                .append("    WHEN FC.\"TYPE\" = 'BLOB'      THEN FC.prec      \n")
                .append("    WHEN FC.\"TYPE\" = 'CLOB'      THEN FC.prec      \n")
                .append("    WHEN FC.\"TYPE\" = 'UDCLOB'    THEN FC.prec      \n")
                .append("    WHEN FC.\"TYPE\" = 'INTEGER'   THEN 10           \n")
                .append("    WHEN DT.\"TYPE\" = 'CHAR'      THEN C.\"LENGTH\" \n")
                .append("    WHEN DT.\"TYPE\" = 'VARCHAR'   THEN C.\"LENGTH\" \n")
                .append("    WHEN DT.\"TYPE\" = 'DECIMAL'   THEN C.\"LENGTH\" \n")
                .append("    WHEN DT.\"TYPE\" = 'UNSIGNED'  THEN 19           \n")
                .append("    WHEN FC.\"TYPE\" IS NULL AND DT.\"TYPE\" = 'INTEGER' THEN 10\n")
                .append("    WHEN DT.\"TYPE\" = 'SMALLINT'  THEN 5            \n")
                .append("    WHEN DT.\"TYPE\" = 'FLOAT'     THEN 15           \n")
                .append("    WHEN DT.\"TYPE\" = 'REAL'      THEN 6            \n")
                .append("    WHEN DT.\"TYPE\" = 'DATE'      THEN 10           \n")
                .append("    WHEN DT.\"TYPE\" = 'TIME'      THEN 8            \n")
                .append("    WHEN DT.\"TYPE\" = 'TIMESTAMP' THEN 29           \n")
                .append("    ELSE NULL                                        \n")
                .append("  END         AS COLUMN_SIZE,                        \n")
                .append("  NULL        AS BUFFER_LENGTH,                      \n")
                .append("  CASE                                               \n")
                .append("    WHEN FC.\"TYPE\" = 'DECIMAL' THEN FC.\"SCALE\"   \n")
                .append("    WHEN DT.\"TYPE\" = 'DECIMAL' THEN C.\"SCALE\"    \n")
                .append("    ELSE NULL                                        \n")
                .append("  END         AS DECIMAL_DIGITS,                     \n")
                .append("  CASE                                               \n")
                .append("    WHEN FC.\"TYPE\" = 'BLOB'      THEN NULL         \n")
                .append("    WHEN FC.\"TYPE\" = 'CLOB'      THEN NULL         \n")
                .append("    WHEN FC.\"TYPE\" = 'UDCLOB'    THEN NULL         \n")
                .append("    WHEN FC.\"TYPE\" = 'INTEGER'   THEN 10           \n")
                .append("    WHEN DT.\"TYPE\" = 'DECIMAL'   THEN 10           \n")
                .append("    WHEN DT.\"TYPE\" = 'UNSIGNED'  THEN 10           \n")
                .append("    WHEN FC.\"TYPE\" IS NULL AND DT.\"TYPE\" = 'INTEGER' THEN 10\n")
                .append("    WHEN DT.\"TYPE\" = 'SMALLINT'  THEN 10           \n")
                .append("    WHEN DT.\"TYPE\" = 'FLOAT'     THEN 2            \n")
                .append("    WHEN DT.\"TYPE\" = 'REAL'      THEN 2            \n")
                .append("    ELSE NULL                                        \n")
                .append("  END         AS NUM_PREC_RADIX,                     \n")
                .append("  CASE CN.\"TYPE\"                                   \n")
                .append("    WHEN 'NN' THEN 0             \n")
                .append("    WHEN 'PK' THEN 0             \n")
                .append("    ELSE 1                      \n")
                .append("  END         AS \"NULLABLE\",                       \n")
                .append("  C.remarks   AS REMARKS,                            \n")
                .append("  NULL        AS COLUMN_DEF,                         \n")
                .append("  CASE                                               \n")
                .append("    WHEN FC.\"TYPE\" = 'BLOB'      THEN 2004\n")
                .append("    WHEN FC.\"TYPE\" = 'CLOB'      THEN 2005\n")
                .append("    WHEN FC.\"TYPE\" = 'UDCLOB'    THEN 2005\n")
                .append("    WHEN FC.\"TYPE\" = 'INTEGER'   THEN 4\n")
                .append("    WHEN DT.\"TYPE\" = 'CHAR'      THEN 1\n")
                .append("    WHEN DT.\"TYPE\" = 'VARCHAR'   THEN 12\n")
                .append("    WHEN DT.\"TYPE\" = 'BLOB'      THEN -3\n")
                .append("    WHEN DT.\"TYPE\" = 'DECIMAL'   THEN 3\n")
                .append("    WHEN DT.\"TYPE\" = 'UNSIGNED'  THEN -5\n")
                .append("    WHEN FC.\"TYPE\" IS NULL AND DT.\"TYPE\" = 'INTEGER' THEN 4\n")
                .append("    WHEN DT.\"TYPE\" = 'SMALLINT'  THEN 5\n")
                .append("    WHEN DT.\"TYPE\" = 'FLOAT'     THEN 8\n")
                .append("    WHEN DT.\"TYPE\" = 'REAL'      THEN 7\n")
                .append("    WHEN DT.\"TYPE\" = 'DATE'      THEN 91\n")
                .append("    WHEN DT.\"TYPE\" = 'TIME'      THEN 92\n")
                .append("    WHEN DT.\"TYPE\" = 'TIMESTAMP' THEN 93\n")
                .append("    ELSE NULL                                    \n")
                .append("  END         AS SQL_DATA_TYPE,                  \n")
                .append("  CASE DT.\"TYPE\"                               \n")
                .append("    WHEN 'DATE'      THEN 1                      \n")
                .append("    WHEN 'TIME'      THEN 2                      \n")
                .append("    WHEN 'TIMESTAMP' THEN 3                      \n")
                .append("    ELSE NULL                                    \n")
                .append("  END         AS SQL_DATETIME_SUB,               \n")
                .append("  NULL        AS CHAR_OCTET_LENGTH,              \n")
                .append("  C.colno     AS ORDINAL_POSITION,               \n")
                .append("  NULL        AS IS_NULLABLE,                    \n")
                .append("  NULL        AS SCOPE_CATLOG,                   \n")
                .append("  NULL        AS SCOPE_SCHEMA,                   \n")
                .append("  NULL        AS SCOPE_TABLE,                    \n")
                .append("  NULL        AS SOURCE_DATA_TYPE                \n")
                .append("FROM                                             \n")
                .append("  ").append(getSchemasString()).append(" S                   \n")
                .append("  INNER JOIN                                     \n")
                .append("    public.tables T                              \n")
                .append("  ON                                             \n")
                .append("    S.SchemaId = T.SchemaId                      \n")
                .append("  INNER JOIN                                     \n")
                .append("    public.columns C                             \n")
                .append("  ON                                             \n")
                .append("    T.TableId = C.TableId                        \n")
                .append("  LEFT JOIN                                      \n")
                .append("    (SELECT                                      \n")
                .append("      CS.\"TYPE\",                               \n")
                .append("      CS.TableId,                                \n")
                .append("      CC.ColNo                                   \n")
                .append("     FROM                                        \n")
                .append("         public.constraints CS                   \n")
                .append("       INNER JOIN                                \n")
                .append("         public.constraintcols CC                \n")
                .append("       ON                                        \n")
                .append("         CS.ConstraintId = CC.ConstraintId       \n")
                .append("     WHERE CS.\"TYPE\" = 'NN') CN                \n")
                .append("  ON                                             \n")
                .append("    CN.TableId = C.TableId AND                   \n")
                .append("    CN.ColNo   = C.ColNo                         \n")
                .append("  INNER JOIN                                     \n")
                .append("    public.datatypes DT                          \n")
                .append("  ON                                             \n")
                .append("    DT.Datatype = C.Datatype                     \n")
                .append("  LEFT JOIN                                      \n")
                .append("  ").append(getColumnsString()).append(" FC                  \n")
                .append("  ON                                             \n")
                .append("    FC.dbname     = S.db_name AND                \n")
                .append("    FC.schemaname = S.name    AND                \n")
                .append("    FC.tablename  = T.name    AND                \n")
                .append("    FC.columnname = C.name                       \n")
                .append("WHERE                                            \n")
                .append("      S.name LIKE '")
                               .append(schemaPattern == null ? "%" : escapeQuotes(schemaPattern.toUpperCase())).append("'\n")
                .append("  AND T.name LIKE '")
                               .append(tablePattern == null ? "%" : escapeQuotes(tablePattern.toUpperCase())).append("'\n")
                .append("  AND C.name LIKE '")
                               .append(columnPattern == null ? "%" : escapeQuotes(columnPattern.toUpperCase())).append("'\n")
                .append("ORDER BY 2, 3, 17 ")
                .toString());
    }

    /**
     * Throws when no connection is held. The check and the read happen under the same lock that
     * getFASConnection uses.
     */
    public Connection getConnection() throws SQLException {
        //
        // Get the connection that produced this metadata object.
        //
        // In:  Nothing
        // Out: Connection
        //
        synchronized(this) {
            if (m_Connection == null) {
                log(LEVEL.TRACE, "getConnection()");
                throw SQLException("Connection is closed");
            }
            return (Connection)log(LEVEL.TRACE, "getCatalog()", m_Connection);
        }
    }

    /**
     * getExportedKeys and getImportedKeys build the same fourteen columns, so a change here
     * belongs in all three.
     */
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        //
        // Look up cross references.
        //
        // In:  parent catalog to match
        //      parent schema to match
        //      parent table to match
        //      foreign catalog to match
        //      foreign schema to match
        //      foreign table to match
        // Out: FASResultSet containing matching relationships
        //
        log(LEVEL.INFORMATION, "getCrossReference(" + STRING(parentCatalog) + "," + STRING(parentSchema) + "," + STRING(parentTable) + "," + STRING(foreignCatalog) + "," + STRING(foreignSchema) + "," + STRING(foreignTable) + ")");
        //
        try {
            // Fourteen columns, numbered from 1 in the order callers read them by index.
            SQLDA sqlda = new SQLDA(14);
            sqlda.sqlvar( 1, "PKTABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 2, "PKTABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 3, "PKTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "PKCOLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "FKTABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 6, "FKTABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 7, "FKTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 8, "FKCOLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 9, "KEY_SEQ", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(10, "UPDATE_RULE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(11, "DELETE_RULE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(12, "FKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(13, "PKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(14, "DEFERRABILITY", SQLVAR.TYPE.SMALLINT, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public int getDatabaseMajorVersion() throws SQLException {
        //
        // Get the major version of the database.
        //
        // In:  Nothing
        // Out: Major version
        //
        return log(LEVEL.TRACE, "getDatabaseMajorVersion()", getFASConnection().m_ServerMajor);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        //
        // Get the minor version of the database.
        //
        // In:  Nothing
        // Out: Minor version
        //
        return log(LEVEL.TRACE, "getDatabaseMinorVersion()", getFASConnection().m_ServerMinor);
    }

    public String getDatabaseProductName() throws SQLException {
        //
        // Get the name of the database product.
        //
        // In:  Nothing
        // Out: Database product name
        //
        return log(LEVEL.TRACE, "getDatabaseProductName()", Version.getSuiteName());
    }

    /**
     * Joins the two parts with a dot; for example, major 9 and minor 2 give "9.2". Each part goes
     * through its own getter, so each is logged separately.
     */
    public String getDatabaseProductVersion() throws SQLException {
        //
        // Get the version of the database product.
        //
        // In:  Nothing
        // Out: Product version/revision number
        //
        return log(LEVEL.TRACE, "getDatabaseProductVersion()", getDatabaseMajorVersion() + "." + getDatabaseMinorVersion());
    }

    /**
     * Must agree with supportsTransactionIsolationLevel, which accepts only this level.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        //
        // Get the default transaction isolation level for the database.
        //
        // In:  Nothing
        // Out: Transaction isolation level
        //
        return log(LEVEL.TRACE, "getDefaultTransactionIsolation()", Connection.TRANSACTION_SERIALIZABLE);
    }

    /**
     * Never throws. A missing driver or any other failure yields 0, because the interface method
     * declares no SQLException.
     */
    public int getDriverMajorVersion() {
        //
        // Get the major version of the driver.
        //
        // In:  Nothing
        // Out: Major version
        //
        int n;
        try {
            n = getFASDriver().getMajorVersion();
        } catch (Exception e) {
            n = 0;
        }
        return log(LEVEL.TRACE, "getDriverMajorVersion()", n);
    }

    /**
     * Never throws. A missing driver or any other failure yields 0, the same as for the major
     * version.
     */
    public int getDriverMinorVersion() {
        //
        // Get the minor version of the driver.
        //
        // In:  Nothing
        // Out: Minor version
        //
        int n;
        try {
            n = getFASDriver().getMinorVersion();
        } catch (Exception e) {
            n = 0;
        }
        return log(LEVEL.TRACE, "getDriverMinorVersion()", n);
    }

    public String getDriverName() throws SQLException {
        //
        // Get the name of the driver.
        //
        // In:  Nothing
        // Out: Driver name
        //
        return log(LEVEL.TRACE, "getDriverName()", Driver.getDriverName());
    }

    public String getDriverVersion() throws SQLException {
        //
        // Get the version of the driver.
        //
        // In:  Nothing
        // Out: Driver version/revision number
        //
        return log(LEVEL.TRACE, "getDriverVersion()", Driver.getDriverVersion());
    }

    /**
     * The layout is identical to getCrossReference and getImportedKeys, and no rows are set.
     */
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        //
        // Look up exported keys relationships.
        //
        // In:  catalog to match
        //      schema to match
        //      name to match
        // Out: FASResultSet containing matching relationships
        //
        log(LEVEL.INFORMATION, "getExportedKeys(" + STRING(catalog) + "," + STRING(schema) + "," + STRING(table) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(14);
            sqlda.sqlvar( 1, "PKTABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 2, "PKTABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 3, "PKTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "PKCOLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "FKTABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 6, "FKTABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 7, "FKTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 8, "FKCOLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 9, "KEY_SEQ", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(10, "UPDATE_RULE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(11, "DELETE_RULE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(12, "FKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(13, "PKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(14, "DEFERRABILITY", SQLVAR.TYPE.SMALLINT, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public String getExtraNameCharacters() throws SQLException {
        //
        // Get the extra name characters that can be used.
        //
        // In:  Nothing
        // Out: Extra name characters
        //
        return log(LEVEL.TRACE, "getExtraNameCharacters()", "#$%&{}_");
    }

    /**
     * Only the seventeen-column layout is returned. The filters are logged and otherwise unused.
     */
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        //
        // Look up functions columns according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      function name mask
        //      column name mask
        // Out: FASResultSet containing metadata
        //
        log(LEVEL.INFORMATION, "getFunctionColumns(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(functionNamePattern) + "," + STRING(columnNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(17);
            sqlda.sqlvar( 1, "FUNCTION_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 2, "FUNCTION_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 3, "FUNCTION_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "COLUMN_TYPE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar( 6, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 7, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar( 8, "PRECISION", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 9, "LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(10, "SCALE", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar(11, "RADIX", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar(12, "NULLABLE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(13, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(14, "CHAR_OCTET_LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(15, "ORDINAL_POSITION", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(16, "IS_NULLABLE", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar(17, "SPECIFIC_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * Returns the six-column layout with no rows.
     */
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        //
        // Look up functions according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      function name mask
        // Out: FASResultSet containing functions metadata
        //
        log(LEVEL.INFORMATION, "getFunctions(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(functionNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(6);
            sqlda.sqlvar(1, "FUNCTION_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar(2, "FUNCTION_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar(3, "FUNCTION_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(4, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(5, "FUNCTION_TYPE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(6, "SPECIFIC_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * The double quote is also what the generated catalog SQL uses around names such as "NAME" and
     * "TYPE".
     */
    public String getIdentifierQuoteString() throws SQLException {
        //
        // Get the string used to quote identifiers.
        //
        // In:  Nothing
        // Out: Identifier quote string
        //
        return log(LEVEL.TRACE, "getIdentifierQuoteString()", "\"");
    }

    /**
     * The layout is identical to getCrossReference and getExportedKeys, and no rows are set.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        //
        // Look up imported keys relationships.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        // Out: FASResultSet containing matching relationships
        //
        log(LEVEL.INFORMATION, "getImportedKeys(" + STRING(catalog) + "," + STRING(schema) + "," + STRING(table) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(14);
            sqlda.sqlvar( 1, "PKTABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 2, "PKTABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 3, "PKTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "PKCOLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "FKTABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 6, "FKTABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 7, "FKTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 8, "FKCOLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 9, "KEY_SEQ", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(10, "UPDATE_RULE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(11, "DELETE_RULE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar(12, "FKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(13, "PKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(14, "DEFERRABILITY", SQLVAR.TYPE.SMALLINT, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * The unique and approximate flags are only logged. The result has the thirteen-column layout
     * and no rows.
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        //
        // Look up index information according to the specified filter criteria.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        //      unique
        //      approximate
        // Out: FASResultSet containing index metadata
        //
        log(LEVEL.INFORMATION, "getIndexInfo(" + STRING(catalog) + "," + STRING(schema) + "," + STRING(table) + "," + unique + "," + approximate + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(13);
            sqlda.sqlvar( 1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "NON_UNIQUE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar( 5, "INDEX_QUALIFIER", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar( 6, "INDEX_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar( 7, "TYPE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar( 8, "ORDINAL_NUMBER", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar( 9, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(10, "ASC_OR_DESC", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(11, "CARDINALITY", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(12, "PAGES", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(13, "FILTER_CONDITION", SQLVAR.TYPE.VARCHAR, 128, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public int getJDBCMajorVersion() throws SQLException {
        //
        // Get the JDBC major version.
        //
        // In:  Nothing
        // Out: int containing major version
        //
        return log(LEVEL.TRACE, "getJDBCMajorVersion()", 4);
    }

    public int getJDBCMinorVersion() throws SQLException {
        //
        // Get the JDBC minor version.
        //
        // In:  Nothing
        // Out: int containing minor version
        //
        return log(LEVEL.TRACE, "getJDBCMinorVersion()", 1);
    }

    /**
     * A value of 0 tells callers there is no limit or the limit is unknown.
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        //
        // Get the maximum binary literal length.
        //
        // In:  Nothing
        // Out: int containing max binary literal length
        //
        return log(LEVEL.TRACE, "getMaxBinaryLiteralLength()", 0);
    }

    /**
     * 120 + 8 = 128, the same limit reported for column, cursor, procedure, schema, table and user
     * names.
     */
    public int getMaxCatalogNameLength() throws SQLException {
        //
        // Get the maximum catalog name length.
        //
        // In:  Nothing
        // Out: int containing max catalog name length
        //
        return log(LEVEL.TRACE, "getMaxCatalogNameLength()", 120 + 8);
    }

    /**
     * 0x8000 is 32768 characters.
     */
    public int getMaxCharLiteralLength() throws SQLException {
        //
        // Get the maximum char literal length.
        //
        // In:  Nothing
        // Out: int containing max char literal length
        //
        return log(LEVEL.TRACE, "getMaxCharLiteralLength()", 0x8000);
    }

    public int getMaxColumnNameLength() throws SQLException {
        //
        // Get the maximum column name length.
        //
        // In:  Nothing
        // Out: int containing max column name length
        //
        return log(LEVEL.TRACE, "getMaxColumnNameLength()", 120+8);
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        //
        // Get the maximum number of columns in a group by clause.
        //
        // In:  Nothing
        // Out: int containing max number of columns in a group by clause
        //
        return log(LEVEL.TRACE, "getMaxColumnsInGroupBy()", 8000);
    }

    /**
     * Returns 0, meaning no known limit.
     */
    public int getMaxColumnsInIndex() throws SQLException {
        //
        // Get the maximum number of columns in an index.
        //
        // In:  Nothing
        // Out: int containing max number of columns in an index
        //
        return log(LEVEL.TRACE, "getMaxColumnsInIndex()", 0);
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        //
        // Get the maximum number of columns in an order by.
        //
        // In:  Nothing
        // Out: int containing max number of columns in an order by
        //
        return log(LEVEL.TRACE, "getMaxColumnsInOrderBy()", 750);
    }

    public int getMaxColumnsInSelect() throws SQLException {
        //
        // Get the maximum number of columns in a select.
        //
        // In:  Nothing
        // Out: int containing max number of columns in a select
        //
        return log(LEVEL.TRACE, "getMaxColumnsInSelect()", 8000);
    }

    public int getMaxColumnsInTable() throws SQLException {
        //
        // Get the maximum number of columns in a table.
        //
        // In:  Nothing
        // Out: int containing max number of columns in a table
        //
        return log(LEVEL.TRACE, "getMaxColumnsInTable()", 4000);
    }

    /**
     * A fixed figure. It is not read from the server.
     */
    public int getMaxConnections() throws SQLException {
        //
        // Get the maximum number of connections.
        //
        // In:  Nothing
        // Out: int containing max number of connections
        //
        return log(LEVEL.TRACE, "getMaxConnections()", 127);
    }

    public int getMaxCursorNameLength() throws SQLException {
        //
        // Get the maximum cursor name length.
        //
        // In:  Nothing
        // Out: int containing max cursor name length
        //
        return log(LEVEL.TRACE, "getMaxCursorNameLength()", 120+8);
    }

    /**
     * Returns 0, meaning no known limit.
     */
    public int getMaxIndexLength() throws SQLException {
        //
        // Get the maximum index length.
        //
        // In:  Nothing
        // Out: int containing max index length
        //
        return log(LEVEL.TRACE, "getMaxIndexLength()", 0);
    }

    public int getMaxProcedureNameLength() throws SQLException {
        //
        // Get the maximum procedure name length.
        //
        // In:  Nothing
        // Out: int containing max procedure name length
        //
        return log(LEVEL.TRACE, "getMaxProcedureNameLength()", 120+8);
    }

    /**
     * 250 * 1024 * 1024 = 262144000. This fits in an int, which has room up to 2147483647.
     */
    public int getMaxRowSize() throws SQLException {
        //
        // Get the maximum row size.
        //
        // In:  Nothing
        // Out: int containing max row size
        //
        return log(LEVEL.TRACE, "getMaxRowSize()", 250 * 1024 * 1024);
    }

    public int getMaxSchemaNameLength() throws SQLException {
        //
        // Get the maximum schema name length.
        //
        // In:  Nothing
        // Out: int containing max schema name length
        //
        return log(LEVEL.TRACE, "getMaxSchemaNameLength()", 120+8);
    }

    /**
     * 0x9680000 is 157810688.
     */
    public int getMaxStatementLength() throws SQLException {
        //
        // Get the maximum statement length.
        //
        // In:  Nothing
        // Out: int containing max statement length
        //
        return log(LEVEL.TRACE, "getMaxStatementLength()", 0x9680000);

    }

    /**
     * Returns 0, meaning no known limit on open statements.
     */
    public int getMaxStatements() throws SQLException {
        //
        // Get the maximum number of statements.
        //
        // In:  Nothing
        // Out: int containing max number of statements
        //
        return log(LEVEL.TRACE, "getMaxStatements()", 0);

    }

    public int getMaxTableNameLength() throws SQLException {
        //
        // Get the maximum table name length.
        //
        // In:  Nothing
        // Out: int containing max table name length
        //
        return log(LEVEL.TRACE, "getMaxTableNameLength()", 120+8);
    }

    /**
     * Returns 0, meaning no known limit on tables in a select.
     */
    public int getMaxTablesInSelect() throws SQLException {
        //
        // Get the maximum number of tables in a select.
        //
        // In:  Nothing
        // Out: int containing max number of tables in a select
        //
        return log(LEVEL.TRACE, "getMaxTablesInSelect()", 0);
    }

    public int getMaxUserNameLength() throws SQLException {
        //
        // Get the maximum user name length.
        //
        // In:  Nothing
        // Out: int containing max user name length
        //
        return log(LEVEL.TRACE, "getMaxUserNameLength()", 120+8);
    }

    public String getNumericFunctions() throws SQLException {
        //
        // Get the extra numeric functions that can be used.
        //
        // In:  Nothing
        // Out: Numeric functions string
        //
        return log(LEVEL.TRACE, "getNumericFunctions()", "ABS,CEILING,COT,EXP,FLOOR,LN,LOG10,MOD,PI,POWER,ROUND,SIGN,SQRT");
    }

    /**
     * When m_SCT is set, this method does not delegate, unlike the other lookups. It returns a
     * six-column layout with no rows set.
     */
    public ResultSet getPrimaryKeys(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        //
        // Get the primary keys.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        // Out: FASResultSet containing primary keys
        //
        log(LEVEL.INFORMATION, "getPrimaryKeys(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(tablePattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                SQLDA sqlda = new SQLDA(6);
                sqlda.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
                sqlda.sqlvar(2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
                sqlda.sqlvar(3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
                sqlda.sqlvar(4, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
                sqlda.sqlvar(5, "KEY_SEQ", SQLVAR.TYPE.SMALLINT, false);
                sqlda.sqlvar(6, "PKNAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
                //
                return new FASResultSet(m_Connection, null, sqlda, true, true);
            } catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_PrimaryKeys, catalog, schemaPattern, tablePattern, null, null, null, -1, -1, -1);
        }
        // CS.TYPE = 'PK' keeps only primary key constraints. KEY_SEQ comes from the constraint's
        // column entry, so a composite key reports 1, 2 and so on. DISTINCT drops repeats caused
        // by the schema join. ORDER BY 4 sorts by COLUMN_NAME.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT DISTINCT                                \n")
                .append("  S.db_name               AS TABLE_CAT,        \n")
                .append("  S.name                  AS TABLE_SCHEM,      \n")
                .append("  T.name                  AS TABLE_NAME,       \n")
                .append("  C.name                  AS COLUMN_NAME,      \n")
                .append("  CC.KeySeq               AS KEY_SEQ,          \n")
                .append("  CS.Name                 AS PK_NAME           \n")
                .append("FROM                                           \n")
                .append("  ").append(getSchemasString()).append(" S,                \n")
                .append("  public.tables           T,                   \n")
                .append("  public.columns          C,                   \n")
                .append("  public.constraintcols   CC,                  \n")
                .append("  public.constraints      CS                   \n")
                .append("WHERE                                          \n")
                .append("  S.name LIKE '").append(schemaPattern == null ? "%" : escapeQuotes(schemaPattern.toUpperCase())).append("' AND\n")
                .append("  T.name LIKE '").append(tablePattern == null ? "%" : escapeQuotes(tablePattern.toUpperCase())).append("' AND\n")
                .append("  CS.\"TYPE\" = 'PK'           AND             \n")
                .append("  S.schemaid      = T.schemaid AND             \n")
                .append("  T.tableid       = C.tableid  AND             \n")
                .append("  C.tableid       = CC.tableid AND             \n")
                .append("  C.colno         = CC.colno   AND             \n")
                .append("  CC.constraintid = CS.constraintid            \n")
                .append("ORDER BY 4")
                .toString());
    }

    /**
     * Only the twenty-column layout is returned, and no parameter rows are set.
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        //
        // Look up procedures columns according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      procedure name mask
        //      column name mask
        // Out: FASResultSet containing metadata
        //
        log(LEVEL.INFORMATION, "getProcedureColumns(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(procedureNamePattern) + "," + STRING(columnNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(20);
            sqlda.sqlvar( 1, "PROCEDURE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar( 2, "PROCEDURE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar( 3, "PROCEDURE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 4, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "COLUMN_TYPE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar( 6, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 7, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar( 8, "PRECISION", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 9, "LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(10, "SCALE", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar(11, "RADIX", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar(12, "NULLABLE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(13, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(14, "COLUMN_DEF", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(15, "SQL_DATA_TYPE", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(16, "SQL_DATETIME_SUB", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(17, "CHAR_OCTET_LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(18, "ORDINAL_POSITION", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(19, "IS_NULLABLE", SQLVAR.TYPE.VARCHAR, 128, false);
            sqlda.sqlvar(20, "SPECIFIC_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public String getProcedureTerm() throws SQLException {
        //
        // Get the procedure term.
        //
        // In:  Nothing
        // Out: Procedure term string
        //
        String s = "PROCEDURE";
        return log(LEVEL.TRACE, "getProcedureTerm()", s);
    }

    /**
     * Returns the nine-column layout with no procedure rows.
     */
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        //
        // Look up procedures according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      procedure name mask
        // Out: FASResultSet containing procedures metadata
        //
        log(LEVEL.INFORMATION, "getProcedures(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(procedureNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(9);
            sqlda.sqlvar(1, "PROCEDURE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
            sqlda.sqlvar(2, "PROCEDURE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
            sqlda.sqlvar(3, "PROCEDURE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(4, "RESERVED1", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(5, "RESERVED2", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(6, "RESERVED3", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar(7, "REMARKS", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(8, "PROCEDURE_TYPE", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar(9, "SPECIFIC_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * Logged at TRACE, while the other catalog lookups log at INFORMATION.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
        //
        // Look up pseudo columns according to the specified filter criteria.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        //      column to match
        // Out: FASResultSet containing pseudo columns metadata
        //
        log(LEVEL.TRACE, "getPseudoColumns(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(tablePattern) + "," + STRING(columnPattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                SQLDA sqlda = new SQLDA(12);
                sqlda.sqlvar( 1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_CAT is null
                sqlda.sqlvar( 2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TABLE_SCHEM is null
                sqlda.sqlvar( 3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
                sqlda.sqlvar( 4, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
                sqlda.sqlvar( 5, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
                sqlda.sqlvar( 6, "COLUMN_SIZE", SQLVAR.TYPE.INTEGER, false);
                sqlda.sqlvar( 7, "DECIMAL_DIGITS", SQLVAR.TYPE.SMALLINT, true);
                sqlda.sqlvar( 8, "NUM_PREC_RADIX", SQLVAR.TYPE.INTEGER, true);
                sqlda.sqlvar( 9, "COLUMN_USAGE", SQLVAR.TYPE.VARCHAR, 128, true);
                sqlda.sqlvar(10, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
                sqlda.sqlvar(11, "CHAR_OCTET_LENGTH", SQLVAR.TYPE.INTEGER, true);
                sqlda.sqlvar(12, "IS_NULLABLE", SQLVAR.TYPE.VARCHAR, 128, false);
                //
                return new FASResultSet(m_Connection, null, sqlda, true, true);
            } catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_PseudoColumns, catalog, schemaPattern, tablePattern, columnPattern, null, null, -1, -1, -1);
        }
        // The condition d.datatype <> d.datatype never selects a row. The query therefore always
        // returns no rows but still hands the caller a result set with these column names. The
        // ORDER BY affects nothing but the statement's shape.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT                       \n")
                .append("  NULL AS TYPE_CAT,          \n")
                .append("  NULL AS TYPE_SCHEM,        \n")
                .append("  NULL AS TYPE_NAME,         \n")
                .append("  NULL AS COLUMN_NAME,       \n")
                .append("  NULL AS DATA_TYPE,         \n")
                .append("  NULL AS COLUMN_SIZE,       \n")
                .append("  NULL AS DECIMAL_DIGITS,    \n")
                .append("  NULL AS NUM_PREC_RADIX,    \n")
                .append("  NULL AS COLUMN_USAGE,      \n")
                .append("  NULL AS REMARKS,           \n")
                .append("  NULL AS CHAR_OCTET_LENGTH, \n")
                .append("  NULL AS IS_NULLABLE        \n")
                .append("FROM                         \n")
                .append("  public.datatypes d         \n")
                .append("WHERE                        \n")
                .append("  d.datatype <> d.datatype   \n")
                .append("ORDER BY 1, 2, 3")
                .toString()
        );
    }

    /**
     * Always ROWID_UNSUPPORTED, whatever the connection.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        //
        // Retrieves this database's ability to support JDBC RowId objects, as manifested via RowId lifetime notifications.
        //
        // In:  Nothing
        // Out: Database RowId support
        //
        return (RowIdLifetime) log(LEVEL.TRACE, "getRowIdLifetime()", RowIdLifetime.ROWID_UNSUPPORTED);
    }

    /**
     * Agrees with supportsOpenCursorsAcrossCommit, which returns false.
     */
    public int getResultSetHoldability() throws SQLException {
        //
        // Get the default result set holdability.
        //
        // In:  Nothing
        // Out: int containing the holdability
        //
        return log(LEVEL.TRACE, "getResultSetHoldability()", ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    /**
     * Built from the four function lists, so any change to them changes this string. It begins
     * "ABS,CEILING" and ends ",INSERT,UPDATE,DELETE,SELECT,CREATE".
     */
    public String getSQLKeywords() throws SQLException {
        //
        // Get the reserved words.
        //
        // In:  Nothing
        // Out: Reserved words string
        //
        String s =   getNumericFunctions() + ","
                   + getStringFunctions() + ","
                   + getTimeDateFunctions() + ","
                   + getSystemFunctions() + ",INSERT"
                   + ",UPDATE"
                   + ",DELETE"
                   + ",SELECT"
                   + ",CREATE";
        return log(LEVEL.TRACE, "getSQLKeywords()", s);
    }

    /**
     * SQLSTATE values follow the SQL convention, not the X/Open one.
     */
    public int getSQLStateType() throws SQLException {
        //
        // Get the SQL state type.
        //
        // In:  Nothing
        // Out: SQL state type
        //
        return log(LEVEL.TRACE, "getSQLStateType()", DatabaseMetaData.sqlStateSQL);
    }

    public String getSchemaTerm() throws SQLException {
        //
        // Get the schema term.
        //
        // In:  Nothing
        // Out: Schema term string
        //
        String s = "SCHEMA";
        return log(LEVEL.TRACE, "getSchemaTerm()", s);
    }

    public ResultSet getSchemas() throws SQLException {
        //
        // Get the schemas.
        //
        // In:  Nothing
        // Out: ResultSet containing 1 column and 1 row per schema
        //
        log(LEVEL.INFORMATION, "getSchemas()");
        //
        if (m_Connection.m_SCT != null) {
            try {
                // Passes null for both filters, so the delegate is asked for every schema.
                return m_Connection.m_SCT.getSchemas(null, null);
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_Schemas, null, null, null, null, null, null, -1, -1, -1);
        }
        // DISTINCT folds repeated schema and catalog pairs from the subquery's join. ORDER BY 1
        // sorts by TABLE_SCHEM.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT DISTINCT                \n")
                .append("  S.name    AS TABLE_SCHEM,    \n")
                .append("  S.db_name AS TABLE_CATALOG   \n")
                .append("FROM                           \n")
                .append("  ").append(getSchemasString()).append(" S \n")
                .append("ORDER BY 1")
                .toString());
    }

    /**
     * Both arguments are treated as LIKE patterns and upper-cased, including the catalog, so 'my%'
     * matches catalog MYDB.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        //
        // Look up schemas according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        // Out: FASResultSet containing schemas metadata
        //
        log(LEVEL.INFORMATION, "getSchemas(" + STRING(catalog) + "," + STRING(schemaPattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                return m_Connection.m_SCT.getSchemas(catalog, schemaPattern);
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_Schemas2, catalog, schemaPattern, null, null, null, null, -1, -1, -1);
        }
        // ORDER BY 1, 2 sorts by TABLE_SCHEM and then TABLE_CATALOG.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT DISTINCT                \n")
                .append("  S.name    AS TABLE_SCHEM,    \n")
                .append("  S.db_name AS TABLE_CATALOG   \n")
                .append("FROM                           \n")
                .append("  ").append(getSchemasString()).append(" S \n")
                .append("WHERE                          \n")
                .append("    S.name LIKE '").append(schemaPattern == null ? "%" : escapeQuotes(schemaPattern.toUpperCase())).append("' AND\n")
                .append("    S.db_name LIKE '").append(catalog == null ? "%" : escapeQuotes(catalog.toUpperCase())).append("'\n")
                .append("ORDER BY 1, 2")
                .toString());
    }

    /**
     * Backslash is the escape callers should use for a literal % or _ in a pattern argument.
     */
    public String getSearchStringEscape() throws SQLException {
        //
        // Get the search string escape character.
        //
        // In:  Nothing
        // Out: Search string escape
        //
        String s = "\\";
        return log(LEVEL.TRACE, "getSearchStringEscape()", s);
    }

    public String getStringFunctions() throws SQLException {
        //
        // Get the extra string functions that can be used.
        //
        // In:  Nothing
        // Out: String functions string
        //
        return log(LEVEL.TRACE, "getStringFunctions()", "CHAR,CONCAT,LEFT,LEN,LOWER,LTRIM,POSITION,RIGHT,RTRIM,SUBSTRING,UPPER");
    }

    /**
     * Returns the four-column layout with no rows.
     */
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        //
        // Look up super tables according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      table name mask
        // Out: FASResultSet containing tables metadata
        //
        log(LEVEL.INFORMATION, "getSuperTables(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(tableNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(4);
            sqlda.sqlvar(1, "TABLE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(2, "TABLE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(3, "TABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(4, "SUPERTABLE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * Returns the six-column layout with no rows.
     */
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        //
        // Look up super types according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      type name mask
        // Out: FASResultSet containing types metadata
        //
        log(LEVEL.INFORMATION, "getSuperTypes(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(typeNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(6);
            sqlda.sqlvar(1, "TYPE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(2, "TYPE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true);
            sqlda.sqlvar(3, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(4, "SUPERTYPE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(5, "SUPERTYPE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(6, "SUPERTYPE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public String getSystemFunctions() throws SQLException {
        //
        // Get the extra system functions that can be used.
        //
        // In:  Nothing
        // Out: System functions string
        //
        return log(LEVEL.TRACE, "getSystemFunctions()", "COALESCE,CURRENT SERVER,IFNULL");
    }

    /**
     * Same pattern rules as the other lookups: upper-cased, quote-escaped, and null means '%'.
     */
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        //
        // Look up table privileges according to the specified filter criteria.
        //
        // In:  catalog name mask
        //      schema name mask
        //      table name mask
        // Out: FASResultSet containing table privileges
        //
        log(LEVEL.INFORMATION, "getTablePrivileges(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(tablePattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                return m_Connection.m_SCT.getTablePrivileges(catalog, schemaPattern, tablePattern);
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_TablePrivileges, catalog, schemaPattern, tablePattern, null, null, null, -1, -1, -1);
        }
        // The first branch joins public.schemas directly rather than the catalog-aware schema
        // subquery, and it labels every row with the connection's catalog name. The second branch
        // uses the subquery and takes TABLE_CAT from S.db_name. That branch gives grantee DBA one
        // grantable row per table and per PP code, where PP is the same first-letter code set used
        // in getColumnPrivileges, with grantor DBA as there. Only S, I, U, D and R privileges are
        // read from tabprivs. UNION removes rows repeated between the branches. ORDER BY 2, 3, 6
        // sorts by TABLE_SCHEM, TABLE_NAME and PRIVILEGE.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT               \n")
                .append(" '").append(getCatalogName()).append("' AS TABLE_CAT, \n")
                .append("  S.Name      AS TABLE_SCHEM,  \n")
                .append("  T.Name      AS TABLE_NAME,   \n")
                .append("  A1.Name     AS GRANTOR,      \n")
                .append("  A2.Name     AS GRANTEE,      \n")
                .append("  RTRIM(CASE P.\"Privilege\"   \n")
                .append("     WHEN 'S' THEN 'SELECT'    \n")
                .append("     WHEN 'I' THEN 'INSERT'    \n")
                .append("     WHEN 'U' THEN 'UPDATE'    \n")
                .append("     WHEN 'D' THEN 'DELETE'    \n")
                .append("     WHEN 'R' THEN 'REFERENCES'\n")
                .append("     WHEN 'T' THEN 'TRIGGER'   \n")
                .append("  ELSE 'OTHER'                 \n")
                .append("  END) AS \"PRIVILEGE\",       \n")
                .append("  RTRIM(CASE P.Grantable       \n")
                .append("     WHEN 'N' THEN 'NO'        \n")
                .append("     WHEN 'Y' THEN 'YES'       \n")
                .append("  ELSE NULL                    \n")
                .append("  END) AS IS_GRANTABLE         \n")
                .append("FROM                           \n")
                .append("  public.tabprivs P,           \n")
                .append("  public.schemas S,            \n")
                .append("  public.tables T,             \n")
                .append("  public.authorizations A1,    \n")
                .append("  public.authorizations A2     \n")
                .append("WHERE                          \n")
                .append("  S.name LIKE '").append(schemaPattern == null ? "%" : escapeQuotes(schemaPattern.toUpperCase())).append("'\n")
                .append("  AND T.name LIKE '").append(tablePattern == null ? "%" : escapeQuotes(tablePattern.toUpperCase())).append("'\n")
                .append("  AND T.SchemaId = S.SchemaId \n")
                .append("  AND A1.AuthId  = P.Grantor  \n")
                .append("  AND A2.AuthId  = P.Grantee  \n")
                .append("  AND P.TableId  = T.TableId  \n")
                .append("  AND P.\"Privilege\" IN ('S','I','U','D','R')\n")
                .append("UNION\n")
                .append("SELECT                        \n")
                .append("  S.db_name   AS TABLE_CAT,   \n")
                .append("  S.Name      AS TABLE_SCHEM, \n")
                .append("  T.Name      AS TABLE_NAME,  \n")
                .append("  A1.Name     AS GRANTOR,     \n")
                .append("  A2.Name     AS GRANTEE,     \n")
                .append("  RTRIM(CASE PP.DT            \n")
                .append("     WHEN 'S' THEN 'SELECT' \n")
                .append("     WHEN 'I' THEN 'INSERT' \n")
                .append("     WHEN 'U' THEN 'UPDATE' \n")
                .append("     WHEN 'D' THEN 'DELETE' \n")
                .append("     WHEN 'R' THEN 'REFERENCES'\n")
                .append("     WHEN 'T' THEN 'TRIGGER'   \n")
                .append("  ELSE 'OTHER'                 \n")
                .append("  END)        AS \"PRIVILEGE\",\n")
                .append("  'YES'       AS IS_GRANTABLE  \n")
                .append("FROM                           \n")
                .append("  ").append(getSchemasString()).append(" S,\n")
                .append("  public.tables T,             \n")
                .append("  public.authorizations A1,    \n")
                .append("  public.authorizations A2,    \n")
                .append(" ( SELECT P.DT FROM (SELECT distinct(LEFT(\"TYPE\",1)) DT FROM public.datatypes) P WHERE P.DT in ('S','I','D','R','U') ) PP \n")
                .append("WHERE                          \n")
                .append("  S.name LIKE '").append(schemaPattern == null ? "%" : escapeQuotes(schemaPattern.toUpperCase())).append("'\n")
                .append("  AND T.name LIKE '").append(tablePattern == null ? "%" : escapeQuotes(tablePattern.toUpperCase())).append("'\n")
                .append("  AND A1.Name = 'DBA'          \n")
                .append("  AND A2.Name = 'DBA'          \n")
                .append("  AND T.SchemaId = S.SchemaId  \n")
                .append("ORDER BY 2, 3, 6")
                .toString());
    }

    public ResultSet getTableTypes() throws SQLException {
        //
        // Look up the available table types.
        //
        // In:  Nothing
        // Out: FASResultSet containing table types metadata
        //
        log(LEVEL.INFORMATION, "getTableTypes()");
        //
        if (m_Connection.m_SCT != null) {
            try {
                return m_Connection.m_SCT.getTableTypes();
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        if (getFASConnection().m_bCatalog) {
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_TableTypes, null, null, null, null, null, null, -1, -1, -1);
        }
        // 'U' and 'R' both map to VIEW, and DISTINCT folds them into one row. A type is listed
        // only when at least one table of that type exists. The WHERE clause admits only codes the
        // CASE names, so the ELSE branch is never the result. RTRIM removes the padding added by
        // CASE literals of unequal length.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT DISTINCT                                       \n")
                .append("  RTRIM(CASE                                          \n")
                .append("        WHEN T.\"TYPE\" = 'S'   THEN 'SYSTEM TABLE'   \n")
                .append("        WHEN T.\"TYPE\" = 'B'   THEN 'TABLE'          \n")
                .append("        WHEN T.\"TYPE\" = 'U'   THEN 'VIEW'           \n")
                .append("        WHEN T.\"TYPE\" = 'R'   THEN 'VIEW'           \n")
                .append("        WHEN T.\"TYPE\" = 'L'   THEN 'LINKED TABLE'   \n")
                .append("        WHEN T.\"TYPE\" = 'N'   THEN 'SNAPSHOT TABLE' \n")
                .append("        ELSE NULL                                     \n")
                .append("        END)                 AS TABLE_TYPE            \n")
                .append("FROM                                                  \n")
                .append("  public.tables              T                        \n")
                .append("WHERE                                                 \n")
                .append("  T.\"TYPE\" IN ('S','B','U','R','L','N')             \n")
                .append("ORDER BY 1")
                .toString());
    }

    /**
     * Patterns follow the same rules as the other lookups. The types array is turned into engine
     * codes before either the catalog request or the SQL form is used.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        //
        // Look up tables according to the specified filter criteria.
        //
        // In:  catalog name
        //      schema name
        //      table name
        //      Array of types to include
        // Out: FASResultSet containing tables metadata
        //
        log(LEVEL.INFORMATION, "getTables(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(tableNamePattern) + ")");
        //
        if (m_Connection.m_SCT != null) {
            try {
                return m_Connection.m_SCT.getTables(catalog, schemaPattern, tableNamePattern, types);
            }
            catch (Exception e) {
                throw SQLException(e);
            }
        }
        // Turns JDBC table type names into the single-letter codes stored in tables.TYPE, as a
        // quoted list for an IN clause. Example: {"TABLE", "view"} becomes 'B','U', 'R'.
        String szTypes = null;
        // A null array selects every type. Entries are matched ignoring case, a null entry is
        // skipped, and a name not listed below adds no code (nor a comma). No code at all gives
        // the empty code '', which no table has.
        if (types != null) {
            szTypes = "";
            for (int i=0; i<types.length; i++) {
                if (types[i] != null) {
                    if (szTypes.length() > 0 && !szTypes.endsWith(",")) {
                        szTypes = szTypes.concat(",");
                    }
                    // compareToIgnoreCase means "table", "Table" and "TABLE" all select code 'B'.
                    if (types[i].compareToIgnoreCase("TABLE") == 0) {
                        szTypes = szTypes.concat("'B'");
                    }
                    else if (types[i].compareToIgnoreCase("SYSTEM TABLE") == 0) {
                        szTypes = szTypes.concat("'S'");
                    }
                    else if (types[i].compareToIgnoreCase("VIEW") == 0) {
                        // VIEW expands to two codes because both 'U' and 'R' are reported as VIEW
                        // in getTableTypes and in the CASE below.
                        szTypes = szTypes.concat("'U', 'R'");
                    }
                    else if (types[i].compareToIgnoreCase("LINKED TABLE") == 0) {
                        szTypes = szTypes.concat("'L'");
                    }
                    else if (types[i].compareToIgnoreCase("SNAPSHOT TABLE") == 0) {
                        szTypes = szTypes.concat("'N'");
                    }
                }
            }
            szTypes = szTypes.isEmpty() ? "''" : szTypes.replaceAll(",$", "");
        }
        else {
            // These are the same six codes that getTableTypes lists, so a null array behaves like
            // asking for every reported type.
            szTypes = "'S','B','R','U','L','N'";
        }
        if (getFASConnection().m_bCatalog) {
            // The catalog request receives the already-quoted code list, not the caller's names.
            return this.createStatement().executeCatalog(QueryValues.ECF_JDBC_Tables, catalog, schemaPattern, tableNamePattern, szTypes, null, null, -1, -1, -1);
        }
        // ORDER BY 4, 2, 3 sorts by TABLE_TYPE, TABLE_SCHEM and TABLE_NAME. TABLE_CAT is always
        // the connection's catalog name here, not the schema's db_name. szTypes is spliced in
        // unquoted, and only the fixed code literals built above end up inside IN (...), never
        // caller text. DISTINCT collapses rows repeated by the schema join.
        return this.createStatement().executeCatalog((new StringBuilder())
                .append("SELECT DISTINCT                                         \n")
                .append(" '").append(getCatalogName()).append("' AS TABLE_CAT,               \n")
                .append("    S.Name                  AS TABLE_SCHEM,             \n")
                .append("    T.Name                  AS TABLE_NAME,              \n")
                .append("    RTRIM(CASE T.\"TYPE\"                               \n")
                .append("        WHEN 'S'            THEN 'SYSTEM TABLE'         \n")
                .append("        WHEN 'B'            THEN 'TABLE'                \n")
                .append("        WHEN 'R'            THEN 'VIEW'                 \n")
                .append("        WHEN 'U'            THEN 'VIEW'                 \n")
                .append("        WHEN 'L'            THEN 'LINKED TABLE'         \n")
                .append("        WHEN 'N'            THEN 'SNAPSHOT TABLE'       \n")
                .append("        ELSE 'UNKNOWN'                                  \n")
                .append("    END)                    AS TABLE_TYPE,              \n")
                .append("    T.Remarks               AS REMARKS,                 \n")
                .append("  NULL          AS TYPE_CAT,                            \n")
                .append("  NULL          AS TYPE_SCHEM,                          \n")
                .append("  NULL          AS TYPE_NAME,                           \n")
                .append("  NULL          AS SELF_REFERENCING_COL_NAME,           \n")
                .append("  NULL          AS REF_GENERATION                       \n")
                .append("FROM                                                    \n")
                .append("  ").append(getSchemasString()).append("  S,                        \n")
                .append("    public.tables             T                         \n")
                .append("WHERE                                                   \n")
                .append("  S.name LIKE '").append(schemaPattern == null ? "%" : escapeQuotes(schemaPattern.toUpperCase())).append("'\n")
                .append("  AND T.name LIKE '").append(tableNamePattern == null ? "%" : escapeQuotes(tableNamePattern.toUpperCase())).append("'\n")
                .append("  AND T.SchemaId = S.SchemaId \n")
                .append("  AND T.\"TYPE\" In (").append(szTypes).append(") ")
                .append("ORDER BY 4, 2, 3")
                .toString());
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        //
        // Retrieves whether a generated key will always be returned if the column name(s) or index(es) specified for the auto generated key column(s)
        // are valid and the statement succeeds.
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        return log(LEVEL.TRACE, "generatedKeyAlwaysReturned()", false);
    }

    public String getTimeDateFunctions() throws SQLException {
        //
        // Get the extra date and time functions that can be used.
        //
        // In:  Nothing
        // Out: Date and time functions string
        //
        return log(LEVEL.TRACE, "getTimeDateFunctions()", "DAY,HOUR,MICROSECOND,MINUTE,MONTH,SECOND,TODAY,YEAR");
    }

    /**
     * Unlike the other hand-built result sets, this one fills rows into the SQLDA before wrapping
     * it.
     */
    public ResultSet getTypeInfo() throws SQLException {
        //
        // Gets a description of all the standard SQL types supported by this database.
        //
        // In:  Nothing
        // Out: ResultSet containing one row per type
        //
        log(LEVEL.INFORMATION, "getTypeInfo()");
        //
        try {
            // Eighteen columns, matching indices 1 to 18 below.
            SQLDA sqlda = new SQLDA(18);
            /*
             * 1.    TYPE_NAME is String(128). Source of type name
             */
            SQLVAR type_name = sqlda.sqlvar(1, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, false);
            /*
             * 2.    DATA_TYPE is an int => SQL type from java.sql.Types
             */
            SQLVAR data_type = sqlda.sqlvar(2, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            /*
             * 3.    PRECISION is an int for Maximum precision
             */
            SQLVAR precision = sqlda.sqlvar(3, "PRECISION", SQLVAR.TYPE.INTEGER, false);
            /*
             * 4.    LITERAL_PREFIX is String(128) => prefix used to quote
             */
            SQLVAR literal_prefix = sqlda.sqlvar(4, "LITERAL_PREFIX", SQLVAR.TYPE.VARCHAR, 128, true);
            /*
             * 5.    LITERAL_SUFFIX is String(128) => suffix used to quote
             */
            SQLVAR literal_suffix = sqlda.sqlvar(5, "LITERAL_SUFFIX", SQLVAR.TYPE.VARCHAR, 128, true);
            /*
             * 6.    CREATE_PARAMS is String(128) => params used in creating
             */
            SQLVAR create_params = sqlda.sqlvar(6, "CREATE_PARAMS", SQLVAR.TYPE.VARCHAR, 128, true);
            /*
             * 7.    NULLABLE is an int => can you use NULL
             */
            SQLVAR nullable = sqlda.sqlvar(7, "NULLABLE", SQLVAR.TYPE.INTEGER, false);
            /*
             * 8.    CASE_SENSITIVE is a boolean=> case sensitive ?
             */
            SQLVAR case_sensitive = sqlda.sqlvar(8, "CASE_SENSITIVE", SQLVAR.TYPE.SMALLINT, true);
            /*
             * 9.    SEARCHABLE is an int => can "Where"
             */
            SQLVAR searchable = sqlda.sqlvar(9, "SEARCHABLE", SQLVAR.TYPE.SMALLINT, false);
            /*
             * 10=>  UNSIGNED_ATTRIBUTE is a boolean
             */
            SQLVAR unsigned_attribute = sqlda.sqlvar(10, "UNSIGNED_ATTRIBUTE", SQLVAR.TYPE.SMALLINT, false);
            /*
             * 11=>  FIXED_PREC_SCALE is a boolean
             */
            SQLVAR fixed_prec_scale = sqlda.sqlvar(11, "FIXED_PREC_SCALE", SQLVAR.TYPE.SMALLINT, false);
            /*
             * 12=>  AUTO_INCREMENT is a boolean => can it be used for an auto-increment value
             */
            SQLVAR auto_increment = sqlda.sqlvar(12, "AUTO_INCREMENT", SQLVAR.TYPE.SMALLINT, false);
            /*
             * 13=>  LOCAL_TYPE_NAME is a String(128) => localized version
             */
            SQLVAR local_type_name = sqlda.sqlvar(13, "LOCAL_TYPE_NAME", SQLVAR.TYPE.VARCHAR, 128, false);
            /*
             * 14=>  MINIMUM_SCALE is a int => min. scale supported
             */
            SQLVAR minimum_scale = sqlda.sqlvar(14, "MINIMUM_SCALE", SQLVAR.TYPE.SMALLINT, true);
            /*
             * 15=>  MAXIMUM_SCALE is a int => max. scale supported
             */
            SQLVAR maximum_scale = sqlda.sqlvar(15, "MAXIMUM_SCALE", SQLVAR.TYPE.SMALLINT, true);
            /*
             * 16=>  SQL_DATA_TYPE is an int
             */
            SQLVAR sql_data_type = sqlda.sqlvar(16, "SQL_DATA_TYPE", SQLVAR.TYPE.INTEGER, true);
            /*
             * 17=>  SQL_DATETIME_SUB is an int
             */
            SQLVAR sql_datetime_sub = sqlda.sqlvar(17, "SQL_DATETIME_SUB", SQLVAR.TYPE.INTEGER, true);
            /*
             * 18=>  NUM_PREC_RADIX is an int => usually 2 or 10
             */
            SQLVAR num_prec_radix = sqlda.sqlvar(18, "NUM_PREC_RADIX", SQLVAR.TYPE.INTEGER, true);
            //
            /*
             * Now load up each row in the description table
             */
            int row=1;
            
            // Builds one row per SQLVAR.TYPE value handled by the switch, in enum declaration
            // order. Rows are numbered from 1.
            for (SQLVAR.TYPE type: SQLVAR.TYPE.values()) {
                switch(type) {
                    case VARCHAR:
                    case CHAR:
                        // 0x1000 is 4096 characters, shared by CHAR and VARCHAR through the
                        // fall-through case.
                        precision.setInteger(row, 0x1000);
                        literal_prefix.setString(row, "\'");
                        literal_suffix.setString(row, "\'");
                        create_params.setString(row, "(length)");
                        case_sensitive.setInteger(row, 1);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        break;
                    case CLOB:
                        // Integer.MAX_VALUE, the largest precision an
                        // int column can carry.
                        precision.setInteger(row, Integer.MAX_VALUE);
                        literal_prefix.setString(row, "\'");
                        literal_suffix.setString(row, "\'");
                        case_sensitive.setInteger(row, 1);
                        searchable.setInteger(row, 0);
                        unsigned_attribute.setInteger(row, 0);
                        break;
                    case BLOB:
                        precision.setInteger(row, Integer.MAX_VALUE);
                        // Binary literals are written b'...', so BLOB gets its own prefix while
                        // the suffix stays a single quote.
                        literal_prefix.setString(row, "b\'");
                        literal_suffix.setString(row, "\'");
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 0);
                        unsigned_attribute.setInteger(row, 0);
                        break;
                    case DECIMAL:
                        // The precision and the maximum scale are both 120, so a scale may run up
                        // to the full precision.
                        precision.setInteger(row, 120);
                        create_params.setString(row, "(precision,scale)");
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        minimum_scale.setInteger(row, 0);
                        maximum_scale.setInteger(row, 120);
                        num_prec_radix.setInteger(row, 10);
                        break;
                    case BIGINT:
                        // 19 digits, flagged unsigned. getColumns maps the engine's UNSIGNED
                        // datatype to BIGINT with the same column size of 19.
                        precision.setInteger(row, 19);
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 1);
                        num_prec_radix.setInteger(row, 10);
                        break;
                    case INTEGER:
                        precision.setInteger(row, 10);
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        num_prec_radix.setInteger(row, 10);
                        break;
                    case SMALLINT:
                        precision.setInteger(row, 5);
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        num_prec_radix.setInteger(row, 10);
                        break;
                    case DOUBLE:
                        precision.setInteger(row, 15);
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        num_prec_radix.setInteger(row, 2);
                        break;
                    case REAL:
                        precision.setInteger(row, 6);
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        num_prec_radix.setInteger(row, 2);
                        break;
                    case DATE:
                        precision.setInteger(row, 10);
                        literal_prefix.setString(row, "\'");
                        literal_suffix.setString(row, "\'");
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        sql_datetime_sub.setInteger(row, 1);
                        break;
                    case TIME:
                        precision.setInteger(row, 8);
                        literal_prefix.setString(row, "\'");
                        literal_suffix.setString(row, "\'");
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        sql_datetime_sub.setInteger(row, 2);
                        break;
                    case TIMESTAMP:
                        precision.setInteger(row, 29);
                        literal_prefix.setString(row, "\'");
                        literal_suffix.setString(row, "\'");
                        case_sensitive.setInteger(row, 0);
                        searchable.setInteger(row, 1);
                        unsigned_attribute.setInteger(row, 0);
                        sql_datetime_sub.setInteger(row, 3);
                        break;
                    // continue skips both the shared assignments below and row++, so an unlisted
                    // type leaves no empty row behind.
                    default:
                        continue;
                }
                // These fields are set for every listed type. Fields not set in the switch, such
                // as CREATE_PARAMS for the integer types, stay empty, which is why those columns
                // are declared nullable.
                type_name.setString(row, SQLVAR.getTypeName(type));
                data_type.setInteger(row, SQLVAR.makeSQLType(type));
                nullable.setInteger(row, DatabaseMetaData.typeNullable);
                fixed_prec_scale.setInteger(row, 0);
                auto_increment.setInteger(row, 0);
                // LOCAL_TYPE_NAME copies TYPE_NAME, so nothing is localized.
                local_type_name.setString(row, type_name.getString(row));
                // DATE, TIME and TIMESTAMP report 9 here, and every other type repeats its
                // DATA_TYPE. Their SQL_DATETIME_SUB of 1, 2 and 3, set above, matches what
                // getColumns reports.
                sql_data_type.setInteger(row, (((type == SQLVAR.TYPE.DATE) || (type == SQLVAR.TYPE.TIME) || (type == SQLVAR.TYPE.TIMESTAMP)) ? 9 : data_type.getInteger(row)));
                row++;
            }
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    /**
     * The types array is neither logged nor used. Only the seven-column layout is returned.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        //
        // Look up User Defined Types.
        //
        // In:  catalog to match
        //      schema to match
        //      types to match
        // Out: FASResultSet containing matching user defined types
        //
        log(LEVEL.INFORMATION, "getUDTs(" + STRING(catalog) + "," + STRING(schemaPattern) + "," + STRING(typeNamePattern) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(7);
            sqlda.sqlvar(1, "TYPE_CAT", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TYPE_CAT may be null
            sqlda.sqlvar(2, "TYPE_SCHEM", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, true); // TYPE_SCHEM may be null
            sqlda.sqlvar(3, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(4, "CLASS_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar(5, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar(6, "REMARKS", SQLVAR.TYPE.VARCHAR, 128, true);
            sqlda.sqlvar(7, "BASE_TYPE", SQLVAR.TYPE.SMALLINT, true);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public String getURL() throws SQLException {
        //
        // Return the URL used to connect to this driver.
        //
        // In:  Nothing
        // Out: URL String
        // Throws: SQLException

        return log(LEVEL.TRACE, "getURL()", getFASConnection().m_szURL);
    }

    public String getUserName() throws SQLException {
        //
        // Get the user name.
        //
        // In:  Nothing
        // Out: user name
        //
        return log(LEVEL.TRACE, "getUserName()", getFASConnection().m_szUsername);
    }

    /**
     * Returns the eight-column layout with no rows, the same layout as getBestRowIdentifier.
     */
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        //
        // Look up version columns according to the specified filter criteria.
        //
        // In:  catalog to match
        //      schema to match
        //      table to match
        // Out: FASResultSet containing version columns metadata
        //
        log(LEVEL.INFORMATION, "getVersionColumns(" + STRING(catalog) + "," + STRING(schema) + "," + STRING(table) + ")");
        //
        try {
            SQLDA sqlda = new SQLDA(8);
            sqlda.sqlvar( 1, "SCOPE", SQLVAR.TYPE.SMALLINT, false);
            sqlda.sqlvar( 2, "COLUMN_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 3, "DATA_TYPE", SQLVAR.TYPE.INTEGER, false);
            sqlda.sqlvar( 4, "TYPE_NAME", SQLVAR.TYPE.VARCHAR, MAXIMUM_NAME_LENGTH, false);
            sqlda.sqlvar( 5, "COLUMN_SIZE", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar( 6, "BUFFER_LENGTH", SQLVAR.TYPE.INTEGER, true);
            sqlda.sqlvar( 7, "DECIMAL_DIGITS", SQLVAR.TYPE.SMALLINT, true);
            sqlda.sqlvar( 8, "PSEUDO_COLUMN", SQLVAR.TYPE.SMALLINT, false);
            //
            return new FASResultSet(m_Connection, null, sqlda, true, true);
        } catch (Exception e) {
            throw SQLException(e);
        }
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        //
        // Are inserts visible to ResultSets?
        //
        // In:  type of ResultSet
        // Out: true if visible; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "insertsAreDetected()", b);
    }

    /**
     * Goes with getCatalogSeparator: the catalog comes first, then ".".
     */
    public boolean isCatalogAtStart() throws SQLException {
        //
        // Does the catalog appear at the start of a fully qualified table name?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "isCatalogAtStart()", b);
    }

    /**
     * Always true, regardless of the connection.
     */
    public boolean isReadOnly() throws SQLException {
        //
        // Is this database read only?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "isReadOnly()", b);
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        //
        // Retrieve whether updates made to a LOB are made on a copy or directly to the LOB.
        //
        // In:  Nothing
        // Out: true if updates are made to a copy; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "locatorsUpdateCopy()", b);
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        //
        // Does a concatenation of a null and non null string yields a null?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "nullPlusNonNullIsNull()", b);
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        //
        // Are nulls sorted at end regardless of asc or desc?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "nullsAreSortedAtEnd()", b);
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        //
        // Are nulls sorted at start regardless of asc or desc?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "nullsAreSortedAtStart()", b);
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        //
        // Are nulls sorted high?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "nullsAreSortedHigh()", b);
    }

    public boolean nullsAreSortedLow() throws SQLException {
        //
        // Are nulls sorted low?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "nullsAreSortedLow()", b);
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        //
        // Do others deletes change the result set?
        //
        // In:  type of ResultSet
        // Out: true if they do; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "othersDeletesAreVisible()", b);
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        //
        // Do others inserts change the result set?
        //
        // In:  type of ResultSet
        // Out: true if they do; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "othersInsertsAreVisible()", b);
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        //
        // Do others updates change the result set?
        //
        // In:  type of ResultSet
        // Out: true if they do; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "othersUpdatesAreVisible()", b);
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        //
        // Do your deletes change the result set?
        //
        // In:  type of ResultSet
        // Out: true if they do; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "ownDeletesAreVisible()", b);
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        //
        // Do your inserts change the result set?
        //
        // In:  type of ResultSet
        // Out: true if they do; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "ownInsertsAreVisible()", b);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        //
        // Do your updates change the result set?
        //
        // In:  type of ResultSet
        // Out: true if they do; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "ownUpdatesAreVisible()", b);
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        //
        // Does the database store (locate) lower case identifiers?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "storesLowerCaseIdentifiers()", b);
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        //
        // Does the database store (locate) quoted lower case identifiers?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "storesLowerCaseQuotedIdentifiers()", b);
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        //
        // Does the database store (locate) mixed case identifiers?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "storesMixedCaseIdentifiers()", b);
    }

    /**
     * Quoted identifiers keep their case, while unquoted ones are stored in upper case.
     */
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        //
        // Does the database store (locate) mixed case quoted identifiers?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "storesMixedCaseQuotedIdentifiers()", b);
    }

    /**
     * This is why every pattern is upper-cased before it is matched against stored names.
     */
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        //
        // Does the database store (locate) upper case identifiers?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "storesUpperCaseIdentifiers()", b);
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        //
        // Does the database store (locate) upper case quoted identifiers?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "storesUpperCaseQuotedIdentifiers()", b);
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        //
        // Does the database support the ANSI92 Entry Level SQL grammar?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsANSI92EntryLevelSQL()", b);
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        //
        // Does the database support the ANSI92 Full SQL grammar?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsANSI92FullSQL()", b);
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        //
        // Does the database support the ANSI92 Intermediate SQL grammar?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsANSI92IntermediateSQL()", b);
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        //
        // Does the database support the Alter Table Add Column statement?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsAlterTableWithAddColumn()", b);
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        //
        // Does the database support the Alter Table Drop Column statement?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsAlterTableWithDropColumn()", b);
    }

    public boolean supportsBatchUpdates() throws SQLException {
        //
        // Does the database support batch updates?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsBatchUpdates()", b);
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        //
        // Does the database support Catalogs in data manipulation?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsCatalogsInDataManipulation()", b);
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        //
        // Does the database support Catalogs in index definitions?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsCatalogsInIndexDefinitions()", b);
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        //
        // Does the database support Catalogs in privilege definitions?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsCatalogsInPrivilegeDefinitions()", b);
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        //
        // Does the database support Catalogs in procedure calls?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsCatalogsInProcedureCalls()", b);
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        //
        // Does the database support Catalogs in table definitions?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsCatalogsInTableDefinitions()", b);
    }

    public boolean supportsColumnAliasing() throws SQLException {
        //
        // Does the database support Column Aliasing?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsColumnAliasing()", b);
    }

    public boolean supportsConvert() throws SQLException {
        //
        // Get whether or not, convert between SQL types is supported?
        //
        // In:  Nothing
        // Out: true if so, false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsConvert()", b);
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        //
        // Are convert between SQL types supported?
        //
        // In:  from SQL type as defined in java.sql.Types
        //      to SQL type as defined in java.sql.Types
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsConvert()", b);
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        //
        // Does the database support the ODBC Core SQL Grammar?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsCoreSQLGrammar()", b);
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        //
        // Does the database support Correlated Sub Queries?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsCorrelatedSubqueries()", b);
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        //
        // Are both data definition and data manipulation statements within a transaction supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsDataDefinitionAndDataManipulationTransactions()", b);
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        //
        // Are only data manipulation statements within a transaction supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsDataManipulationTransactionsOnly()", b);
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        //
        // Are differing table correlation names supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsDifferentTableCorrelationNames()", b);
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        //
        // Are expressions in "ORDER BY" lists supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsExpressionsInOrderBy()", b);
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        //
        // Does the database support the ODBC Extended SQL Grammar?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsExtendedSQLGrammar()", b);
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        //
        // Are full nested outer joins supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsFullOuterJoins()", b);
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        //
        // Get whether or not auto-generated keys can be retrieved after a statement has been executed.
        //
        // In:  Nothing
        // Out: true if so, false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsGetGeneratedKeys()", b);
    }

    public boolean supportsGroupBy() throws SQLException {
        //
        // Is some "Group By" support available?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsGroupBy()", b);
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        //
        // Does the "Group By" support go beyond select?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsGroupByBeyondSelect()", b);
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        //
        // Can you specify columns aren't in the "Select" list in "Group By" lists?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsGroupByUnrelated()", b);
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        //
        // Is the ODBC Integrity Enhancement Facility supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsIntegrityEnhancementFacility()", b);
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        //
        // Is the Escape Character in the like expression supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsLikeEscapeClause()", b);
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        //
        // Are limited outer joins supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsLimitedOuterJoins()", b);
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        //
        // Does the database support the ODBC Minimum SQL Grammar?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsMinimumSQLGrammar()", b);
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        //
        // Is mixed case in identifiers supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsMixedCaseIdentifiers()", b);
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        //
        // Are mixed case quoted identifiers supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsMixedCaseQuotedIdentifiers()", b);
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        //
        // Get whether or not multiple result sets from a single execute can be open at the same time.
        //
        // In:  Nothing
        // Out: true if so, false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsMultipleOpenResults()", b);
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        //
        // Are multiple result sets from one execute supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsMultipleResultSets()", b);
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        //
        // Are multiple transactions open at once supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsMultipleTransactions()", b);
    }

    public boolean supportsNamedParameters() throws SQLException {
        //
        // Does the database support named parameters to callable statements?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsNamedParameters()", b);
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        //
        // Can columns be defined as non-nullable?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsNonNullableColumns()", b);
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        //
        // Are cursors held open across commits?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsOpenCursorsAcrossCommit()", b);
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        //
        // Are cursors held open across rollbacks?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsOpenCursorsAcrossRollback()", b);
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        //
        // Are statements held open across commits?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsOpenStatementsAcrossCommit()", b);
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        //
        // Are statements held open across rollbacks?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsOpenStatementsAcrossRollback()", b);
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        //
        // Can you specify columns aren't in the "Select" list in "Order By" lists?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsOrderByUnrelated()", b);
    }

    public boolean supportsOuterJoins() throws SQLException {
        //
        // Are some form of outer join supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsOuterJoins()", b);
    }

    public boolean supportsPositionedDelete() throws SQLException {
        //
        // Is positioned DELETE supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsPositionedDelete()", b);
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        //
        // Is positioned UPDATE supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsPositionedUpdate()", b);
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        //
        // Is the database capable of supporting the given concurrency type in combination with the given result set type?
        //
        // In:  type of ResultSet
        //      concurrency type
        // Out: true if it is supported; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsResultSetConcurrency()", b);
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        //
        // Get whether or not the database is able to support the passed holdability.
        //
        // In:  holdability requested
        // Out: true if it is supported; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsResultSetHoldability()", b);
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        //
        // Do we support the given result set type?
        //
        // In:  type of ResultSet
        // Out: true if it is supported; false otherwise
        //
        switch(type) {
            case ResultSet.TYPE_FORWARD_ONLY:
                return log(LEVEL.TRACE, "supportsResultSetType()", true);
            default:
                return log(LEVEL.TRACE, "supportsResultSetType()", false);
        }
    }

    /* JDBC 3.0 */
    public boolean supportsSavepoints() throws SQLException {
        //
        // Get whether or not savepoints are supported.
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        return log(LEVEL.TRACE, "supportsSavepoints()", false);
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        //
        // Does the database support schemas in data manipulation?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSchemasInDataManipulation()", b);
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        //
        // Does the database support schemas in index definitions?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsSchemasInIndexDefinitions()", b);
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        //
        // Does the database support schemas in privilege definitions?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSchemasInPrivilegeDefinitions()", b);
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        //
        // Does the database support schemas in procedure calls?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsSchemasInProcedureCalls()", b);
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        //
        // Does the database support schemas in table definitions?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSchemasInTableDefinitions()", b);
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        //
        // Is SELECT FOR UPDATE supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsSelectForUpdate()", b);
    }

    public boolean supportsStatementPooling() throws SQLException {
        //
        // Can statements be pooled?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsStatementPooling()", b);
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        //
        // Are stored function called using the stored procedure escape syntax supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsStoredFunctionsUsingCallSyntax()", b);
    }

    public boolean supportsStoredProcedures() throws SQLException {
        //
        // Are stored procedure calls using the stored procedure escape syntax supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsStoredProcedures()", b);
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        //
        // Are subqueries in comparison expressions supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSubqueriesInComparisons()", b);
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        //
        // Are subqueries in "Exists" expressions supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSubqueriesInExists()", b);
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        //
        // Are subqueries in "In" statements supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSubqueriesInIns()", b);
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        //
        // Are subqueries in quantified expressions supported?
        //
        // In:  Nothing
        // Out: true if so;, false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsSubqueriesInQuantifieds()", b);
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        //
        // Are table correlation names supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsTableCorrelationNames()", b);
    }

    /**
     * Only TRANSACTION_SERIALIZABLE is accepted, matching getDefaultTransactionIsolation.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        //
        // Does the database support the given transaction isolation level?
        //
        // In:  isolation level
        // Out: true if it is supported; false otherwise
        //
        return log(LEVEL.TRACE, "supportsTransactionIsolationLevel()", (level == Connection.TRANSACTION_SERIALIZABLE));
    }

    public boolean supportsTransactions() throws SQLException {
        //
        // Are transactions supported; if not, commit is a noop and the isolation level TRANSACTION_NONE?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        return log(LEVEL.TRACE, "supportsTransactions()", false);
    }

    public boolean supportsUnion() throws SQLException {
        //
        // Is SQL Union supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = true;
        return log(LEVEL.TRACE, "supportsUnion()", b);
    }

    public boolean supportsUnionAll() throws SQLException {
        //
        // Is SQL Union All supported?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "supportsUnionAll()", b);
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        //
        // Are updates visible to ResultSets?
        //
        // In:  type of ResultSet
        // Out: true if visible; false otherwise
        //
        boolean b = false;
        return log(LEVEL.TRACE, "updatesAreDetected()", b);
    }

    /**
     * True exactly when m_SCT is set, the same condition that routes lookups to the delegate.
     */
    public boolean usesLocalFilePerTable() throws SQLException {
        //
        // Does the database use a file for each table?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        return log(LEVEL.TRACE, "usesLocalFilePerTable()", m_Connection.m_SCT != null);
    }

    /**
     * True exactly when m_SCT is set, the same condition as usesLocalFilePerTable.
     */
    public boolean usesLocalFiles() throws SQLException {
        //
        // Does the database store tables in a local file?
        //
        // In:  Nothing
        // Out: true if so; false otherwise
        //
        return log(LEVEL.TRACE, "usesLocalFiles()", m_Connection.m_SCT != null);
    }

    /* JDBC 4.0 */
    public boolean isWrapperFor(Class<?> cls) throws SQLException {
        //
        // Returns true if this either implements the interface argument or is directly or indirectly a wrapper for an object that does.
        //
        // In:  interface argument
        // Out: true if this implements the interface or directly or indirectly wraps an object that does; false otherwise.
        //
        try {
            // True when this object is an instance of cls, for example DatabaseMetaData.class. No
            // wrapped object is consulted. A null cls raises NullPointerException, which is not
            // caught.
            return log(LEVEL.TRACE, "isWrapperFor()", cls.isAssignableFrom(getClass()));
        }
        catch (ClassCastException e) {
            log(LEVEL.TRACE, "isWrapperFor()");
            throw SQLException(e);
        }
    }

    public <T extends Object> T unwrap(Class<T> cls) throws SQLException {
        //
        // Returns an object that implements the given interface to allow access to non-standard methods, or standard methods not exposed by the proxy.
        //
        // In:  interface argument
        // Out: Object implementing the requested interface
        // Throws: SQLException - If no object found that implements the interface
        //
        log(LEVEL.TRACE, "unwrap()");
        //
        try {
            // A failed cast becomes SQLException, so callers see the interface's declared
            // exception type.
            return cls.cast(this);
        }
        catch (ClassCastException e) {
            throw SQLException(e);
        }
    }

}
