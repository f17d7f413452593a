package ipsk.jsp.taglib.beans;

import ips.beans.ExtBeanInfo;

import ipsk.beans.BeanModel;

import javax.servlet.jsp.PageContext;

/**
 * Provides the bean, its current property and the form's state to bean property tags.
 */
public interface BeanProvider {

	public ExtBeanInfo getBeanInfo();

	public BeanModel<?> getBeanModel();

	public String getCurrentProperty();

	/**
	 * @return the form's action command: "add" or "store"
	 */
	public String getActionCommand();

	public BeanPropertyIterator.Iteration getIteration();

	/**
	 * A tag sets this when it has rendered the current property.
	 */
	public void setCurrentPropertyDone(boolean done);

	public PageContext getPageContext();
}
