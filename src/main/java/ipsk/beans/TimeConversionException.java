package ipsk.beans;

import java.util.Map;

/**
 * A parameter value is not a valid time.
 */
public class TimeConversionException extends MapConverterException {

	public TimeConversionException(String message, Map<String, String[]> failedProperties) {
		super(message, failedProperties);
	}
}
