package ipsk.text.html;

/**
 * Encodes text for HTML.
 */
public class HTMLTextEncoder {

	/**
	 * Escapes &amp;, &lt;, &gt; and both quotes, for element content and attribute values.
	 */
	public static String encode(String text) {
		return encode(text, true);
	}

	/**
	 * @param encodeQuotes false escapes only &amp;, &lt; and &gt;, which is enough for element
	 *            content
	 */
	public static String encode(String text, boolean encodeQuotes) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(encodeQuotes ? "&quot;" : "\""); break;
			case '\'': sb.append(encodeQuotes ? "&#39;" : "'"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
