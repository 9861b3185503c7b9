// Stand-in for the host platform: a query result: column names and labels, rows of cells.
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.List;

public class GridData {
	private final List<String> columnNames = new ArrayList<String>();
	private final List<String> columnLabels = new ArrayList<String>();
	private final List<List<CellData>> data = new ArrayList<List<CellData>>();

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<String> getColumnLabels() {
		return columnLabels;
	}

	public List<List<CellData>> getData() {
		return data;
	}

	public int getRowsCount() {
		return data.size();
	}

	public CellData get(int row, int column) {
		return data.get(row).get(column);
	}
}
