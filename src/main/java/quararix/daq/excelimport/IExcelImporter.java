/*
 * Importer contract: process a named file into an ImporterResult, an afterProcess hook, close,
 * plus row handling.
 */
package quararix.daq.excelimport;

public interface IExcelImporter extends IExcelRowDataProcessor{
	public ImporterResult process(String fileName) throws Exception;
	public void afterProcess();
	public void close() throws Exception;
}
