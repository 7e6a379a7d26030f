package com.valmeto.fas.jdbc;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * The no-argument constructor tags the inherited LOGGER state with TYPE.DRIVER. Logging is set up
 * again on every accepted connect, not once per driver.
 */
class FASDriver extends LOGGER implements java.sql.Driver {
    // identification of logging related files
    private final static String NAME = "infafas";
    private final static String LOG_FILE_NAME = NAME + "jdbc";
    private final static String LOG_FILE_EXTENSION = ".log";

    // useful constants
    final static String PROPERTY_VALUE_OFF = "OFF";
    final static String PROPERTY_VALUE_ON = "ON";
    final static String PROPERTY_VALUE_YES = "YES";
    final static String PROPERTY_VALUE_NO = "NO";

    // application developer properties

    public final static String PROPERTY_SCT = "SCT";
    public final static String PROPERTY_SCT_DESC = "SCT file name";

    /**
     * On a connect without SCT, a non-empty TableName also requires a non-empty ColumnList, or
     * parseURL throws.
     */
    public final static String PROPERTY_SCT_TABLE_NAME = "TableName";
    public final static String PROPERTY_SCT_TABLE_NAME_DESC = "Table name of the SCT file(s) to create";

    public final static String PROPERTY_SCT_SCHEMA_NAME = "SchemaName";
    public final static String PROPERTY_SCT_SCHEMA_NAME_DESC = "Schema name of the SCT file(s) to create";

    public final static String PROPERTY_SCT_COLUMN_LIST = "ColumnList";
    public final static String PROPERTY_SCT_COLUMN_LIST_DESC = "List of the columns and their types of the SCT file(s) to create";

    /**
     * Part of the host, port and user triple that parseURL requires on connect, unless SCT is set
     * or host and port are both "0".
     */
    public final static String PROPERTY_UID = "user";
    public final static String PROPERTY_UID_DESC = "Database username";

    public final static String PROPERTY_PWD = "password";
    public final static String PROPERTY_PWD_DESC = "Database user password";

    // server properties

    final static String PROPERTY_HOST = "host";
    final static String PROPERTY_HOST_DESC = "Server computer network name";

    /**
     * Kept as a string. A port taken from the URL authority is converted with Integer.toString,
     * and one from Properties is passed on unchanged.
     */
    final static String PROPERTY_PORT = "port";
    final static String PROPERTY_PORT_DESC = "Network port on server computer";

    final static String PROPERTY_CATALOG = "catalog";
    final static String PROPERTY_CATALOG_DESC = "Name of the catalog to use on the server";
    final static String PROPERTY_CATALOG_DEFAULT = "adm";

    /**
     * Names this key in lower case, so parseURL reads the Properties argument with this exact
     * spelling but matches URL options in any case.
     */
    public final static String PROPERTY_AUTOCOMMIT = "autocommit";
    public final static String PROPERTY_AUTOCOMMIT_DESC = "Automatic registration of SCT files after creation";
    /**
     * validateParameter enforces this list in parseURL, and getPropertyInfo offers the same array
     * as the choices.
     */
    public final static String[] PROPERTY_AUTOCOMMIT_VALUES = { PROPERTY_VALUE_ON, PROPERTY_VALUE_OFF };
    public final static String PROPERTY_AUTOCOMMIT_DEFAULT = PROPERTY_VALUE_ON;

    // platform properties

    public final static String PROPERTY_INSTALLATION = "FASDIR";
    public final static String PROPERTY_INSTALLATION_DESC = "Location (directory / folder) where FAS programs are located.  This property can be used instead of specifying the location of each FAS program";

    public final static String PROPERTY_REPOSITORY = "FASDATADIR";
    public final static String PROPERTY_REPOSITORY_DESC = "Directory or folder for the querying or creation of SCT files (often known as repository)";

    final static String PROPERTY_UTILITY = "FASQuery";
    final static String PROPERTY_UTILITY_DESC = "Full path name of the FAS program for querying SCT files (ssau)";

    public final static String PROPERTY_ADMINISTRATOR = "FASAdministrator";
    public final static String PROPERTY_ADMINISTRATOR_DESC = "Full path name of the FAS program for registering SCT files (ssaadmin)";

    public final static String PROPERTY_ADMINISTRATOR_PORT = "FASPort";
    public final static String PROPERTY_ADMINISTRATOR_PORT_DESC = "Service port of the FAS server used for registering SCT files";

    final static String PROPERTY_DRIVER = "FASDriver";
    final static String PROPERTY_DRIVER_DESC = "Full path name of the FAS program for transfering SCT files (ssadrv)";

    /**
     * Checked against PROPERTY_DRIVER_TYPE_VALUES, ignoring case, whenever it is present in either
     * source.
     */
    public final static String PROPERTY_DRIVER_TYPE = "RemoteType";
    public final static String PROPERTY_DRIVER_TYPE_DESC = "Type of remote repository";
    public final static String PROPERTY_DRIVER_TYPE_VALUE_LOCAL = "LOCAL";
    public final static String PROPERTY_DRIVER_TYPE_VALUE_EMC = "EMC";
    public final static String PROPERTY_DRIVER_TYPE_VALUE_HCP = "HCP";
    public final static String PROPERTY_DRIVER_TYPE_VALUE_HDFS = "HDFS";
    public final static String[] PROPERTY_DRIVER_TYPE_VALUES = { PROPERTY_DRIVER_TYPE_VALUE_LOCAL, PROPERTY_DRIVER_TYPE_VALUE_EMC, PROPERTY_DRIVER_TYPE_VALUE_HCP, PROPERTY_DRIVER_TYPE_VALUE_HDFS };
    public final static String PROPERTY_DRIVER_TYPE_DEFAULT = PROPERTY_DRIVER_TYPE_VALUE_LOCAL;

    public final static String PROPERTY_DRIVER_URL = "RemoteURL";
    public final static String PROPERTY_DRIVER_URL_DESC = "URL of remote repository";

    public final static String PROPERTY_DRIVER_PARAMETERS = "RemoteParameters";
    /**
     * Passed through as one string. Inside a URL query, the value cannot contain '&' or '=',
     * because parseURL splits the query on those characters.
     */
    public final static String PROPERTY_DRIVER_PARAMETERS_DESC = "Parameters used for accessing remote repository (list of <key>=<values> seperated by semi-colons)";

    final static String PROPERTY_LOADER = "FASLoader";
    final static String PROPERTY_LOADER_DESC = "Full path name of the FAS program for creating SCT files when using a batch INSERT statement (ssadl)";

    public final static String PROPERTY_TEMP = "TEMPDIR";
    public final static String PROPERTY_TEMP_DESC = "Temporary directory to be used when creating SCT files";

    /**
     * Only YES or NO, in any case, passes validation.
     */
    final static String PROPERTY_TEMP_PERSISTENT = "TempDirPersistent";
    final static String PROPERTY_TEMP_PERSISTENT_DESC = "Temporary directory is not deleted after load is completed or stopped";
    final static String[] PROPERTY_TEMP_PERSISTENT_VALUES = { PROPERTY_VALUE_YES, PROPERTY_VALUE_NO };
    final static String PROPERTY_TEMP_PERSISTENT_DEFAULT = PROPERTY_VALUE_YES;

    /**
     * The two load limits stay strings here; parseURL keeps them as given without any numeric
     * check.
     */
    public final static String PROPERTY_LOAD_MAXIMUM_CONCURRENCY = "MaximumLoadConcurrency";
    public final static String PROPERTY_LOAD_MAXIMUM_CONCURRENCY_DESC = "Maximum number of rows per SCT file created";

    public final static String PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS = "MaximumLoadPartitionRows";
    public final static String PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS_DESC = "Maximum number of rows per SCT file created";

    // logging properties

    final static String PROPERTY_LOG_LEVEL = "LogLevel";
    final static String PROPERTY_LOG_LEVEL_DESC = "Activate logging (file: " + LOG_FILE_NAME + ")";
    /**
     * Built at class load from LOGGER.getLogLevel, in the order NONE, ERROR, INFORMATION, TRACE.
     * getPropertyInfo offers this array as the choices for LogLevel.
     */
    final static String[] PROPERTY_LOG_LEVEL_CHOICES = {
      getLogLevel(LEVEL.NONE),
      getLogLevel(LEVEL.ERROR),
      getLogLevel(LEVEL.INFORMATION),
      getLogLevel(LEVEL.TRACE)
    };

    /**
     * connect reads this only after parseURL, and generateURL writes it only when LogLevel is also
     * set.
     */
    final static String PROPERTY_LOG_DESTINATION = "LogDestination";
    final static String PROPERTY_LOG_DESTINATION_DESC = "Destination directory of log file";

    /**
     * connect appends a timestamp to the log file name only when this value equals YES, ignoring
     * case. Any other value, or no value, leaves the plain name.
     */
    final static String PROPERTY_LOG_TIMESTAMP = "LogTimestamp";
    final static String PROPERTY_LOG_TIMESTAMP_DESC = "Append timestamp to log file name";
    final static String[] PROPERTY_LOG_TIMESTAMP_VALUES = { PROPERTY_VALUE_YES, PROPERTY_VALUE_NO };
    final static String PROPERTY_LOG_TIMESTAMP_DEFAULT = PROPERTY_VALUE_NO;

    // security properties

    final static String PROPERTY_SSL = "SSL";
    final static String PROPERTY_SSL_DESC = "Activate SSL connection";
    final static String[] PROPERTY_SSL_VALUES = { PROPERTY_VALUE_ON, PROPERTY_VALUE_OFF };
    final static String PROPERTY_SSL_DEFAULT = PROPERTY_VALUE_OFF;

    /**
     * A null value or a null list passes without a check. A case-insensitive match returns at
     * once, so by the time the throw is reached every entry has been added to the message. For
     * example, autocommit "maybe" gives "Invalid value for autocommit.  Valid values are ON or
     * OFF" with SQLState 08001. An empty list gives a message that ends at the parameter name.
     */
    private void validateParameter(String value, String parameter, String[] valid) throws SQLException
    {
     String choices = null;

        if ((value != null) && (valid != null)) {
            for(String validValue : valid) {
                if (value.equalsIgnoreCase(validValue)) return;
                // Joins the entries with " or " in array order, which determines the wording of
                // the error.
                choices = (choices == null) ? validValue : choices + " or " + validValue;
            }
            throw SQLException("08001", "Invalid value for " + parameter + ((choices == null) ? "." : ".  Valid values are " + choices));
        }
    }

    /**
     * Passes the DRIVER type to the LOGGER base constructor.
     */
    public FASDriver() {
        // default constructor
        super(LOGGER.TYPE.DRIVER);
    }

    /**
     * Returns null for URLs that acceptsURL rejects, as the JDBC contract expects of a driver that
     * is not meant for a URL. Any missing or invalid setting makes parseURL throw before a
     * FASConnection is built.
     */
    public final Connection connect(String url, java.util.Properties properties) throws SQLException
    {
     Connection result;
     Properties actuals;

     if (acceptsURL(url)) {
                    /*
                     * (Re)initialize the logging according to the log level,
                     * destination and timestamp options of the JDBC URL.
                     */
                    actuals = parseURL(url, properties, true);
                    if (actuals != null) {
                        String timestamp = actuals.getProperty(FASDriver.PROPERTY_LOG_TIMESTAMP);
                        // Only a YES value turns the timestamp on; null or any other value gives
                        // false.
                        boolean stamp = ((timestamp == null) || !timestamp.equalsIgnoreCase(FASDriver.PROPERTY_VALUE_YES)) ? false : true;
                        // Serializes logging reinitialization between concurrent connect calls on
                        // this driver instance.
                        synchronized(this) {
                           LOGGER.initializeLOGGER(LOGGER.getLogLevel(actuals.getProperty(FASDriver.PROPERTY_LOG_LEVEL)),
                           actuals.getProperty(FASDriver.PROPERTY_LOG_DESTINATION),
                           LOG_FILE_NAME,
                           LOG_FILE_EXTENSION,
                           stamp);
                        }
                    }
            // The connection receives the merged and validated properties, not the raw URL.
            result = new FASConnection(actuals);
        } else {
            result = null;
        }
        return(result);
    }

    public final boolean acceptsURL(String url) throws SQLException
    {
     boolean result;

        if (url != null) {
            // Each length check comes before its substring, so a URL shorter than the prefix
            // yields false instead of an index exception.
            if ((url.length() >= (NAME.length() + 3)) && url.substring(0, NAME.length() + 3).equalsIgnoreCase(NAME + "://")) {
                result = true;
            } else if ((url.length() >= (("jdbc:").length() + NAME.length() + 3)) && url.substring(0, ("jdbc:").length() + NAME.length() + 3).equalsIgnoreCase("jdbc:" + NAME + "://")) {
                result = true;
            } else if ((url.length() >= (("jdbc://").length())) && url.substring(0, ("jdbc://").length()).equalsIgnoreCase("jdbc://")) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return(result);
    }

    /**
     * Deallocates resources for this Driver instance. It holds none: the log is the process's, and
     * other drivers and connections go on writing to it.
     */
    public final void finalize() throws Throwable
    {
        return;
    }

    final static String generateURL(Properties actuals) throws SQLException
    {
     boolean hasOptions;
     String sct;
     String schemaName;
     String tableName;
     String columnList;
     String user;
     String password;
     String host;
     String port;
     String catalog;
     String autocommit;
     String installation;
     String repository;
     String utility;
     String administrator;
     String port_administrator;
     String driver;
     String drivertype;
     String driverurl;
     String driverparameters;
     String temp;
     String temp_persistent;
     String loader;
     String number_ofconcurrency;
     String number_ofrows;
     String log;
     String logdestination;
     String logtimestamp;
     String ssl;
     StringBuilder url;

        sct = null;
        schemaName = null;
        tableName = null;
        columnList = null;
        user = null;
        password = null;
        host = null;
        port = null;
        catalog = null;
        autocommit = null;
        installation = null;
        repository = null;
        utility = null;
        administrator = null;
        port_administrator = null;
        driver = null;
        drivertype = null;
        driverurl = null;
        driverparameters = null;
        temp = null;
        temp_persistent = null;
        loader = null;
        number_ofconcurrency = null;
        number_ofrows = null;
        log = null;
        logdestination = null;
        logtimestamp = null;
        ssl = null;
        if (actuals != null) {
            sct = actuals.getProperty(PROPERTY_SCT);
            schemaName = actuals.getProperty(PROPERTY_SCT_SCHEMA_NAME);
            tableName = actuals.getProperty(PROPERTY_SCT_TABLE_NAME);
            columnList = actuals.getProperty(PROPERTY_SCT_COLUMN_LIST);
            user = actuals.getProperty(PROPERTY_UID);
            password = actuals.getProperty(PROPERTY_PWD);
            host = actuals.getProperty(PROPERTY_HOST);
            port = actuals.getProperty(PROPERTY_PORT);
            catalog = actuals.getProperty(PROPERTY_CATALOG);
            autocommit = actuals.getProperty(PROPERTY_AUTOCOMMIT);
            installation = actuals.getProperty(PROPERTY_INSTALLATION);
            repository = actuals.getProperty(PROPERTY_REPOSITORY);
            utility = actuals.getProperty(PROPERTY_UTILITY);
            administrator = actuals.getProperty(PROPERTY_ADMINISTRATOR);
            port_administrator = actuals.getProperty(PROPERTY_ADMINISTRATOR_PORT);
            driver = actuals.getProperty(PROPERTY_DRIVER);
            drivertype = actuals.getProperty(PROPERTY_DRIVER_TYPE);
            driverurl = actuals.getProperty(PROPERTY_DRIVER_URL);
            driverparameters = actuals.getProperty(PROPERTY_DRIVER_PARAMETERS);
            temp = actuals.getProperty(PROPERTY_TEMP);
            temp_persistent = actuals.getProperty(PROPERTY_TEMP_PERSISTENT);
            loader = actuals.getProperty(PROPERTY_LOADER);
            number_ofconcurrency = actuals.getProperty(PROPERTY_LOAD_MAXIMUM_CONCURRENCY);
            number_ofrows = actuals.getProperty(PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS);
            log = actuals.getProperty(PROPERTY_LOG_LEVEL);
            logdestination = actuals.getProperty(PROPERTY_LOG_DESTINATION);
            logtimestamp = actuals.getProperty(PROPERTY_LOG_TIMESTAMP);
            ssl = actuals.getProperty(PROPERTY_SSL);
        }
        // This prefix is one that acceptsURL and parseURL take without rewriting.
        url = new StringBuilder("jdbc://");
        // A password is written only together with a user, and the '@' closes the user info either
        // way.
        if (user != null) {
            url.append(user);
            if (password != null) {
                url.append(":");
                url.append(password);
            }
            url.append("@");
        }
        if (sct != null) {
            url.append(sct);
        } else if (host != null) {
            url.append(host);
            if (port != null) url.append(":").append(port);
        }
        if (catalog != null) url.append("/").append(catalog);
        // The first option written gets '?' and every later one gets '&'. For example, TableName
        // "t" plus autocommit "ON" gives "?TableName=t&autocommit=ON".
        hasOptions = false;
        if (schemaName != null) {
            url.append(hasOptions ? "&" : "?"); 
            url.append("SchemaName=");
            url.append(schemaName);
            hasOptions = true;
        }
        if (tableName != null) {
            url.append(hasOptions ? "&" : "?");
            url.append("TableName=");
            url.append(tableName);
            hasOptions = true;
        }
        if (columnList != null) {
            url.append(hasOptions ? "&" : "?");
            url.append("ColumnList=");
            url.append(columnList);
            hasOptions = true;
        }
        if (autocommit != null) {
            url.append(hasOptions ? "&" : "?");
            url.append("autocommit=");
            url.append(autocommit);
            hasOptions = true;
        }
        if (installation != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_INSTALLATION + "=");
            url.append(installation);
            hasOptions = true;
        }
        if (repository != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_REPOSITORY + "=");
            url.append(repository);
            hasOptions = true;
        }
        if (utility != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_UTILITY + "=");
            url.append(utility);
            hasOptions = true;
        }
        if (administrator != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_ADMINISTRATOR + "=");
            url.append(administrator);
            hasOptions = true;
        }
        if (port_administrator != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_ADMINISTRATOR_PORT + "=");
            url.append(port_administrator);
            hasOptions = true;
        }
        if (driver != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_DRIVER + "=");
            url.append(driver);
            hasOptions = true;
        }
        if (drivertype != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_DRIVER_TYPE + "=");
            url.append(drivertype);
            hasOptions = true;
        }
        if (driverurl != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_DRIVER_URL + "=");
            url.append(driverurl);
            hasOptions = true;
        }
        if (driverparameters != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_DRIVER_PARAMETERS + "=");
            url.append(driverparameters);
            hasOptions = true;
        }
        if (temp != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_TEMP + "=");
            url.append(temp);
            hasOptions = true;
        }
        if (temp_persistent != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_TEMP_PERSISTENT + "=");
            url.append(temp_persistent);
            hasOptions = true;
        }
        if (loader != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_LOADER + "=");
            url.append(loader);
            hasOptions = true;
        }
        if (number_ofconcurrency != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_LOAD_MAXIMUM_CONCURRENCY + "=");
            url.append(number_ofconcurrency);
            hasOptions = true;
        }
        if (number_ofrows != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS + "=");
            url.append(number_ofrows);
            hasOptions = true;
        }
        // LogDestination and LogTimestamp are written only when LogLevel is set. They always
        // follow it with '&', because LogLevel has just been written.
        if (log != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(FASDriver.PROPERTY_LOG_LEVEL + "=");
            url.append(log);
            if (logdestination != null) url.append("&").append(FASDriver.PROPERTY_LOG_DESTINATION + "=").append(logdestination);
            if (logtimestamp != null) url.append("&").append(FASDriver.PROPERTY_LOG_TIMESTAMP + "=").append(logtimestamp);
            hasOptions = true;
        }
        // SSL is written last. hasOptions still decides between '?' and '&', because it may be the
        // only option.
        if (ssl != null) {
            url.append(hasOptions ? "&" : "?");
            url.append(PROPERTY_SSL + "=");
            url.append(ssl);
            hasOptions = true;
        }
        return(url.toString());
    }

    /**
     * Takes the name from Version.
     */
    final static String getDriverName()
    {
        return(Version.getName());
    }

    final static String getDriverVersion()
    {
        return(new String(Version.getMajor() + "." + Version.getMinor() + "." + Version.getHotfix() + "." + Version.getBuild()));
    }

    /**
     * Parses with complete set to false, so a URL without host, port or user still returns an
     * answer. A malformed URL or an invalid flag value still throws SQLException. The method
     * returns one entry per known setting, filled with the merged value or null.
     */
    public final DriverPropertyInfo[] getPropertyInfo(String url, Properties properties) throws SQLException
    {
     int index;
     ArrayList<DriverPropertyInfo> result;
     DriverPropertyInfo info;
     Properties current;
     String name;
     String value;
     String description;
     boolean required;
     String[] choices;

        // A null URL is allowed here. parseURL then uses only the Properties argument.
        current = parseURL(url, properties, false);
        result = new ArrayList<DriverPropertyInfo>();
        index = 0;
        // Each case fills in the name, description, required flag and choices for one entry, and
        // the shared tail below turns them into a DriverPropertyInfo. To add a setting, add a case
        // with the next index before default, or it will never be listed.
        while(true) {
            switch(index) {
            case(0):
                name = PROPERTY_UID;
                description = PROPERTY_UID_DESC;
                // User, host and port are reported as required even though an SCT value alone is
                // enough for connect.
                required = true;
                choices = null;
                break;
            case(1):
                name = PROPERTY_PWD;
                description = PROPERTY_PWD_DESC;
                required = false;
                choices = null;
                break;
            case(2):
                name = PROPERTY_HOST;
                description = PROPERTY_HOST_DESC;
                required = true;
                choices = null;
                break;
            case(3):
                name = PROPERTY_PORT;
                description = PROPERTY_PORT_DESC;
                required = true;
                choices = null;
                break;
            case(4):
                name = PROPERTY_CATALOG;
                description = PROPERTY_CATALOG_DESC;
                required = false;
                choices = null;
                break;
            case(5):
                name = FASDriver.PROPERTY_SCT_TABLE_NAME;
                description = PROPERTY_SCT_TABLE_NAME_DESC;
                required = false;
                choices = null;
                break;
            case(6):
                name = FASDriver.PROPERTY_SCT_SCHEMA_NAME;
                description = PROPERTY_SCT_SCHEMA_NAME_DESC;
                required = false;
                choices = null;
                break;
            case(7):
                name = FASDriver.PROPERTY_SCT_COLUMN_LIST;
                description = PROPERTY_SCT_COLUMN_LIST_DESC;
                required = false;
                choices = null;
                break;
            case(8):
                name = FASDriver.PROPERTY_AUTOCOMMIT;
                description = PROPERTY_AUTOCOMMIT_DESC;
                required = false;
                choices = PROPERTY_AUTOCOMMIT_VALUES;
                break;
            case(9):
                name = PROPERTY_INSTALLATION;
                description = PROPERTY_INSTALLATION_DESC;
                required = false;
                choices = null;
                break;
            case(10):
                name = PROPERTY_REPOSITORY;
                description = PROPERTY_REPOSITORY_DESC;
                required = false;
                choices = null;
                break;
            case(11):
                name = PROPERTY_UTILITY;
                description = PROPERTY_UTILITY_DESC;
                required = false;
                choices = null;
                break;
            case(12):
                name = PROPERTY_ADMINISTRATOR;
                description = PROPERTY_ADMINISTRATOR_DESC;
                required = false;
                choices = null;
                break;
            case(13):
                name = PROPERTY_ADMINISTRATOR_PORT;
                description = PROPERTY_ADMINISTRATOR_PORT_DESC;
                required = false;
                choices = null;
                break;
            case(14):
                name = PROPERTY_DRIVER;
                description = PROPERTY_DRIVER_DESC;
                required = false;
                choices = null;
                break;
            case(15):
                name = PROPERTY_DRIVER_TYPE;
                description = PROPERTY_DRIVER_TYPE_DESC;
                required = false;
                choices = PROPERTY_DRIVER_TYPE_VALUES;
                break;
            case(16):
                name = PROPERTY_DRIVER_URL;
                description = PROPERTY_DRIVER_URL_DESC;
                required = false;
                choices = null;
                break;
            case(17):
                name = PROPERTY_DRIVER_PARAMETERS;
                description = PROPERTY_DRIVER_PARAMETERS_DESC;
                required = false;
                choices = null;
                break;
            case(18):
                name = PROPERTY_TEMP;
                description = PROPERTY_TEMP_DESC;
                required = false;
                choices = null;
                break;
            case(19):
                name = PROPERTY_TEMP_PERSISTENT;
                description = PROPERTY_TEMP_PERSISTENT_DESC;
                required = false;
                choices = PROPERTY_TEMP_PERSISTENT_VALUES;
                break;
            case(20):
                name = PROPERTY_LOADER;
                description = PROPERTY_LOADER_DESC;
                required = false;
                choices = null;
                break;
            case(21):
                name = PROPERTY_LOAD_MAXIMUM_CONCURRENCY;
                description = PROPERTY_LOAD_MAXIMUM_CONCURRENCY_DESC;
                required = false;
                choices = null;
                break;
            case(22):
                name = PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS;
                description = PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS_DESC;
                required = false;
                choices = null;
                break;
            case(23):
                name = PROPERTY_LOG_LEVEL;
                description = PROPERTY_LOG_LEVEL_DESC;
                required = false;
                choices = PROPERTY_LOG_LEVEL_CHOICES;
                break;
            case(24):
                name = PROPERTY_LOG_DESTINATION;
                description = PROPERTY_LOG_DESTINATION_DESC;
                required = false;
                choices = null;
                break;
            case(25):
                name = PROPERTY_LOG_TIMESTAMP;
                description = PROPERTY_LOG_TIMESTAMP_DESC;
                required = false;
                choices = PROPERTY_LOG_TIMESTAMP_VALUES;
                break;
            case(26):
                name = PROPERTY_SSL;
                description = PROPERTY_SSL_DESC;
                required = false;
                choices = PROPERTY_SSL_VALUES;
                break;
            default:
                // Checks that each index from 0 up produced exactly one entry, which holds only
                // while the case numbers run without gaps.
                assert(index == result.size());
                return(result.toArray(new DriverPropertyInfo[result.size()]));
            }
            // The value is the one that parseURL merged, so a value from the Properties argument
            // is shown in preference to one from the URL.
            value = (current == null) ? null : current.getProperty(name);
            info = new DriverPropertyInfo(name, value);
            info.required = required; 
            info.choices = choices;
            info.description = description;
            result.add(info);
            index++;
        }
    }

    /**
     * Reports the major version from Version, the same number that getDriverVersion puts first.
     */
    public final int getMajorVersion()
    {
        return(Version.getMajor());
    }

    public final int getMinorVersion()
    {
        return(Version.getMinor());
    }

    /**
     * Reports no java.util.logging parent; connect sets up logging through LOGGER instead.
     */
    public final Logger getParentLogger()
    {
        return(null);
    }

    /**
     * Reports compliance unconditionally, without checking anything.
     */
    public final boolean jdbcCompliant()
    {
        return(true);
    }

    /**
     * Merges connection settings from the Properties argument and the URL into one validated
     * Properties object. A value from the Properties argument always wins over the same setting in
     * the URL, because each URL value is taken only while its variable is still null. Within the
     * URL, the first occurrence of an option wins for the same reason, so
     * "?TableName=a&TableName=b" yields "a". Option names match case-insensitively, and names that
     * are not recognised are skipped without error. Any exception raised inside, including a URI
     * syntax error, leaves through the single catch and is rethrown as an SQLException. Missing
     * connection information is an error only when complete is true (a connect, not a lookup of
     * the properties).
     */
    final Properties parseURL(String url, Properties properties, boolean complete) throws SQLException
    {
     StringTokenizer tokens;
     String token;
     URI uri;
     Properties result;
     String sct;
     String schemaName;
     String tableName;
     String columnList;
     String user;
     String password;
     String host;
     String port;
     String catalog;
     String autocommit;
     String installation;
     String repository;
     String utility;
     String administrator;
     String port_administrator;
     String driver;
     String drivertype;
     String driverurl;
     String driverparameters;
     String temp;
     String temp_persistent;
     String loader;
     String number_ofconcurrency;
     String number_ofrows;
     String log;
     String logdestination;
     String logtimestamp;
     String ssl;
     String option;
     String name;
     String value;
     String userInfo;

        // Every variable starts as null, so "still null" later means that neither the Properties
        // argument nor an earlier URL value supplied it.
        try {
            sct = null;
            schemaName = null;
            tableName = null;
            columnList = null;
            user = null;
            password = null;
            host = null;
            port = null;
            catalog = null;
            autocommit = null;
            installation = null;
            repository = null;
            utility = null;
            administrator = null;
            port_administrator = null;
            driver = null;
            drivertype = null;
            driverurl = null;
            driverparameters = null;
            temp = null;
            temp_persistent = null;
            loader = null;
            number_ofconcurrency = null;
            number_ofrows = null;
            log = null;
            logdestination = null;
            logtimestamp = null;
            ssl = null;
            // The Properties argument is read first, so its values take precedence over the URL.
            if (properties != null) {
                sct = properties.getProperty(PROPERTY_SCT);
                schemaName = properties.getProperty(PROPERTY_SCT_SCHEMA_NAME);
                tableName = properties.getProperty(PROPERTY_SCT_TABLE_NAME);
                columnList = properties.getProperty(PROPERTY_SCT_COLUMN_LIST);
                user = properties.getProperty(PROPERTY_UID);
                password = properties.getProperty(PROPERTY_PWD);
                host = properties.getProperty(PROPERTY_HOST);
                port = properties.getProperty(PROPERTY_PORT);
                catalog = properties.getProperty(PROPERTY_CATALOG);
                autocommit = properties.getProperty(FASDriver.PROPERTY_AUTOCOMMIT);
                installation = properties.getProperty(PROPERTY_INSTALLATION);
                repository = properties.getProperty(PROPERTY_REPOSITORY);
                utility = properties.getProperty(PROPERTY_UTILITY);
                administrator = properties.getProperty(PROPERTY_ADMINISTRATOR);
                port_administrator = properties.getProperty(PROPERTY_ADMINISTRATOR_PORT);
                driver = properties.getProperty(PROPERTY_DRIVER);
                drivertype = properties.getProperty(PROPERTY_DRIVER_TYPE);
                driverurl = properties.getProperty(PROPERTY_DRIVER_URL);
                driverparameters = properties.getProperty(PROPERTY_DRIVER_PARAMETERS);
                temp = properties.getProperty(PROPERTY_TEMP);
                temp_persistent = properties.getProperty(PROPERTY_TEMP_PERSISTENT);
                loader = properties.getProperty(PROPERTY_LOADER);
                number_ofconcurrency = properties.getProperty(PROPERTY_LOAD_MAXIMUM_CONCURRENCY);
                number_ofrows = properties.getProperty(PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS);
                log = properties.getProperty(PROPERTY_LOG_LEVEL);
                logdestination = properties.getProperty(PROPERTY_LOG_DESTINATION);
                logtimestamp = properties.getProperty(PROPERTY_LOG_TIMESTAMP);
                ssl = properties.getProperty(PROPERTY_SSL);
            }
            // With a null URL, only the Properties argument is used and the checks below still
            // apply.
            if (url != null) {
                if (url.regionMatches(true, 0, "jdbc:" + NAME + "://", 0, ("jdbc:").length() + NAME.length() + 3)) {
                    url = "jdbc:" + "//" + url.substring(("jdbc:").length() + NAME.length() + 3);
                } else if (url.regionMatches(true, 0, NAME + "://", 0, NAME.length() + 3)) {
                    url = "jdbc:" + "//" + url.substring(NAME.length() + 3);
                } else if (!url.regionMatches(true, 0, "jdbc://", 0, ("jdbc://").length())) {
                    throw SQLException("Unknown URL protocol");
                }
                // A syntax error, for example a space inside a value, throws URISyntaxException.
                // The catch below turns it into an SQLException.
                uri = new URI(url);
                // These java.net.URI getters return decoded text, so percent escapes are undone
                // before the user info is split on ':' and the query on '&' and '='.
                userInfo = uri.getUserInfo();
                name = uri.getHost();
                option = uri.getPath();
                value = uri.getQuery();
                 // handle user info
                if (userInfo != null) {
                    // The tokenizer also returns the ':' delimiters, which gives these shapes:
                    // "u:p" sets user u and password p, "u" sets only the user, and "u:" or ":"
                    // sets an empty password. ":p" sets only password p. Any token after the
                    // password, as in "u:p:x", makes the URL invalid.
                    boolean isNull = false;

                    tokens = new StringTokenizer(userInfo, ":", true);
                    token = tokens.nextToken();
                    // A leading ':' means the user part is empty, so the token is cleared and the
                    // password step runs without consuming another delimiter.
                    if ((token == null) || token.equals(":")) {
                        isNull = true;
                        token = null;
                    }
                    if (isNull || tokens.hasMoreTokens()) {
                        if (isNull || tokens.nextToken().equals(":")) {
                            // When Properties already supplied a password, the URL password token
                            // is still consumed but ignored, so the trailing-token check below
                            // stays correct.
                            if (password == null) {
                                password = (tokens.hasMoreTokens()) ? tokens.nextToken() : new String("");
                            } else {
                                if (tokens.hasMoreTokens()) tokens.nextToken();
                            }
                        } else {
                            throw SQLException("Invalid URL");
                        }
                    }
                    if (tokens.hasMoreTokens()) throw SQLException("Invalid URL");
                    // A user from Properties wins, and an empty user part leaves user null.
                    if (user == null) user = token;
                }
                if ((name == null) && (option != null)) {
                    if (sct == null) sct = option;
                } else {
                     // handle individual components
                    if ((host == null) && (name != null) && (name.length() > 0)) host = name;
                    // getPort returns -1 when the authority has no port.
                    if ((uri.getPort() != -1) && (port == null)) port = Integer.toString(uri.getPort());
                    // Strips one leading slash. "/" leaves no catalog, "/adm" gives "adm", and
                    // "/a/b" gives "a/b".
                    if ((option != null) && (option.length() > 0) && option.substring(0, 1).equals("/")) {
                        if (option.length() == 1) {
                            option = null;
                        } else {
                            option = option.substring(1);
                        }
                    }
                    if ((catalog == null) && (option != null) && (option.length() > 0)) catalog = option;
                }
                 // handle options
                if (value != null) {
                    // The tokenizer returns the delimiters too, so each option must be
                    // "name=value" or "name", followed by '&' or the end. For example, "a=b=c"
                    // throws the separator error, and a final "name" with nothing after it throws
                    // "Invalid option URL". "a&" or "a=" gives a null value.
                    tokens = new StringTokenizer(value, "&=", true);
                    while(tokens.hasMoreTokens()) {
                        name = tokens.nextToken();
                        value = null;
                        if (tokens.hasMoreTokens()) {
                            option = tokens.nextToken();
                            // The token after the name decides the shape: '=' introduces a value,
                            // '&' ends a name without a value, and anything else is rejected.
                            if (option.equals("=")) {
                                if (tokens.hasMoreTokens()) {
                                    value = tokens.nextToken();
                                    if (tokens.hasMoreTokens()) if (!tokens.nextToken().equals("&")) throw SQLException("Invalid option separator in URL");
                                }
                            } else if (!option.equals("&")) {
                                throw SQLException("Invalid character in URL: " + option);
                            }
                        } else {
                            throw SQLException("Invalid option URL");
                        }
                        // A null value leaves its variable null, so a later occurrence can still
                        // fill it. For example, "?TableName&TableName=x" yields "x".
                        if (name.equalsIgnoreCase(PROPERTY_SCT_SCHEMA_NAME)) {
                            if (schemaName == null) schemaName = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_SCT_TABLE_NAME)) {
                            if (tableName == null) tableName = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_SCT_COLUMN_LIST)) {
                            if (columnList == null) columnList = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_AUTOCOMMIT)) {
                            if (autocommit == null) autocommit = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_INSTALLATION)) {
                            if (installation == null) installation = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_UTILITY)) {
                            if (utility == null) utility = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_REPOSITORY)) {
                            if (repository == null) repository = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_ADMINISTRATOR)) {
                            if (administrator == null) administrator = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_ADMINISTRATOR_PORT)) {
                            if (port_administrator == null) port_administrator = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_DRIVER)) {
                            if (driver == null) driver = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_DRIVER_TYPE)) {
                            if (drivertype == null) drivertype = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_DRIVER_URL)) {
                            if (driverurl == null) driverurl = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_DRIVER_PARAMETERS)) {
                            if (driverparameters == null) driverparameters = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_TEMP)) {
                            if (temp == null) temp = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_TEMP_PERSISTENT)) {
                            if (temp_persistent == null) temp_persistent = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_LOADER)) {
                            if (loader == null) loader = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_LOAD_MAXIMUM_CONCURRENCY)) {
                            if (number_ofconcurrency == null) number_ofconcurrency = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS)) {
                            if (number_ofrows == null) number_ofrows = value;
                        } else if (name.equalsIgnoreCase(FASDriver.PROPERTY_LOG_LEVEL)) {
                            if (log == null) log = value;
                        } else if (name.equalsIgnoreCase(FASDriver.PROPERTY_LOG_DESTINATION)) {
                            if (logdestination == null) logdestination = value;
                        } else if (name.equalsIgnoreCase(FASDriver.PROPERTY_LOG_TIMESTAMP)) {
                            if (logtimestamp == null) logtimestamp = value;
                        } else if (name.equalsIgnoreCase(PROPERTY_SSL)) {
                            if (ssl == null) ssl = value;
                        }
                    }
                    if (tokens.hasMoreTokens()) throw SQLException("Invalid URL: too many options");
                }
            }
             // Error Checking
            if ((sct != null) && (sct.length() < 1)) sct = null;
            if ((schemaName != null) && (schemaName.length() < 1)) schemaName = null;
            if ((tableName != null) && (tableName.length() < 1)) tableName = null;
            if ((columnList != null) && (columnList.length() < 1)) columnList = null;
            // Passes when complete is false, when SCT is set, when host and port are both "0", or
            // when host, port and user are all present. Otherwise the error names the first
            // missing item in the order host, port, user. For example, host "h" and port "5000"
            // with no user gives "Missing connection information: user".
            if (!complete || (sct != null) || (((host != null) && host.equals("0")) && ((port != null) && port.equals("0"))) || ((host != null) && (port != null) && (user != null))) {
            } else {
                throw SQLException("08001", "Missing connection information: " + ((host == null) ? PROPERTY_HOST : ((port == null) ? PROPERTY_PORT : PROPERTY_UID)));
            }
            // A table without SCT must come with its column list, so that the connection has both
            // the table name and its columns.
            if (complete && (sct == null) && (tableName != null) && (columnList == null)) throw SQLException("08001", "Missing connection information: " + PROPERTY_SCT_COLUMN_LIST);
             // Validate Value
            validateParameter(autocommit, PROPERTY_AUTOCOMMIT, PROPERTY_AUTOCOMMIT_VALUES);
            validateParameter(temp_persistent, PROPERTY_TEMP_PERSISTENT, PROPERTY_TEMP_PERSISTENT_VALUES);
            validateParameter(logtimestamp, PROPERTY_LOG_TIMESTAMP, PROPERTY_LOG_TIMESTAMP_VALUES);
            validateParameter(drivertype, PROPERTY_DRIVER_TYPE, PROPERTY_DRIVER_TYPE_VALUES);
            validateParameter(ssl, PROPERTY_SSL, PROPERTY_SSL_VALUES);
            // Only non-null values are stored, because Properties, as a Hashtable, rejects null
            // values. The caller can then treat a missing key as unset.
            result = new Properties();
            if (sct != null) {
                result.put(PROPERTY_SCT, sct);
            }
            if (schemaName != null) {
                result.put(PROPERTY_SCT_SCHEMA_NAME, schemaName);
            }
            if (tableName != null) {
                result.put(PROPERTY_SCT_TABLE_NAME, tableName);
            }
            if (columnList != null) {
                result.put(PROPERTY_SCT_COLUMN_LIST, columnList);
            }
            if (user != null) {
                result.put(PROPERTY_UID, user);
            }
            if (password != null) {
                result.put(PROPERTY_PWD, password);
            }
            if (host != null) {
                result.put(PROPERTY_HOST, host);
            }
            if (port != null) {
                result.put(PROPERTY_PORT, port);
            }
            if (catalog != null) {
                result.put(PROPERTY_CATALOG, catalog);
            }
            if (autocommit != null) {
                result.put(FASDriver.PROPERTY_AUTOCOMMIT, autocommit);
            }
            if (installation != null) {
                result.put(PROPERTY_INSTALLATION, installation);
            }
            if (repository != null) {
                result.put(PROPERTY_REPOSITORY, repository);
            }
            if (utility != null) {
                result.put(PROPERTY_UTILITY, utility);
            }
            if (administrator != null) {
                result.put(PROPERTY_ADMINISTRATOR, administrator);
            }
            if (port_administrator != null) {
                result.put(PROPERTY_ADMINISTRATOR_PORT, port_administrator);
            }
            if (driver != null) {
                result.put(PROPERTY_DRIVER, driver);
            }
            if (drivertype != null) {
                result.put(PROPERTY_DRIVER_TYPE, drivertype);
            }
            if (driverurl != null) {
                result.put(PROPERTY_DRIVER_URL, driverurl);
            }
            if (driverparameters != null) {
                result.put(PROPERTY_DRIVER_PARAMETERS, driverparameters);
            }
            if (temp != null) {
                result.put(PROPERTY_TEMP, temp);
            }
            if (temp_persistent != null) {
                result.put(PROPERTY_TEMP_PERSISTENT, temp_persistent);
            }
            if (loader != null) {
                result.put(PROPERTY_LOADER, loader);
            }
            if (number_ofconcurrency != null) {
                result.put(PROPERTY_LOAD_MAXIMUM_CONCURRENCY, number_ofconcurrency);
            }
            if (number_ofrows != null) {
                result.put(PROPERTY_LOAD_MAXIMUM_PARTITION_ROWS, number_ofrows);
            }
            if (log != null) {
                result.put(PROPERTY_LOG_LEVEL, log);
            }
            if (logdestination != null) {
                result.put(PROPERTY_LOG_DESTINATION, logdestination);
            }
            if (logtimestamp != null) {
                result.put(PROPERTY_LOG_TIMESTAMP, logtimestamp);
            }
            if (ssl != null) {
                result.put(PROPERTY_SSL, ssl);
            }
        } catch(Exception exception) {
            throw SQLException(exception);
        }
        // Reached only after a normal return from the try block, so the result is never null.
        return(result);
    }

};
