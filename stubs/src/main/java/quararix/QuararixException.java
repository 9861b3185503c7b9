// Stand-in for the host platform: the platform's exception, carrying an error code and a detail.
package quararix;

public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String detail;

	public QuararixException(Enum<?> code) {
		super(code.toString());
	}

	public QuararixException(Enum<?> code, Throwable cause) {
		super(code.toString(), cause);
	}

	public QuararixException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getDetail() {
		return detail;
	}

	public String getMsg() {
		return detail == null ? getMessage() : getMessage() + " " + detail;
	}
}
