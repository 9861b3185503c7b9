/*
 * Reports the outcome of importing one row: a success flag and the errors collected for it.
 * getErrorMessages joins the "message" field of each error's info into one string.
 */
package quararix.daq.excelimport;

import java.util.List;

import quararix.net.sf.json.JSONObject;

/**
 * 一行的执行结果
 * @see IRowDataImporter
 */
public class RowDataImporterResult {
	private boolean successed;
	private List<RowDataImporterException> exceptions;
	
	public RowDataImporterResult (boolean successed,  List<RowDataImporterException> exs) {
		this.successed = successed;
		this.exceptions = exs;
	}
	
	public void setSuccessed(boolean successed) {
		this.successed = successed;
	}
	
	public boolean isSuccessed() {
		return successed;
	}
	public void setExceptions(List<RowDataImporterException> exceptions) {
		this.exceptions = exceptions;
	}
	public List<RowDataImporterException> getExceptions() {
		return exceptions;
	}
	public String getErrorMessages() {
		String erros = "";	
		if (this.exceptions != null && this.exceptions.size() > 0) {
			for (RowDataImporterException exc : exceptions) {
				JSONObject info = exc.getErroInfo();
				// Each error must carry a non-null info object here; entries whose message is
				// missing or empty are skipped.
				String mess = info.optString("message");
				if (mess != null && !"".equals(mess)) {
					// Separators go only between messages. For example, messages "a", "" and "b"
					// give "a;b", and no messages give "".
					if (!erros.equals("")) {
						erros += ";";
					}
					erros += mess;
				}
			}
			
		}
		return erros;
	}

}
