package ipsk.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies a persistent object by its class and id.
 */
public class PersistenceObjectIdentifier {

	public static final String CLASS_PARAM_NAME = "_class";

	public static final String ID_PARAM_NAME = "_id";

	private Class<?> persistenceClass;

	private Object id;

	public PersistenceObjectIdentifier(Class<?> persistenceClass, Object id) {
		this.persistenceClass = persistenceClass;
		this.id = id;
	}

	/**
	 * @return request parameters naming the class and the id
	 */
	public Map<String, Object> toQueryMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(CLASS_PARAM_NAME, persistenceClass.getName());
		m.put(ID_PARAM_NAME, id);
		return m;
	}
}
