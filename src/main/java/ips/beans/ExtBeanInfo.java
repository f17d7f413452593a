/*
 * Adds persistence metadata to ipsk.beans.ExtBeanInfo: which property is the identifier, whether
 * it is generated or embedded, and how to read or build its value. It also tells which properties
 * are persisted, which are immutable and which are hidden.
 */
package ips.beans;

import ipsk.beans.ExtPropertyDescriptor;
import ipsk.persistence.PersistenceObjectIdentifier;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Set;

public interface ExtBeanInfo extends ipsk.beans.ExtBeanInfo {
	
	public PropertyDescriptor getIdPropertyDescriptor();

	public boolean isIdGenerated();
	
	public boolean isIdEmbedded();
	
	/**
	 * Returns the bean info object for an embedded ID if the object has one.
	 * 
	 * @return null, if identifier is not embedded, else the bean info object
	 */
	public ExtBeanInfo getEmbeddedIdBeanInfo();

	/**
	 * The reflection exceptions in the throws clause are passed on to the caller rather than
	 * handled here.
	 */
	public Object getIdValue(Object bean)
	        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;

	public PersistenceObjectIdentifier getPersistenceObjectIdentifier(Object bean)
	        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;

	/**
	 * Builds an identifier value from its string form; the declared exceptions are those of
	 * reflective constructor lookup and invocation.
	 */
	public Object createIdValueByString(String idStr) throws SecurityException,
	        NoSuchMethodException, IllegalArgumentException, InstantiationException,
	        IllegalAccessException, InvocationTargetException;

	public PropertyDescriptor[] getPersistencePropertyDescriptors();

	public List<ExtPropertyDescriptor> getExtPersistencePropertyDescriptors();

	public Set<String> getPersistencePropertyNames();

	public PropertyDescriptor getPersistencePropertyDescriptor(String propertyName);

	public Set<PropertyDescriptor> getObjectImmutablePropertyDescriptors();
	
	public List<String> getHiddenProperties();
}
