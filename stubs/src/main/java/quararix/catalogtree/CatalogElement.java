// Stand-in for the host platform: a catalog node, a row of t_restree.
package quararix.catalogtree;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "t_restree")
public class CatalogElement implements ICatalogElement {
	private String id;
	private String name;
	private String alias;
	private String parentId;
	private String type;
	private Integer order;
	private String perm;
	private String desc;
	private Date created;
	private Date lastModified;

	@Id
	@Column(name = "c_resid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_resalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_pid")
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "c_restype")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_order")
	public Integer getSortOrder() {
		return order;
	}

	public void setSortOrder(Integer order) {
		this.order = order;
	}

	@Transient
	public int getOrder() {
		return order == null ? 0 : order;
	}

	@Column(name = "c_perm")
	public String getPerm() {
		return perm;
	}

	public void setPerm(String perm) {
		this.perm = perm;
	}

	@Column(name = "c_resdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_created")
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Column(name = "c_lastmodified")
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
