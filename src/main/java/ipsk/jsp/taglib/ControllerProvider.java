package ipsk.jsp.taglib;

import ipsk.jsp.Controller;

/**
 * A tag that provides the controller to the tags inside it.
 */
public interface ControllerProvider {

	public Controller getController();
}
