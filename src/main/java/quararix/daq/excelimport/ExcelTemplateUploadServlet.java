/*
 * Receives a multipart upload of an Excel file and, by the posted type, reads one header row into
 * a column map, keeps the uploaded file in the user's session under a client id, or does both.
 * doPost collects the form fields, hands the file part to processMapping and/or processTemplate,
 * and adds the file name to their JSON result. Success and failure are both answered with a script
 * that passes a flag and the escaped JSON or error message to doDaqFinishedUpLoad on the parent
 * page.
 */
package quararix.daq.excelimport;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFWorkbook;
import bof.poi.org.apache.poi.ss.usermodel.Cell;
import bof.poi.org.apache.poi.ss.usermodel.Row;
import bof.poi.org.apache.poi.ss.usermodel.Sheet;
import bof.poi.org.apache.poi.ss.usermodel.Workbook;
import bof.poi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 上传Excel。
 * type=MAPPING 时是上传ini配置对应的excel。{'A':0,'B':1,...,'fileName':'A.xls'}
 * type=TEMPLATE 时是上传模板excel。{'templateClientId':'','fileName':'A.xls'}
 * type=MAPPING_TEMPLATE时是上传ini配置对应的excel同时也是保存为模板。{'A':0,'B':1,...,'templateClientId':'','fileName':'A.xls'}
 */
@SuppressWarnings({"rawtypes", "deprecation", "unchecked"})
public class ExcelTemplateUploadServlet extends HttpServlet {
	private static final Logger LOG=Logger.getLogger(ExcelTemplateUploadServlet.class);
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletOutputStream sos = response.getOutputStream();
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setHeaderEncoding("UTF-8");
		String resultStr = null;
		boolean isSuccess=true;
		JSONObject result=null;
		FileItem excelFile=null;
		String templateClientId=null;
		String type="";
		String sheetName=null;
		// Stays 0, the first row, when no row field is posted; a posted row is 1-based, so row=3
		// becomes index 2.
		int targetRow = 0;
		
		IStateModule stateModule = this.getStateModule();
		try {
			
			if (stateModule.getCurrentUser() == null) {
				throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
			}
			/*  根据表单解析 */
			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			String fileName = "";
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				// Only the file part named excelTemplate is kept; its name is cut after the last
				// backslash, so C:\dir\A.xls gives A.xls.
				if (!item.isFormField()) {
					if(item.getFieldName().equals("excelTemplate")){
						excelFile=item;
						String filePath = item.getName();
						fileName = filePath.substring(filePath.lastIndexOf("\\") + 1);
					}
				}else{
					String name=item.getFieldName();
					if("type".equals(name)){
						type=item.getString();
					}else if("templateClientId".equals(name)){
						templateClientId=item.getString();
					}else if("sheet".equals(name)){
						sheetName=item.getString("UTF-8");
					}else if("row".equals(name)){
						// A non-numeric row value throws NumberFormatException here, which the
						// catch below reports as a failed upload.
						targetRow=Integer.parseInt(item.getString())-1;
					}
				}
			}
			if("MAPPING".equals(type)){
				result=this.processMapping(excelFile, sheetName, targetRow);
				result.put("fileName", fileName);
			}else if("TEMPLATE".equals(type)){
				result=new JSONObject();
				result.put("templateClientId", this.processTemplate(excelFile, templateClientId));
				result.put("fileName", fileName);
			}else if("MAPPING_TEMPLATE".equals(type)){
				// Mapping runs first and reads the file's input stream; only then is the same
				// FileItem stored in the session.
				result=this.processMapping(excelFile, sheetName, targetRow);
				result.put("templateClientId", this.processTemplate(excelFile, templateClientId));
				result.put("fileName", fileName);
			}
			// Any type other than the three handled leaves result null and is rejected with the
			// type in the message.
			if(result==null){
				throw new IllegalArgumentException(StringUtil.getLanguageValue("Thevalueoftheparametertypeisnotvalid")+type);
			}
			resultStr=result.toString();
		} catch(Exception e){
			isSuccess=false;
			LOG.error("Error", e);
			resultStr = e.getMessage();
		}
		
		// 转义后嵌入脚本字符串
		String jsResult = resultStr == null ? null : resultStr.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
		StringBuilder buff = new StringBuilder();
		buff.append("<script>");
		// The callback is looked up on parent.dialog first, then on parent; if neither exists the
		// script does nothing.
		buff.append("if (parent.dialog && parent.dialog.doDaqFinishedUpLoad) {");
		buff.append("	parent.dialog.doDaqFinishedUpLoad(").append(isSuccess).append(",'").append(jsResult).append("');");
		buff.append("} else if (parent.doDaqFinishedUpLoad) {");
		buff.append("	parent.doDaqFinishedUpLoad(").append(isSuccess).append(",'").append(jsResult).append("');");
		buff.append("}");
		buff.append("</script>");
		
		sos.write(buff.toString().getBytes("UTF-8"));
	}
	
	private IStateModule getStateModule() {
		return FreeQueryModule.getInstance().getStateModule();
	}
	
	// Stores the uploaded FileItem as a session attribute keyed by the posted client id, or by a
	// new UUID when none was posted, and returns the key that doPost puts into the result as
	// templateClientId.
	private String processTemplate(FileItem excelFile,String templateClientId){
		if(StringUtil.isNullOrEmpty(templateClientId)){
			templateClientId=UUIDGenerator.generate();
		}
		IStateModule stateModule = this.getStateModule();
		stateModule.setSessionAttribute(templateClientId, excelFile);
		return templateClientId;
	}
	
	// Opens the file with POI by extension, finds the named sheet, and maps each non-empty header
	// text in the target row, upper-cased, to its 0-based column index. Earlier columns win on
	// duplicates: headers Name, Age, name give {NAME:0, AGE:1}.
	private JSONObject processMapping(FileItem excelFile,String sheetName, int targetRow) throws IOException{

		JSONObject result = new JSONObject();
		String fileName=excelFile.getName();
		// A file name without a dot makes lastIndexOf return -1, and substring(-1) then throws,
		// which doPost reports as a failure.
		String fileExt=fileName.substring(fileName.lastIndexOf('.'));
		Workbook workBook=null;
		if(".xlsx".equalsIgnoreCase(fileExt)){
			workBook=new XSSFWorkbook(excelFile.getInputStream());
		}else if(".xls".equalsIgnoreCase(fileExt)){
			workBook=new HSSFWorkbook(excelFile.getInputStream());
		}else{
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Filetypeisnotvalid")+fileName);
		}
		Sheet sheet = workBook.getSheet(sheetName);
		if(sheet==null){
			throw new IllegalArgumentException("sheet "+StringUtil.getLanguageValue("Namedoesnotexist")+sheetName);
		}
		// Rejects an index outside the sheet's used range, or of an empty row inside it, for which
		// getRow would return null.
		if(targetRow<sheet.getFirstRowNum() || targetRow>sheet.getLastRowNum() || sheet.getRow(targetRow)==null){
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Thetargetnumberisnotlegitimate")+(targetRow));
		}
		Row row = sheet.getRow(targetRow);
		short minColIndex = row.getFirstCellNum();
		short maxColIndex = row.getLastCellNum();
		// getLastCellNum is one past the last cell, so the exclusive bound visits every cell; gaps
		// come back as null and are skipped.
		for (short colIndex = minColIndex; colIndex < maxColIndex; colIndex++) {
			Cell cell = row.getCell(colIndex);
			if (cell != null) {
				// Forcing the string type lets numeric or boolean header cells be read as text
				// instead of failing in getStringCellValue.
				cell.setCellType(Cell.CELL_TYPE_STRING);
				String value = cell.getStringCellValue();
				// 忽略重名的和空的.
				if(!StringUtil.isNullOrEmpty(value) && !result.has(value.toUpperCase())){
					result.put(value.toUpperCase(), colIndex);
				}
			}
		}
		return result;
	}
}
