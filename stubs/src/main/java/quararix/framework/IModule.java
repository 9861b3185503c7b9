// Stand-in for the host platform: a module that the host activates after wiring it.
package quararix.framework;

public interface IModule {
	void activate();
}
