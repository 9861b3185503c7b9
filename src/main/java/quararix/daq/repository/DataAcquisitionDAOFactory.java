/*
 * Static access point to the shared singleton DAOs for import configs, value lists and import
 * logs; the private constructor keeps it from being instantiated.
 */
package quararix.daq.repository;

public final class DataAcquisitionDAOFactory {
	private DataAcquisitionDAOFactory() {

	}

	public static ImportConfigDAO getImportConfigDAO() {
		return ImportConfigDAO.getInstance();
	}

	public static ValueListDAO getValueListDAO() {
		return ValueListDAO.getInstance();
	}

	public static ImportLogDAO getImportLogDAO() {
		return ImportLogDAO.getInstance();
	}
}
