/*
 * Hosts a parameter panel for data-acquisition parameters behind a report-like object. The
 * constructor wraps each Parameter as an OutputParameter and creates a session business view from
 * the first parameter's data source. It then adds one report parameter per output parameter to a
 * new panel. These are stored in a ReportParamListProxy backed by an empty XML params element.
 * getParamById maps source parameter ids to output ids. close releases the panel and the session
 * attribute.
 */
package quararix.daq;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParamListProxy;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class ParameterPanelBO extends SimpleReportBO {
	private static final long serialVersionUID = 1L;
	private Document doc;
	private ReportParamListProxy reportParamList;
	private List<Parameter> sourceParams;
	private List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();

	private IParameterPanel parameterPanel;
	private String businessViewBOClientId;
	private BusinessViewBOProxy businessViewBO;

	public ParameterPanelBO(List<Parameter> params) {
		// The empty shell only gives ReportParamListProxy a params element to store its entries
		// in.
		String emptyShellXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><params></params></root>";
		doc = XmlUtility.parse(emptyShellXml);
		sourceParams = params;
		Element paramsElem = (Element) doc.getElementsByTagName("params").item(0);
		reportParamList = new ReportParamListProxy(paramsElem, this);

		//保证参数一定是输出参数
		for(Parameter param: params){
			if(!(param instanceof OutputParameter)) {
				OutputParameter outputParam  = new OutputParameter(getBusinessViewIdByParam(param),param.getName(),param.getAlias(),param.getDesc());
				outputParam.addChild(param.getId());
				outputParam.setParamInfo(param);
				outputParameters.add(outputParam);
			}else{
				outputParameters.add((OutputParameter)param);
			}
		}		
		//创建businessViewBO
		if(params != null && params.size() > 0){
			// Only the first parameter's data source, if it has one, is used. The business view lives
			// in the session under the returned client id, which close() removes.
			DataSource dataSource = params.get(0).getDataSource();
			Object[] result = DataAcquisitionModule.getInstance().createBusinessView(dataSource == null ? null : dataSource.getId());
			businessViewBOClientId = (String)result[0];
			// The business view is fetched from the session under the client id returned at index
			// 0.
			businessViewBO = (BusinessViewBOProxy) DataAcquisitionModule.getInstance().getStateModule().getSessionAttribute(businessViewBOClientId);
			businessViewBO.setOutputParameters(outputParameters);
		}
		//创建参数面板
		parameterPanel = DataAcquisitionModule.getInstance().getParameterPanelService().openParameterPanel();
		for(OutputParameter p: outputParameters){
			parameterPanel.addParameter(reportParamList.createReportParam(p));
		}
	}

	//获取所有输出参数
	public List<OutputParameter> getOutputParameters(){
        return outputParameters;
	}

	//根据参数获取对应输出参数的ID
	private String getOutputParamId(Parameter param){
		// Builds a throwaway OutputParameter only to read its id. It uses the same arguments as
		// the constructor, so the id matches the entry created there.
		String bizId = getBusinessViewIdByParam(param);
		OutputParameter outputParam  = new OutputParameter(bizId,param.getName(),param.getAlias(),param.getDesc());
		return outputParam.getId();
	}

	//统一businessviewid获取方式
	private String getBusinessViewIdByParam(Parameter param){
		// Parameters without a data source share the daqbiz business view id; otherwise the data
		// source name, not its id, is used.
		String bizId = "daqbiz";
		if(param.getDataSource() != null)
			bizId = param.getDataSource().getName();
		return bizId;
	}

	@Override
	public BusinessViewBO getBusinessView() {
		// Only reached when no parameters were given; this proxy is created lazily and never
		// stored in the session.
		if(businessViewBO == null){
			businessViewBO = new BusinessViewBOProxy();
		}
		return businessViewBO;
	}

	public ReportParameterBO getParamById(String paramId) {
		// Ids starting with PARAM. are matched case-insensitively against the source parameters
		// and swapped for the output id. Other ids, or ones with no match, are looked up
		// unchanged.
		if(paramId.startsWith("PARAM.")){
			for(Parameter p:sourceParams){
				if(p.getId().equalsIgnoreCase(paramId)){
					paramId = getOutputParamId(p);
					break;
				}
			}
		}
		return reportParamList.getReportParam(paramId);
	}

	public List<ReportParameterBO> getAllParams(){
		return reportParamList.toList();
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public void close() {
		// The panel is closed first, then the business view's session attribute is removed.
		if(getParameterPanel() != null)
			getParameterPanel().close();
		if(!StringUtil.isNullOrEmpty(businessViewBOClientId))
			DataAcquisitionModule.getInstance().getStateModule().removeSessionAttribute(businessViewBOClientId);
	}

}
