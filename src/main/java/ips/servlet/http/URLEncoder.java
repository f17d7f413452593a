package ips.servlet.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * URL encoding of request parameters.
 */
public class URLEncoder {

	/**
	 * Builds the query string "a=1&amp;b=2" from every value of every parameter, UTF-8 and URL
	 * encoded, without a leading '?'. An empty map gives "".
	 */
	public static String parameterMapToQueryString(Map<String, String[]> parameterMap) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
			String encName = java.net.URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8);
			for (String v : e.getValue()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(encName).append('=').append(java.net.URLEncoder.encode(v, StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}
}
