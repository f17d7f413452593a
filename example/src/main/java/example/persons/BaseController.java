// Part of the example application of the beanweb library.
package example.persons;

import ipsk.jsp.Controller;
import ipsk.webapps.ControllerException;
import ipsk.webapps.ProcessResult;

import javax.persistence.EntityManager;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Common part of the example's controllers: the dispatcher opens it (a new entity manager), calls
 * process and closes it before the page is shown. A null process result shows the default page.
 */
public abstract class BaseController implements Controller, ipsk.persistence.Controller {
    protected EntityManager em;
    protected ProcessResult processResult;

    public void open() {
        em = Db.createEntityManager();
    }

    public void close() {
        if (em != null) {
            rollback();
            em.close();
            em = null;
        }
    }

    /** Rolls back an open transaction; the dispatcher closes afterwards. */
    public void rollback() {
        if (em != null && em.getTransaction().isActive()) em.getTransaction().rollback();
    }

    public void setCheckSecureRequestToken(boolean check) {}

    public void setServletContext(ServletContext servletContext) {}

    public ProcessResult process(HttpServletRequest req, HttpServletResponse res) throws ControllerException {
        processResult = null;
        try {
            processRequest(req);
        } catch (RuntimeException e) {
            // e.g. a failed commit: as ControllerException the dispatcher rolls back and closes
            throw new ControllerException(e);
        }
        return processResult;
    }

    public ProcessResult process(HttpServletRequest req, HttpServletResponse res, Servlet servlet) throws ControllerException {
        return process(req, res);
    }

    public ProcessResult getProcessResult() {
        return processResult;
    }
}
