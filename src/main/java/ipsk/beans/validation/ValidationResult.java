package ipsk.beans.validation;

import ipsk.beans.PropertyValidationResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of validating the input for a bean: the overall type and the results per property.
 */
public class ValidationResult {

	public static enum Type {
		VALID, ERRORS
	}

	private Type type;

	private Map<String, PropertyValidationResult> propertyValidationResults = new HashMap<String, PropertyValidationResult>();

	public ValidationResult(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public void putPropertyValidationResult(String propertyName, PropertyValidationResult pvr) {
		propertyValidationResults.put(propertyName, pvr);
	}

	/**
	 * @return the result for the property or null if it has none
	 */
	public PropertyValidationResult getPropertyValidationResult(String propertyName) {
		return propertyValidationResults.get(propertyName);
	}
}
