package ipsk.jsp.taglib.beans;

import ips.beans.ExtBeanInfo;
import ips.beans.PersistenceIntrospector;

import ipsk.beans.BeanModel;
import ipsk.beans.PropertyNameOrder;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Walks the persistence properties of a bean in its preferred display order, first in a HIDDEN
 * pass, then in a TABLE pass inside a table, and evaluates its body for each. A property that no
 * tag in the body has marked done is rendered in the TABLE pass by a default edit bean property
 * tag, so an iterator without body renders the whole form.
 */
public class BeanPropertyIterator extends BodyTagSupport implements BeanProvider {

	public enum Iteration {
		TABLE, HIDDEN
	}

	private BeanModel<?> beanModel;

	private String actionCommand;

	private ExtBeanInfo beanInfo;

	private String[] propertyNames;

	private int index;

	private Iteration iteration;

	private boolean currentPropertyDone;

	public void setBeanModel(BeanModel<?> beanModel) {
		this.beanModel = beanModel;
	}

	public BeanModel<?> getBeanModel() {
		return beanModel;
	}

	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public ExtBeanInfo getBeanInfo() {
		return beanInfo;
	}

	public String getCurrentProperty() {
		return (propertyNames != null && index < propertyNames.length) ? propertyNames[index] : null;
	}

	public Iteration getIteration() {
		return iteration;
	}

	public void setCurrentPropertyDone(boolean done) {
		currentPropertyDone = done;
	}

	public PageContext getPageContext() {
		return pageContext;
	}

	@Override
	public int doStartTag() throws JspException {
		try {
			beanInfo = PersistenceIntrospector.getPersistenceBeanInfo(beanModel.getBean().getClass(), true);
		} catch (IntrospectionException e) {
			throw new JspException(e);
		}
		Set<String> names = beanInfo.getPersistencePropertyNames();
		PropertyNameOrder order = new PropertyNameOrder(names.toArray(new String[names.size()]));
		order.applyPreferredOrder(beanInfo.getPreferredDisplayOrder());
		propertyNames = order.getOrder();
		index = 0;
		iteration = Iteration.HIDDEN;
		currentPropertyDone = false;
		return (propertyNames.length > 0) ? EVAL_BODY_INCLUDE : SKIP_BODY;
	}

	@Override
	public int doAfterBody() throws JspException {
		if (!currentPropertyDone && Iteration.TABLE.equals(iteration)) {
			ipsk.jsp.taglib.beans.edit.BeanPropertyTag defaultTag = new ipsk.jsp.taglib.beans.edit.BeanPropertyTag();
			defaultTag.setPageContext(pageContext);
			defaultTag.setParent(this);
			defaultTag.setName(getCurrentProperty());
			defaultTag.doStartTag();
			defaultTag.doEndTag();
		}
		currentPropertyDone = false;
		index++;
		if (index == propertyNames.length) {
			if (Iteration.TABLE.equals(iteration)) {
				return SKIP_BODY;
			}
			iteration = Iteration.TABLE;
			index = 0;
			print("<table>");
		}
		return EVAL_BODY_AGAIN;
	}

	@Override
	public int doEndTag() throws JspException {
		if (propertyNames.length > 0) {
			// An empty element gets neither its body evaluated nor doAfterBody called: walk the
			// properties here, so that the whole form is rendered by default.
			if (Iteration.HIDDEN.equals(iteration)) {
				while (doAfterBody() == EVAL_BODY_AGAIN) {
				}
			}
			print("</table>");
		}
		return EVAL_PAGE;
	}

	private void print(String html) throws JspException {
		try {
			pageContext.getOut().println(html);
		} catch (IOException e) {
			throw new JspException(e);
		}
	}
}
