// Stand-in for the host platform: the base of the repository DAOs, working in the thread's session of the DAO module.
package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.query.Query;

public abstract class AbstractDAO<T, K extends Serializable> {
	private final IDAOModule daoModule;

	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	protected org.hibernate.Session getSession() {
		return ((DAOModule) daoModule).getSession();
	}

	@SuppressWarnings("unchecked")
	private Class<T> getEntityClass() {
		return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public T load(K id) {
		return id == null ? null : getSession().get(getEntityClass(), id);
	}

	public void save(T entity) {
		getSession().save(entity);
	}

	public void update(T entity) {
		getSession().update(entity);
	}

	public List<T> findAll() {
		return getSession().createQuery("from " + getEntityClass().getName(), getEntityClass()).list();
	}

	@SuppressWarnings("unchecked")
	public List<T> findByNamedQuery(String name, Object[] params) {
		return (List<T>) bind(getSession().getNamedQuery(name), params).list();
	}

	public int executeNamedQuery(String name, Object[] params) {
		return bind(getSession().getNamedQuery(name), params).executeUpdate();
	}

	private static Query<?> bind(Query<?> query, Object[] params) {
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i, params[i]);
		}
		return query;
	}
}
