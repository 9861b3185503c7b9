// Stand-in for the host platform: opens JDBC connections to a data source.
package quararix.connectionpool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;

public class ConnectionPool {
	private static final ConnectionPool INSTANCE = new ConnectionPool();

	public static ConnectionPool getInstance() {
		return INSTANCE;
	}

	public Connection getConnection(DataSource ds) throws SQLException {
		return DriverManager.getConnection(ds.getUrl(), ds.getUser(), ds.getPassword());
	}

	public Connection getConnection(String dsId) throws SQLException {
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
		}
		return getConnection(ds);
	}
}
