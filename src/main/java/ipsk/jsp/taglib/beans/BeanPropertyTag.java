/*
 * Base tag that binds to a bean provider when the container sets its parent, then on start loads
 * the named property's descriptor, value and state into its BeanProperty. setName only stores the
 * name there, so it must come before doStartTag.
 */
package ipsk.jsp.taglib.beans;

import ipsk.jsp.taglib.ExtBodyTagSupport;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the tags that render a property of the bean of the enclosing bean provider.
 */
public class BeanPropertyTag extends ExtBodyTagSupport {

	protected BeanProvider beanProvider;

	protected BeanProperty beanProperty = new BeanProperty();

	protected ServletContext servletContext;

	private String action;

	private boolean disabled = false;

	public BeanProperty getBeanProperty() {
		return beanProperty;
	}

	public String getName() {
		return beanProperty.getName();
	}

	public void setName(String name) {
		beanProperty.setName(name);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public void setPageContext(PageContext pageContext) {
		super.setPageContext(pageContext);
		servletContext = pageContext.getServletContext();
	}

	/**
	 * Takes the nearest enclosing bean provider, or the provider of the nearest enclosing bean
	 * property tag.
	 */
	@Override
	public void setParent(Tag parent) {
		super.setParent(parent);
		// Climbs the ancestors; whichever comes first, a provider or a property tag, wins, and if
		// none is found beanProvider stays null.
		for (Tag t = parent; t != null; t = t.getParent()) {
			if (t instanceof BeanProvider) {
				beanProvider = (BeanProvider) t;
				return;
			}
			if (t instanceof BeanPropertyTag) {
				beanProvider = ((BeanPropertyTag) t).beanProvider;
				return;
			}
		}
	}

	@Override
	public int doStartTag() throws JspException {
		try {
			// Without a set name the provider's current property is used; a missing provider or an
			// unknown property name fails here and is rethrown as JspException.
			beanProperty.setContext(beanProvider);
		} catch (Exception e) {
			throw new JspException("Error setting bean context !", e);
		}
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doAfterBody() throws JspException {
		return SKIP_BODY;
	}
}
