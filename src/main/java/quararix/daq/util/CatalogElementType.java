package quararix.daq.util;

/**
 * 数据采集模块的目录树资源类型
 */
public enum CatalogElementType {
	DAQ,
	DAQ_IMPORTCONFIGS,
	DAQ_IMPORTCONFIG,
	DAQ_VALUE_LIST_SETTINGS,
	DAQ_VALUE_LIST_SETTING
}
