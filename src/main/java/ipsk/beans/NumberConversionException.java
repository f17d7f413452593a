package ipsk.beans;

import java.util.Map;

/**
 * A parameter value is not a valid number.
 */
public class NumberConversionException extends MapConverterException {

	public NumberConversionException(String message, Map<String, String[]> failedProperties) {
		super(message, failedProperties);
	}
}
