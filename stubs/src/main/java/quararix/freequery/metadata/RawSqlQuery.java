// Stand-in for the host platform: a raw SQL query of a business view.
package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;

public class RawSqlQuery {
	private Expression expression;

	public RawSqlQuery(BusinessViewBO businessView) {
	}

	public void setExpressionText(String text) {
		this.expression = new Expression(text, "");
	}

	public Expression getExpression() {
		return expression;
	}

	public RawSqlQuery getSQLPart() {
		return this;
	}

	public String getSqlStr() {
		return expression.toSql();
	}
}
