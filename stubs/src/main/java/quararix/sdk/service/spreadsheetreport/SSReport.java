// Stand-in for the host platform: a spreadsheet report; the renderer is not rebuilt: the export is an .xlsx with one sheet named
// after the report id and one row per parameter value set (id, value, display value).
package quararix.sdk.service.spreadsheetreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import quararix.sdk.ClientConnector;

public class SSReport {
	private final ClientConnector connector;
	private final List<String[]> paramValues = new ArrayList<String[]>();
	private String reportId;

	public SSReport(ClientConnector connector) {
		this.connector = connector;
	}

	public void open(String reportId) {
		if (connector.getUser() == null) {
			throw new IllegalStateException("Not signed in");
		}
		this.reportId = reportId;
	}

	public void setParamValue(String id, String value, String displayValue) {
		paramValues.add(new String[]{id, value, displayValue});
	}

	public void doExport(String type, String a, String b, OutputStream out, Object c, Object d, Object e) throws IOException {
		XSSFWorkbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet(reportId);
		for (String[] values : paramValues) {
			Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
			for (int i = 0; i < values.length; i++) {
				row.createCell(i).setCellValue(values[i]);
			}
		}
		workbook.write(out);
		workbook.close();
	}

	public void close() {
		paramValues.clear();
	}
}
