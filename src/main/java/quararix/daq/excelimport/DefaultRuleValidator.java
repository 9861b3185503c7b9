/*
 * Checks one row of imported spreadsheet data against one configured rule. valid reads the rule's
 * type and passes the rule, the row and the import config to a matching check; unknown types pass.
 * The primary and column_data_exists checks share one routine. It builds a query against the
 * import table from the rule's comma-separated fieldName and fails when a row with the same values
 * is already stored. The between, value_list, length and regular_expression checks read the cell
 * by fieldName and treat an empty cell as passing, while date does not. Each check returns a
 * RuleValidatorResult carrying a success flag and a localized message.
 */
package quararix.daq.excelimport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.daq.DAQUtil;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 默认的规则验证器 主要用来验证basicimport格式配置文件里默认支持的一些规则
 */
public class DefaultRuleValidator implements IRuleValidator
{
	private static final Logger LOG = Logger.getLogger(DefaultRuleValidator.class);

	/**
	 * Dispatches on the rule's type string, and each helper re-checks that type itself. A helper
	 * called with a different type therefore returns a no-argument RuleValidatorResult. A missing
	 * or unrecognised type falls through to a passing result with a null message.
	 */
	@Override
	public RuleValidatorResult valid(JSONObject ruleConfig, RowData rowData, ImportFileConfig config) throws Exception
	{
		String type  = ruleConfig.optString("type");
		
		boolean result = true;
		
		if("primary".equals(type))
			return primaryValid(ruleConfig,rowData,config);
		else if("column_data_exists".equals(type))
			return columnDataExistsValid(ruleConfig,rowData,config);
		else if("between".equals(type))
			return betweenValid(ruleConfig,rowData,config);
		else if("value_list".equals(type))
			return valueListValid(ruleConfig,rowData,config);
		else if("date".equals(type))
			return dateValid(ruleConfig,rowData,config);
		else if("length".equals(type))
			return lengthValid(ruleConfig,rowData,config);
		else if("regular_expression".equals(type))
			return regularExpressionValid(ruleConfig,rowData,config);
		return new RuleValidatorResult(result,null);
	}

	private RuleValidatorResult primaryValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config) throws Exception
	{
		//无法识别的类型
		if(!"primary".equals(ruleConfig.optString("type")))
			return new RuleValidatorResult();
		
		// The primary rule shares the duplicate query with column_data_exists. A duplicate gets
		// CHECKRULES_PRIMARY_FAILED only when the result carries no error code yet, which is how
		// primary is reported apart from column_data_exists.
		RuleValidatorResult result = columnDataExists(ruleConfig,rowData,config);
		if(!result.isSuccessed() && result.getErroCode()==null)
			result.setErroCode(ImporterErroCode.CHECKRULES_PRIMARY_FAILED);
		return result;
	}
	
	private RuleValidatorResult columnDataExistsValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config) throws Exception
	{
		//无法识别的类型
		if(!"column_data_exists".equals(ruleConfig.optString("type")))
			return new RuleValidatorResult();
		
		return columnDataExists(ruleConfig,rowData,config);
	}
	
	/**
	 * 检查规则里fieldName配置的列(逗号分隔)的值组合在数据库中是否已存在
	 * @param ruleConfig 规则配置
	 * @param rowData 当前行数据
	 * @param config 导入配置
	 * @return 已存在时验证失败
	 * @throws Exception 
	 */
	private RuleValidatorResult columnDataExists(JSONObject ruleConfig,RowData rowData, ImportFileConfig config) throws Exception
	{
		boolean successed  = true ;
		String errorMessage = "";
		
		String columnName = ruleConfig.optString("fieldName");
		if(!StringUtil.isNullOrEmpty(columnName))
		{
			String[] columnNames = columnName.split(",");
			StringBuffer sb = new StringBuffer();
			// Only the first column is selected, since only the existence of a row matters. For
			// fieldName "CODE,ORG" and table T the text becomes "select CODE from T t where CODE =
			// ? and ORG = ? ".
			sb.append("select "+columnNames[0]);
			sb.append(" from "+config.getTableName()+" t ");
			sb.append("where ");
			
			int clen = columnNames.length;
			for(int i=0 ; i<clen ; i++)
			{
				if(i > 0) sb.append(" and ");
				sb.append(columnNames[i]+" = ? ");
			}
			
			Connection conn = config.getConn();
			PreparedStatement selectStatement = null;
			try
			{
				selectStatement = conn.prepareStatement(sb.toString());
				
				// Parameters are bound in the same order as the where clause, so index i+1 matches
				// the i-th column name.
				for(int i=0 ;i<columnNames.length ; i++)
				{
					String colName = columnNames[i];
					
					JSONObject colConfig = config.getColumnConfigByDbFieldName(colName);
					
					Object cellV = null;
					
					// Every listed column must be mapped in the import configuration. An unmapped
					// one aborts the whole check with an exception rather than a failed result.
					if(colConfig==null)
						throw new Exception(StringUtil.getLanguageValue("Datarepeatedjudgmentcolumn")+"'"+colName+"'"+StringUtil.getLanguageValue("Comma")+StringUtil.getLanguageValue("Doesnotexistintheconfigurationmap"));
					cellV = rowData.getObjectCell(colConfig);
					
					// A null cell is bound with setNull, which needs a SQL type. That type is the
					// column's sqlType if configured, otherwise one derived from its value type,
					// which defaults to STRING. Enum.valueOf throws for a type name not in
					// ValueType.
					if(cellV==null && colConfig!=null)
					{
						String type = colConfig.optString("type", "STRING");
						ValueType vType = Enum.valueOf(ValueType.class, type);
						int sqlType = colConfig.optInt("sqlType", -1);
						if(sqlType == -1) 
							sqlType = DAQUtil.valueTypeToSqlType(vType);
						selectStatement.setNull(i + 1, sqlType);
					}
					else
					{
						selectStatement.setObject(i + 1, cellV);
					}
				}
				
				ResultSet rs = selectStatement.executeQuery();
				boolean exists = false;
				// Any returned row means the value combination is already stored, which makes the
				// check fail.
				if(rs != null && rs.next())
					exists = true;
				rs.close();
				selectStatement.close();
				
				successed = !exists;
				if(!successed)
					errorMessage = StringUtil.getLanguageValue("Databasealreadyexistsinthelineofdata");
			}
			catch(Exception e)
			{
				// The statement is closed before rethrowing so a failed check does not leave it
				// open; the exception reaches the caller unchanged.
				LOG.error("DefaultRuleValidator valid primary/column_data_exists rule,sql:"+sb.toString(),e);
				
				if(selectStatement != null)
					try {selectStatement.close();} catch (SQLException e1) {LOG.error("DefaultRuleValidator colse statement erro:", e1);}
				
				throw e;
			}
		}
		else
		{
			// With no fieldName the query is skipped and the check passes with an empty message.
			LOG.debug("primart/column_data_exists rule's fieldName is empty");
		}
		
		return new RuleValidatorResult(successed,errorMessage);
	}

	private RuleValidatorResult betweenValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config)
	{
		//无法识别的类型
		if(!"between".equals(ruleConfig.optString("type"))) return new RuleValidatorResult();
		//验证结果
		boolean successed  = true ;
		String errorMessage = "";
		
		// Both bounds are optional, and an empty minValue or maxValue skips that side of the
		// comparison.
		String startV = ruleConfig.optString("minValue");
		String endV = ruleConfig.optString("maxValue");
    	// The messages hold a localized placeholder in braces, which is replaced by the cell value
    	// once the check fails. With maxValue 100 and cell 150 the final message is "150>100".
    	String minErroMessage =  "{"+StringUtil.getLanguageValue("Value1")+"}<" + startV;
    	String maxErroMessage =  "{"+StringUtil.getLanguageValue("Value1")+"}>" + endV;
    	
    	String fieldName = ruleConfig.optString("fieldName");
		JSONObject colConfig = config.getColumnConfigByDbFieldName(fieldName);
		String cellValue = rowData.getCell(fieldName,true);
    	
		// Without a column configuration, or with an empty type, no comparison runs and the rule
		// passes.
		if(colConfig!=null)
		{
			String typeS = colConfig.optString("type");
			if(!StringUtil.isNullOrEmpty(typeS))
			{
				ValueType vType = Enum.valueOf(ValueType.class, typeS);
				switch (vType)
				{
					case INTEGER:
			    	case DOUBLE:
			    	case LONG:
			    	{
			    		if(StringUtil.isNullOrEmpty(cellValue)) break;
			    		// Numeric columns compare as doubles, so 9 < 10 holds. parseDouble throws
			    		// NumberFormatException for a non-numeric cell or bound, and that
			    		// exception propagates out of valid.
			    		double doubleCellV = Double.parseDouble(cellValue);
			    		if(!StringUtil.isNullOrEmpty(startV) && doubleCellV< Double.parseDouble(startV) ) 
						{
							successed = false;
							errorMessage = minErroMessage;
						}
						if(!StringUtil.isNullOrEmpty(endV) && doubleCellV > Double.parseDouble(endV) ) 
						{
							successed = false;
							// Both bounds can fail only when minValue is above maxValue. In that
							// case the two messages are joined with ';'.
							if(!"".equals(errorMessage)) errorMessage += ";";
							errorMessage += maxErroMessage;
						}
			    	}
			    	break;
		    		default:
		    			// Other types compare lexicographically with String.compareTo, so "9"
		    			// counts as greater than "10".
		    			if(StringUtil.isNullOrEmpty(cellValue)) break;
			    		if(!StringUtil.isNullOrEmpty(startV) && cellValue.compareTo(startV)< 0 ) 
						{
							successed = false;
							errorMessage = minErroMessage;
						}
						if(!StringUtil.isNullOrEmpty(endV) && cellValue.compareTo(endV) > 0 ) 
						{
							successed = false;
							if(!"".equals(errorMessage)) errorMessage += ";";
							errorMessage += maxErroMessage;
						}
						break;
				}
			}
			if(!successed)
				errorMessage = StringUtil.replace(errorMessage, "{"+StringUtil.getLanguageValue("Value1")+"}", cellValue);
		}
		else
			LOG.debug("between rule's excelColumn is emprty or can't find the columnConfig by the excelColumn");
		
				
		return new RuleValidatorResult(successed,errorMessage);
	}
	
	private RuleValidatorResult valueListValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config)
	{
		//无法识别的类型
		if(!"value_list".equals(ruleConfig.optString("type"))) return new RuleValidatorResult();
		
		String fieldName = ruleConfig.optString("fieldName");
		String valueList = ruleConfig.optString("valueList");
		// Unlike the other checks, a missing fieldName or valueList makes the row fail with a
		// fixed English message.
		if(StringUtil.isNullOrEmpty(fieldName) || StringUtil.isNullOrEmpty(valueList))
		{
			LOG.debug("value_list rule's excelColumn or valueList is empty");
			return new RuleValidatorResult(false,"value_list rule's excelColumn or valueList is empty");
		}
		
		//验证结果
		boolean successed  = false ;
		String errorMessage = "";
		
		String cellValue = rowData.getCell(fieldName,true);
		// An empty cell is accepted without consulting the list.
		if(StringUtil.isNullOrEmpty(cellValue))
		{
			successed = true;
		}
		else
		{
			String[] vArray = valueList.split(",");
			for(String v : vArray)
			{
				if(v.equals(cellValue))
				{
					successed = true;
					break;
				}
			}
		}
		
		if(!successed) errorMessage = "'"+cellValue+"'"+StringUtil.getLanguageValue("Notinrange");
		
		return new RuleValidatorResult(successed,errorMessage);
	}
	
	private RuleValidatorResult dateValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config)
	{
		//无法识别的类型
		if(!"date".equals(ruleConfig.optString("type"))) return new RuleValidatorResult();
		String fieldName = ruleConfig.optString("fieldName");
		String formatString = ruleConfig.optString("formatString");
		String cellValue = rowData.getCell(fieldName,true);
		// A missing fieldName or formatString skips the check and returns a no-argument result.
		if(StringUtil.isNullOrEmpty(fieldName) || StringUtil.isNullOrEmpty(formatString))
		{
			LOG.debug("date rule's excelColumn or formatString is empty");
			return new RuleValidatorResult();
		}
		
		//验证结果
		boolean successed  = true ;
		String errorMessage = "";
		SimpleDateFormat sdf = new SimpleDateFormat(formatString);
		Date testDate = null;
		// An empty or null cell is not skipped here: parsing it throws, the exception is logged,
		// and the row fails.
		try
		{
			testDate = sdf.parse(cellValue);
		}
		catch(Exception e)
		{
			LOG.error("date rule:invalid date format",e);
			successed = false;
		}
		
		if(successed)
		{
			// Formatting the parsed date back and comparing it with the cell rejects text that
			// lenient parsing accepts. With pattern yyyy-MM-dd, a February 30 rolls into March and
			// formats differently, so it fails. Trailing text that parse ignores also fails, and
			// so does a single-digit month that formats back with a leading zero.
			if(!sdf.format(testDate).equals(cellValue))
				successed = false;
		}
			
		if(!successed) errorMessage = "'"+cellValue+"'"+StringUtil.getLanguageValue("Dateformatdoesnotconformto")+ formatString;
		
		return new RuleValidatorResult(successed,errorMessage);
	}
	
	private RuleValidatorResult lengthValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config)
	{
		//无法识别的类型
		if(!"length".equals(ruleConfig.optString("type"))) return new RuleValidatorResult();
		//验证结果
		boolean successed  = true ;
		String errorMessage = "";
		
		String fieldName = ruleConfig.optString("fieldName");
		// optInt returns 0 when length is missing, so any non-empty cell then fails.
		int len = ruleConfig.optInt("length");
		String cellValue = rowData.getCell(fieldName,true);
		
		// Length counts Java chars, and an empty cell passes.
		if(!StringUtil.isNullOrEmpty(cellValue))
    	{
    		successed = cellValue.length()<=len;
    	}
		if(!successed) errorMessage = "'"+cellValue+"'"+StringUtil.getLanguageValue("Characterlengthgreaterthan")+ len;
					
		return new RuleValidatorResult(successed,errorMessage);
	}
	
	private RuleValidatorResult regularExpressionValid(JSONObject ruleConfig,RowData rowData, ImportFileConfig config) throws Exception
	{
		//无法识别的类型
		if(!"regular_expression".equals(ruleConfig.optString("type"))) return new RuleValidatorResult();
		
		boolean successed  = true ;
		String fieldName = ruleConfig.optString("fieldName");
		String expression = ruleConfig.optString("expression");
		String desc = ruleConfig.optString("expressionDesc");
		
		if(StringUtil.isNullOrEmpty(fieldName) || StringUtil.isNullOrEmpty(expression))
		{
			LOG.debug("regular_expression rule's excelColumn or expression is empty");
			return new RuleValidatorResult();
		}
		
		String cellValue = rowData.getCell(fieldName,true);
    	// matches() requires the whole cell to match, not just a substring. An empty cell passes
    	// without the expression being compiled.
    	if(!StringUtil.isNullOrEmpty(cellValue))
    	{
    		try
    		{
	    		Pattern pattern = Pattern.compile(expression); 
	    		Matcher matcher = pattern.matcher(cellValue);
	    		successed = matcher!=null && matcher.matches();
    		}
    		catch(Exception e)
    		{
    			LOG.error(StringUtil.getLanguageValue("Regularexpressionexception"),e);
    			// An invalid pattern surfaces as an exception naming the description and the
    			// expression, rather than as a failed row. This only happens when the cell is
    			// non-empty.
    			throw new Exception(StringUtil.getLanguageValue("Usedforverification")+"'"+desc+"'"+StringUtil.getLanguageValue("Regularexpression")+expression+StringUtil.getLanguageValue("Doesnotconformtothespecification"),e);
    		}
    	}
    	
    	//验证结果
    	String errorMessage = "";
    	// Without an expressionDesc, the failure message shows the raw expression instead.
    	if(StringUtil.isNullOrEmpty(desc)) desc = expression;
		if(!successed) errorMessage = "'"+cellValue+"'"+StringUtil.getLanguageValue("Donotmeettherules")+"'"+desc+"'";
		
		return new RuleValidatorResult(successed,errorMessage);
	}
}
