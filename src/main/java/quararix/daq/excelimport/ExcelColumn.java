package quararix.daq.excelimport;

/**
 * Excel列头：列的位置索引和列名
 */
public class ExcelColumn {
	private int index;
	private String alias;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
