/*
 * Holds one import error as a plain value: an enum error code and a JSON object of details. It is
 * not a Throwable, so it is collected in results rather than thrown.
 */
package quararix.daq.excelimport;

import quararix.net.sf.json.JSONObject;

/**
 * 基本信息,导入数据发生错误时包含的信息
 * @see IRowDataImporter
 */
public class RowDataImporterException {
	private Enum erroCode;
	private JSONObject erroInfo;
	/**
     * 设置错误类型编码
     * @param erroCode 错误类型编码
     */
	public void setErroCode(Enum erroCode) {
		this.erroCode = erroCode;
	}
	 /**
     * 获得错误类型编码
     * @return
     */
	public Enum getErroCode() {
		return erroCode;
	}
	/**
     * 设置错误详细信息
     */
	public void setErroInfo(JSONObject erroInfo) {
		this.erroInfo = erroInfo;
	}
	/**
     * 获得错误详细信息
     * @return
     */
	public JSONObject getErroInfo() {
		return erroInfo;
	}
	

}
