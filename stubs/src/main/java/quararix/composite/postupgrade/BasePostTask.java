// Stand-in for the host platform: a task the host runs after the modules are activated.
package quararix.composite.postupgrade;

public abstract class BasePostTask {
	public abstract boolean doUpgrade();

	public abstract String getNewVersion();
}
