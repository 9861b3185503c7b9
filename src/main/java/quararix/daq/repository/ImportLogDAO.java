/*
 * Singleton DAO for ImportLog that wraps the entity's named queries: a lookup of one import's
 * rows, and bulk deletes either by time range or of the whole table. Like the other DAOs, it gets
 * its DAO module from DataAcquisitionModule when the class is initialised.
 */
package quararix.daq.repository;

import java.util.Date;
import java.util.List;

import quararix.daq.DataAcquisitionModule;
import quararix.repository.AbstractDAO;
import quararix.util.StringUtil;

/**
 * t_daq_import_log
 */
public class ImportLogDAO extends AbstractDAO<ImportLog, String> {

    private static ImportLogDAO instance = new ImportLogDAO();

    protected ImportLogDAO() {
        super(DataAcquisitionModule.getInstance().getDaoModule());
    }

    public static ImportLogDAO getInstance() {
        return instance;
    }

    /**
     * 根据传入条件获取相应错误记录
     */
    public List<ImportLog> getErrosByConfigIdAndImportTime(String configId, Date importTime) {
        return findByNamedQuery("ImportLog.getErrosByConfigIdAndImportTime", new Object[]{configId, importTime});
    }

    /*
     * 删除[start..end]期间的log记录，可指定configId
     * @return 删除的记录个数
     */
    public int deleteBetween(String configId, Date start, Date end) {
        // A null or empty configId widens the delete to every config in [start, end], and both
        // bounds are inclusive.
        if(StringUtil.isNullOrEmpty(configId)) {
            return executeNamedQuery("ImportLog.deleteBetween", new Object[]{start, end});
        } else {
            return executeNamedQuery("ImportLog.deleteBetweenByConfigId", new Object[]{configId, start, end});
        }
    }

    /**
     * 清空日志
     * @return 删除的记录个数
     */
    public int clear() {
        return executeNamedQuery("ImportLog.clear", new Object[0]);
    }
}
