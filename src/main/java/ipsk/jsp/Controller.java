package ipsk.jsp;

import ipsk.webapps.ControllerException;
import ipsk.webapps.ProcessResult;

import java.lang.reflect.Method;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A controller object handles web request. It is associated to a servlet in a deployment descriptor. The servlet can call the {@link #process}method
 * 
 */
public interface Controller {

	/**
	 * Set check secure token.
	 * 
	 * @param checkSecureRequestToken true to enable
	 */
	public void setCheckSecureRequestToken(boolean checkSecureRequestToken);

	/**
	 * Set method which is called for filtering requests, e.g. for checking the authentication of a request.
	 * 
	 * @param method
	 * @throws ControllerException
	 */
	public default void setFilterMethod(Method method) throws ControllerException {
		// Controllers that support filtering must override this. On any other controller,
		// configuring a filter method fails with this exception.
		throw new ControllerException("Controller does not support filter!");
	}

	/**
	 * Call the result page generation within a servlet,
	 * 
	 * @param request servlet request
	 * @param response servlet response
	 * @return process result
	 * @throws ControllerException
	 */
	public ProcessResult process(HttpServletRequest request, HttpServletResponse response) throws ControllerException;

	/**
	 * Call the result page generation within a servlet. The servlet is needed to invoke the appropriate JSP page.
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param servlet the servlet
	 * @return process result
	 * @throws ControllerException
	 */
	public ProcessResult process(HttpServletRequest request, HttpServletResponse response, Servlet servlet) throws ControllerException;

	/**
	 * Set servlet context so the controller can use the servlet context.
	 * 
	 * @param servletContext
	 */
	public void setServletContext(ServletContext servletContext);

	/**
	 * Process request.
	 * 
	 * @param request servlet request
	 * @throws ControllerException
	 */
	public void processRequest(HttpServletRequest request) throws ControllerException;

	/**
	 * Get process result.
	 * 
	 * @return process result
	 */
	public ProcessResult getProcessResult();
}
