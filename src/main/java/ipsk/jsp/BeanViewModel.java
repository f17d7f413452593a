package ipsk.jsp;

import java.util.EnumSet;

/**
 * Bean view data in JSON format.
 * 
 */
public class BeanViewModel {

	/** Object to submit within JSON */
	private Object bean;

	/**
	 * DELETE is the only action that can be offered.
	 */
	public enum Actions {
		DELETE
	}

	/**
	 * Available action for bean.
	 */
	private EnumSet<Actions> actions = EnumSet.noneOf(Actions.class);

	/**
	 * Get available actions.
	 * 
	 * @return actions.
	 */
	public EnumSet<Actions> getActions() {
		return actions;
	}

	/**
	 * Set available actions.
	 * 
	 * @param actions
	 */
	public void setActions(EnumSet<Actions> actions) {
		// Keeps the given set itself, so later changes by the caller show through. Null is
		// accepted and then returned by getActions.
		this.actions = actions;
	}

	/**
	 * Get object to send within JSON.
	 * 
	 * @return object to send
	 */
	public Object getBean() {
		return bean;
	}

	/**
	 * Set object to send within JSON.
	 * 
	 * @param obj object to send
	 */
	public void setBean(Object obj) {
		this.bean = obj;
	}
}
