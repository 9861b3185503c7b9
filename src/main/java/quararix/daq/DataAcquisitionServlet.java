/*
 * Receives multipart Excel-import uploads and returns an HTML page whose script calls
 * parent.doImportFormSubmitCallback. That suits a form posted into a hidden iframe. The form
 * fields are collected, the file is copied to a temporary file and
 * DataAcquisitionModule.executeImport runs on its path. The DAO module is committed when nothing
 * throws and rolled back on any exception. A failure goes through the same callback carrying an
 * escaped message. Non-multipart requests, and other type values, only commit and write no body.
 */
package quararix.daq;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.daq.excelimport.ImporterResult;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

public class DataAcquisitionServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private Locale locale = null;
    /**
     * Uses the locale field when it is set; otherwise the user's locale is resolved from the
     * request on each call.
     */
    private Locale getLocale(HttpServletRequest request) {
    	if (locale == null)
    		return CommonUtil.getInstance().getUserLocale(request);
    	return locale;
    }
    private static final Logger LOG = Logger.getLogger(DataAcquisitionServlet.class);

    @SuppressWarnings("unchecked")
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String type = null;
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		try {
			if(isMultipart) { //multipart/form-data
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				// UTF-8 header decoding keeps non-ASCII uploaded file names intact.
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				FileItem file = null;
				String id = null;
				String parameterPanelBOId = null;
				String selectedRuleIds = null;
				// A repeated field name overwrites the earlier value, and unlisted fields are
				// ignored.
				for(FileItem item: itemList) {
					String fieldName = item.getFieldName();
					if(fieldName.equals("type")) {
						type = item.getString();
					}else if(fieldName.equals("file")) {
						file = item;
					}else if(fieldName.equals("id")) {
						id = item.getString();
					}else if(fieldName.equals("parameterPanelBOId")) {
						parameterPanelBOId = item.getString();
					}else if (fieldName.equals("selectedRuleIds")) {
						selectedRuleIds = item.getString();
					}
				}
				if("excelimport".equals(type)) {
					//临时文件后缀保留原文件名
					String fileName = file.getName();
					// Strips any directory part using the server's separator; with '/' as the
					// separator, dir/a.xlsx becomes a.xlsx and the suffix becomes _a.xlsx.
					int start = fileName.lastIndexOf(File.separator);
					if(start >= 0) {
						fileName = fileName.substring(start + 1);
					}
					String suffix = "_" + fileName;
					LOG.info("file name suffix:" + suffix);
					//保存到临时文件中
					File tmpFile = File.createTempFile("excelimport_", suffix);
					// deleteOnExit is only a fallback; the explicit deletes below remove the file
					// as soon as it is no longer needed.
					tmpFile.deleteOnExit();
					try (FileOutputStream fos = new FileOutputStream(tmpFile);
							BufferedInputStream in = new BufferedInputStream(file.getInputStream())) {
						int readed = 0;
						byte[] tmpBytes = new byte[1024];     
						while((readed = in.read(tmpBytes)) != -1) {
							fos.write(tmpBytes,0,readed);
						}
					} catch (IOException e) {
						// A partly written file is removed and the exception rethrown, so the
						// outer handler rolls back and reports the error.
						tmpFile.delete();
						throw e;
					}
					
					ImporterResult importerResult;
					try {
						importerResult = DataAcquisitionModule.getInstance().executeImport(id, tmpFile.getPath(), parameterPanelBOId, selectedRuleIds);
					} finally {
						tmpFile.delete();
					}
					
					writeImporterResultContent(true, type, JSONObject.fromBean(importerResult).toString().replace("<", "\\u003C"), request, response);
				}
			}
			DataAcquisitionModule.getInstance().getDaoModule().doCommit();
		} catch(Exception e) {
			// Undoes every DAO change made during this request, including any partial import.
			DataAcquisitionModule.getInstance().getDaoModule().doRollback();
			LOG.error(type, e);
			String msg = e.getMessage();
			if(e instanceof QuararixException) {
				String detail = ((QuararixException)e).getDetail();
				if(detail != null){
					msg += " " + detail;
				}
			}
			if(msg != null) {
				msg = escapeScriptString(msg);
			}
			String actionType = "excelimport".equals(type) ? StringUtil.getLanguageValue("Import") : "";
			// Builds two single-quoted script strings, a message and a title, which fill the third
			// and fourth callback arguments, e.g. 'Import Failed: msg', 'ImportFailed'.
			String info = "'" + actionType + " " + StringUtil.replaceLanguage("${Failed}${Colon}", getLocale(request)) + msg + "', '" + actionType + StringUtil.replaceLanguage("${Failed}", getLocale(request)) + "'";
			writeImporterResultContent(false, type, info, request, response);
		}
	}

    private static String escapeScriptString(String s) {
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    		case '\\': sb.append("\\\\"); break;
    		case '\'': sb.append("\\'"); break;
    		case '"': sb.append("\\\""); break;
    		case '\n': sb.append("\\n"); break;
    		case '\r': sb.append("\\r"); break;
    		case '<': sb.append("\\u003C"); break;
    		case '>': sb.append("\\u003E"); break;
    		case '\u2028': sb.append("\\u2028"); break;
    		case '\u2029': sb.append("\\u2029"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    private void writeImporterResultContent(Boolean success, String type, String result, HttpServletRequest request, HttpServletResponse response)throws IOException{
    	ServletOutputStream oos = response.getOutputStream();
    	response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = new PrintWriter(new OutputStreamWriter(oos, "UTF-8"));
		//type来自请求，去掉可能破坏脚本的字符
		String safeType = type == null ? null : type.replaceAll("[^\\w.-]", "");
		
		//回调到父容器处理
		out.println("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
		out.println("<script>");
		out.println("  if(parent.doImportFormSubmitCallback){");
		out.println("    parent.doImportFormSubmitCallback(" + success + ",'" + safeType + "'," + result + ");");
		out.println("  }");
		out.println("</script>");
		// The PrintWriter buffers its output, so it is flushed before the underlying stream is
		// closed.
		out.flush();
		oos.close();
    }
}
