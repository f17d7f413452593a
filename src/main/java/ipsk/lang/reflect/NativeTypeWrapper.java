package ipsk.lang.reflect;

import java.util.Map;

/**
 * Maps primitive types to their wrapper classes.
 */
public class NativeTypeWrapper {

	private static final Map<Class<?>, Class<?>> WRAPPERS = Map.of(boolean.class, Boolean.class,
			byte.class, Byte.class, char.class, Character.class, short.class, Short.class,
			int.class, Integer.class, long.class, Long.class, float.class, Float.class,
			double.class, Double.class, void.class, Void.class);

	/**
	 * @return the wrapper class of a primitive type, else the class itself
	 */
	public static Class<?> getWrapperClass(Class<?> type) {
		return WRAPPERS.getOrDefault(type, type);
	}

	public static boolean isNativeWrapperClass(Class<?> type) {
		return WRAPPERS.containsValue(type);
	}
}
