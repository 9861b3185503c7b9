// Stand-in for the host platform: a table of a data source.
package quararix.freequery.repository;

public class BasicTable {
	private final DataSource dataSource;
	private final String schema;
	private final String name;

	public BasicTable(DataSource dataSource, String schema, String name) {
		this.dataSource = dataSource;
		this.schema = schema;
		this.name = name;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}
}
