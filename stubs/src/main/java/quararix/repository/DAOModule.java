// Stand-in for the host platform: the repository: a Hibernate SessionFactory over the repository database, built from the
// stand-in's entities and every addPOJOClass, with one session and transaction per thread.
package quararix.repository;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class DAOModule implements IDAOModule {
	private static DAOModule instance;
	private final String url;
	private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
	private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
	private SessionFactory sessionFactory;

	public DAOModule(String url, Class<?>... entities) {
		this.url = url;
		for (Class<?> entity : entities) {
			pojoClasses.add(entity);
		}
		instance = this;
	}

	public static DAOModule getInstance() {
		return instance;
	}

	public synchronized void addPOJOClass(Class<?> pojoClass) {
		pojoClasses.add(pojoClass);
		close();
	}

	private synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration()
					.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
					.setProperty("hibernate.connection.url", url)
					.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
					.setProperty("hibernate.cache.use_second_level_cache", "false");
			for (Class<?> pojoClass : pojoClasses) {
				cfg.addAnnotatedClass(pojoClass);
			}
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	public Session getSession() {
		Session session = sessions.get();
		if (session == null) {
			session = getSessionFactory().openSession();
			session.beginTransaction();
			sessions.set(session);
		}
		return session;
	}

	public void doCommit() {
		endSession(true);
	}

	public void doRollback() {
		endSession(false);
	}

	private void endSession(boolean commit) {
		Session session = sessions.get();
		if (session != null) {
			sessions.remove();
			try {
				if (commit) {
					session.getTransaction().commit();
				} else {
					session.getTransaction().rollback();
				}
			} finally {
				session.close();
			}
		}
	}

	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
	}

	public synchronized void close() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}
