// Stand-in for the host platform: a resource stored in the repository and shown as a catalog node.
package quararix.repository;

import java.io.Serializable;

public interface IEditableResource extends Serializable {
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
