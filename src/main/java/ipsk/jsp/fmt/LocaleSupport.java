package ipsk.jsp.fmt;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.Config;

/**
 * Locale of a JSP page and messages localized to it.
 */
public class LocaleSupport {

	/**
	 * @return the JSTL fmt locale if one is set, else the request's locale
	 */
	public static Locale getLocale(PageContext pageContext) {
		Object l = Config.find(pageContext, Config.FMT_LOCALE);
		if (l instanceof Locale) {
			return (Locale) l;
		}
		if (l instanceof String) {
			return parse((String) l);
		}
		return pageContext.getRequest().getLocale();
	}

	/**
	 * Parses a locale string such as "de_AT" (language, country and variant separated by '_' or
	 * '-').
	 */
	public static Locale parse(String localeStr) {
		String[] parts = localeStr.split("[_-]", 3);
		return new Locale(parts[0], (parts.length > 1) ? parts[1] : "", (parts.length > 2) ? parts[2] : "");
	}

	/**
	 * @return the message of the key in the bundle for the page's locale, or "???key???" if there
	 *         is none
	 */
	public static String getLocalizedMessage(PageContext pageContext, String key, String bundle) {
		if (bundle != null) {
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				return ResourceBundle.getBundle(bundle, getLocale(pageContext), cl).getString(key);
			} catch (MissingResourceException e) {
				// not found
			}
		}
		return "???" + key + "???";
	}
}
