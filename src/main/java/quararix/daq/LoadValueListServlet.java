/*
 * Turns an uploaded UTF-8 text file into a value list for the page that posted it. For type
 * loadValueList, each line is split on commas and every non-empty value becomes a one-element JSON
 * array. The result is passed to window.frameElement.getLoadResult through an inline script. Any
 * exception yields a script that calls parent.dialog.callbackHandler if it exists, or else
 * parent.alert. Non-multipart requests get no output.
 */
package quararix.daq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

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
import quararix.net.sf.json.JSONArray;
import quararix.util.StringUtil;

public class LoadValueListServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(LoadValueListServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		ServletOutputStream oos = response.getOutputStream();
		String actionType = null;
		try {
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			// Set before parsing, so the error message carries this label even if the upload
			// fails.
			actionType = StringUtil.getLanguageValue("Batchimportrangelist");
			if(isMultipart) { //multipart/form-data
				DiskFileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				List<FileItem> itemList = upload.parseRequest(request);
				String type = null;
				FileItem file = null;
				for(FileItem item: itemList) {
					String fieldName = item.getFieldName();
					if(fieldName.equals("type")) {
						type = item.getString();
					}else if(fieldName.equals("file")) {
						file = item;
					}
				}
				// Any other type reaches the IllegalArgumentException below, which the catch turns
				// into an error script.
				if(type.equals("loadValueList")){
					StringBuffer transformString = new StringBuffer(); 
					// The file is decoded as UTF-8 whatever charset the upload declares.
					try (InputStreamReader inputStreamReader =new InputStreamReader(file.getInputStream(),"UTF-8")) {
						char[] buff = new char[1024]; 
						int resLen=0;
						while(resLen!=-1){ 
							resLen=inputStreamReader.read(buff, 0, buff.length); 
							if(resLen!=-1){
								transformString.append(buff, 0, resLen);
							}
						}
					}
					JSONArray resultArray = new JSONArray();
					BufferedReader buffReader = new BufferedReader(new StringReader(transformString.toString()));
					String line = buffReader.readLine();  
					try {  
						while(line != null) {
							// For example, a,,b splits into a, empty and b; the empty value is
							// skipped, giving [["a"],["b"]].
							String[] vs = line.split(",");
							for(String v : vs) {
								if(!StringUtil.isNullOrEmpty(v)) {
									JSONArray oneList = new JSONArray();
									oneList.put(v);
									resultArray.put(oneList);
								}
							}
							line = buffReader.readLine();  
						}
					} catch (Exception e) {  
						LOG.error(e.getMessage(), e);
					}
		        	response.setContentType("text/html; charset=UTF-8");//script不能使用json返回类型
		        	// The JSON sits inside a single-quoted script literal; its double quotes
		        	// become \" and the script decodes them back.
		        	String json = escapeScriptString(resultArray.toString());
		        	oos.write(("<script>window.frameElement.getLoadResult('" + json + "');</script>").getBytes("UTF-8"));
		        	oos.flush();
		        	return;
				}
				throw new IllegalArgumentException(StringUtil.getLanguageValue("Errortype"));
			}
		} catch(Exception e) {
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");//script不能使用json返回类型
			String msg = e.getMessage();
			if(e instanceof QuararixException) {
				String detail = ((QuararixException)e).getDetail();
				if(detail != null)
					msg += " " + detail;
			}
			if(msg != null)
				msg = escapeScriptString(msg);
			// The message has been escaped for a single-quoted literal, because info is embedded
			// twice in the script below.
			String info = actionType + StringUtil.getLanguageValue("Failed") + StringUtil.getLanguageValue("Colon") + msg;
			StringBuffer sb = new StringBuffer();
			sb.append("<script>");
			sb.append("  if(parent.dialog && parent.dialog.callbackHandler){");
			sb.append("    parent.dialog.callbackHandler('" + info + "');");
			sb.append("  }else{");
			sb.append("    parent.alert('" + info + "');");
			sb.append("  }");
			sb.append("</script>");
			info = sb.toString();
			oos.write(info.getBytes("UTF-8"));
		}
	}

	/**
	 * Same escaping rules as the import servlet: backslash, both quotes, line breaks, angle
	 * brackets and U+2028/U+2029.
	 */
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
	
}
