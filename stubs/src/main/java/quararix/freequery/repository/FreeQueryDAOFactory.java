// Stand-in for the host platform: the query module's DAOs. A table id is <data source id>.<schema>.<table>, schema "null" for none.
package quararix.freequery.repository;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

public final class FreeQueryDAOFactory {
	private FreeQueryDAOFactory() {
	}

	public static AbstractDAO<DataSource, String> getDataSourceDAO() {
		return new AbstractDAO<DataSource, String>(DAOModule.getInstance()) {
		};
	}

	public static AbstractDAO<Parameter, String> getParameterDAO() {
		return new AbstractDAO<Parameter, String>(DAOModule.getInstance()) {
		};
	}

	public static AbstractDAO<BasicTable, String> getBasicTableDAO() {
		return new AbstractDAO<BasicTable, String>(DAOModule.getInstance()) {
			@Override
			public BasicTable load(String tableId) {
				int tableDot = tableId.lastIndexOf('.');
				int schemaDot = tableId.lastIndexOf('.', tableDot - 1);
				String schema = tableId.substring(schemaDot + 1, tableDot);
				DataSource ds = getDataSourceDAO().load(tableId.substring(0, schemaDot));
				return ds == null ? null : new BasicTable(ds, "null".equals(schema) ? null : schema, tableId.substring(tableDot + 1));
			}
		};
	}
}
