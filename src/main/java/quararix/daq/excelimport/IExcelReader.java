/*
 * A reader with one read method, which may throw any exception.
 */
package quararix.daq.excelimport;

public interface IExcelReader {
	public void read() throws Exception;
}
