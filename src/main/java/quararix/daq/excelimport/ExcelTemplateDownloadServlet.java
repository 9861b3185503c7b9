/*
 * Sends an import template to the browser as a file attachment for the import config named by
 * resId, once a logged-in user is confirmed. If the config's extended JSON marks a
 * spreadsheet-report template, the report is opened through a client connector, given the posted
 * parameter values and exported as an Excel 2007 workbook straight into the response. Otherwise
 * the stored template bytes are parsed with POI as .xlsx or .xls and written back out. A missing
 * template or a thrown error is answered with a text script that calls parent.alert.
 */
package quararix.daq.excelimport;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.daq.DataAcquisitionModule;
import quararix.daq.repository.DataAcquisitionDAOFactory;
import quararix.daq.repository.ImportConfig;
import quararix.framework.IRequestListener;
import quararix.freequery.FreeQueryErrorCode;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.ClientConnectorFactory;
import quararix.sdk.service.spreadsheetreport.SSReport;
import quararix.util.StringUtil;

/**
 * 数据采集模板下载
 */
@SuppressWarnings({"rawtypes", "serial", "deprecation"})
public class ExcelTemplateDownloadServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG=Logger.getLogger(ExcelTemplateDownloadServlet.class);
	
	public void init(ServletConfig config) throws ServletException {
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream oos = response.getOutputStream();
		// The state module is also the request listener; this start is paired with doEndRequest in
		// the finally block, so the early return and the error paths end the request too.
		IRequestListener requestListener = (IRequestListener)FreeQueryModule.getInstance().getStateModule();
		requestListener.doStartRequest(request);
		try {
			// Must run before any getParameter call, since the container applies the encoding only
			// to parameters not yet parsed.
			request.setCharacterEncoding("UTF-8");
			if (FreeQueryModule.getInstance().getStateModule().getCurrentUser() == null) {
				throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
			}
			String resId = request.getParameter("resId");
			ImportConfig conf = DataAcquisitionDAOFactory.getImportConfigDAO().load(resId);
			if (conf == null) {
				throw new IllegalArgumentException(StringUtil.getLanguageValue("Resourcedoesnotexist")+StringUtil.getLanguageValue("Colon")+resId);
			}
			// A null or empty extendInfos becomes an empty object, whose optString gives an empty
			// string, so the report branch is skipped and the stored template is used.
			JSONObject extendJSON = StringUtil.isNullOrEmpty(conf.getExtendInfos()) ? new JSONObject() : JSONObject.fromString(conf.getExtendInfos());
			if ("SSREPORTTEMPLATE".equals(extendJSON.optString("templateType"))&& extendJSON.has("ssreportId")) {
				String paramsInfoText = request.getParameter("paramsInfo");
				JSONArray paramsInfo = StringUtil.isNullOrEmpty(paramsInfoText) ? new JSONArray() : JSONArray.fromString(paramsInfoText);
				ClientConnector conn = null;
				SSReport ssreport = null;
				String name = StringUtil.isNullOrEmpty(conf.getAlias()) ? conf.getName(): conf.getAlias();
				// URLEncoder turns spaces into '+' and non-ASCII characters into UTF-8 percent
				// escapes, e.g. alias "Sales Plan" gives "Sales+Plan.xlsx".
				name=URLEncoder.encode(name, "UTF-8")+".xlsx";
				String userAgent = request.getHeader("User-Agent");
				// Agents whose User-Agent contains firefox get the filename* form that declares
				// UTF-8; others get the same encoded name quoted. Headers are set before any
				// export bytes are written, as they cannot change once the response is committed.
				if (userAgent != null && userAgent.toLowerCase().contains("firefox")) {
					response.setHeader("Content-Disposition","attachment;filename*=UTF-8''" + name);
				} else {
					response.setHeader("Content-Disposition","attachment;filename=\"" + name + "\"");
				}
				String resid = extendJSON.optString("ssreportId");
				conn = ClientConnectorFactory.getClientConnector(null);
				try {
					String scheduleAdminUser = "scheduleAdmin";
					String password = ScheduleTaskModule.getInstance().getScheduleAdminPassword();
					String currentUser = DataAcquisitionModule.getInstance().getStateModule().getCurrentUser().getName();
					// Logs in with the fixed scheduleAdmin account and the password kept by
					// ScheduleTaskModule, then switches to the logged-in user's name before the
					// report is opened.
					conn.openFromDB(scheduleAdminUser, password);
					conn.switchUser(currentUser);
					ssreport = new SSReport(conn);
					ssreport.open(resid);
					for (int i = 0; i < paramsInfo.length(); i++) {
						JSONObject paramInfo = paramsInfo.optJSONObject(i);
						ssreport.setParamValue(paramInfo.optString("id"),paramInfo.optString("value"),paramInfo.optString("displayValue"));
					}
					ssreport.doExport("EXCEL2007", "", "", oos, null, null, null);
				} finally {
					if (ssreport != null) {
						ssreport.close();
					}
					conn.close();
				}
				return;
			}
			Workbook workbook = null;
			InputStream excelTemplateStream = null;
			// The template array holds the file bytes at index 0 and the file name at index 1;
			// more than two entries are required before either is read.
			Object[] configs = conf.getTemplate();
			if (configs != null && configs.length > 2) {
				byte[] content = (byte[]) configs[0];
				if (content != null && content.length > 0) {
					String name = (String) configs[1];
					// Without a stored file name the alias plus .xls is used, so the bytes are
					// then parsed as the older binary format.
					if (StringUtil.isNullOrEmpty(name)) {
						name = conf.getAlias() + ".xls";
					}
					name = URLEncoder.encode(name, "UTF-8");
					String userAgent = request.getHeader("User-Agent");
					if (userAgent != null && userAgent.toLowerCase().contains("firefox")) {
						response.setHeader("Content-Disposition","attachment;filename*=UTF-8''" + name);
					} else {
						response.setHeader("Content-Disposition","attachment;filename=\"" + name + "\"");
					}
					excelTemplateStream = new ByteArrayInputStream(content);
					if (excelTemplateStream != null) {
						// The extension picks the parser: .xlsx uses XSSFWorkbook, .xls uses
						// HSSFWorkbook, and any other extension leaves workbook null, which leads
						// to the not-found alert below.
						if (name.toLowerCase().endsWith(".xlsx")) {
							workbook = new XSSFWorkbook(excelTemplateStream);
						} else if (name.toLowerCase().endsWith(".xls")) {
							workbook = new HSSFWorkbook(excelTemplateStream);
						}
						if (workbook != null) {
							workbook.write(oos);
							oos.close();
						}
					}
				}

			}
			// Reached when no bytes, an unknown extension or a short template array left workbook
			// unset; the disposition header is emptied and the type set to text so the alert
			// script goes out instead of a file.
			if (workbook == null) {
				response.setHeader("Content-Disposition", "");
				response.setContentType("text/plain; charset=UTF-8");
				oos.write(("<script>parent.alert('"+ StringUtil.getLanguageValue("Templatedoesnotexist")
						+ "', '"+StringUtil.getLanguageValue("Downloadfailed")+"');</script>").getBytes("UTF-8"));
			}
			response.flushBuffer();
		} catch (QuararixException e) {
			LOG.error("Error in download", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");
			oos.write(("<script>parent.alert('"+StringUtil.getLanguageValue("Downloadfailed")+":"+ escapeScriptString(e.getMsg())
					+ "', '"+StringUtil.getLanguageValue("Downloadfailed")+"');</script>").getBytes("UTF-8"));
		} catch (Exception e) {
			LOG.error("Error in download", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");
			oos.write(("<script>parent.alert('"+StringUtil.getLanguageValue("Downloadfailed")+":"+ escapeScriptString(e.getMessage())
					+ "', '"+StringUtil.getLanguageValue("Downloadfailed")+"');</script>").getBytes("UTF-8"));
		} catch (NoClassDefFoundError e) {
			LOG.error("Error in download", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");
			oos.write(("<script>parent.alert('"+StringUtil.getLanguageValue("Downloadfailed")+":"+ escapeScriptString(e.getMessage())
					+ "', '"+StringUtil.getLanguageValue("Downloadfailed")+"');</script>").getBytes("UTF-8"));
		}finally{
			requestListener.doEndRequest(request);
		}
	}

	// Escapes text for a single-quoted script string. Backslashes are doubled first so escapes
	// added later are not doubled again; quotes and line breaks get backslash escapes, and angle
	// brackets become \x3c and \x3e so a message holding </script> cannot end the tag. For example
	// it's becomes it\'s. Null stays null and prints as null once concatenated.
	private static String escapeScriptString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c").replace(">", "\\x3e");
	}
}
