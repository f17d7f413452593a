package ipsk.beans;

import ipsk.lang.reflect.NativeTypeWrapper;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts request parameters, as the edit form posts them, to bean property values: plain
 * "name" parameters for strings, primitives, their wrappers, booleans and enums (by name), the
 * fields "name._day", "._month" (1-based), "._year" and optionally "._hour_of_day", "._minute",
 * "._second", "._millisecond" for dates, and "name._cm" for a number in metres (unit "m").
 */
public class MapConverter {

	/** The property is to be set to null. */
	public static final Object NULL_VALUE = new Object();

	/**
	 * There is a parameter for the property, but its type cannot be converted here (e.g. a related
	 * bean): null unless a relationship lookup finds a value.
	 */
	public static final Object NULL_VALUE_AS_DEF = new Object();

	/** The date fields, then the time fields, in the order of CALENDAR_FIELDS. */
	private static final String[] FIELDS = { "_day", "_month", "_year", "_hour_of_day", "_minute", "_second", "_millisecond" };

	private static final int DATE_FIELD_COUNT = 3;

	private static final int[] CALENDAR_FIELDS = { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

	public MapConverter() {
	}

	private static String param(Map<String, String[]> properties, String key) {
		String[] vals = properties.get(key);
		return (vals == null || vals.length == 0) ? null : vals[0];
	}

	private static Map<String, String[]> failed(String propertyName, String... values) {
		Map<String, String[]> m = new HashMap<String, String[]>();
		m.put(propertyName, values);
		return m;
	}

	private Object getDateValue(String name, Map<String, String[]> properties) throws MapConverterException {
		String[] fields = new String[CALENDAR_FIELDS.length];
		boolean empty = true;
		for (int i = 0; i < fields.length; i++) {
			fields[i] = param(properties, name + "." + FIELDS[i]);
			empty = empty && (fields[i] == null || fields[i].trim().isEmpty());
		}
		if (empty) {
			return NULL_VALUE;
		}
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setLenient(false);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null) {
				continue;
			}
			try {
				int v = Integer.parseInt(fields[i].trim());
				cal.set(CALENDAR_FIELDS[i], (CALENDAR_FIELDS[i] == Calendar.MONTH) ? v - 1 : v);
			} catch (NumberFormatException e) {
				if (i < DATE_FIELD_COUNT) {
					throw new DateConversionException("Wrong date format", failed(name, fields));
				}
				throw new TimeConversionException("Wrong time format", failed(name, fields));
			}
		}
		try {
			return cal.getTime();
		} catch (IllegalArgumentException e) {
			// the non-lenient calendar names the field that is out of range
			for (int i = DATE_FIELD_COUNT; i < FIELDS.length; i++) {
				if (FIELDS[i].substring(1).toUpperCase().equals(e.getMessage())) {
					throw new TimeConversionException("Wrong time: " + e.getMessage(), failed(name, fields));
				}
			}
			throw new DateConversionException("Wrong date: " + e.getMessage(), failed(name, fields));
		}
	}

	/**
	 * Converts the parameters of one property.
	 * 
	 * @return the value; null if there is no parameter for the property; NULL_VALUE for an empty
	 *         value of a non-String type; NULL_VALUE_AS_DEF for a type that cannot be converted
	 */
	public Object getValue(PropertyDescriptor pd, Map<String, String[]> properties) throws MapConverterException {
		String name = pd.getName();
		Class<?> type = pd.getPropertyType();
		if (type == null) {
			return null;
		}
		if (Date.class.isAssignableFrom(type) && properties.containsKey(name + "." + FIELDS[0])) {
			Object d = getDateValue(name, properties);
			if (d instanceof Date && !type.equals(Date.class)) {
				try {
					return type.getConstructor(long.class).newInstance(((Date) d).getTime());
				} catch (ReflectiveOperationException e) {
					throw new MapConverterException(e);
				}
			}
			return d;
		}
		String value = param(properties, name);
		String numberStr = value;
		Method rm = pd.getReadMethod();
		Unit unit = (rm == null) ? null : rm.getAnnotation(Unit.class);
		boolean centimetres = unit != null && "m".equals(unit.value()) && properties.containsKey(name + "._cm");
		if (centimetres) {
			numberStr = param(properties, name + "._cm");
		}
		if (numberStr == null) {
			return null;
		}
		if (String.class.equals(type)) {
			return value;
		}
		if (!type.isPrimitive() && numberStr.trim().isEmpty()) {
			return NULL_VALUE;
		}
		Class<?> wType = NativeTypeWrapper.getWrapperClass(type);
		if (Boolean.class.equals(wType)) {
			return Boolean.valueOf(numberStr.trim());
		}
		if (Character.class.equals(wType)) {
			return numberStr.isEmpty() ? NULL_VALUE : numberStr.charAt(0);
		}
		if (type.isEnum()) {
			for (Object c : type.getEnumConstants()) {
				if (((Enum<?>) c).name().equals(numberStr)) {
					return c;
				}
			}
			throw new MapConverterException("No constant " + numberStr + " in " + type.getName());
		}
		if (Number.class.isAssignableFrom(wType)) {
			try {
				String s = numberStr.trim();
				if (centimetres) {
					s = new BigDecimal(s).movePointLeft(2).toString();
				}
				return wType.getConstructor(String.class).newInstance(s);
			} catch (NumberFormatException | InvocationTargetException e) {
				throw new NumberConversionException("Wrong number format: " + numberStr, failed(name, numberStr));
			} catch (ReflectiveOperationException e) {
				throw new MapConverterException(e);
			}
		}
		return NULL_VALUE_AS_DEF;
	}

	/**
	 * Writes every property of the bean that has a parameter and a setter.
	 */
	public void setBeanProperties(Object bean, Map<String, String[]> properties) throws MapConverterException {
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				Method wm = pd.getWriteMethod();
				if (wm == null) {
					continue;
				}
				Object v = getValue(pd, properties);
				if (v == NULL_VALUE || v == NULL_VALUE_AS_DEF) {
					wm.invoke(bean, new Object[] { null });
				} else if (v != null) {
					wm.invoke(bean, v);
				}
			}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
			throw new MapConverterException(e);
		}
	}
}
