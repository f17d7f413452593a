package ipsk.util;

/**
 * A message given by its key in a resource bundle.
 */
public class LocalizableMessage {

	private String bundle;

	private String key;

	public LocalizableMessage(String bundle, String key) {
		this.bundle = bundle;
		this.key = key;
	}

	public String getBundle() {
		return bundle;
	}

	public String getKey() {
		return key;
	}
}
