/*
 * Gives body tags URL rewriting through the HTTP servlet response and lookup of messages for the
 * page's locale; all three message variants end in LocaleSupport.
 */
package ipsk.jsp.taglib;

import ipsk.jsp.fmt.LocaleSupport;
import ipsk.util.LocalizableMessage;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Body tag with URL encoding and localized messages.
 */
public class ExtBodyTagSupport extends BodyTagSupport {

	public static final String DEFAULT_RESOURCE_BUNDLE = "ipsk.jsp.Messages";

	protected String encodeURL(String url) {
		return ((HttpServletResponse) pageContext.getResponse()).encodeURL(url);
	}

	protected String getLocalizedMessage(String key) {
		return getLocalizedMessage(key, DEFAULT_RESOURCE_BUNDLE);
	}

	protected String getLocalizedMessage(String key, String bundle) {
		return LocaleSupport.getLocalizedMessage(pageContext, key, bundle);
	}

	/**
	 * The message supplies both key and bundle; with a null bundle LocaleSupport returns ???key???
	 * without any lookup.
	 */
	protected String getLocalizedMessage(LocalizableMessage message) {
		return getLocalizedMessage(message.getKey(), message.getBundle());
	}
}
