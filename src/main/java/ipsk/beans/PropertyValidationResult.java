/*
 * Holds the outcome of checking one property's input: a VALID or ERROR type fixed at construction,
 * plus an optional exception, the failed raw values and a message set afterwards; ValidationResult
 * keeps one per property name.
 */
package ipsk.beans;

import ipsk.util.LocalizableMessage;

import java.util.Map;

/**
 * Result of validating the input for one property.
 */
public class PropertyValidationResult {

	public static enum Type {
		VALID, ERROR
	}

	private Type type;

	private Exception validationException;

	private Map<String, String[]> failedProperties;

	private LocalizableMessage validationMessage;

	public PropertyValidationResult(Type type) {
		this.type = type;
	}

	public boolean isValid() {
		// Compares from the constant, so a result built with a null type counts as not valid
		// instead of throwing.
		return Type.VALID.equals(type);
	}

	public void setValidationException(Exception validationException) {
		this.validationException = validationException;
	}

	/**
	 * @return the raw input values that failed, keyed by property name
	 */
	public Map<String, String[]> getFailedProperties() {
		return failedProperties;
	}

	public void setFailedProperties(Map<String, String[]> failedProperties) {
		this.failedProperties = failedProperties;
	}

	public LocalizableMessage getValidationMessage() {
		return validationMessage;
	}

	public void setValidationMessage(LocalizableMessage validationMessage) {
		this.validationMessage = validationMessage;
	}
}
