package ipsk.beans;

import java.util.Map;

/**
 * A parameter value is not a valid date.
 */
public class DateConversionException extends MapConverterException {

	public DateConversionException(String message, Map<String, String[]> failedProperties) {
		super(message, failedProperties);
	}
}
