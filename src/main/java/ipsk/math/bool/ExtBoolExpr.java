package ipsk.math.bool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A boolean expression on bean properties: either a comparison of a property (operand 0) with a
 * value (operand 1) by an operator, or a compound of two expressions joined by a connective.
 */
public class ExtBoolExpr implements Cloneable {

	public static final String AND = "AND";

	public static final String OR = "OR";

	public static final String CONTAINS = "(contains)";

	public static final String STARTS_WITH = "(starts with)";

	public static final String ENDS_WITH = "(ends with)";

	/** Relationship operators: the related object's id equals (not) the value. */
	public static final String EQUALS = "(equals)";

	public static final String EQUALS_NOT = "(equals not)";

	/** Relationship operators: the collection has (not) the member with the id. */
	public static final String MEMBER = "(has member)";

	public static final String NOT_MEMBER = "(has not member)";

	/** Unary operators: the property is (not) set. */
	public static final String BOUND = "(is bound)";

	public static final String NOT_BOUND = "(is not bound)";

	private static final String[] COMPARISON_OPERATORS = { "=", "!=", "<", "<=", ">", ">=", CONTAINS, STARTS_WITH,
			ENDS_WITH, BOUND, NOT_BOUND };

	private static final List<String> RELATIONSHIP_OPERATORS = Arrays.asList(EQUALS, EQUALS_NOT, MEMBER, NOT_MEMBER);

	private Object operand0;

	private Object operator;

	private Object operand1;

	private boolean expression;

	private boolean caseInSensitive;

	/**
	 * Creates the empty comparison.
	 */
	public ExtBoolExpr() {
		expression = true;
	}

	/**
	 * Creates a comparison of a property with a value.
	 */
	public ExtBoolExpr(String propertyName, String operator, Object value, boolean caseInSensitive) {
		this();
		operand0 = propertyName;
		this.operator = operator;
		operand1 = value;
		this.caseInSensitive = caseInSensitive;
	}

	/**
	 * Creates the compound of two expressions joined by the connective (e.g. AND).
	 */
	public ExtBoolExpr(ExtBoolExpr expr0, String connective, ExtBoolExpr expr1) {
		operand0 = expr0;
		operator = connective;
		operand1 = expr1;
	}

	public static String[] getExprOperators() {
		List<String> ops = new ArrayList<String>(Arrays.asList(COMPARISON_OPERATORS));
		ops.addAll(RELATIONSHIP_OPERATORS);
		return ops.toArray(new String[ops.size()]);
	}

	public static String[] getExprOperatorsWithoutRelationshipOperators() {
		return COMPARISON_OPERATORS.clone();
	}

	public Object getOperand0() {
		return operand0;
	}

	public Object getOperator() {
		return operator;
	}

	public Object getOperand1() {
		return operand1;
	}

	/**
	 * @return true for a comparison, false for a compound
	 */
	public boolean isExpression() {
		return expression;
	}

	public boolean isObjectRelationShip() {
		return expression && RELATIONSHIP_OPERATORS.contains(operator);
	}

	public boolean unaryOperator() {
		return expression && (BOUND.equals(operator) || NOT_BOUND.equals(operator));
	}

	public boolean isCaseInSensitive() {
		return caseInSensitive;
	}

	/**
	 * @return a copy of this expression joined by AND to a new empty comparison
	 */
	public ExtBoolExpr addEmptyExpression() throws CloneNotSupportedException {
		return new ExtBoolExpr((ExtBoolExpr) clone(), AND, new ExtBoolExpr());
	}
}
