/*
 * Hibernate entity for one row of t_daq_import_config, describing how an import file is read:
 * column rules in config, an optional template file, free-form JSON in extendInfos and a linked
 * ssReportId. The mapping annotations sit on the getters, so Hibernate reads and writes through
 * them, and the fallback in getAlias and the rewrite in getConfig shape what is persisted. The
 * template is kept as a JSON string in templateConfig, written by setTemplate and read back by
 * getTemplate. Instances are cached in the read-write POJO region.
 */
package quararix.daq.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IEditableResource;
import quararix.util.StringUtil;

import java.util.Base64;

/**
 * 定义了导入配置信息
 * （Excel文件每列数据的信息）
 */
@Entity
@Table(name = "t_daq_import_config")
@NamedQueries({
        // Matches configs whose ssReportId equals the single positional parameter, which
        // ImportConfigDAO.findBySSReportId binds.
        @NamedQuery(name = "ImportConfig.getBySSReportId", query = "from ImportConfig t where t.ssReportId = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class ImportConfig implements IEditableResource {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String alias;
    private String desc;
    private String fileType;
    private String config;
    private String templateConfig;
    private String extendInfos;
    private String ssReportId;


    @Id
    @Column(name = "c_id")
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "c_name")
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "c_alias")
    public String getAlias() {
        // Falls back to the name only when alias is null, not when it is empty; for example, alias
        // null and name Sales gives Sales.
        if (alias == null) {
            return getName();
        }
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Column(name = "c_desc")
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Column(name = "c_filetype")
    public String getFileType() {
        return fileType;
    }
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_config")
    /**
     * 以JSONArray表达的配置转换为{"rules": [...]}形式
     */
    public String getConfig() {
        // Legacy configs stored a bare JSON array, which is wrapped and written back into the
        // field, so [{...}] becomes {"rules":[{...}]} and later calls return the object form
        // directly. Null, empty and object-form values pass through unchanged.
        if (!StringUtil.isNullOrEmpty(config)) {
            if (config.startsWith("[")) {
                JSONArray configA = JSONArray.fromString(config);
                JSONObject newConfig = new JSONObject();
                newConfig.put("rules", configA);
                config = newConfig.toString();
            }
        }
        return config;
    }
    public void setConfig(String config) {
        this.config = config;
    }

    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_templatefile")
    /**
     * 保存了客户端自定义模板文件
     */
    public String getTemplateConfig() {
        return templateConfig;
    }
    public void setTemplateConfig(String config) {
        this.templateConfig = config;
    }
    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_extendinfos")
    public String getExtendInfos() {
        return extendInfos;
    }

    public void setExtendInfos(String extendInfos) {
        this.extendInfos = extendInfos;
    }

    /**
     * 获取导入模板文件
     * @return Object[]{content, fileName, fileSize}
     */
    @Transient
    public Object[] getTemplate(){
        // A null or empty templateConfig means no template, so callers get null rather than an
        // array.
        if (StringUtil.isNullOrEmpty(this.templateConfig)) {
            return null;
        }
        // The MIME decoder matches the MIME encoder in setTemplate, which breaks long Base64
        // output into lines.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        try {
            JSONObject obj = JSONObject.fromString(templateConfig);
            String base64Content = obj.getString("base64Content");
            String fileName = obj.getString("fileName");
            // fileSize comes from the stored JSON, not from the length of the decoded bytes.
            long fileSize = obj.getLong("fileSize");
            byte[] content = decoder.decode(base64Content);
            return new Object[]{content, fileName, fileSize};
        } catch (IllegalArgumentException e) {
            // Only Base64 decoding failures are wrapped here, as an unchecked QuararixException.
            throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR, e);
        }
    }

    /**
     * 设置导入模板文件
     * @param content 文件内容，为空时清除模板
     * @param fileName 文件名
     * @param fileSize 文件长度
     */
    public void setTemplate(byte[] content, String fileName, long fileSize) {
        // Null or empty content clears the stored template, and fileName and fileSize are then
        // ignored.
        if (content == null || content.length == 0) {
            this.setTemplateConfig(null);
            return;
        }
        Base64.Encoder encoder = Base64.getMimeEncoder();
        String base64Content = encoder.encodeToString(content);
        JSONObject obj = new JSONObject();
        obj.put("fileName", fileName);
        obj.put("fileSize", fileSize);
        obj.put("base64Content", base64Content);
        this.setTemplateConfig(obj.toString());
    }

    @Column(name = "c_ssreportid")
    public String getSsReportId() {
        return ssReportId;
    }

    public void setSsReportId(String ssReportId) {
        this.ssReportId = ssReportId;
    }
}
