/*
 * Builds, for one class, the java.beans property descriptors plus what the persistence layer
 * needs: the persistence properties, the id property, and the @ResourceKey and @Unit values copied
 * into each descriptor. The constructor does all of the introspection once. The other methods only
 * read the stored arrays and the annotations on getters and on the class, while the plain BeanInfo
 * methods forward to the introspected info. The two property descriptor arrays are returned as
 * clones, but the descriptors inside them are shared.
 */
package ips.beans;

import ipsk.beans.ExtPropertyDescriptor;
import ipsk.beans.Unit;
import ipsk.lang.reflect.NativeTypeWrapper;
import ipsk.persistence.PersistenceObjectIdentifier;
import ipsk.util.PreferredDisplayOrder;
import ipsk.util.ResourceBundleName;
import ipsk.util.ResourceKey;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Bean info of a persistence class, built from java.beans introspection and the JPA annotations
 * on the getters.
 */
public class PersistenceBeanInfo implements ExtBeanInfo {

	private final Class<?> beanClass;

	/**
	 * Introspected info that the plain BeanInfo methods forward to.
	 */
	private final BeanInfo beanInfo;

	private final PropertyDescriptor[] propertyDescriptors;

	private final PropertyDescriptor[] persistencePropertyDescriptors;

	private PropertyDescriptor idPropertyDescriptor;

	public PersistenceBeanInfo(Class<?> beanClass) throws IntrospectionException {
		this.beanClass = beanClass;
		// Introspector.getBeanInfo includes inherited properties such as 'class', which the check
		// below excludes.
		beanInfo = Introspector.getBeanInfo(beanClass);
		propertyDescriptors = beanInfo.getPropertyDescriptors();
		List<PropertyDescriptor> ppds = new ArrayList<PropertyDescriptor>();
		for (PropertyDescriptor pd : propertyDescriptors) {
			Method rm = pd.getReadMethod();
			if (rm == null) {
				continue;
			}
			ResourceKey rk = rm.getAnnotation(ResourceKey.class);
			if (rk != null) {
				// Stored under the annotation's class name, so later code can read it with
				// pd.getValue without looking at the getter.
				pd.setValue(ResourceKey.class.getName(), rk.value());
			}
			Unit unit = rm.getAnnotation(Unit.class);
			if (unit != null) {
				pd.setValue(Unit.class.getName(), unit.value());
			}
			if (rm.isAnnotationPresent(Id.class) || rm.isAnnotationPresent(EmbeddedId.class)) {
				idPropertyDescriptor = pd;
			}
			if (pd.getWriteMethod() != null && !rm.isAnnotationPresent(Transient.class)
					&& !"class".equals(pd.getName())) {
				ppds.add(pd);
			}
		}
		persistencePropertyDescriptors = ppds.toArray(new PropertyDescriptor[ppds.size()]);
	}

	private boolean idAnnotated(Class<? extends java.lang.annotation.Annotation> annotationClass) {
		return idPropertyDescriptor != null && idPropertyDescriptor.getReadMethod().isAnnotationPresent(annotationClass);
	}

	public PropertyDescriptor getIdPropertyDescriptor() {
		return idPropertyDescriptor;
	}

	public boolean isIdGenerated() {
		return idAnnotated(GeneratedValue.class);
	}

	public boolean isIdEmbedded() {
		return idAnnotated(EmbeddedId.class);
	}

	public ExtBeanInfo getEmbeddedIdBeanInfo() {
		if (!isIdEmbedded()) {
			return null;
		}
		try {
			// The embedded id's class gets its own cached bean info, created on first use.
			return PersistenceIntrospector.getPersistenceBeanInfo(idPropertyDescriptor.getPropertyType(), true);
		} catch (IntrospectionException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the id through its getter; null for a class without an id, or for an unassigned id,
	 * e.g. a new Person before persist.
	 */
	public Object getIdValue(Object bean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (idPropertyDescriptor == null) {
			return null;
		}
		return idPropertyDescriptor.getReadMethod().invoke(bean);
	}

	public PersistenceObjectIdentifier getPersistenceObjectIdentifier(Object bean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return new PersistenceObjectIdentifier(beanClass, getIdValue(bean));
	}

	public Object createIdValueByString(String idStr) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException, InvocationTargetException {
		// Primitive id types are mapped to their wrapper, whose String constructor parses the
		// text: for Person's Long id, "7" gives 7L.
		Class<?> idClass = NativeTypeWrapper.getWrapperClass(idPropertyDescriptor.getPropertyType());
		return idClass.getConstructor(String.class).newInstance(idStr);
	}

	public PropertyDescriptor[] getPersistencePropertyDescriptors() {
		// Returns a copy, so callers cannot reorder or replace the stored descriptors.
		return persistencePropertyDescriptors.clone();
	}

	public List<ExtPropertyDescriptor> getExtPersistencePropertyDescriptors() {
		List<ExtPropertyDescriptor> epds = new ArrayList<ExtPropertyDescriptor>();
		try {
			for (PropertyDescriptor pd : persistencePropertyDescriptors) {
				// The new descriptor carries only the name and the two accessor methods of pd.
				epds.add(new ExtPropertyDescriptor(pd));
			}
		} catch (IntrospectionException e) {
			// Rethrown unchecked, so that the method declares no exception.
			throw new IllegalStateException(e);
		}
		return epds;
	}

	public Set<String> getPersistencePropertyNames() {
		// The linked set keeps the descriptor order.
		Set<String> names = new LinkedHashSet<String>();
		for (PropertyDescriptor pd : persistencePropertyDescriptors) {
			names.add(pd.getName());
		}
		return names;
	}

	/**
	 * Linear search; returns null for an unknown or non-persistence name such as 'class'.
	 */
	public PropertyDescriptor getPersistencePropertyDescriptor(String propertyName) {
		for (PropertyDescriptor pd : persistencePropertyDescriptors) {
			if (pd.getName().equals(propertyName)) {
				return pd;
			}
		}
		return null;
	}

	/**
	 * The id and the properties whose column may not be updated.
	 */
	public Set<PropertyDescriptor> getObjectImmutablePropertyDescriptors() {
		Set<PropertyDescriptor> pds = new HashSet<PropertyDescriptor>();
		for (PropertyDescriptor pd : persistencePropertyDescriptors) {
			Column col = pd.getReadMethod().getAnnotation(Column.class);
			// Column.updatable defaults to true, so only an explicit updatable=false adds a
			// property besides the id.
			if (pd.equals(idPropertyDescriptor) || (col != null && !col.updatable())) {
				pds.add(pd);
			}
		}
		return pds;
	}

	/**
	 * The version properties, which are kept by the persistence provider.
	 */
	public List<String> getHiddenProperties() {
		List<String> hidden = new ArrayList<String>();
		for (PropertyDescriptor pd : persistencePropertyDescriptors) {
			// A getter with @Version is listed; Person and Team have none and give an empty list.
			if (pd.getReadMethod().isAnnotationPresent(Version.class)) {
				hidden.add(pd.getName());
			}
		}
		return hidden;
	}

	public String[] getPreferredDisplayOrder() {
		PreferredDisplayOrder pdo = beanClass.getAnnotation(PreferredDisplayOrder.class);
		return (pdo == null) ? null : pdo.value();
	}

	public String getResourceBundleName() {
		ResourceBundleName rbn = beanClass.getAnnotation(ResourceBundleName.class);
		return (rbn == null) ? null : rbn.value();
	}

	/**
	 * From here on, the plain BeanInfo methods forward to the introspected info.
	 */
	public BeanDescriptor getBeanDescriptor() {
		return beanInfo.getBeanDescriptor();
	}

	public EventSetDescriptor[] getEventSetDescriptors() {
		return beanInfo.getEventSetDescriptors();
	}

	public int getDefaultEventIndex() {
		return beanInfo.getDefaultEventIndex();
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		return propertyDescriptors.clone();
	}

	public int getDefaultPropertyIndex() {
		return beanInfo.getDefaultPropertyIndex();
	}

	public MethodDescriptor[] getMethodDescriptors() {
		return beanInfo.getMethodDescriptors();
	}

	public BeanInfo[] getAdditionalBeanInfo() {
		return beanInfo.getAdditionalBeanInfo();
	}

	public Image getIcon(int iconKind) {
		return beanInfo.getIcon(iconKind);
	}
}
