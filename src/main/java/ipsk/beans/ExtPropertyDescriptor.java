/*
 * Copies a descriptor's name, getter and setter into a new descriptor; attribute values set with
 * setValue are not copied.
 */
package ipsk.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Property descriptor of a persistence property.
 */
public class ExtPropertyDescriptor extends PropertyDescriptor {

	public ExtPropertyDescriptor(PropertyDescriptor pd) throws IntrospectionException {
		super(pd.getName(), pd.getReadMethod(), pd.getWriteMethod());
	}
}
