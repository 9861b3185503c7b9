package quararix.daq.excelimport;

import bof.poi.org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import bof.poi.org.apache.poi.hssf.eventusermodel.HSSFListener;
import bof.poi.org.apache.poi.hssf.eventusermodel.HSSFRequest;
import bof.poi.org.apache.poi.hssf.record.BOFRecord;
import bof.poi.org.apache.poi.hssf.record.BoolErrRecord;
import bof.poi.org.apache.poi.hssf.record.BoundSheetRecord;
import bof.poi.org.apache.poi.hssf.record.CellValueRecordInterface;
import bof.poi.org.apache.poi.hssf.record.FormulaRecord;
import bof.poi.org.apache.poi.hssf.record.LabelRecord;
import bof.poi.org.apache.poi.hssf.record.LabelSSTRecord;
import bof.poi.org.apache.poi.hssf.record.NumberRecord;
import bof.poi.org.apache.poi.hssf.record.Record;
import bof.poi.org.apache.poi.hssf.record.SSTRecord;
import bof.poi.org.apache.poi.hssf.record.StringRecord;
import bof.poi.org.apache.poi.openxml4j.opc.OPCPackage;
import bof.poi.org.apache.poi.openxml4j.opc.PackageAccess;
import bof.poi.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import bof.poi.org.apache.poi.ss.usermodel.CellType;
import bof.poi.org.apache.poi.ss.usermodel.DataFormatter;
import bof.poi.org.apache.poi.ss.util.CellReference;
import bof.poi.org.apache.poi.util.SAXHelper;
import bof.poi.org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import bof.poi.org.apache.poi.xssf.eventusermodel.XSSFReader;
import bof.poi.org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFComment;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 创建使用POI事件模型读取Excel的读取类：.xls用HSSF事件API，.xlsx用XSSFReader的SAX解析。
 * 每行以RowData交给处理类：工作表从0编号，行号从0开始，两行之间缺少的行作为空行，
 * 数值（包括日期的天数序号）去掉多余的".0"，公式取缓存的结果。
 */
public final class ExcelReaderFactory {

	private ExcelReaderFactory() {
	}

	public static IExcelReader getEventModelExcelReader(final String fileName, final IExcelRowDataProcessor processor) {
		String lowerName = fileName.toLowerCase();
		if (lowerName.endsWith(".xlsx")) {
			return new IExcelReader() {
				public void read() throws Exception {
					new XlsxReader(processor).read(fileName);
				}
			};
		} else if (lowerName.endsWith(".xls")) {
			return new IExcelReader() {
				public void read() throws Exception {
					new XlsReader(processor).read(fileName);
				}
			};
		}
		throw new IllegalArgumentException("Not an Excel file: " + fileName);
	}

	private static String numberText(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * 按行收集单元格，行号跳过时补空行，处理类要求停止时忽略当前工作表的其余行
	 */
	private static class RowCollector {
		private final IExcelRowDataProcessor processor;
		private int sheetNum = -1;
		private String sheetName;
		private int rowNum = -1;
		private List<String> cells;
		private boolean stopped;

		RowCollector(IExcelRowDataProcessor processor) {
			this.processor = processor;
		}

		void startSheet(int sheetNum, String sheetName) {
			endRow();
			this.sheetNum = sheetNum;
			this.sheetName = sheetName;
			this.rowNum = -1;
			this.stopped = false;
		}

		void startRow(int row) {
			if (cells != null) {
				endRow();
			}
			while (rowNum >= 0 && rowNum + 1 < row && !stopped) {
				cells = new ArrayList<String>();
				rowNum++;
				endRow();
			}
			rowNum = row;
			cells = new ArrayList<String>();
		}

		void cell(int row, int column, String value) {
			if (stopped) {
				return;
			}
			if (cells == null || row != rowNum) {
				startRow(row);
			}
			while (cells.size() <= column) {
				cells.add(null);
			}
			cells.set(column, value);
		}

		void endRow() {
			if (cells == null) {
				return;
			}
			if (!stopped) {
				RowData rowData = new RowData();
				rowData.setSheetNum(sheetNum);
				rowData.setSheetName(sheetName);
				rowData.setRowNum(rowNum);
				rowData.setCellDatas(cells);
				processor.processRow(rowData);
				stopped = processor.stopProcessCurrentSheet();
			}
			cells = null;
		}

		boolean isStopped() {
			return stopped;
		}
	}

	private static class XlsReader implements HSSFListener {
		private final RowCollector rows;
		private final List<BoundSheetRecord> boundSheets = new ArrayList<BoundSheetRecord>();
		private BoundSheetRecord[] sheetsByBof;
		private int sheetCount = 0;
		private boolean inSheet = false;
		private SSTRecord sst;
		private FormulaRecord pendingFormula;

		XlsReader(IExcelRowDataProcessor processor) {
			this.rows = new RowCollector(processor);
		}

		void read(String fileName) throws Exception {
			POIFSFileSystem fs = new POIFSFileSystem(new File(fileName), true);
			try {
				HSSFRequest request = new HSSFRequest();
				request.addListenerForAllRecords(this);
				new HSSFEventFactory().processWorkbookEvents(request, fs);
				rows.endRow();
			} finally {
				fs.close();
			}
		}

		public void processRecord(Record record) {
			switch (record.getSid()) {
			case BoundSheetRecord.sid:
				boundSheets.add((BoundSheetRecord) record);
				break;
			case SSTRecord.sid:
				sst = (SSTRecord) record;
				break;
			case BOFRecord.sid:
				BOFRecord bof = (BOFRecord) record;
				if (bof.getType() == BOFRecord.TYPE_WORKSHEET) {
					if (sheetsByBof == null) {
						sheetsByBof = BoundSheetRecord.orderByBofPosition(boundSheets);
					}
					BoundSheetRecord sheet = sheetsByBof[sheetCount++];
					rows.startSheet(boundSheets.indexOf(sheet), sheet.getSheetname());
					inSheet = true;
				} else if (bof.getType() != BOFRecord.TYPE_CHART) {
					inSheet = false;
				}
				break;
			case NumberRecord.sid:
				cell(record, numberText(((NumberRecord) record).getValue()));
				break;
			case LabelSSTRecord.sid:
				cell(record, sst.getString(((LabelSSTRecord) record).getSSTIndex()).getString());
				break;
			case LabelRecord.sid:
				cell(record, ((LabelRecord) record).getValue());
				break;
			case BoolErrRecord.sid:
				BoolErrRecord boolErr = (BoolErrRecord) record;
				cell(record, boolErr.isBoolean() ? (boolErr.getBooleanValue() ? "TRUE" : "FALSE") : null);
				break;
			case FormulaRecord.sid:
				FormulaRecord formula = (FormulaRecord) record;
				if (formula.hasCachedResultString()) {
					pendingFormula = formula;
				} else if (formula.getCachedResultType() == CellType.BOOLEAN.getCode()) {
					cell(record, formula.getCachedBooleanValue() ? "TRUE" : "FALSE");
				} else if (formula.getCachedResultType() == CellType.NUMERIC.getCode()) {
					cell(record, numberText(formula.getValue()));
				}
				break;
			case StringRecord.sid:
				if (pendingFormula != null) {
					cell(pendingFormula, ((StringRecord) record).getString());
					pendingFormula = null;
				}
				break;
			default:
				break;
			}
		}

		private void cell(Record record, String value) {
			if (inSheet) {
				CellValueRecordInterface cellRecord = (CellValueRecordInterface) record;
				rows.cell(cellRecord.getRow(), cellRecord.getColumn(), value);
			}
		}
	}

	private static class XlsxReader implements XSSFSheetXMLHandler.SheetContentsHandler {
		private final RowCollector rows;

		XlsxReader(IExcelRowDataProcessor processor) {
			this.rows = new RowCollector(processor);
		}

		void read(String fileName) throws Exception {
			OPCPackage pkg = OPCPackage.open(fileName, PackageAccess.READ);
			try {
				XSSFReader reader = new XSSFReader(pkg);
				ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
				DataFormatter rawNumbers = new DataFormatter() {
					@Override
					public String formatRawCellContents(double value, int formatIndex, String formatString, boolean use1904Windowing) {
						return numberText(value);
					}
				};
				XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
				int sheetNum = 0;
				while (sheets.hasNext()) {
					InputStream sheet = sheets.next();
					try {
						rows.startSheet(sheetNum++, sheets.getSheetName());
						XMLReader parser = SAXHelper.newXMLReader();
						parser.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), strings, this, rawNumbers, false));
						parser.parse(new InputSource(sheet));
					} catch (StopSheet e) {
						// 处理类要求停止读取当前工作表
					} finally {
						sheet.close();
					}
					rows.endRow();
				}
			} finally {
				pkg.revert();
			}
		}

		public void startRow(int rowNum) {
			rows.startRow(rowNum);
		}

		public void endRow(int rowNum) {
			rows.endRow();
			if (rows.isStopped()) {
				throw new StopSheet();
			}
		}

		public void cell(String cellReference, String formattedValue, XSSFComment comment) {
			CellReference ref = new CellReference(cellReference);
			rows.cell(ref.getRow(), ref.getCol(), formattedValue);
		}

		public void headerFooter(String text, boolean isHeader, String tagName) {
		}
	}

	private static class StopSheet extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
