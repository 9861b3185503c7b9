// Stand-in for the host platform: a report object whose parameters are shown on a parameter panel.
package quararix.freequery.report;

import java.io.Serializable;

import quararix.freequery.metadata.BusinessViewBO;

public abstract class SimpleReportBO implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract BusinessViewBO getBusinessView();
}
