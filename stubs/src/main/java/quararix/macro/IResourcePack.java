// Stand-in for the host platform: a pack of macro resources.
package quararix.macro;

public interface IResourcePack {
}
