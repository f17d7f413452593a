package ipsk.jsp.taglib.beans;

import ipsk.jsp.fmt.LocaleSupport;
import ipsk.text.html.HTMLTextEncoder;
import ipsk.util.ResourceKey;

import java.beans.PropertyDescriptor;

/**
 * HTML of the label of a bean property.
 */
public class BeanPropertyTagUtils {

	/**
	 * @return the label, localized through the property's resource key in the bean's resource
	 *         bundle when both are set, else the property's display name; HTML encoded
	 */
	public static String descriptorHtml(BeanProperty beanProperty) {
		PropertyDescriptor pd = beanProperty.getPropertyDescriptor();
		BeanProvider bp = beanProperty.getBeanProvider();
		String label = pd.getDisplayName();
		Object resKey = pd.getValue(ResourceKey.class.getName());
		String bundle = bp.getBeanInfo().getResourceBundleName();
		if (resKey != null && bundle != null) {
			label = LocaleSupport.getLocalizedMessage(bp.getPageContext(), (String) resKey, bundle);
		}
		return HTMLTextEncoder.encode(label);
	}

	/**
	 * @return a title attribute with the property's short description, if it has one besides its
	 *         display name, else ""
	 */
	public static String descriptorHtmlTitelTooltipAttribute(BeanProperty beanProperty) {
		PropertyDescriptor pd = beanProperty.getPropertyDescriptor();
		String descr = pd.getShortDescription();
		if (descr == null || descr.equals(pd.getDisplayName())) {
			return "";
		}
		return " title=\"" + HTMLTextEncoder.encode(descr) + "\"";
	}
}
