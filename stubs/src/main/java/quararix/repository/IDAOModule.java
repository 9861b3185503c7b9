// Stand-in for the host platform: the repository module: entity classes, the thread's transaction, class loading.
package quararix.repository;

public interface IDAOModule {
	void addPOJOClass(Class<?> pojoClass);

	void doCommit();

	void doRollback();

	Class<?> loadClass(String className) throws ClassNotFoundException;
}
