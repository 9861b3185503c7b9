/*
 * Singleton DAO for ValueList entities keyed by string id, created at class initialisation with
 * the DataAcquisitionModule DAO module.
 */
package quararix.daq.repository;

import quararix.daq.DataAcquisitionModule;
import quararix.repository.AbstractDAO;

public class ValueListDAO extends AbstractDAO<ValueList, String>{

	protected ValueListDAO() {
		super(DataAcquisitionModule.getInstance().getDaoModule());
	}

	private static ValueListDAO instance = new ValueListDAO();
	
	public static ValueListDAO getInstance() {
		return instance;
	}
}
