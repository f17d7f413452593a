package ipsk.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An URI to which query parameters can be appended.
 */
public class EditableURI {

	private StringBuilder uri;

	public EditableURI(String uri) {
		this.uri = new StringBuilder(uri);
	}

	/**
	 * Appends name=value, URL encoded, after '?' for the first parameter and '&amp;' for the
	 * others.
	 */
	public void appendQuery(String name, Object value) {
		uri.append((uri.indexOf("?") < 0) ? '?' : '&');
		uri.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=');
		uri.append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
	}

	public void appendQueryMap(Map<String, ?> queryMap) {
		for (Map.Entry<String, ?> e : queryMap.entrySet()) {
			appendQuery(e.getKey(), e.getValue());
		}
	}

	public String getUri() {
		return uri.toString();
	}
}
