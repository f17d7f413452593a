package ipsk.jsp;

/**
 * Controller interface for persistence related JSP pages.
 * 
 */
public interface PersistenceJSPController extends Controller,ipsk.persistence.Controller {

}
