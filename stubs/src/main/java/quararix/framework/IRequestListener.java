// Stand-in for the host platform: told when a request starts and ends.
package quararix.framework;

import javax.servlet.http.HttpServletRequest;

public interface IRequestListener {
	void doStartRequest(HttpServletRequest request);

	void doEndRequest(HttpServletRequest request);
}
