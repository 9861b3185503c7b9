// Stand-in for the host platform: one node of a parsed expression text.
package quararix.freequery.client.expression;

public class NodeData {
	private final String type;
	private final String id;
	private final String name;

	public NodeData(String type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
