/*
 * Copies report ids out of the JSON in each import config's extendInfos into the dedicated
 * ssReportId column. It loads every ImportConfig, parses the JSON and saves, one by one, only
 * configs whose templateType is SSREPORTTEMPLATE and that carry an ssreportId key. It returns true
 * whatever it finds.
 */
package quararix.daq.postupgrade;

import java.util.List;

import quararix.composite.postupgrade.BasePostTask;
import quararix.daq.repository.DataAcquisitionDAOFactory;
import quararix.daq.repository.ImportConfig;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

@SuppressWarnings("unused")
public class PostTask_New extends BasePostTask {
    @Override
    public boolean doUpgrade() {

        List<ImportConfig> configs = DataAcquisitionDAOFactory.getImportConfigDAO().findAll();
        for (ImportConfig conf : configs) {
            JSONObject extendJSON = StringUtil.isNullOrEmpty(conf.getExtendInfos()) ? new JSONObject() : JSONObject.fromString(conf.getExtendInfos());
            // Example: {"templateType":"SSREPORTTEMPLATE","ssreportId":"r1"} sets ssReportId to r1
            // and saves the config. A null or empty extendInfos parses to an empty object and is
            // skipped.
            if ("SSREPORTTEMPLATE".equals(extendJSON.optString("templateType")) && extendJSON.has("ssreportId")) {
                String ssReportId = extendJSON.optString("ssreportId");
                conf.setSsReportId(ssReportId);
                DataAcquisitionDAOFactory.getImportConfigDAO().save(conf);
            }
        }

        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.1";
    }
}
