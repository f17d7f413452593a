package ipsk.jsp.taglib.beans;

import ips.beans.ExtBeanInfo;

import ipsk.jsp.fmt.LocaleSupport;

import java.beans.PropertyDescriptor;
import java.text.DateFormat;
import java.util.Date;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.servlet.jsp.PageContext;

/**
 * Text representation of property values of a bean.
 */
public class BeanPropertyValueText {

	private ExtBeanInfo beanInfo;

	private PageContext pageContext;

	public BeanPropertyValueText(ExtBeanInfo beanInfo, PageContext pageContext) {
		this.beanInfo = beanInfo;
		this.pageContext = pageContext;
	}

	/**
	 * @param pd descriptor of the property of the bean the value belongs to, or null
	 * @return "" for null, a date in the page's locale (without time for a DATE temporal
	 *         property), else the value's string
	 */
	public String getValueTextRepresentation(PropertyDescriptor pd, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			Temporal t = (pd == null) ? null : pd.getReadMethod().getAnnotation(Temporal.class);
			if (t != null && TemporalType.DATE.equals(t.value())) {
				return DateFormat.getDateInstance(DateFormat.SHORT, LocaleSupport.getLocale(pageContext)).format(value);
			}
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, LocaleSupport.getLocale(pageContext)).format(value);
		}
		return value.toString();
	}
}
