/*
 * Hibernate entity for t_daq_import_log. Each row ties one sheet row of an imported file (sheet
 * name, row number and content) to the user, the config id, the file name, the import time, the
 * error text and the config text. The named queries look rows up by configId and importTime and
 * delete them by importTime range. There is no behaviour beyond field access.
 */
package quararix.daq.repository;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * t_daq_import_log
 */
@Entity
@Table(name = "t_daq_import_log")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries(
        {
                // The lookup compares importTime for equality, so a caller must pass the exact
                // timestamp stored with the rows. The delete queries use inclusive bounds, and
                // ImportLog.clear removes every row; ImportLogDAO runs them.
                @NamedQuery(name = "ImportLog.getErrosByConfigIdAndImportTime", query = "from ImportLog l where l.configId = ? and l.importTime = ?" ),
                @NamedQuery(name = "ImportLog.deleteBetween", query = "delete from ImportLog l where l.importTime >= ? and l.importTime <= ?"),
                @NamedQuery(name = "ImportLog.deleteBetweenByConfigId", query = "delete from ImportLog l where l.configId = ? and l.importTime >= ? and l.importTime <= ?"),
                @NamedQuery(name = "ImportLog.clear", query = "delete from ImportLog l")
        }
)

public class ImportLog {
    private String id;
    private String userId;
    private String configId;
    private String sheetName;
    // This is a primitive int, so a log built without setRowNum stores 0.
    private int rowNum;
    private String rowContent;
    private String erroInfo;
    private String fileName;
    private Date importTime;
    private String importConfig;

    // The id is assigned by callers, since the mapping declares no generator.
    public void setId(String id) {
        this.id = id;
    }

    @Id
    @Column(name = "c_id")
    public String getId() {
        return id;
    }

    @Column(name = "c_userid")
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }


    @Column(name = "c_configid")
    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    @Column(name = "c_sheetname")
    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }


    @Column(name = "c_rownum")
    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_rowcontent")
    public String getRowContent() {
        return rowContent;
    }

    public void setRowContent(String rowContent) {
        this.rowContent = rowContent;
    }
    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_erroinfo")
    public String getErroInfo() {
        return erroInfo;
    }

    public void setErroInfo(String erroInfo) {
        this.erroInfo = erroInfo;
    }

    @Column(name = "c_filename")
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // This value is both the key that groups one import's rows and the column the range deletions
    // filter on.
    @Column(name = "c_importtime")
    public Date getImportTime() {
        return importTime;
    }

    public void setImportTime(Date importTime) {
        this.importTime = importTime;
    }

    public void setImportConfig(String importConfig) {
        this.importConfig = importConfig;
    }

    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_importconfig")
    public String getImportConfig() {
        return importConfig;
    }
}
