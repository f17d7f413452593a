package ipsk.beans;

import java.util.Map;

/**
 * Failure to convert request parameters to bean properties. A conversion failure carries the
 * raw parameters that failed, keyed by property name.
 */
public class MapConverterException extends Exception {

	private Map<String, String[]> failedProperties;

	public MapConverterException(String message) {
		super(message);
	}

	public MapConverterException(Throwable cause) {
		super(cause);
	}

	protected MapConverterException(String message, Map<String, String[]> failedProperties) {
		super(message);
		this.failedProperties = failedProperties;
	}

	public Map<String, String[]> getFailedProperties() {
		return failedProperties;
	}
}
