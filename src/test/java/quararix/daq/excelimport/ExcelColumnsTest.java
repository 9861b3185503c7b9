/*
 * Checks that zero-based column numbers and Excel column names convert both ways, and that a row
 * returns the cell at the index of the column whose alias is asked for.
 */
package quararix.daq.excelimport;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import quararix.daq.DAQUtil;

/** Excel column names, and a row's cells found by the alias of their column. */
public class ExcelColumnsTest {
	@Test
	public void namesEachColumnAsItIsRead() {
		// The round trip reaches three-letter names, and the two fixed points pin the scheme: 676
		// gives ZA and 702 gives AAA.
		for (int i = 0; i < 20000; i++) {
			assertEquals(i, DAQUtil.getExcelColNum(DAQUtil.getExcelName(i)));
		}
		assertEquals("ZA", DAQUtil.getExcelName(676));
		assertEquals("AAA", DAQUtil.getExcelName(702));
	}

	@Test
	public void findsACellByTheAliasOfItsColumn() {
		RowData row = new RowData();
		row.setCellDatas(Arrays.asList("a", "b", "c"));
		ExcelColumn third = new ExcelColumn();
		third.setIndex(2);
		third.setAlias("Third");
		row.setColumns(Collections.singletonList(third));
		assertEquals("c", row.getCellByAliasName("Third"));
	}
}
