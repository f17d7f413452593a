package ipsk.jsp.taglib.utils;

import ipsk.jsp.fmt.LocaleSupport;
import ipsk.text.StringTokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders an HTML select of languages. Options are sorted by display name, one per code.
 */
public class LanguageChooserTag extends BodyTagSupport {

	private String languages;
	
	private String excludeLanguages;


	private String disabledLanguages;
	
	
	
	/**
	 * Ordering uses displayName, then value, while equals and hashCode use value.
	 */
	public class LanguageOption implements Comparable<LanguageOption>{

		private String value;
		private String displayName;
		private boolean disabled;

		public LanguageOption(String value, String displayName, boolean disabled) {
			this.value = value;
			this.displayName = displayName;
			this.disabled = disabled;
		}

		@Override
		public int compareTo(LanguageOption o) {
			int c = displayName.compareTo(o.displayName);
			return (c != 0) ? c : value.compareTo(o.value);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof LanguageOption){
				LanguageOption other=(LanguageOption)o;
				return other.value.equals(this.value);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return value.hashCode();
		}
	}


	/**
	 * Default constructor, loads all locales
	 */
	public LanguageChooserTag() {
		// Default offer: every locale the runtime provides.
		Locale[] localeArray = Locale.getAvailableLocales();
		localeList=Arrays.asList(localeArray);
	}


	private String value=null;
	
	private boolean localize=true;

	private boolean nullable=false;


	private String standard;

	public boolean isNullable() {
		return nullable;
	}
	
	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
	
	/** Returns the used language standard. Possible values: ISO-639-1 (default value) and ISO-639-3. */
	public String getStandard() {
		return standard;
	}
	
	/** Sets the standard of language codes to use. Possible values: ISO-639-1 (default value) and ISO-639-3. */
	public void setStandard(String standard) {
		this.standard = standard;
	}
	
	/** 
	 * Sets whether the language selection is localized to the currently set locale. If true (default)
	 * all language names will be in the language of the current locale.
	 * If false, all language names are in their respective languages.  
	 */
	public void setLocalize(boolean localize) {
		this.localize=localize;
	}
	
	public boolean isLocalize(){
		return localize;
	}

	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	/** Returns the current language value. The value interpretation depends on the used language standard.  */
	public String getValue() {
		return value;
	}

	/** Sets the current language value. The value has to be conform with the language standard. */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Returns a comma separated list of languages to offer. Example: "de,deu,en,fr". 
	 */
	public String getLanguages() {
		return languages;
	}

	/**
	 * Sets a comma separated list of languages to offer. 
	 * @param locales comma separated list of locale strings
	 */
	public void setLanguages(String locales) {
		// The excluded languages are taken out in doStartTag. A null argument leaves the current
		// list unchanged.
		languages=locales;
		if (locales!=null){
			localeList=new ArrayList<Locale>();
			String[] localesStrArr=StringTokenizer.split(locales, ',', true);
			for (String locStr : localesStrArr) {
				// Entries are trimmed, so "de, en" yields "de" and "en".
				Locale l = ipsk.jsp.fmt.LocaleSupport.parse(locStr.trim());
				localeList.add(l);
			}
		}
	}

	/**
	 * Comma separated list of languages to exclude. Example: "fra,deu". 
	 * The codes are compared with ISO-639-3 language codes.
	 */
	public String getExcludeLanguages() {
		return excludeLanguages;
	}

	/**
	 * Comma separated list of languages to exclude. Example: "fra,deu". 
	 * The codes are compared with ISO-639-3 language codes.
	 * @param excludeLanguages comma separated list of ISO-639-3 codes
	 */
	public void setExcludeLanguages(String excludeLanguages) {
		this.excludeLanguages = excludeLanguages;
	}
	
	/**
	 * Comma separated list of disabled languages. 
	 * The codes have to match the language standard property.
	 * Example: "deu,fra".
	 */
	public String getDisabledLanguages() {
		return disabledLanguages;
	}

	/**
	 * Comma separated list of disabled languages. Example: "deu,fra". 
	 * The codes have to match the language standard property.
	 * @param disabledLanguages comma separated list of language codes
	 */
	public void setDisabledLanguages(String disabledLanguages) {
		this.disabledLanguages = disabledLanguages;
		// Cleared first, so a repeated call replaces the disabled codes instead of adding to them.
		// Entries are stored trimmed and are compared exactly with option values.
		disabledLanguageCodes.clear();
		if (this.disabledLanguages!=null){
			String[] disabledStrArr = StringTokenizer.split(this.disabledLanguages, ',', true);
			for (String disabledStr : disabledStrArr) {
				disabledLanguageCodes.add(disabledStr);
			}
		}
	}

	private List<Locale> localeList=null;
	
	private Set<String> disabledLanguageCodes=new HashSet<String>();
	
	
	/** Writes the select start tag and the language options. */
	@Override
	public int doStartTag() throws JspException {
		List<Locale> locList=localeList;
		if (locList==null)
			locList=Arrays.asList(Locale.getAvailableLocales());
		if (this.excludeLanguages!=null){
			List<Locale> offered=locList;
			locList=new ArrayList<Locale>();
			String[] excludeStrArr=StringTokenizer.split(this.excludeLanguages, ',', true);

			// Exclusion compares each offered locale's ISO 639-3 code exactly with the trimmed
			// entries. For example, "fra" drops every French locale whatever its country.
			for (Locale al : offered) {
				boolean include=true;
				for (String exclStr : excludeStrArr) {
					String l3=exclStr.trim();
					String al3 = al.getISO3Language();
					if (al3.equals(l3)){
						include=false;
					}
				}
				if (include){
					locList.add(al);
				}
			}			
		}
		
		
		JspWriter ow = pageContext.getOut();
		Locale currLocale=ipsk.jsp.fmt.LocaleSupport.getLocale(pageContext);
		String currLocaleLanCode;

		// A null standard or ISO-639-1 uses two-letter codes; ISO-639-3 uses three-letter codes.
		// Any other value throws.
		if ((standard==null) || (("ISO-639-1").equalsIgnoreCase(standard.trim()))){
			currLocaleLanCode = currLocale.getLanguage();
		}else{
			if (!("ISO-639-3").equalsIgnoreCase(standard.trim())){
				throw new JspException("Unknown language standard \""+standard+"\". Possible values are ISO-639-1 and ISO-639-3 (default)");
			}
			currLocaleLanCode=currLocale.getISO3Language();
		}


		try {
			ow.println("<select name=\"" + name + "\">");
			// One option per code: the first locale of a code gives its display name.
			SortedSet<LanguageOption> langValueSet = new TreeSet<LanguageOption>();
			Set<String> langValues = new HashSet<String>();
			
			boolean languageSelected = false;
			for (Locale l : locList) {
				String optionLangValue;
				if ((standard==null)||("ISO-639-1".equalsIgnoreCase(standard.trim()))){
					optionLangValue=l.getLanguage();
				}else{
					if (!"ISO-639-3".equalsIgnoreCase(standard.trim())){
						throw new JspException("Unknown language standard \""+standard+"\". Possible values are ISO-639-1 and ISO-639-3 (default)");
					}
					optionLangValue=l.getISO3Language();
				}
				
				Locale displayLocale; 
				if (localize){
					displayLocale=currLocale;
				}else{
					displayLocale=l;
				}
				
				String displaystring = l.getDisplayLanguage(displayLocale);
				// Locales with an empty language, such as the root locale, are skipped. Locales
				// that share a language (de_DE, de_AT) collapse into one option.
				if (optionLangValue!=null && !"".equals(optionLangValue)){
					boolean disabled = disabledLanguageCodes.contains(optionLangValue);
					LanguageOption lOpt=new LanguageOption(optionLangValue, displaystring, disabled);
					if (langValues.add(optionLangValue))
						langValueSet.add(lOpt);
				}
			}

			// The empty option is preselected when no value is set.
			if (nullable){
				String selectedAttrStr="";
				if ((value==null) || ("".equals(value))){
					selectedAttrStr=" selected=\"selected\"";
				}
				String selLngStr = LocaleSupport.getLocalizedMessage(pageContext, "language.select", "ipsk.jsp.Messages");
				ow.print("<option"+selectedAttrStr+" value=\"\">-- "+selLngStr+" --</option>");
			}
			
			Iterator<LanguageOption> langOptIt=langValueSet.iterator();
			while(langOptIt.hasNext()){
				LanguageOption lo=langOptIt.next();

				boolean selected=false;
				// An explicit value is matched case-insensitively. Without one, and only when not
				// nullable, the page locale's code is preselected. For example, page locale de_AT
				// with ISO-639-1 preselects "de".
				if ((value!=null) && (!value.equals(""))){
					if (value.equalsIgnoreCase(lo.value))
						selected=true;
				}else{
					if ((!nullable) && (currLocaleLanCode.equals(lo.value)))
						selected=true;
				}
				
				String selectedAttrStr="";
				String disabledStr="";
				// A disabled option is never marked selected, even when it matches.
				if (!lo.disabled){
					if (selected ){
						languageSelected=true;
						selectedAttrStr=" selected=\"selected\"";
					}
				}
				if (lo.disabled){
					disabledStr=" disabled=\"true\"";
				}
				ow.print("<option"+selectedAttrStr+disabledStr+" value=\""+lo.value+"\">");
				ow.print(lo.displayName);
				ow.println("</option>");										
			}
			// The body is ignored. The select element is closed in doEndTag.
			return SKIP_BODY;
		} catch (IOException e) {
			e.printStackTrace();
			throw new JspException(e);
		}
	}

	@Override
	public int doEndTag() throws JspException {
		JspWriter ow = pageContext.getOut();
		try {

			ow.println("</select>");

			return EVAL_PAGE;
		} catch (IOException e) {
			e.printStackTrace();
			throw new JspException(e);
		}
	}

}
