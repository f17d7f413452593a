package ipsk.beans;

import java.beans.BeanInfo;

/**
 * Bean info with the display hints that a bean class declares.
 */
public interface ExtBeanInfo extends BeanInfo {

	/**
	 * @return property names in their preferred display order or null
	 */
	public String[] getPreferredDisplayOrder();

	/**
	 * @return name of the resource bundle of the bean's labels or null
	 */
	public String getResourceBundleName();
}
