// Stand-in for the host platform: the remote-call module, which commits or rolls back the thread's DAO session.
package quararix.framework.rmi;

import quararix.repository.DAOModule;

public class RMIModule {
	private static final RMIModule INSTANCE = new RMIModule();

	public static RMIModule getInstance() {
		return INSTANCE;
	}

	public void doCommit() {
		DAOModule.getInstance().doCommit();
	}

	public void doRollback() {
		DAOModule.getInstance().doRollback();
	}
}
