/*
 * Validates one spreadsheet row against one import config, writes it through the config's output
 * data source and logs rows that fail. process runs valid and inserts only a row with no errors.
 * Any errors go to processExceptions, which may turn a lone primary-key clash into an update and
 * otherwise records the row with addOperationLog. valid, insert, update and processExceptions
 * report no errors as null rather than an empty list.
 */
package quararix.daq.excelimport;

import bof.poi.org.apache.poi.hssf.usermodel.HSSFDateUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.daq.DAQUtil;
import quararix.daq.DataAcquisitionModule;
import quararix.daq.repository.ImportLog;
import quararix.daq.repository.ImportLogDAO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.user.IUser;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

/**
 * DefaultRowDataImporter 默认行导入器<br>
 * <ul>
 * <li>1.检验</li>
 * <ul>
 * <li>1.1.校验列规则</li>
 * <li>1.2.校验表规则</li>
 * <li>1.3.校验数据库字段类型、长度、是否可空等</li>
 * </ul>
 * <li>2.插入</li>
 * <li>3.后处理</li>
 * <li>4.导入日志等处理</li>
 * </ul>
 * 
 *
 */
public class DefaultRowDataImporter implements IRowDataImporter {

	/**
	 * logger for this class
	 */
	private static final Logger LOG = Logger.getLogger(DefaultRowDataImporter.class);

	/**
	 * 错误信息
	 */
	protected static final String ERROMESSAGE_KEY = "message";

	/**
	 * A row with a null config fails with no errors attached. Errors from validation or from
	 * insert both pass through processExceptions, which may clear them by updating the row
	 * instead.
	 */
	@Override
	public RowDataImporterResult process(RowData rowData, ImportFileConfig config) throws Exception {

		RowDataImporterResult result = new RowDataImporterResult(true, null);
		if (config == null || config.getConfig() == null) {
			result.setSuccessed(false);
			return result;
		}
		List<RowDataImporterException> exs = valid(rowData, config);
		if (exs == null || exs.size() == 0) {
			exs = this.insert(rowData, config, null);
			if (exs != null && exs.size() > 0) {
				exs = this.processExceptions(rowData, config, exs);
			}
		} else {
			exs = this.processExceptions(rowData, config, exs);
		}
		// afterProcess sees every row, whether it succeeded or not, and the list it returns
		// decides the result.
		exs = afterProcess(rowData, config, exs);
		if (exs != null && exs.size() > 0) {
			result.setSuccessed(false);
			result.setExceptions(exs);
		}
		return result;
	}

	/**
	 * Errors are gathered in a fixed order: database field checks, then the config's table
	 * checkRules, then each column's checkRules. Every check runs even after a failure, so one row
	 * can report several errors.
	 */
	@Override
	public List<RowDataImporterException> valid(RowData rowData, ImportFileConfig config) throws Exception {
		JSONObject jsonConfig = config.getConfig();
		List<RowDataImporterException> invalidResults = new ArrayList<RowDataImporterException>();
		JSONArray columnConfigs = jsonConfig.optJSONArray("columnConfigs");
		// 校验数据库字段
		invalidResults.addAll(this.validDbField(rowData, config));
		// 校验表规则
		int rl;
		int clen;
		JSONArray rowCheckRules = jsonConfig.optJSONArray("checkRules");
		// rl is assigned inside the condition and reused below for each column's rule count.
		if (rowCheckRules != null && (rl = rowCheckRules.length()) > 0) {
			for (int i = 0; i < rl; i++) {
				JSONObject ruleConfig = rowCheckRules.optJSONObject(i);
				RuleValidatorResult ruleResult = config.getRuleValidator().valid(ruleConfig, rowData, config);
				if (!ruleResult.isSuccessed()) {
					invalidResults.add(createCheckRulesException(ruleResult, new JSONObject(ruleConfig), ImporterErroCode.CHECKRULES_FAILED));
				}
			}
		}
		// 校验列规则
		if (columnConfigs != null && (clen = columnConfigs.length()) > 0)
			for (int ci = 0; ci < clen; ci++) {
				JSONObject colConfig = columnConfigs.optJSONObject(ci);
				if (colConfig == null) {
					continue;
				}
				JSONArray colCheckRules = colConfig.optJSONArray("checkRules");
				if (colCheckRules == null || (rl = colCheckRules.length()) <= 0) {
					continue;
				}
				for (int i = 0; i < rl; i++) {
					// Each column rule gets excelColumn, fieldName and the whole column config, so
					// the error info built from it names the column when getErrorMessage formats
					// the log.
					JSONObject ruleConfig = new JSONObject(colCheckRules.optJSONObject(i));
					ruleConfig.put("excelColumn", colConfig.optString("excelColumn"));
					ruleConfig.put("fieldName", colConfig.optString("fieldName"));
					ruleConfig.put("columnConfig", colConfig);
					RuleValidatorResult ruleResult = config.getRuleValidator().valid(ruleConfig, rowData, config);
					if (ruleResult != null && !ruleResult.isSuccessed()) {
						invalidResults.add(createCheckRulesException(ruleResult, ruleConfig, ImporterErroCode.COLUMN_CHECKRULES_FAILED));
					}
				}
			}
		// An empty list becomes null, which process and processExceptions treat as no errors.
		if (invalidResults.size() == 0) {
			return null;
		}
		return invalidResults;
	}

	/**
	 * The validator's own error code wins. The default is used only when the validator gives none:
	 * CHECKRULES_FAILED for table rules, COLUMN_CHECKRULES_FAILED for column rules. The message
	 * goes under the key that getErrorMessage and getSimpleErrorMessage read.
	 */
	private RowDataImporterException createCheckRulesException(RuleValidatorResult ruleResult, JSONObject ruleConfig, Enum defaultErroCode) {
		if (!ruleResult.isSuccessed()) {
			RowDataImporterException r = new RowDataImporterException();
			Enum erroCode = ruleResult.getErroCode();
			if (erroCode == null) {
				erroCode = defaultErroCode;
			}
			r.setErroCode(erroCode);
			r.setErroInfo(ruleConfig);
			r.getErroInfo().put("message", ruleResult.getErrorMessage());
			return r;
		}
		return null;
	}

	/**
	 * Checks each column's cell against its declared type, size and nullability. An empty value on
	 * a column whose isNullable is false gives DATABASE_FIELD_CANNOT_BE_NULL; empty values skip
	 * every other check. Returns an empty list, not null, when all checks pass.
	 */
	private List<RowDataImporterException> validDbField(RowData rowData, ImportFileConfig config) {
		JSONObject jsonConfig = config.getConfig();
		List<RowDataImporterException> invalidResults = new ArrayList<RowDataImporterException>();
		JSONArray columnConfigs = jsonConfig.optJSONArray("columnConfigs");
		// 校验字段类型、长度等
		if (columnConfigs != null) {
			int clen = columnConfigs.length();
			for (int ci = 0; ci < clen; ci++) {
				JSONObject colConfig = columnConfigs.optJSONObject(ci);
				String type = colConfig.optString("type", "STRING");
				// type defaults to STRING; a name that is no ValueType constant makes Enum.valueOf
				// throw, which ends validation of the row with an exception.
				ValueType vType = Enum.valueOf(ValueType.class, type);
				// Messages label the column by excelColumnAlis, else excelColumn, else fieldName.
				String colAliasName = colConfig.optString("excelColumnAlis");
				if (StringUtil.isNullOrEmpty(colAliasName)) {
					colAliasName = colConfig.optString("excelColumn", colConfig.optString("fieldName"));
				}
				String cellValue = rowData.getCell(colConfig);
				// -1 means no limit; size, counted in chars, is checked instead of byteSize
				// whenever both are set.
				int len = colConfig.optInt("size", -1);
				int byteLen = colConfig.optInt("byteSize", -1);
				String charset = colConfig.optString("charset", "");
				boolean nullable = colConfig.optBoolean("isNullable", true);
				if (nullable == false) {
					if (StringUtil.isNullOrEmpty(cellValue)) {
						RowDataImporterException r = new RowDataImporterException();
						r.setErroCode(ImporterErroCode.DATABASE_FIELD_CANNOT_BE_NULL);
						r.setErroInfo(new JSONObject(colConfig));
						r.getErroInfo().put("message", "'" + colAliasName + "'" + StringUtil.getLanguageValue("Columnvaluesarenotallowedtobeempty"));
						invalidResults.add(r);
					}
				}
				if (!StringUtil.isNullOrEmpty(cellValue)) {
					boolean typeMatched = true;
					String typeErro = StringUtil.getLanguageValue("Datatypemismatch");
					switch (vType) {
					case DATETIME:
					case DATE: {
						// A configured format is used as is. Without one, a numeric value counts
						// as an Excel day serial, and only text that is not a number is matched
						// against optionalDateFormats.
						String format = colConfig.optString("dateFormart");
						// A format found in an earlier row holds for that row only
						if (colConfig.optBoolean("dateFormartDetected")) {
							format = "";
							colConfig.put("dateFormart", format);
						}
						if (StringUtil.isNullOrEmpty(format)) {
							try {
								// For example 45000 parses as a double and converts as an Excel
								// date; format stays empty, so the parse below is skipped.
								double day = Double.parseDouble(cellValue);
								HSSFDateUtil.getJavaDate(day);
							} catch (Exception e) {
								if (StringUtil.isNullOrEmpty(format)) {
									// A config that sets optionalDateFormats to an empty string
									// falls back to yyyy-MM-dd HH:mm; a missing key uses the
									// built-in list.
									String optDateF = jsonConfig.optString("optionalDateFormats",
											"yyyy-M-d,yyyy-M-d H:m,yyyy-M-d H:m:s,yyyy-M-d H," + "yyyy/M/d,yyyy/M/d H:m,yyyy/M/d H:m:s,yyyy/M/d H," + "yyyy.M.d,yyyy.M.d H:m,yyyy.M.d H:m:s,yyyy.M.d H");
									if (StringUtil.isNullOrEmpty(optDateF)) {
										format = "yyyy-MM-dd HH:mm";
									} else {
										// When no listed format fits, the error message lists
										// every format tried. A found format is stored on the
										// column config with dateFormartDetected, which the next
										// row clears.
										format = DAQUtil.getDateFormat(cellValue, optDateF.split(","));
										if (StringUtil.isNullOrEmpty(format)) {
											typeMatched = false;
											typeErro = StringUtil.getLanguageValue("Datedoesnotconformtoanyofthefollowingformats") + optDateF;
										} else {
											colConfig.put("dateFormart", format);
											colConfig.put("dateFormartDetected", true);
										}
									}
								}
							}
						}
						// SimpleDateFormat is lenient by default and parse needs only a leading
						// part of the text to match, so a valid date followed by extra characters
						// passes.
						if (!StringUtil.isNullOrEmpty(format)) {
							SimpleDateFormat sdf = new SimpleDateFormat(format);
							try {
								sdf.parse(cellValue);
							} catch (Exception e) {
								typeMatched = false;
								typeErro = StringUtil.getLanguageValue("Datedoesnotconformtotheformat") + format;
							}
						}
						break;
					}
					// Integer.valueOf accepts only whole numbers in int range: 3.0 fails, and
					// 2147483648 fails here though it passes the LONG check.
					case INTEGER:
						try {
							Integer.valueOf(cellValue);
						} catch (Exception e) {
							typeMatched = false;
							typeErro = StringUtil.getLanguageValue("Dataisnotaninteger");
							LOG.error(cellValue + typeErro);
						}
						break;
					case DOUBLE:
						try {
							Double.valueOf(cellValue);
						} catch (Exception e) {
							typeMatched = false;
							typeErro = StringUtil.getLanguageValue("Dataisnotfloatingpoint");
							LOG.error(cellValue + typeErro);
						}
						break;
					case LONG:
						try {
							Long.valueOf(cellValue);
						} catch (Exception e) {
							typeMatched = false;
							typeErro = StringUtil.getLanguageValue("Dataisnotalonginteger");
							LOG.error(cellValue + typeErro);
						}
						break;
					case STRING: {
						String lenErro = "";
						// Example: size 5 and value abcdefghijkl (12 chars) fail; the message
						// shows abcdefghij... and the limit 5.
						if (len > 0) {
							if (cellValue.length() > len) {
								String simpleStr = cellValue;
								if (cellValue.length() > 10)
									simpleStr = cellValue.substring(0, 10) + "...";
								lenErro = "'" + colAliasName + "'" + StringUtil.getLanguageValue("Columnvalues") + "'" + simpleStr + "'"
										+ StringUtil.getLanguageValue("Characterlengthexceeding") + len;
							}
						} else if (byteLen > 0) {
							int blen = 0;
							// With no charset, or an unsupported one, bytes are counted in the
							// platform default charset, so the same text can count differently on
							// different machines.
							if ("".equals(charset)) {
								blen = cellValue.getBytes().length;
							} else {
								try {
									blen = cellValue.getBytes(charset).length;
								} catch (UnsupportedEncodingException e) {
									LOG.error("getBytes(\"" + charset + "\")", e);
									blen = cellValue.getBytes().length;
								}
							}
							if (blen > byteLen) {
								String simpleStr = cellValue;
								if (cellValue.length() > 10)
									simpleStr = cellValue.substring(0, 10) + "...";
								lenErro = "'" + colAliasName + "'" + StringUtil.getLanguageValue("Columnvalues") + "'" + simpleStr + "'"
										+ StringUtil.getLanguageValue("Characterlengthexceeding") + byteLen;
							}
						}
						// Length errors are added here under their own code; typeMatched stays
						// true for strings, so no type-mismatch error follows.
						if (!"".equals(lenErro)) {
							RowDataImporterException r = new RowDataImporterException();
							r.setErroCode(ImporterErroCode.DATABASE_FIELD_SIZE_OVERFLOW);
							r.setErroInfo(new JSONObject(colConfig));
							r.getErroInfo().put("message", lenErro);
							invalidResults.add(r);
						}
					}
						break;
					default:
						break;
					}
					if (!typeMatched) {
						RowDataImporterException r = new RowDataImporterException();
						r.setErroCode(ImporterErroCode.DATABASE_FIELD_TYPE_NOT_MATCH);
						r.setErroInfo(new JSONObject(colConfig));
						r.getErroInfo().put("message", "'" + colAliasName + "'" + StringUtil.getLanguageValue("Columnof") + typeErro);
						invalidResults.add(r);
					}
				}
			}
		}
		return invalidResults;
	}

	/**
	 * Only a lone primary-key failure under primaryKeyRule update becomes an update; the update's
	 * own errors then replace the list, and none means success with no log entry. Any errors that
	 * remain are logged once for the row and returned.
	 */
	@Override
	public List<RowDataImporterException> processExceptions(RowData rowData, ImportFileConfig config, List<RowDataImporterException> exs) throws Exception {
		if (exs != null && exs.size() != 0) {
			JSONObject configObj = config.getConfig();
			String primaryKeyRule = configObj.optString("primaryKeyRule");
			RowDataImporterException firsEx = exs.get(0);
			if (exs.size() == 1 && ImporterErroCode.CHECKRULES_PRIMARY_FAILED.equals(firsEx.getErroCode()) && "update".equals(primaryKeyRule)) {
				String primaryKey = firsEx.getErroInfo().optString("fieldName");
				exs = this.update(rowData, primaryKey, config);
			}
			if (exs == null || exs.size() == 0) {
				return null;
			}
			if ("update".equals(primaryKeyRule)) {
				for (RowDataImporterException error : exs) {
					if (ImporterErroCode.CHECKRULES_PRIMARY_FAILED.equals(error.getErroCode())) {
						// Only the first primary-key error is dropped. The break also stops the
						// loop over the list just changed, which would otherwise throw
						// ConcurrentModificationException.
						exs.remove(error);
						break;
					}
				}
			}
			addOperationLog(rowData, config, exs);
			return exs;
		}
		return null;
	}

	/**
	 * Both update and insert hand the row to the config's output data source and turn an empty
	 * error list into null.
	 */
	@Override
	public List<RowDataImporterException> update(RowData rowData, String primaryKeys, ImportFileConfig config) throws Exception {
		if (config == null || config.getConfig() == null) {
			return null;
		}
		List<RowDataImporterException> result = config.getOutputDataSource().update(rowData);
		if (result == null || result.size() == 0) {
			return null;
		}
		return result;
	}

	@Override
	public List<RowDataImporterException> insert(RowData rowData, ImportFileConfig config, List<RowDataImporterException> exs) throws Exception {
		if (config == null || config.getConfig() == null) {
			return null;
		}
		List<RowDataImporterException> result = config.getOutputDataSource().insert(rowData);
		if (result == null || result.size() == 0) {
			return null;
		}
		return result;
	}

	/**
	 * Returns exs unchanged; whatever it returns decides whether process marks the row failed.
	 */
	@Override
	public List<RowDataImporterException> afterProcess(RowData rowData, ImportFileConfig config, List<RowDataImporterException> exs) throws Exception {
		return exs;
	}

	/**
	 * Formats errors as a JSON array of objects with excelColumn, message and erroCode; errors
	 * without info carry only erroCode.
	 */
	protected String getErrorMessage(List<RowDataImporterException> exs, RowData rowData, ImportFileConfig config) {
		if (exs == null || exs.size() == 0) {
			return null;
		}
		JSONArray erroInfos = new JSONArray();
		for (RowDataImporterException ex : exs) {
			Enum erroC = ex.getErroCode();
			JSONObject erroConfig = ex.getErroInfo();
			JSONObject erroInfo = new JSONObject();
			if (erroConfig != null) {
				String excelColumn = erroConfig.optString("excelColumn");
				// An error naming no Excel column is mapped from its comma-separated fieldName
				// through the column configs: fieldName ID,CODE with columns A and C gives A,C.
				// Fields with no column config or no excelColumn are skipped.
				if (StringUtil.isNullOrEmpty(excelColumn)) {
					excelColumn = "";
					String fieldName = erroConfig.optString("fieldName");
					String[] fieldNames = fieldName.split(",");
					for (String fi : fieldNames) {
						JSONObject colConfig = config.getColumnConfigByDbFieldName(fi);
						if (colConfig == null) {
							continue;
						}
						String ei = colConfig.optString("excelColumn");
						if (!StringUtil.isNullOrEmpty(ei)) {
							if (!excelColumn.equals(""))
								excelColumn += ",";
							excelColumn += ei;
						}
					}
				}
				erroInfo.put("excelColumn", excelColumn);
				erroInfo.put("message", erroConfig.optString("message"));
			}
			erroInfo.put("erroCode", erroC.toString());
			erroInfos.put(erroInfo);
		}
		return erroInfos.toString();
	}

	/**
	 * Joins each error's message with a trailing semicolon, so two errors give m1;m2; and errors
	 * without info add nothing.
	 */
	public String getSimpleErrorMessage(List<RowDataImporterException> exs, RowData rowData, ImportFileConfig config) {
		if (exs == null || exs.size() == 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (RowDataImporterException ex : exs) {
			JSONObject erroConfig = ex.getErroInfo();
			if (erroConfig != null) {
				sb.append(erroConfig.optString("message") + ";");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes one ImportLog through ImportLogDAO; processExceptions calls it once for each row that
	 * keeps errors.
	 */
	@Override
	public void addOperationLog(RowData rowData, ImportFileConfig config, List<RowDataImporterException> exs) {
		JSONObject configObj = config.getConfig();
		ImportLog il = new ImportLog();
		// The user id stays unset when no current user is known.
		IUser cUser = DataAcquisitionModule.getInstance().getUserManagerModule().getCurrentUser();
		if (cUser != null) {
			il.setUserId(cUser.getId());
		}
		il.setImportTime(config.getImportTime());
		il.setConfigId(configObj.optString("configId"));
		il.setFileName(configObj.optString("fileName"));
		il.setSheetName(rowData.getSheetName());
		il.setRowNum(rowData.getRowNum());
		il.setId(UUIDGenerator.generate());
		il.setRowContent(rowData.toString());
		// The error column holds the JSON array from getErrorMessage, and the full config is
		// stored beside it.
		il.setErroInfo(getErrorMessage(exs, rowData, config));
		il.setImportConfig(config.getConfig().toString());
		ImportLogDAO.getInstance().save(il);
	}

}
