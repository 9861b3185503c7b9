/*
 * Checks the import file name, rewrites cell-bound column settings when needed, and then hands the
 * file and configs to the default Excel importer. executeImport validates the name and calls
 * processImportFileConfig. That step scans every config's columnConfigs against the start row from
 * getStartRow. If any BindingCell column qualifies, it runs one BindingCellDataProcessor pass over
 * all configs before the importer starts.
 */
package quararix.daq.excelimport;

import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

public final class ImporterFactory {

    private ImporterFactory() {
    }

    public static ImporterResult executeImport(String fileName, List<ImportFileConfig> configs) throws Exception {
        if (StringUtil.isNullOrEmpty(fileName)) {
            throw new Exception("ImporterFactory.getImporter"
                    + StringUtil.getLanguageValue("Thereceivedimportdatafilenamecannotbeempty"));
        }
        // Only a name with no dot at all fails; a name such as ".xlsx" gives index 0 and passes.
        int suffixIndex = fileName.lastIndexOf(".");
        if (suffixIndex < 0) {
            throw new Exception("ImporterFactory.getImporter"
                    + StringUtil.getLanguageValue("Receivedimportdatafilenamecannotbewithoutsuffix"));
        }
        // 处理 绑定字段是UI 的
        // 如果需要则转化成数据库绑定
        processImportFileConfig(fileName, configs);

        // Excel 导入器
        IExcelImporter importer = new DefaultExcelImport(configs);
        return importer.process(fileName);
    }

    private static void processImportFileConfig(String fileName, List<ImportFileConfig> configs)
            throws Exception {
        boolean processBindingCell = false;
        for (ImportFileConfig ifc : configs) {
            JSONObject config = ifc.getConfig();
            JSONArray columnConfigs = config.optJSONArray("columnConfigs");
            int startRow = getStartRow(ifc);
            for (int i = 0; columnConfigs != null && i < columnConfigs.length(); i++) {
                JSONObject colConfig = columnConfigs.optJSONObject(i);
                String bindingType = colConfig.optString("bindingType");
                if ("BindingCell".equalsIgnoreCase(bindingType)) {
                    int bindRow = colConfig.optInt("excelRow", -1);
                    // A BindingCell column qualifies when its excelRow lies below the data start
                    // row, or, when no numeric start row is set, in every case. For example, start
                    // row 3 with excelRow 5 qualifies, while a missing excelRow (-1) qualifies
                    // only when the start row is also -1.
                    if (bindRow > startRow || startRow < 0) {
                        processBindingCell = true;
                    }
                }
            }
        }
        if (processBindingCell) {
            // 根据excelCol bindingIndex单元格值处理成excelRow ，excelCol
            BindingCellDataProcessor bcd = new BindingCellDataProcessor(configs);
            bcd.process(fileName);
        }
    }

    // 获取配置的数据起始行
    private static int getStartRow(ImportFileConfig config) {
        int defaultValue = -1;
        JSONObject startRowConfig = config.getConfig().optJSONObject("startRowConfig");
        String type = startRowConfig == null ? "" : startRowConfig.optString("type");
        if ("num".equals(type)) {
            int mrowNum = startRowConfig.optInt("rowNum", -1);
            if (mrowNum == -1) {
                return defaultValue;
            } else {
                return mrowNum;
            }
        }
        return defaultValue;
    }
}
