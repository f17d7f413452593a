package ipsk.jsp.taglib;

import ipsk.jsp.Controller;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Provides the controller given as attribute to the tags in its body.
 */
public class ControllerTag extends TagSupport implements ControllerProvider {

	private Controller controller;

	public Controller getController() {
		return controller;
	}

	public void setController(Controller controller) {
		this.controller = controller;
	}

	@Override
	public int doStartTag() {
		return EVAL_BODY_INCLUDE;
	}
}
