/*
 * Singleton DAO for ImportConfig rows, keyed by string id. The instance is built when the class is
 * initialised, and its constructor asks DataAcquisitionModule for the DAO module, so that module
 * must be available first.
 */
package quararix.daq.repository;

import java.util.List;

import quararix.daq.DataAcquisitionModule;
import quararix.repository.AbstractDAO;

/**
 * 表t_daq_import_config
 *
 */
public class ImportConfigDAO extends AbstractDAO<ImportConfig, String> {

    public static final String TYPEEXCEL = "EXCEL";

    protected ImportConfigDAO() {
        super(DataAcquisitionModule.getInstance().getDaoModule());
    }

    private static ImportConfigDAO instance = new ImportConfigDAO();

    public static ImportConfigDAO getInstance() {
        return instance;
    }

    public List<ImportConfig> findBySSReportId(String ssReportId) {
        return findByNamedQuery("ImportConfig.getBySSReportId", new Object[]{ssReportId});
    }
}
