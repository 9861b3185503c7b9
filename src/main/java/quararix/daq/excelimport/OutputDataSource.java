/*
 * Writes spreadsheet rows, one row per call, into tables of the data source named by the config's
 * dataSourceId, either as inserts or as key-based updates. The first insert or update call runs
 * initTableSqlManagers, which groups the column configs by table, builds INSERT text and, where
 * key columns exist, UPDATE text, and prepares statements on the config's connection. That map is
 * reused for every later row on the same instance. insert and update bind each row's values in the
 * same column order used to build the SQL, return a one-element list on the first failure, and
 * return null when all tables succeed. closeStatement closes the prepared statements and belongs
 * after the last row.
 */
package quararix.daq.excelimport;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.daq.DAQUtil;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.poi.org.apache.poi.ss.usermodel.DateUtil;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class OutputDataSource {
    private static final String EXCEPTION_ERROMESSAGE_KEY = "message";
    private static final Logger LOG = Logger.getLogger(OutputDataSource.class);
    private ImportFileConfig config;
    /**
     * Keyed by table name. Stays null until the first insert or update, and is set back to null
     * when building fails so the next call tries again.
     */
    private Map<String, TableSqlManager> tableSqlManagers;

    public OutputDataSource(ImportFileConfig config) {
        super();
        this.config = config;
    }

    /**
     * Tables are written in HashMap order, not config order. The first binding or execution
     * failure ends the call with one entry holding the column config (or an empty object when
     * execution fails) plus the exception text, and later tables get nothing for this row. Returns
     * null, not an empty list, when every table succeeds. A failure while building statements is
     * rethrown rather than listed.
     */
    public List<RowDataImporterException> insert(RowData rowData) throws Exception {
        String dataSourceId = config.getConfig().optString("dataSourceId");
        // Loaded on each call only to read the driver type for the Teradata DATE branch below.
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
        List<RowDataImporterException> result = new ArrayList<RowDataImporterException>();
        try {
            initTableSqlManagers();
        } catch (Exception e) {
            tableSqlManagers = null;
            throw e;
        }
        for (Map.Entry<String, TableSqlManager> entry : tableSqlManagers.entrySet()) {
            TableSqlManager tableSql = entry.getValue();
            List<JSONObject> columns = tableSql.getColumnMappings();
            // JDBC parameter index. It only advances after a column is bound, which keeps it
            // aligned with the placeholders that initTableSqlManagers built from the same column
            // list.
            int ci = 1;
            String sqlAndData = "sql "
                    + StringUtil.getLanguageValue("Statement") + ":"
                    + tableSql.getInsertSql() + "////"
                    + StringUtil.getLanguageValue("Data") + ":"
                    + rowData.toString();
            for (JSONObject col : columns) {
                try {
                    if (StringUtil.isNullOrEmpty(col.optString("fieldName"))) {
                        continue;
                    }
                    Object v = rowData.getObjectCell(col);
                    // An unknown type name makes Enum.valueOf throw IllegalArgumentException,
                    // which is not caught here and leaves insert.
                    String type = col.optString("type", "STRING");
                    ValueType vType = Enum.valueOf(ValueType.class, type);
                    boolean isNull = false;
                    String sv = String.valueOf(v);
                    if (v == null) {
                        isNull = true;
                    } else if ("".equals(sv.trim())) {
                        switch (vType) {
                            case INTEGER:
                            case DOUBLE:
                            case LONG:
                            case DATE:
                            case DATETIME:
                                isNull = true;
                                break;
                        }
                    }
                    if (isNull) {
                        // A missing or non-integer sqlType, such as the string DATE, yields -1
                        // here, so the JDBC type is derived from the value type instead.
                        int sqlType = col.optInt("sqlType", -1);
                        if (sqlType == -1) {
                            sqlType = DAQUtil.valueTypeToSqlType(vType);
                        }
                        tableSql.getInsertStatement().setNull(ci, sqlType);
                    } else {
                        // For Teradata DATE columns the placeholder was built as cast(? as date
                        // format 'YYYY-MM-DD'), so the value is bound as its string form and the
                        // database converts it.
                        if (StringUtil.equals(col.optString("sqlType"), "DATE")
                                && (ds.getDriverType() == DBType.TERADATA
                                    || ds.getDriverType() == DBType.TERADATA_V12)) {
                            tableSql.getInsertStatement().setObject(ci, sv);
                        } else {
                            // ValueType.DATE 类型在该方法传入数据库时，excel中日期类型被转成了数字类型，这里要做处理将数字再转回日期。
                            // 但是需要注意的是如果Excel中日期格式本身是字符串格式，原本通过字符串可以直接输入数据库的，这里又被转了一次。
                            if (StringUtil.equalsIgnoreCase(col
                                    .optString("sqlType"), "DATE")
                                    && v instanceof String && Pattern.matches("\\d+", (String)v)) {
                                // Reached only for DATE columns whose value is all digits. That
                                // number is read as an Excel serial day count and rewritten as
                                // yyyy-MM-dd text, while values containing separators skip this
                                // and are bound unchanged.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = DateUtil.getJavaDate(Double.parseDouble(v.toString()));
                                v = sdf.format(date);
                            }
                            tableSql.getInsertStatement().setObject(ci, v);
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("SQLException "
                            + StringUtil.getLanguageValue("Fail") + ","
                            + sqlAndData, e);
                    result.add(createImportException(e,
                            ImporterErroCode.DATABASE_INSERT_ERRO, col));
                    // Returning here leaves the statement partly bound and skips the remaining
                    // columns and tables for this row.
                    return result;
                } catch (ParseException e) {
                    LOG.error("ParseException "
                            + StringUtil.getLanguageValue("Fail") + ","
                            + sqlAndData, e);
                    result.add(createImportException(e,
                            ImporterErroCode.DATABASE_INSERT_ERRO, col));
                    return result;
                }
                ci++;
            }
            try {
                // Runs the INSERT for this row at once.
                tableSql.getInsertStatement().executeUpdate();
            } catch (SQLException e) {
                LOG.error("SQLException "
                        + StringUtil.getLanguageValue("Fail") + ","
                        + sqlAndData, e);
                result.add(createImportException(e,
                        ImporterErroCode.DATABASE_INSERT_ERRO, null));
                return result;
            }
        }
        return null;
    }

    public void executeStatement() throws SQLException {
        if (tableSqlManagers == null) {
            return;
        }
    }

    /**
     * Closes both statements of every table but keeps the map, so this instance will not prepare
     * them again; call it only after the last row.
     */
    public void closeStatement() throws SQLException {
        if (tableSqlManagers == null) {
            return;
        }
        for (Map.Entry<String, TableSqlManager> entry : tableSqlManagers.entrySet()) {
            TableSqlManager tableSql = entry.getValue();
            if (tableSql.insertStatement != null) {
                tableSql.insertStatement.close();
            }
            if (tableSql.updateStatement != null) {
                tableSql.updateStatement.close();
            }
        }
    }

    /**
     * The optional config is wrapped in a new JSONObject. When an exception is given, its
     * toString() is stored under message, replacing any message already present. With a null
     * exception, as in the missing-UPDATE case, the message supplied in the config is kept. The
     * error is also logged under its code.
     */
    private RowDataImporterException createImportException(Exception e, Enum erroCode, JSONObject erroConfig) {
        RowDataImporterException rie = new RowDataImporterException();
        rie.setErroCode(erroCode);
        JSONObject erroInfo = null;
        if (erroConfig == null) {
            erroInfo = new JSONObject();
        } else {
            erroInfo = new JSONObject(erroConfig);
        }
        if (e != null) {
            erroInfo.put(EXCEPTION_ERROMESSAGE_KEY, e.toString());
        }
        rie.setErroInfo(erroInfo);
        LOG.error(erroCode.toString(), e);
        return rie;
    }

    // 更新
    public List<RowDataImporterException> update(RowData rowData) {
        // Unlike insert, a failure while building statements comes back as a
        // DATABASE_GETSQLSTATEMENT_ERRO entry instead of being thrown, and blank strings are bound
        // as they are rather than as NULL.
        String dataSourceId = config.getConfig().optString("dataSourceId");
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
        List<RowDataImporterException> result = new ArrayList<RowDataImporterException>();
        try {
            initTableSqlManagers();
        } catch (Exception e) {
            tableSqlManagers = null;
            result.add(createImportException(e, ImporterErroCode.DATABASE_GETSQLSTATEMENT_ERRO, null));
            return result;
        }
        for (Map.Entry<String, TableSqlManager> entry : tableSqlManagers.entrySet()) {
            TableSqlManager tableSql = entry.getValue();
            List<JSONObject> columns = tableSql.getColumnMappings();
            // A table with no isPrimaryKey column has no UPDATE text, so the whole update stops
            // here with a missing-statement error before anything is bound for that table.
            if (StringUtil.isNullOrEmpty(tableSql.getUpdateSql())) {
                JSONObject erro = new JSONObject();
                erro.put(EXCEPTION_ERROMESSAGE_KEY, StringUtil.getLanguageValue("MissingUPDATEstatement"));
                result.add(createImportException(null, ImporterErroCode.DATABASE_UPDATE_SQL_MISSING_ERRO, erro));
                return result;
            }
            int ci = 1;
            String sqlAndData = "sql"
                    + StringUtil.getLanguageValue("Statement") + ":"
                    + tableSql.getUpdateSql() + "////"
                    + StringUtil.getLanguageValue("Data") + ":"
                    + rowData.toString();
            PreparedStatement updateSta = tableSql.getUpdateStatement();
            // Key columns are held back and bound after all SET columns, because in the UPDATE
            // text the WHERE clause follows the SET list.
            List<JSONObject> whereCols = new ArrayList<JSONObject>();
            for (JSONObject col : columns) {
                if (StringUtil.isNullOrEmpty(col.optString("fieldName"))) {
                    continue;
                }
                try {
                    if (col.optBoolean("isPrimaryKey")) {
                        whereCols.add(col);
                        continue;
                    } else {
                        if (StringUtil.equals(col.optString("sqlType"), "DATE")
                                && (ds.getDriverType() == DBType.TERADATA
                                    || ds.getDriverType() == DBType.TERADATA_V12)) {
                            Object v = rowData.getObjectCell(col);
                            String sv = String.valueOf(v);
                            if (v == null) {
                                // The Teradata date cast receives text, so a null is sent typed as
                                // VARCHAR.
                                updateSta.setNull(ci, Types.VARCHAR);
                            } else {
                                updateSta.setObject(ci, sv);
                            }
                        } else {
                            Object v = rowData.getObjectCell(col);
                            // ValueType.DATE 类型在该方法传入数据库时，excel中日期类型被转成了数字类型，这里要做处理将数字再转回日期。
                            // 但是需要注意的是如果Excel中日期格式本身是字符串格式，原本通过字符串可以直接输入数据库的，这里又被转了一次。
                            if (StringUtil.equalsIgnoreCase(col
                                    .optString("sqlType"), "DATE")
                                    && v instanceof String && Pattern.matches("\\d+", (String)v)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                Date date = DateUtil.getJavaDate(Double.parseDouble(v.toString()));
                                v = sdf.format(date);
                            }
                            updateSta.setObject(ci, v);
                        }
                    }
                    ci++;
                } catch (SQLException e) {
                    LOG.error("SQLException "
                            + StringUtil.getLanguageValue("Fail") + ","
                            + sqlAndData, e);
                    result.add(createImportException(e,
                            ImporterErroCode.DATABASE_UPDATE_ERRO, col));
                    return result;
                } catch (ParseException e) {
                    LOG.error("ParseException "
                            + StringUtil.getLanguageValue("Fail") + ","
                            + sqlAndData, e);
                    result.add(createImportException(e,
                            ImporterErroCode.DATABASE_UPDATE_ERRO, col));
                    return result;
                }
            }
            // Numbering continues after the SET parameters; for example, with SET name and WHERE
            // id, name is parameter 1 and id is parameter 2.
            int whereCi = ci;
            for (JSONObject whereCol : whereCols) {
                try {
                    updateSta.setObject(whereCi, rowData.getObjectCell(whereCol));
                    whereCi++;
                } catch (SQLException e) {
                    result.add(createImportException(e,
                            ImporterErroCode.DATABASE_UPDATE_ERRO, whereCol));
                    return result;
                } catch (ParseException e) {
                    result.add(createImportException(e,
                            ImporterErroCode.DATABASE_UPDATE_ERRO, whereCol));
                    return result;
                }
            }
            try {
                updateSta.executeUpdate();
            } catch (SQLException e) {
                LOG.error("SQLException "
                        + StringUtil.getLanguageValue("Fail") + ","
                        + sqlAndData, e);
                result.add(createImportException(e,
                        ImporterErroCode.DATABASE_UPDATE_ERRO, null));
                return result;
            }
        }
        return null;
    }

    /**
     * 初始化 tableSqlManagers
     *
     * @throws SQLException
     */
    private void initTableSqlManagers() throws SQLException{
        // Runs only while the map is null, so the SQL is built and the statements are prepared
        // once per instance.
        if (tableSqlManagers == null) {
            tableSqlManagers = new HashMap<String, TableSqlManager>();
            TableSqlManager current = null;
            // outputDataSource配置有多个表的情况下,需求获取2个或多个表的配置对应的字段集合
            JSONArray columnConfigs = config.getConfig()
                    .optJSONArray("columnConfigs");
            if (columnConfigs != null && columnConfigs.length() > 0) {
                int clen = columnConfigs.length();
                for (int ci = 0; ci < clen; ci++) {
                    JSONObject colConfig = columnConfigs.optJSONObject(ci);
                    String fieldName = colConfig.optString("fieldName");
                    // A column's own tableName takes priority over the config-wide one, which lets
                    // one row feed several tables. Columns lacking a field name or table name are
                    // left out of every statement.
                    String tableName = colConfig.optString("tableName",
                            config.getConfig().optString("tableName"));
                    if (StringUtil.isNullOrEmpty(fieldName) || StringUtil.isNullOrEmpty(tableName)) {
                        continue;
                    }
                    if (!tableSqlManagers.containsKey(tableName)) {
                        current = new TableSqlManager();
                        tableSqlManagers.put(tableName, current);
                    } else {
                        current = tableSqlManagers.get(tableName);
                    }
                    current.getColumnMappings().add(colConfig);
                }
            }
            String dataSourceId = config.getConfig().optString("dataSourceId");
            // Needed only for its driver type, which decides whether DATE placeholders get the
            // Teradata cast.
            DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
            // 为每个tableName创建各自的Insert,update语句
            for (Map.Entry<String, TableSqlManager> entry : tableSqlManagers.entrySet()) {
                String tableName = entry.getKey();
                TableSqlManager tableSqlM = entry.getValue();
                StringBuffer insertSql = new StringBuffer();
                insertSql.append("insert into " + tableName + " (");
                StringBuffer valueSql = new StringBuffer();
                valueSql.append(" (");
                // 更新
                StringBuffer updateSql = new StringBuffer();
                updateSql.append("update " + tableName + " set ");
                StringBuffer updateWhere = new StringBuffer();
                String updateWhereSplit = "";
                String updateSplit = "";
                // 计数器
                int ci = 0;
                // For table T with columns id (isPrimaryKey) and name, in that order, this yields
                // "insert into T ( id, name) values  (?,?)" and "update T set name = ?  where id =
                // ?". The binding loops in insert and update must follow this same order.
                for (JSONObject col : tableSqlM.getColumnMappings()) {
                    if (ci > 0) {
                        insertSql.append(",");
                        valueSql.append(",");
                    }
                    String fieldName = col.optString("fieldName");
                    if (StringUtil.isNullOrEmpty(fieldName)) {
                        continue;
                    }
                    insertSql.append(" " + fieldName);
                    if (StringUtil.equals(col.optString("sqlType"), "DATE")
                            && (ds.getDriverType() == DBType.TERADATA
                                || ds.getDriverType() == DBType.TERADATA_V12)) {
                        valueSql.append("cast(? as date format 'YYYY-MM-DD')");
                    } else {
                        valueSql.append("?");
                    }
                    if (col.optBoolean("isPrimaryKey")) {
                        updateWhere.append(updateWhereSplit + fieldName + " = ?");
                        updateWhereSplit = " and ";
                    } else {
                        updateSql.append(updateSplit + fieldName + " = ? ");
                        updateSplit = ",";
                    }
                    ci++;
                }
                insertSql.append(")");
                valueSql.append(")");
                insertSql.append(" values " + valueSql.toString());
                tableSqlM.setInsertSql(insertSql.toString());
                // Without a connection only the SQL text is stored, and the statements stay null.
                if (config.getConn() != null) {
                    tableSqlM.setInsertStatement(config.getConn()
                            .prepareStatement(tableSqlM.getInsertSql()));
                }
                // 没有主键时不生成更新语句
                if (!updateWhere.toString().equals("")) {
                    updateSql.append(" where " + updateWhere.toString());
                    tableSqlM.setUpdateSql(updateSql.toString());
                    if (config.getConn() != null) {
                        tableSqlM.setUpdateStatement(config.getConn().prepareStatement(
                                tableSqlM.getUpdateSql()));
                    }
                } else {
                    LOG.debug("because of having none primary key,"
                            + "the update sql has none where condition,so would't execute update.");
                }
            }
        }
    }

    /**
     * Per-table state: the column configs in config order, plus the INSERT and UPDATE text and
     * their prepared statements. closeStatement reads the statement fields directly.
     */
    private class TableSqlManager {
        private String insertSql;
        private PreparedStatement insertStatement;
        private String updateSql;
        private PreparedStatement updateStatement;
        private List<JSONObject> columnMappings = new ArrayList<JSONObject>();

        public String getInsertSql() {
            return insertSql;
        }

        public void setInsertSql(String insertSql) {
            this.insertSql = insertSql;
        }

        public PreparedStatement getInsertStatement() {
            return insertStatement;
        }

        public void setInsertStatement(PreparedStatement insertStatement) {
            this.insertStatement = insertStatement;
        }

        public String getUpdateSql() {
            return updateSql;
        }

        public void setUpdateSql(String updateSql) {
            this.updateSql = updateSql;
        }

        public void setUpdateStatement(PreparedStatement updateStatement) {
            this.updateStatement = updateStatement;
        }

        public PreparedStatement getUpdateStatement() {
            return updateStatement;
        }

        public List<JSONObject> getColumnMappings() {
            return columnMappings;
        }


    }
}
