package ips.beans;

import java.beans.IntrospectionException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the bean info of persistence (JPA) classes.
 */
public class PersistenceIntrospector {

	private static final Map<Class<?>, ExtBeanInfo> CACHE = new ConcurrentHashMap<Class<?>, ExtBeanInfo>();

	/**
	 * @param beanClass the persistence class
	 * @param useCache true to reuse the bean info created before for the class
	 */
	public static ExtBeanInfo getPersistenceBeanInfo(Class<?> beanClass, boolean useCache) throws IntrospectionException {
		ExtBeanInfo bi = useCache ? CACHE.get(beanClass) : null;
		if (bi == null) {
			bi = new PersistenceBeanInfo(beanClass);
			CACHE.put(beanClass, bi);
		}
		return bi;
	}
}
