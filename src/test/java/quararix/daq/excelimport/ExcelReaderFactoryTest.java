/*
 * Writes a small two-sheet workbook as .xls and as .xlsx, reads each back through the event-model
 * reader from the factory, and checks the rows handed to a recording processor: sheet numbers and
 * names, row numbers, cells as text, a blank row for one never written, and a sheet cut short when
 * the processor asks to stop. A path with neither suffix must be refused with the path in the
 * message.
 */
package quararix.daq.excelimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import bof.poi.org.apache.poi.ss.usermodel.CellStyle;
import bof.poi.org.apache.poi.ss.usermodel.Row;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExcelReaderFactoryTest {

	/** Records every row it is given; stops a sheet after stopAfter rows of it when stopAfter > 0. */
	static class Recorder implements IExcelRowDataProcessor {
		final List<RowData> rows = new ArrayList<RowData>();
		final int stopAfter;
		/**
		 * Rows seen so far in the current sheet.
		 */
		int inSheet;

		Recorder(int stopAfter) {
			this.stopAfter = stopAfter;
		}

		public void processRow(RowData rowData) {
			// The reset comes before counting, so a new sheet's first row counts as 1; with
			// stopAfter 1 the reader is told to stop right after it.
			if (!rows.isEmpty() && rows.get(rows.size() - 1).getSheetNum() != rowData.getSheetNum()) {
				inSheet = 0;
			}
			inSheet++;
			rows.add(rowData);
		}

		public boolean stopProcessCurrentSheet() {
			// A stopAfter of 0 never stops, so every row is recorded.
			return stopAfter > 0 && inSheet >= stopAfter;
		}
	}

	/**
	 * Row 0 of First has cells 0 and 2 only, leaving cell 1 as a gap. Row 1 holds text, an
	 * integer, a decimal, a date-styled number, a boolean and two formulas. Row 2 is never
	 * created, row 3 holds one cell, and Second holds one cell.
	 */
	static File write(Workbook workbook, String suffix) throws Exception {
		CellStyle dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
		Sheet first = workbook.createSheet("First");
		Row header = first.createRow(0);
		header.createCell(0).setCellValue("Name");
		header.createCell(2).setCellValue("Qty");
		Row data = first.createRow(1);
		data.createCell(0).setCellValue("a");
		data.createCell(1).setCellValue(12);
		data.createCell(2).setCellValue(12.5);
		data.createCell(3).setCellValue(45000);
		data.getCell(3).setCellStyle(dateStyle);
		data.createCell(4).setCellValue(true);
		data.createCell(5).setCellFormula("B2*2");
		data.createCell(6).setCellFormula("A2&\"x\"");
		first.createRow(3).createCell(0).setCellValue("b");
		workbook.createSheet("Second").createRow(0).createCell(0).setCellValue("c");
		// The formulas are evaluated before writing so the file stores their cached results, 24
		// and ax, which the test expects as cell text.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		File file = File.createTempFile("reader", suffix);
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		workbook.write(out);
		out.close();
		return file;
	}

	private void assertReadsEverySheetAndRow(Workbook workbook, String suffix) throws Exception {
		File file = write(workbook, suffix);
		Recorder recorder = new Recorder(0);
		ExcelReaderFactory.getEventModelExcelReader(file.getPath(), recorder).read();

		// The five rows are First's rows 0 to 3, with the blank row 2 included, then Second's row
		// 0.
		assertEquals(5, recorder.rows.size());
		RowData header = recorder.rows.get(0);
		assertEquals(0, header.getSheetNum());
		assertEquals("First", header.getSheetName());
		assertEquals(null, header.getCell(1));
		assertEquals("Qty", header.getCell(2));
		RowData data = recorder.rows.get(1);
		assertEquals(1, data.getRowNum());
		// Each cell comes out as text: 12 without a decimal part, the date-styled 45000 as its
		// plain number, and the boolean as TRUE.
		assertEquals("[a, 12, 12.5, 45000, TRUE, 24, ax]", data.getCellDatas().toString());
		assertEquals(2, recorder.rows.get(2).getRowNum());
		assertTrue(recorder.rows.get(2).isBlankRow());
		assertEquals("b", recorder.rows.get(3).getCell(0));
		RowData second = recorder.rows.get(4);
		assertEquals(1, second.getSheetNum());
		assertEquals("Second", second.getSheetName());
		assertEquals(0, second.getRowNum());

		// Second's only row has one cell, so inserting at index 3 must grow the row to hold it.
		second.insertCell(3, "grows");
		assertEquals("grows", second.getCell(3));

		// With stopAfter 1 each sheet gives only its first row, but the reader still moves on to
		// the next sheet, so two rows come back.
		Recorder stopping = new Recorder(1);
		ExcelReaderFactory.getEventModelExcelReader(file.getPath(), stopping).read();
		assertEquals(2, stopping.rows.size());
		assertEquals("First", stopping.rows.get(0).getSheetName());
		assertEquals("Second", stopping.rows.get(1).getSheetName());
	}

	@Test
	public void readsXls() throws Exception {
		assertReadsEverySheetAndRow(new HSSFWorkbook(), ".xls");
	}

	@Test
	public void readsXlsx() throws Exception {
		assertReadsEverySheetAndRow(new XSSFWorkbook(), ".xlsx");
	}

	@Test
	public void refusesOtherFiles() {
		try {
			ExcelReaderFactory.getEventModelExcelReader("values.csv", new Recorder(0));
			// This assertion always fails, so reaching it means the factory threw nothing.
			assertFalse("a .csv is no workbook", true);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("values.csv"));
		}
	}
}
