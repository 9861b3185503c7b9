// Stand-in for the host platform: splits an expression text into nodes: ^X_id^ is a node with that id, ^F_name(...)^ a FUNCTION node.
package quararix.freequery.client.expression;

import java.util.ArrayList;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

public class ExpressionService {
	private static final ExpressionService INSTANCE = new ExpressionService();

	public static ExpressionService getInstance() {
		return INSTANCE;
	}

	public ArrayList<NodeData> getExprNodeSequence(String text) {
		ArrayList<NodeData> nodes = new ArrayList<NodeData>();
		int pos = 0;
		int start;
		while ((start = text.indexOf('^', pos)) >= 0) {
			int end = text.indexOf('^', start + 1);
			if (end < 0) {
				throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR).setDetail(text.substring(start));
			}
			nodes.add(new NodeData("TEXT", null, text.substring(pos, start)));
			String marker = text.substring(start + 1, end);
			if (marker.startsWith("F_")) {
				int paren = marker.indexOf('(');
				nodes.add(new NodeData("FUNCTION", null, marker.substring(2, paren < 0 ? marker.length() : paren)));
			} else {
				nodes.add(new NodeData(marker.substring(0, 1), marker.substring(marker.indexOf('_') + 1), null));
			}
			pos = end + 1;
		}
		nodes.add(new NodeData("TEXT", null, text.substring(pos)));
		return nodes;
	}
}
