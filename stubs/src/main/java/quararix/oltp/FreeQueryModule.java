// Stand-in for the host platform: the query module, through which servlets reach the state module.
package quararix.oltp;

import quararix.state.IStateModule;

public class FreeQueryModule {
	private static final FreeQueryModule INSTANCE = new FreeQueryModule();
	private IStateModule stateModule;

	public static FreeQueryModule getInstance() {
		return INSTANCE;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}
}
