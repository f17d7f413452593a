package ipsk.jsp.taglib.beans;

import ipsk.beans.PropertyValidationResult;
import ipsk.beans.validation.ValidationResult;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.Column;

/**
 * The property of a bean that a bean property tag renders. A nested property name such as
 * "id.x" names the property "x" of the provider's bean.
 */
public class BeanProperty {

	private String name;

	private BeanProvider beanProvider;

	private PropertyDescriptor propertyDescriptor;

	private Object value;

	private boolean readOnly;

	private boolean required;

	private PropertyValidationResult validationResult;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads descriptor, value, read-only and required state and validation result of the property
	 * from the provider. Without a name, the provider's current property is taken.
	 */
	public void setContext(BeanProvider beanProvider) throws IllegalAccessException, InvocationTargetException {
		this.beanProvider = beanProvider;
		if (name == null) {
			name = beanProvider.getCurrentProperty();
		}
		String propertyName = name.substring(name.lastIndexOf('.') + 1);
		propertyDescriptor = null;
		for (PropertyDescriptor pd : beanProvider.getBeanInfo().getPropertyDescriptors()) {
			if (pd.getName().equals(propertyName)) {
				propertyDescriptor = pd;
			}
		}
		if (propertyDescriptor == null) {
			throw new IllegalArgumentException("No property " + name);
		}
		Method rm = propertyDescriptor.getReadMethod();
		Object bean = beanProvider.getBeanModel().getBean();
		value = (bean == null) ? null : rm.invoke(bean);
		readOnly = propertyDescriptor.getWriteMethod() == null;
		Column col = rm.getAnnotation(Column.class);
		required = col != null && !col.nullable();
		ValidationResult vr = beanProvider.getBeanModel().getValidationResult();
		validationResult = (vr == null) ? null : vr.getPropertyValidationResult(name);
	}

	public BeanProvider getBeanProvider() {
		return beanProvider;
	}

	public PropertyDescriptor getPropertyDescriptor() {
		return propertyDescriptor;
	}

	public Object getValue() {
		return value;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public PropertyValidationResult getValidationResult() {
		return validationResult;
	}
}
