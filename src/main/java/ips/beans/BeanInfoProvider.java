/*
 * Lets an object supply the ExtBeanInfo that describes its bean.
 */
package ips.beans;

public interface BeanInfoProvider {
	public ExtBeanInfo getBeanInfo();
}
