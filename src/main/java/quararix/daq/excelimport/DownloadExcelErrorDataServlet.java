/*
 * Streams the error-data workbook of an Excel import to the browser as a file download. The
 * request's configId and importTime select the workbook from DataAcquisitionModule. The same pair
 * names a session flag that is set at the start and removed in the finally block. The file name's
 * extension is replaced to match the workbook format. On failure, an HTML page that calls alert in
 * the parent window is written instead.
 */
package quararix.daq.excelimport;

import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.daq.DataAcquisitionModule;
import quararix.util.StringUtil;

public class DownloadExcelErrorDataServlet extends HttpServlet
{
	private static final Logger LOG = Logger.getLogger(DownloadExcelErrorDataServlet.class);
	
	public void init(ServletConfig config) throws ServletException
	{
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		request.setCharacterEncoding("UTF-8");
		String configId = request.getParameter("configId");
		String importTime = request.getParameter("importTime");
		String fileName = request.getParameter("fileName");
		
		String key = "DOWNLOADERRORDATA_"+configId+"_"+importTime;
		request.getSession().setAttribute(key, "true");
		
		ServletOutputStream oos = response.getOutputStream();
		if(StringUtil.isNullOrEmpty(fileName))
			fileName = "errordata.xls";
		// 请求带Range头时声明按字节续传
		String range = request.getHeader("Range");
		if(range != null)
		{
			response.setHeader("Accept-Ranges", "bytes");
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
		}
		try
		{
			Workbook workbook = DataAcquisitionModule.getInstance().getExcelImportErrorData(configId, importTime);
			// Any existing extension is dropped and a new one is chosen from the workbook class.
			// For example, "report.xls" becomes "report.xlsx" for an XSSFWorkbook, while a name
			// without a dot keeps its whole text as the base.
			int dotIndex = fileName.lastIndexOf(".");
			if(dotIndex >= 0)
				fileName = fileName.substring(0, dotIndex);
			if( workbook instanceof XSSFWorkbook)
				fileName += ".xlsx";
			else
				fileName += ".xls";
			response.setHeader("Content-Disposition", "attachment;filename="+URLEncoder.encode(fileName, "UTF-8"));
			
			// The MIME type is looked up by the extension alone, such as ".xlsx". When the
			// container knows none, a generic binary type is used.
			String type = request.getSession().getServletContext().getMimeType(fileName.substring(fileName.lastIndexOf('.')));
			if(StringUtil.isNullOrEmpty(type))
				type = "application/octet-stream";
			response.setContentType(type);
			workbook.write(oos);
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/html; charset=UTF-8");
			String info = StringUtil.getLanguageValue("Downloadexceptiondatafailedcause") + e.getMessage();
			StringBuffer sb = new StringBuffer();
			sb.append("<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/></head>");
			sb.append("<script>");
			// The message text passes through escapeJs before it is placed inside the
			// double-quoted alert argument.
			sb.append(	"    parent.alert(\""+escapeJs(info)+"\");");
			sb.append("</script>");
			info = sb.toString();
			
			oos.write(info.getBytes("UTF-8"));
			return;
		}
		finally
		{
			request.getSession().removeAttribute(key);
			// Closing here also covers the error branch, because its return still runs the finally
			// block.
			oos.close();
		}
		
	}

	// 转义后才能安全放进脚本里的字符串字面量
	private static String escapeJs(String s)
	{
		if(s == null)
			return "";
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("<", "\\u003c").replace(">", "\\u003e")
				.replace("\r", "\\r").replace("\n", "\\n");
	}
}
