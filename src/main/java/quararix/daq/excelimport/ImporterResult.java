package quararix.daq.excelimport;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次导入的结果，每个工作表每条规则一条结果
 */
public class ImporterResult {
	private boolean success;
	private String importTime;
	private List<SheetImporterResult> sheetResults = new ArrayList<SheetImporterResult>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getImportTime() {
		return importTime;
	}

	public void setImportTime(String importTime) {
		this.importTime = importTime;
	}

	public List<SheetImporterResult> getSheetResults() {
		return sheetResults;
	}
}
