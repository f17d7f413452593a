package ipsk.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An order of property names.
 */
public class PropertyNameOrder {

	private String[] order;

	public PropertyNameOrder(String[] propertyNames) {
		order = propertyNames;
	}

	/**
	 * Puts the preferred names that are in this order first, in their preferred order; the other
	 * names follow in their current order. Null leaves the order as it is.
	 */
	public void applyPreferredOrder(String[] preferredOrder) {
		if (preferredOrder == null) {
			return;
		}
		List<String> rest = new ArrayList<String>(Arrays.asList(order));
		List<String> newOrder = new ArrayList<String>();
		for (String p : preferredOrder) {
			if (rest.remove(p)) {
				newOrder.add(p);
			}
		}
		newOrder.addAll(rest);
		order = newOrder.toArray(new String[newOrder.size()]);
	}

	public String[] getOrder() {
		return order;
	}
}
