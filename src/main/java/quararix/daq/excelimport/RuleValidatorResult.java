/*
 * Carries the outcome of a rule check: a success flag, a message and an optional enum error code.
 */
package quararix.daq.excelimport;

/**
 * 验证结果 
 */
public class RuleValidatorResult {
	private boolean successed;
	/**
     * 错误信息
     */
	private String errorMessage;
	private Enum erroCode;
	
	/**
	 * A default instance means success with no message. The error code stays null unless it is set
	 * explicitly.
	 */
	public RuleValidatorResult () {
		successed = true;
		errorMessage = null;
	}
	/**
	 * This constructor leaves the error code null; set it separately when a failure needs a code.
	 */
	public RuleValidatorResult (boolean successed, String errorMessage) {
		this.successed = successed;
		this.errorMessage = errorMessage;
	}
	
	public void setSuccessed(boolean successed) {
		this.successed = successed;
	}
	public boolean isSuccessed() {
		return successed;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public Enum getErroCode() {
		return erroCode;
	}
	public void setErroCode(Enum erroCode) {
		this.erroCode = erroCode;
	}
	
}
