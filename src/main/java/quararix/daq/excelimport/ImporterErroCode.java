/*
 * Lists error codes for import config checks, field validation, database insert and update
 * failures, and rule checks.
 */
package quararix.daq.excelimport;

public enum ImporterErroCode {

	//导入配置非空验证
	IMPORTCONFIG_DATASOURCEID_CANNOT_BE_NULL,
	
	/**值非空验证*/
	DATABASE_FIELD_CANNOT_BE_NULL,
	/**长度验证*/
	DATABASE_FIELD_SIZE_OVERFLOW,
	/**类型一致性验证*/
	DATABASE_FIELD_TYPE_NOT_MATCH,
	
	DATABASE_INSERT_ERRO,
	DATABASE_GETSQLSTATEMENT_ERRO,
	
	DATABASE_UPDATE_ERRO,
	DATABASE_UPDATE_GETSQLSTATEMENT_ERRO,
	/**缺少更新SQL*/
	DATABASE_UPDATE_SQL_MISSING_ERRO,
	/**校验规则失败*/
	CHECKRULES_FAILED,
	/**主键校验不通过*/
	CHECKRULES_PRIMARY_FAILED,

	/**每列的校验规则失败*/
	COLUMN_CHECKRULES_FAILED;
	
	/**
	 * Returns the constant's name, e.g. CHECKRULES_FAILED, so a code prints as its identifier.
	 */
	public String toString() {
	return this.name();
    }
}
