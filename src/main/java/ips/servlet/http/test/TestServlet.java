/*
 * A FileServer that is also registered as a context listener. Its GET only logs a line, because
 * its own DEBUG field, which hides the inherited one, is true; it serves no file and writes no
 * body. Both listener callbacks do nothing.
 */
package ips.servlet.http.test;

import ips.servlet.http.FileServer;

import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet extends FileServer implements ServletContextListener {
	public static final boolean DEBUG = true;

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		if (DEBUG) {
			log("File server...");
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	@Override
	public void contextInitialized(ServletContextEvent arg0) {
	}

}
