package ipsk.net;

import ipsk.math.bool.ExtBoolExpr;

import java.util.Map;

/**
 * Form (query parameter) representation of boolean expressions.
 */
public class BoolExprQueryParser {

	private static final Map<Object, String> QUERY_OPERATORS = Map.ofEntries(Map.entry("=", "eq"),
			Map.entry("!=", "ne"), Map.entry("<", "lt"), Map.entry("<=", "le"), Map.entry(">", "gt"),
			Map.entry(">=", "ge"), Map.entry(ExtBoolExpr.CONTAINS, "contains"),
			Map.entry(ExtBoolExpr.STARTS_WITH, "starts_with"), Map.entry(ExtBoolExpr.ENDS_WITH, "ends_with"),
			Map.entry(ExtBoolExpr.EQUALS, "id_eq"), Map.entry(ExtBoolExpr.EQUALS_NOT, "id_ne"),
			Map.entry(ExtBoolExpr.MEMBER, "member"), Map.entry(ExtBoolExpr.NOT_MEMBER, "not_member"),
			Map.entry(ExtBoolExpr.BOUND, "bound"), Map.entry(ExtBoolExpr.NOT_BOUND, "not_bound"));

	/**
	 * @return the token that stands for the operator in a form or query, or the operator's own
	 *         text if it has none
	 */
	public static String getQueryOperator(Object operator) {
		String qo = QUERY_OPERATORS.get(operator);
		return (qo == null) ? String.valueOf(operator) : qo;
	}
}
