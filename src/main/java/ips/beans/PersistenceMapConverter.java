/*
 * Copies request-style parameters (a map from name to String array) onto the persistence
 * properties of an entity bean. Dotted keys such as "owner.id" are resolved into related entities
 * through an EntityManager. applyToBeanModel and createBeanModel send each property through the
 * relationship-aware applyProperty, which collects conversion and e-mail errors in the BeanModel's
 * ValidationResult instead of throwing. setBeanProperties takes the same route through getValue
 * but collects no validation results. createPrepersistBeanModel writes only non-updatable or
 * non-nullable columns and does no relationship lookup. With persist true, the inverse sides of
 * relationships are also updated, after SecurityManager checks.
 */
package ips.beans;

import ipsk.beans.BeanModel;
import ipsk.beans.DateConversionException;
import ipsk.beans.MapConverter;
import ipsk.beans.MapConverterException;
import ipsk.beans.NumberConversionException;
import ipsk.beans.PropertyValidationResult;
import ipsk.beans.TimeConversionException;
import ipsk.beans.validation.EMail;
import ipsk.beans.validation.ValidationResult;
import ipsk.lang.reflect.NativeTypeWrapper;
import ipsk.util.LocalizableMessage;
import ipsk.webapps.PermissionDeniedException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.servlet.http.HttpServletRequest;

public class PersistenceMapConverter<T> extends MapConverter {
	/**
	 * Only gates the console messages printed at the end of the conversion methods.
	 */
	private boolean DEBUG = false;

	/**
	 * Pairs a converted value with its validation outcome. When the validation result is set,
	 * callers record it and skip writing the value, even if conversion had already produced one
	 * before the e-mail check failed.
	 */
	private class PropertyApplyResult {
		private PropertyValidationResult validationResult;
		private Object propertyValue;
		public PropertyApplyResult(Object value, PropertyValidationResult pvr) {
			propertyValue = value;
			validationResult = pvr;
		}
		public Object getPropertyValue() {
			return propertyValue;
		}
		public void setPropertyValue(Object propertyValue) {
			this.propertyValue = propertyValue;
		}
		public PropertyValidationResult getValidationResult() {
			return validationResult;
		}
		public void setValidationResult(PropertyValidationResult validationResult) {
			this.validationResult = validationResult;
		}
		
	}

	/**
	 * Converts one property without any relationship lookup; createPrepersistBeanModel uses this
	 * variant. Date, time, number and e-mail failures become an ERROR PropertyValidationResult
	 * with a message key from the "ipsk.jsp.Messages" bundle. Only IllegalArgumentException
	 * escapes, wrapped in MapConverterException. propertyParams stays null when the property name
	 * is absent from the map.
	 */
	protected PropertyApplyResult applyProperty(PropertyDescriptor pd, Map<String, String[]> properties, Object bean) throws MapConverterException {
		PropertyValidationResult pvr = null;
		Object o = null;
		String propertyName = pd.getName();
		String[] propertyParams = null;
		if (properties.containsKey(propertyName)) {
			propertyParams = properties.get(propertyName);
		}
		try {
			o = super.getValue(pd, properties);

			// validate e-mail address lists of properties annotated with EMail
			Method readMethod = pd.getReadMethod();
			// Each descriptor is expected to have a read method, because the annotation is read
			// from it.
			EMail emailAnno = readMethod.getAnnotation(EMail.class);
			if (emailAnno != null && o instanceof String) {
				String emailAddressList = (String)o;
				// InternetAddress.parse splits the string as an address list, and validate throws
				// AddressException on a bad entry. The first failure ends the loop and is reported
				// as a wrong e-mail format.
				InternetAddress testIas[] = InternetAddress.parse(emailAddressList);
				for (InternetAddress testIa : testIas) {
					testIa.validate();
				}
			}

			
		}  catch (DateConversionException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			pvr.setFailedProperties(e.getFailedProperties());
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_date_format"));
		} catch (TimeConversionException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			pvr.setFailedProperties(e.getFailedProperties());
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_time_format"));
		} catch (NumberConversionException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			pvr.setFailedProperties(e.getFailedProperties());
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_number_format"));
		} catch (AddressException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			// AddressException carries no failed-property map, so one is built from the property
			// name and its raw parameter values.
			HashMap<String, String[]> failedPrMap = new HashMap<String, String[]>();
			failedPrMap.put(propertyName, propertyParams);
			pvr.setFailedProperties(failedPrMap);
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_email_format"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		}

		return new PropertyApplyResult(o, pvr);
	}

	
	/**
	 * Like the plain variant, but when conversion yields null or NULL_VALUE_AS_DEF the value is
	 * looked up as a relationship. EMail-annotated strings are validated as in the plain variant.
	 */
	protected PropertyApplyResult applyProperty(PropertyDescriptor pd, Map<String, String[]> properties, Object bean, EntityManager em, boolean persist, HttpServletRequest req, ipsk.persistence.SecurityManager securityManager) throws MapConverterException, PermissionDeniedException {
		PropertyValidationResult pvr = null;
		Object o = null;
		try {
			o = super.getValue(pd, properties);
			// A null or NULL_VALUE_AS_DEF result from plain conversion means there is no direct
			// value. The dotted relationship keys for this property are then tried. If that lookup
			// also yields null, the caller leaves the property unwritten.
			if (o == null || o.equals(NULL_VALUE_AS_DEF)) {
				// try to apply relationships
				o = applyRelationshipProperty(pd, properties, bean, em, persist, req, securityManager);
			}
			if (pd.getReadMethod().getAnnotation(EMail.class) != null && o instanceof String) {
				for (InternetAddress testIa : InternetAddress.parse((String)o)) {
					testIa.validate();
				}
			}
		} catch (DateConversionException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			pvr.setFailedProperties(e.getFailedProperties());
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_date_format"));
		} catch (TimeConversionException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			pvr.setFailedProperties(e.getFailedProperties());
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_time_format"));
		} catch (NumberConversionException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			pvr.setFailedProperties(e.getFailedProperties());
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_number_format"));
		} catch (AddressException e) {
			pvr = new PropertyValidationResult(PropertyValidationResult.Type.ERROR);
			pvr.setValidationException(e);
			HashMap<String, String[]> failedPrMap = new HashMap<String, String[]>();
			failedPrMap.put(pd.getName(), properties.get(pd.getName()));
			pvr.setFailedProperties(failedPrMap);
			pvr.setValidationMessage(new LocalizableMessage("ipsk.jsp.Messages","validation.field.wrong_email_format"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		}

		return new PropertyApplyResult(o, pvr);
	}

		
	/**
	 * Applies the same relationship fallback as applyProperty, but skips the EMail check and does
	 * not catch conversion exceptions, so they reach the caller. setBeanProperties relies on this.
	 */
	protected Object getValue(PropertyDescriptor pd, Map<String, String[]> properties, Object bean, EntityManager em, boolean persist, HttpServletRequest req, ipsk.persistence.SecurityManager securityManager) throws MapConverterException, PermissionDeniedException {
		Object o=super.getValue(pd, properties);
		if (o == null || o.equals(NULL_VALUE_AS_DEF)) {
			o = applyRelationshipProperty(pd, properties, bean, em, persist, req, securityManager);
		}
		return o;
	}


	/**
	 * Scans every map entry for a key of the form "propertyName.rest"; the first match in the
	 * map's iteration order decides the result. An embedded id returns the filled id object, and a
	 * single-valued relationship returns the found entity or null. A collection relationship is
	 * changed in place through the getter and then returns null, so the caller never calls the
	 * setter for it.
	 */
	protected Object applyRelationshipProperty(PropertyDescriptor pd, Map<String, String[]> properties, Object bean, EntityManager em, boolean persist, HttpServletRequest req, ipsk.persistence.SecurityManager securityManager)
			throws MapConverterException, PermissionDeniedException {
		Object o=null;
		Class beanClass = bean.getClass();
		try {
			ExtBeanInfo extBeanInfo = PersistenceIntrospector.getPersistenceBeanInfo(beanClass, true);
			String propertyName = pd.getName();
			Set<Entry<String, String[]>> entries = properties.entrySet();
			Iterator<Entry<String, String[]>> ei = entries.iterator();
			while(ei.hasNext()) {
				Map.Entry<String,String[]> entry=ei.next();
				String key = entry.getKey();
				String[] v=entry.getValue();
				
				int dotIndex = key.indexOf('.');
				String keyName = null;
				String deepProperty = null;
				// dotIndex > 0 skips keys without a dot and keys that start with one. The split is
				// at the first dot, so "a.b.c" gives keyName "a" and deepProperty "b.c".
				if (dotIndex > 0) {
					keyName = key.substring(0, dotIndex);
					deepProperty = key.substring(dotIndex+1);
					if(keyName.equals(propertyName)) {
						Class propertyType = pd.getPropertyType();
						
						Method readMethod = pd.getReadMethod();
						
						// The property counts as an embedded id only if the bean declares an
						// embedded id and this descriptor is that id's descriptor.
						boolean embeddedId = extBeanInfo.isIdEmbedded() && pd.equals(extBeanInfo.getIdPropertyDescriptor());
						
						Type rt = readMethod.getGenericReturnType();
						boolean isCollection = Collection.class.isAssignableFrom(propertyType);
						boolean parameterized = (rt instanceof ParameterizedType);
						
						// Gathers every "propertyName.x" entry under key x and applies them with a
						// plain MapConverter to the existing or new id object. For example,
						// "id.userId"=["3"] and "id.groupId"=["5"] become {userId:["3"],
						// groupId:["5"]}.
						if(embeddedId) {
							Object embIdObj=readMethod.invoke(bean);
							if(embIdObj==null) {
								// Needs an accessible no-argument constructor;
								// InstantiationException and IllegalAccessException are wrapped
								// below.
								embIdObj=propertyType.newInstance();
							}
							HashMap<String,String[]> embProps = new HashMap<String, String[]>(); 
							Set<Entry<String, String[]>> entries2 = properties.entrySet();
							for(Map.Entry<String,String[]> entry2 : entries2) {
								String key2 = entry2.getKey();
								int dotIndex2 = key2.indexOf('.');
								String keyName2 = null;
								String deepProperty2 = null;
								if (dotIndex2 > 0) {
									keyName2 = key2.substring(0, dotIndex2);
									deepProperty2 = key2.substring(dotIndex2+1);
									if(keyName2.equals(propertyName)) {
										embProps.put(deepProperty2, entry2.getValue());
									}
								}
							}
							MapConverter embMc = new MapConverter();
							embMc.setBeanProperties(embIdObj, embProps);
							return embIdObj;
						} else if (isCollection && parameterized) {
							// many to many ?
							
							ParameterizedType prt = (ParameterizedType)rt;
							
							ExtBeanInfo deepClassInfo = null;
							
							Class deepType = null;
							
							PropertyDescriptor[] deepPds = null;
							
							PropertyDescriptor relatedIdPd = null;
							
							Object[] deepIdObjects = null;
							Object[] deepObjects = null;
			
							// Only a single type argument such as Set<Group> is supported; it
							// supplies the related entity class.
							Type[] pts = prt.getActualTypeArguments();
							if (pts.length == 1) {
								deepType = (Class)pts[0];
								deepClassInfo = PersistenceIntrospector.getPersistenceBeanInfo(deepType, true);
								deepPds = deepClassInfo.getPersistencePropertyDescriptors();
								relatedIdPd = deepClassInfo.getIdPropertyDescriptor();
								// The deep key must name the related class's id property.
								// "groups.id" is accepted only if that class's id property is
								// called "id".
								if (!relatedIdPd.getName().equals(deepProperty)) {
									throw new MapConverterException("Property "+deepProperty+" of related type does not match "+relatedIdPd.getName());
								}
								
								Class relatedIdClass = relatedIdPd.getPropertyType();
								
								// Primitive id types are mapped to their wrapper, for example int
								// to Integer, so that a String constructor can parse each value.
								// If no such constructor exists, NoSuchMethodException is caught
								// below and the property gets no value.
								Class idwClass = NativeTypeWrapper.getWrapperClass(relatedIdClass);
								
								Constructor idCstr = idwClass.getConstructor(String.class);
								
								String[] idStrVals = v;
								deepIdObjects = new Object[idStrVals.length];
								deepObjects = new Object[idStrVals.length];
								// Each array element is one id, so ["4","9"] gives two lookups.
								// Read permission is checked for all of them before the bean's
								// collection is changed, so a denial leaves the bean untouched.
								for(int i=0; i<idStrVals.length; i++) {
									deepIdObjects[i] = idCstr.newInstance(idStrVals[i]);
									deepObjects[i]=em.find(deepType, deepIdObjects[i]);
									
									securityManager.checkReadPermission(req, deepObjects[i]);
								}
								

								String mappedBy=null;
								ManyToMany mmA= readMethod.getAnnotation(ManyToMany.class);

								OneToMany omA= readMethod.getAnnotation(OneToMany.class);
								
								// Three cases are handled: ManyToMany with an empty mappedBy (the
								// owning side), ManyToMany with a mappedBy (the inverse side), and
								// OneToMany, which must have a mappedBy. Any other annotation
								// raises an exception.
								if(mmA != null) {
									
									mappedBy=mmA.mappedBy();
									if(mappedBy==null || mappedBy.equals("")) {
										// bidirectional ->
										// we have to find the mappedBy property ourself
										PropertyDescriptor relatedPropertyPd=null;
										// On the owning side, the matching inverse property is the
										// related class's ManyToMany whose mappedBy names this
										// property.
										for(PropertyDescriptor relPd : deepPds) {
											Method relRm = relPd.getReadMethod();
											ManyToMany relMmA= relRm.getAnnotation(ManyToMany.class);
											if(relMmA!=null) {
												String relMappedBy =relMmA.mappedBy();
												if(relMappedBy!=null && relMappedBy.equals(propertyName)) {
													relatedPropertyPd=relPd;
													break;
												}
											}
										}
		
										if(relatedPropertyPd==null) {
											throw new MapConverterException("Related many to many property for "+bean.getClass().getName()+"."+propertyName+" in class "+deepClassInfo.getBeanDescriptor().getBeanClass().getName()+" not found !");
										}
										Method relReadMethod = relatedPropertyPd.getReadMethod();
										// OK relProperty found
										Collection coll=(Collection)readMethod.invoke(bean);
										
										for(Object ro : deepObjects) {
											if(coll instanceof List) {
												// check if already present
												if(!coll.contains(ro)) {
													coll.add(ro);
												}
											} else {
												coll.add(ro);
											}
											// With persist, merge permission for the related
											// property is checked first. Only then is the bean
											// added to the related entity's collection and that
											// entity merged, so both sides of the link agree.
											if(persist) {
												// add reverse link
												Collection relColl=(Collection)relReadMethod.invoke(ro);

												// check security for related property
												securityManager.checkMergePermission(req, ro, relatedPropertyPd);
												
												relColl.add(bean);
												em.merge(ro);
											}
										}
									} else {
										// standard many to many
										Collection coll=(Collection)readMethod.invoke(bean);
										for(Object ro : deepObjects) {
											coll.add(ro);
											if(persist) {
												// add only normal reverse-direction
												PropertyDescriptor relatedPropertyPd = null;
												for(PropertyDescriptor deepPd : deepPds) {
													if(deepPd.getName().equals(mappedBy)) {
														relatedPropertyPd=deepPd;
														break;
													}
												}
												if(relatedPropertyPd==null) {
													throw new MapConverterException("Cannot find mappedby property "+mappedBy);
												}
												Collection relColl=(Collection)relatedPropertyPd.getReadMethod().invoke(ro);
												
												// check security for related property
												securityManager.checkMergePermission(req, ro, relatedPropertyPd);
												
												relColl.add(bean);
												em.merge(ro);
											}
										}
									}
								} else if(omA != null) {
									// For OneToMany, the inverse link is a single reference on the
									// related entity, set through its setter rather than added to
									// a collection.
									mappedBy=omA.mappedBy();
									if(mappedBy==null || mappedBy.equals("")) {
										throw new MapConverterException("Missing mappedby annotation for property "+pd.getName());
									} else {
										Collection coll=(Collection)readMethod.invoke(bean);
										for(Object ro : deepObjects) {
											coll.add(ro);
											if(persist) {
												PropertyDescriptor relatedPropertyPd = null;
												for(PropertyDescriptor deepPd : deepPds) {
													if(deepPd.getName().equals(mappedBy)) {
														relatedPropertyPd=deepPd;
														break;
													}
												}
												if(relatedPropertyPd==null) {
													throw new MapConverterException("Cannot find mappedby property "+mappedBy);
												}
												// check security before the related object is touched
												securityManager.checkMergePermission(req, ro);
												relatedPropertyPd.getWriteMethod().invoke(ro,bean);
												em.merge(ro);
											}
										}
									}
								} else {
									throw new MapConverterException("Expected OneToMany or ManyTOMany annotation for property "+pd.getName());
								}
							} else {
								throw new MapConverterException("Property "+pd.getName()+" has ambigious (more than one) type arguments.");
							}
						} else {
							// Single-valued relationship (ManyToOne or OneToOne): the one
							// parameter value is the related entity's id.
							Object res=null;
							// one to one, many to one ?
							// v is the id !
							String[] values = v;
							if(values.length>1) {
								throw new MapConverterException("More than one query parameter for many to one relationship.");
							}
							
							String didStr= values[0];
							
							// An empty id string skips the lookup and returns null, so the caller
							// writes nothing and the existing reference is kept.
							if(!didStr.equals("")) {
							
								ExtBeanInfo deepClassInfo = PersistenceIntrospector.getPersistenceBeanInfo(propertyType, true);
								PropertyDescriptor relatedIdPd = deepClassInfo.getIdPropertyDescriptor();
							
								if(!relatedIdPd.getName().equals(deepProperty)) {
									throw new MapConverterException("Property "+deepProperty+" is not the ID property.");
								}
								
								// get the annotation
								ManyToOne manyToOneAnno=readMethod.getAnnotation(ManyToOne.class);
								OneToOne oneToOneAnno=readMethod.getAnnotation(OneToOne.class);

								Object idObj=null;
								
								Class idClass=relatedIdPd.getPropertyType();
								
								// ok lets find out the ID of the deep-object
								// auto- conversion to wrapper class using instantiator
								Class idwClass = NativeTypeWrapper.getWrapperClass(idClass);

								
								// For example, a Long id class with "42" gives Long 42, which
								// em.find(propertyType, 42L) resolves. The result is null if no
								// row matches.
								Constructor idCstr = idwClass.getConstructor(String.class);
								idObj = idCstr.newInstance(didStr);
								
								res = em.find(propertyType, idObj);
								
								if(res!=null) {
									securityManager.checkReadPermission(req, res);
								}
							
								// The inverse collection is the related OneToMany whose mappedBy
								// names this property and whose element type accepts this bean's
								// class. The bean is added after the merge check. If no such
								// collection is found, the entity is still returned. An ID that
								// matches no entity gives null, and no inverse side is touched.
								if(persist && res!=null && manyToOneAnno!=null) {
									// search deep object for property with type = beanClass
									// and collection type
									PropertyDescriptor[] relPPds = deepClassInfo.getPersistencePropertyDescriptors();
									PropertyDescriptor mappedProperty=null;
									for (PropertyDescriptor relPpd : relPPds) {
										Method relRm = relPpd.getReadMethod();
										
										OneToMany oneToManyAnno=relRm.getAnnotation(OneToMany.class);
										
										if(oneToManyAnno!=null) {
											String mappedby = oneToManyAnno.mappedBy();
											Type relRt = relRm.getGenericReturnType();
											if(relRt instanceof ParameterizedType) {
											ParameterizedType prelRt = (ParameterizedType)relRt;
											Type[] relAtas = prelRt.getActualTypeArguments();
											// The inverse collection must have exactly one type
											// argument that is a Class and can hold this bean's
											// class, for example Collection<Item> when the bean is
											// an Item.
											if(relAtas!=null && relAtas.length==1) {
												Type relAta = relAtas[0];
												Class relAClass=null;
												if(relAta instanceof Class) {
													relAClass = (Class)relAta;
												}
											
												if(mappedby!=null && mappedby.equals(propertyName) &&
														relAClass!=null && relAClass.isAssignableFrom(beanClass)) {
													mappedProperty=relPpd;

													// check permission for related object
													securityManager.checkMergePermission(req, res, relPpd);
													
													// ad put new obj in collection
													Collection relColl=(Collection)mappedProperty.getReadMethod().invoke(res);
													relColl.add(bean);
													// Returns at the first matching inverse collection.
													// The caller then sets the found entity on the bean
													// through the setter.
													return res;
												}
											}
											}
										}
										
									}
								} else if(persist && res!=null && oneToOneAnno!=null) {
									PropertyDescriptor[] relPPds = deepClassInfo.getPersistencePropertyDescriptors();

									// bidirectional or unidirectional ?
									String mappedBy = oneToOneAnno.mappedBy();
									if(mappedBy==null || mappedBy.equals("")) {
										// lets find someone mapping us
										for(PropertyDescriptor relPpd : relPPds) {
											Method relRm = relPpd.getReadMethod();
											
											OneToOne relOneToOneAnno = relRm.getAnnotation(OneToOne.class);												
											
											if(relOneToOneAnno != null) {
												String mappedby = relOneToOneAnno.mappedBy();
												if(mappedby!=null && mappedby.equals(propertyName)) {
													Method relWm = relPpd.getWriteMethod();
													
													// set attribute in relObject
													relWm.invoke(res, bean);
													return res;
												}
											} 
										}
									} else {
										// mapped by found, traverse relPPds to find property name with ...
										for(PropertyDescriptor relPpd : relPPds) {
											if(relPpd.getName().equals(mappedBy)) {
												Method relWm = relPpd.getWriteMethod();
												
												// set attribute in relObject
												relWm.invoke(res, bean);
												return res;
											}
										}
									}
								}
							}
							return res;
						}
					}
				}
			}
		} catch (NoSuchMethodException e) {
			// method does not exist (like byte[] no wrapper constructor...)
			o=null;
		} catch (IntrospectionException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new MapConverterException(e);
		}
		// Reached when no dotted key matches this property, after a collection branch has updated
		// the bean in place, or after NoSuchMethodException; null makes every caller skip the
		// setter.
		return o;
	}


	/**
	 * Writes only properties whose Column annotation has updatable=false or nullable=false, using
	 * the plain applyProperty, so there is no relationship lookup or permission check. Errors are
	 * stored in the BeanModel's ValidationResult. Returns true if at least one such column exists,
	 * even when its value was missing or invalid.
	 */
	public boolean createPrepersistBeanModel(Object bean, Map<String, String[]> properties, BeanModel<T> beanModel) throws MapConverterException {
		boolean prePersistRequired=false;
		ExtBeanInfo beanInfo;
		try {
			beanInfo = PersistenceIntrospector.getPersistenceBeanInfo(bean.getClass(), true);
		} catch (IntrospectionException e1) {
			throw new MapConverterException(e1);
		}
		PropertyDescriptor[] beanProperties = beanInfo.getPersistencePropertyDescriptors();
		
		for (int i = 0; i < beanProperties.length; i++) {
			PropertyDescriptor propertyDescriptor = beanProperties[i];
			
			Method readMethod = propertyDescriptor.getReadMethod();

			// Without a Column annotation both flags keep their default of true, so the property
			// is skipped here.
			Column columnAnno=readMethod.getAnnotation(Column.class);
			boolean updatable=true;
			if(columnAnno!=null) {
				updatable=columnAnno.updatable();
			}
			boolean nullable=true;
			if(columnAnno!=null) {
				nullable=columnAnno.nullable();
			}
			
			if(!updatable || !nullable) {
				// only apply now
				Method writeMethod = propertyDescriptor.getWriteMethod();

				try {
					PropertyApplyResult par = applyProperty(propertyDescriptor, properties, bean);
					PropertyValidationResult pvr = par.getValidationResult();
					if (pvr != null && !pvr.isValid()) {
						ValidationResult vr=beanModel.getValidationResult();
						// The ValidationResult is created on the first error; later errors switch
						// an existing result's type to ERRORS and add their own entry under the
						// property name.
						if(vr==null) {
							vr = new ValidationResult(ValidationResult.Type.ERRORS);
							beanModel.setValidationResult(vr);
						} else {
							vr.setType(ValidationResult.Type.ERRORS);
						}
						vr.putPropertyValidationResult(propertyDescriptor.getName(), pvr);

					} else {
						Object val = par.getPropertyValue();
						// A null value means nothing was supplied, so the property is left as it
						// is. NULL_VALUE and NULL_VALUE_AS_DEF mean "set to null". Wrapping null
						// in an Object array passes one null argument instead of an empty argument
						// list.
						if (val != null) {
							if(val.equals(NULL_VALUE) || val.equals(NULL_VALUE_AS_DEF)) {
								writeMethod.invoke(bean, new Object[]{null});
							} else {
								writeMethod.invoke(bean, val);
							}
						}
					}
				} catch (IllegalArgumentException e) {
					throw new MapConverterException(e);
				} catch (IllegalAccessException e) {
					throw new MapConverterException(e);
				} catch (InvocationTargetException e) {
					throw new MapConverterException(e);
				}
				prePersistRequired=true;
			}
		}
		if (DEBUG) {
			System.out.println("Applied not updatable properties.");
		}
		return prePersistRequired;
	}

	
	
	/**
	 * Wraps the bean in a new BeanModel, fills it through applyToBeanModel and returns it.
	 */
	public BeanModel<Object> createBeanModel(Object bean, Map<String, String[]> properties, EntityManager em, boolean persist, HttpServletRequest req, ipsk.persistence.SecurityManager securityManager) throws MapConverterException {

		BeanModel<Object> beanModel = new BeanModel<Object>(bean);

		applyToBeanModel(beanModel, properties, em, persist, req, securityManager);

		return beanModel;
	}

	/**
	 * Processes every persistence property of the bean, including relationships. A
	 * PermissionDeniedException is wrapped and stops the loop. Properties written earlier stay
	 * written, and with persist true, related entities may already have been merged.
	 */
	public void applyToBeanModel(BeanModel<?> beanModel, Map<String, String[]> properties, EntityManager em, boolean persist, HttpServletRequest req, ipsk.persistence.SecurityManager securityManager) throws MapConverterException {
		Object bean = beanModel.getBean();
		ExtBeanInfo beanInfo;
		try {
			beanInfo = PersistenceIntrospector.getPersistenceBeanInfo(bean.getClass(), true);
		} catch (IntrospectionException e1) {
			throw new MapConverterException(e1);
		}
		PropertyDescriptor[] beanProperties = beanInfo.getPersistencePropertyDescriptors();
		
		for (int i = 0; i < beanProperties.length; i++) {
			PropertyDescriptor propertyDescriptor = beanProperties[i];
			
			Method writeMethod = propertyDescriptor.getWriteMethod();

			try {
				PropertyApplyResult par = applyProperty(propertyDescriptor, properties, bean, em, persist, req, securityManager);
				PropertyValidationResult pvr = par.getValidationResult();
				if (pvr != null && !pvr.isValid()) {
					ValidationResult vr=beanModel.getValidationResult();
					if(vr==null) {
						vr = new ValidationResult(ValidationResult.Type.ERRORS);
						beanModel.setValidationResult(vr);
					} else {
						vr.setType(ValidationResult.Type.ERRORS);
					}
					vr.putPropertyValidationResult(propertyDescriptor.getName(), pvr);

				} else {
					Object val = par.getPropertyValue();
					if (val != null) {
						if(val.equals(NULL_VALUE) || val.equals(NULL_VALUE_AS_DEF)) {
							writeMethod.invoke(bean, new Object[]{null});
						} else {
							writeMethod.invoke(bean, val);
						}
					}
				}
			} catch (PermissionDeniedException e) {
				throw new MapConverterException(e);
			} catch (IllegalArgumentException e) {
				throw new MapConverterException(e);
			} catch (IllegalAccessException e) {
				throw new MapConverterException(e);
			} catch (InvocationTargetException e) {
				throw new MapConverterException(e);
			}
		}
		if (DEBUG) {
			System.out.println("Converting finished");
		}
	}
	
	/**
	 * Works like applyToBeanModel but uses getValue, so there is no EMail check, no
	 * ValidationResult, and conversion exceptions propagate. Returns the same bean instance it was
	 * given.
	 */
	public Object setBeanProperties(Object bean, Map<String, String[]> properties, EntityManager em, boolean persist, HttpServletRequest req, ipsk.persistence.SecurityManager securityManager) throws MapConverterException {
		ExtBeanInfo beanInfo;
		try {
			beanInfo = PersistenceIntrospector.getPersistenceBeanInfo(bean.getClass(), true);
		} catch (IntrospectionException e1) {
			throw new MapConverterException(e1);
		}
		PropertyDescriptor[] beanProperties = beanInfo.getPersistencePropertyDescriptors();
		
		for (int i = 0; i < beanProperties.length; i++) {
			PropertyDescriptor propertyDescriptor = beanProperties[i];
			
			Method writeMethod = propertyDescriptor.getWriteMethod();
			try {
				Object val = getValue(propertyDescriptor, properties, bean, em, persist, req, securityManager);
				if (val != null) {
					if(val.equals(NULL_VALUE) || val.equals(NULL_VALUE_AS_DEF)) {
						writeMethod.invoke(bean, new Object[]{null});
					} else {
						writeMethod.invoke(bean, val);
					}
				}
			} catch (PermissionDeniedException e) {
				throw new MapConverterException(e);
			} catch (IllegalArgumentException e) {
				throw new MapConverterException(e);
			} catch (IllegalAccessException e) {
				throw new MapConverterException(e);
			} catch (InvocationTargetException e) {
				throw new MapConverterException(e);
			}
		}
		if (DEBUG) {
			System.out.println("Converting finished");
		}
		return bean;
	}

}
