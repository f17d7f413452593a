/*
 * Sets a response's content length as a long, so lengths above the int range fit.
 */
package ipsk.net.http;

import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet helpers.
 */
public class Utils {

	public static void responseSetContentLength(HttpServletResponse res, long contentLength) {
		res.setContentLengthLong(contentLength);
	}
}
