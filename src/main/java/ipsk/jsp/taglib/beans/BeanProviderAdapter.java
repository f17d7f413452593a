/*
 * Serves fixed values given to the constructor through the BeanProvider interface, so a property
 * tag can be bound to a bean without an enclosing iterator.
 */
package ipsk.jsp.taglib.beans;

import ips.beans.ExtBeanInfo;

import ipsk.beans.BeanModel;

import javax.servlet.jsp.PageContext;

/**
 * A bean provider with fixed values.
 */
public class BeanProviderAdapter implements BeanProvider {

	private PageContext pageContext;

	private BeanModel<?> beanModel;

	private String actionCommand;

	/**
	 * Returned as is to tags with no name of their own, which then render this property.
	 */
	private String currentProperty;

	private BeanPropertyIterator.Iteration iteration;

	private ExtBeanInfo beanInfo;

	public BeanProviderAdapter(PageContext pageContext, BeanModel<?> beanModel, String actionCommand,
			String currentProperty, BeanPropertyIterator.Iteration iteration, ExtBeanInfo beanInfo) {
		this.pageContext = pageContext;
		this.beanModel = beanModel;
		this.actionCommand = actionCommand;
		this.currentProperty = currentProperty;
		this.iteration = iteration;
		this.beanInfo = beanInfo;
	}

	public ExtBeanInfo getBeanInfo() {
		return beanInfo;
	}

	public BeanModel<?> getBeanModel() {
		return beanModel;
	}

	public String getCurrentProperty() {
		return currentProperty;
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public BeanPropertyIterator.Iteration getIteration() {
		return iteration;
	}

	/**
	 * Ignores the flag; nothing here renders a property by default, so there is nothing to mark.
	 */
	public void setCurrentPropertyDone(boolean done) {
	}

	public PageContext getPageContext() {
		return pageContext;
	}
}
