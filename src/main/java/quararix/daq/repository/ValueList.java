package quararix.daq.repository;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.repository.DataSource;
import quararix.freequery.util.ParamExprType;
import quararix.repository.IEditableResource;

/**
 * 取值范围设置（t_daq_valuelist）：固定值列表或在数据源上执行的SQL
 */
@Entity
@Table(name = "t_daq_valuelist")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
public class ValueList implements IEditableResource {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String alias;
    private String desc;
    private ParamExprType valueType;
    private String value;
    private DataSource dataSource;
    private String valueDefine;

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

    @Enumerated(EnumType.STRING)
    @Column(name = "c_valuetype")
    public ParamExprType getValueType() {
        return valueType;
    }
    public void setValueType(ParamExprType valueType) {
        this.valueType = valueType;
    }

    @Type(type="quararix.repository.StringClobType")
    @Column(name = "c_value")
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    @ManyToOne
    @JoinColumn(name = "c_datasrcid")
    public DataSource getDataSource() {
        return dataSource;
    }
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Column(name = "c_valuedefine")
    public String getValueDefine() {
        return valueDefine;
    }
    public void setValueDefine(String valueDefine) {
        this.valueDefine = valueDefine;
    }
}
