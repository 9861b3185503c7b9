// Stand-in for the host platform: the metadata module.
package quararix.metadata;

public interface IMetadataModule {
	void registerReference(IReference reference);
}
