package quararix.daq.excelimport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quararix.daq.DAQUtil;

/** Excel column names. */
public class ExcelColumnsTest {
	@Test
	public void namesEachColumnAsItIsRead() {
		for (int i = 0; i < 20000; i++) {
			assertEquals(i, DAQUtil.getExcelColNum(DAQUtil.getExcelName(i)));
		}
		assertEquals("ZA", DAQUtil.getExcelName(676));
		assertEquals("AAA", DAQUtil.getExcelName(702));
	}
}
