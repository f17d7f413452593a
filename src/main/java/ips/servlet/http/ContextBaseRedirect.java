/*
 * Answers each GET by redirecting to the web application's context root with a trailing slash,
 * after encodeRedirectURL has had the chance to add session tracking.
 */
package ips.servlet.http;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContextBaseRedirect  extends HttpServlet{
	protected void doGet(HttpServletRequest req,HttpServletResponse res) throws IOException{
		String encCtxPath=res.encodeRedirectURL(req.getContextPath() + "/");
		res.sendRedirect(encCtxPath);
	}
}
