/*
 * Renders one table row of an HTML edit form for the property that an enclosing bean property
 * iterator currently points at. doStartTag checks that the iterator's current property is this
 * tag's property and that the iteration pass fits the hidden flag, and forces the id property
 * read-only. doEndTag falls back to printTag when the tag had no body, then marks the property
 * done on the provider. printTag picks a widget by property type: collection, boolean, Boolean,
 * enum, Date, String, number or related bean. Read-only state comes from the JPA Column annotation
 * and the action command, and failed validation refills the submitted value and adds an error
 * cell.
 */
package ipsk.jsp.taglib.beans.edit;

import ips.beans.ExtBeanInfo;
import ips.beans.PersistenceIntrospector;

import ipsk.beans.BeanModel;
import ipsk.beans.PropertyValidationResult;
import ipsk.beans.Unit;
import ipsk.jsp.fmt.LocaleSupport;
import ipsk.jsp.taglib.beans.BeanPropertyIterator;
import ipsk.jsp.taglib.beans.BeanPropertyTagUtils;
import ipsk.jsp.taglib.beans.BeanProvider;
import ipsk.jsp.taglib.beans.BeanProviderAdapter;
import ipsk.lang.reflect.NativeTypeWrapper;
import ipsk.text.html.HTMLTextEncoder;
import ipsk.util.EnumResourceKeys;
import ipsk.util.LocalizableMessage;
import ipsk.util.MemberResourceKey;
import ipsk.util.annotations.TextAreaView;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Prints a bean property row within a bean property iterator on a HTML edit
 * form.
 */
public class BeanPropertyTag extends
		ipsk.jsp.taglib.beans.BeanPropertyTag {

	/**
	 * Column count used when a TextAreaView annotation leaves cols at -1.
	 */
	private static final int TEXTAREA_DEF_COLS = 20;

	/**
	 * Row count used when a TextAreaView annotation leaves rows at -1.
	 */
	private static final int TEXTAREA_DEF_ROWS = 3;

	public enum EditorType {
		DEFAULT, WEIGHT_I18N,
	}


	/**
	 * Set by doAfterBody and reset in doStartTag, so doEndTag only prints the default row when the
	 * body was not evaluated.
	 */
	private boolean hasBody = false;

	/**
	 * Passed to the select-related tag as the target for creating a new related bean.
	 */
	private String actionForNew = null;

	/**
	 * Chooses the iterator pass this tag renders in: HIDDEN when true, TABLE when false, as
	 * checked by matchesIteration.
	 */
	private boolean hidden = false;

	/**
	 * Resource key for the empty "select" option label of Boolean and enum selects.
	 */
	private String defaultOptionResourceKey;

	/**
	 * Bundle for defaultOptionResourceKey; the Boolean select also works without it, but the enum
	 * select needs both to override the label.
	 */
	private String defaultOptionResourceBundle;

	/**
	 * Fallback text for String and number inputs, used only when there is neither a failed
	 * submitted value nor a property value.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getActionForNew() {
		return actionForNew;
	}

	public void setActionForNew(String actionForNew) {
		this.actionForNew = actionForNew;
	}

	public BeanPropertyTag() {
		super();
	}

	/**
	 * Collections with 1 to maxListLength elements are listed inline when no action is set; with
	 * the default 0 only the element count is shown.
	 */
	protected int maxListLength = 0;

	/**
	 * Unit shown after number inputs; when it differs from the property's own unit, the value is
	 * converted for editing.
	 */
	private String editUnit;

	private String editor;



	public int getMaxListLength() {
		return maxListLength;
	}

	public void setMaxListLength(int maxListLength) {
		this.maxListLength = maxListLength;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getEditUnit() {
		return editUnit;
	}

	public void setEditUnit(String editUnit) {
		this.editUnit = editUnit;
	}

	public String getDefaultOptionResourceKey() {
		return defaultOptionResourceKey;
	}

	public void setDefaultOptionResourceKey(String defaultOptionResourceKey) {
		this.defaultOptionResourceKey = defaultOptionResourceKey;
	}

	public String getDefaultOptionResourceBundle() {
		return defaultOptionResourceBundle;
	}

	public void setDefaultOptionResourceBundle(
			String defaultOptionResourceBundle) {
		this.defaultOptionResourceBundle = defaultOptionResourceBundle;
	}

	/**
	 * When true, printTag writes nothing for a null value or an empty String.
	 */
	private boolean hideIfEmpty = false;

	public boolean getHideIfEmpty() {
		return hideIfEmpty;
	}

	public void setHideIfEmpty(boolean hideIfEmpty) {
		this.hideIfEmpty = hideIfEmpty;
	}

	/**
	 * Uses the provider stored by doStartTag, so it must run after doStartTag has set
	 * beanProvider.
	 */
	public void printTag() throws JspException {
		printTag(beanProvider);
	}

	/**
	 * printTag is called by a bean property iterator on the bean property tag
	 * for each property.
	 *
	 * @throws JspException
	 */

	public void printTag(BeanProvider beanProvider) throws JspException {
		// Any exception below, including reflective calls on related beans, is logged and rethrown
		// as a JspException by the catch at the end.
		JspWriter ow = pageContext.getOut();
		try {

			Locale locale = LocaleSupport.getLocale(pageContext);

			String p = beanProperty.getName();

			ExtBeanInfo beanInfo = beanProvider.getBeanInfo();
			PropertyDescriptor pd = beanProperty.getPropertyDescriptor();

			Method rm = pd.getReadMethod();

			// "add" means the bean is being inserted and "store" means it is being updated; any
			// other command counts as neither.
			boolean inserting = "add".equals(beanProvider.getActionCommand());
			boolean updating = "store"
					.equals(beanProvider.getActionCommand());

			boolean insertable = true;
			boolean updateable = true;

			Integer maxStringLength = null;

			// Without a Column annotation the property stays insertable and updatable and no
			// maxLength is written; with one, the JPA length (default 255) becomes the String
			// input's maxLength.
			Column colAnno = rm
					.getAnnotation(Column.class);
			if (colAnno != null) {
				insertable = colAnno.insertable();
				updateable = colAnno.updatable();
				maxStringLength = colAnno.length();
			}

			boolean isRequired = beanProperty.isRequired();
			Object propValue = beanProperty.getValue();

			// Only null counts as empty, plus the empty string for String values; for example 0 or
			// an empty collection is not empty.
			boolean propValueEmpty = propValue == null;

			if (propValue != null && propValue instanceof String) {
				String propValStr = (String) propValue;
				propValueEmpty = propValueEmpty
						|| propValStr.isEmpty();
			}

			if (hideIfEmpty && propValueEmpty) {
				return;
			}

			boolean isId = pd != null
					&& pd.equals(beanInfo.getIdPropertyDescriptor());
			// For example the id during "store", or an updatable=false column during "store", or
			// an insertable=false column during "add" is read-only.
			boolean readonly = (beanProperty.isReadOnly() || isDisabled() || (isId && updating) || (updating && !updateable) || (inserting && !insertable));

			// An embedded id gets one nested row per component instead of a row of its own, with
			// the parameter named id property plus component, for example "id.year".
			if (isId && beanInfo.isIdEmbedded()) {
				ExtBeanInfo embIdInfo = beanInfo
						.getEmbeddedIdBeanInfo();

				for (PropertyDescriptor emPd : embIdInfo
						.getPropertyDescriptors()) {
					// Skips the class property that bean introspection reports, whose type is
					// Class.
					if (!emPd.getPropertyType().equals(Class.class)) {
						BeanPropertyTag embpt = new BeanPropertyTag();
						embpt.setParent(this);
						embpt.setPageContext(pageContext);
						BeanProviderAdapter bpa = new BeanProviderAdapter(
								pageContext, new BeanModel(
										propValue),
								beanProvider.getActionCommand(), pd.getName()
										+ "." + emPd.getName(),
								BeanPropertyIterator.Iteration.TABLE,
								embIdInfo);
						// The nested tag reads its value from a bean model wrapping the embedded
						// id object and inherits this row's read-only state.
						embpt.getBeanProperty().setContext(bpa);
						embpt.getBeanProperty().setReadOnly(readonly);
						embpt.printTag(bpa);
					}
				}
			} else {
				String valStr = "";

				// Appended to text inputs and textareas; selects use the disabled attribute
				// instead.
				String readOnlyStr = "";
				if (readonly) {
					readOnlyStr = " readonly";
				}

				PropertyValidationResult pvr = beanProperty.getValidationResult();

				// The first submitted value of a failed property wins over the bean value, so the
				// user sees what they typed rather than the stored value.
				String validatedParameterValue = null;
				if (pvr != null) {
					Map<String, String[]> validatedMap = pvr.getFailedProperties();
					if (validatedMap != null) {
						String[] validatedValues = validatedMap.get(beanProperty
								.getName());
						if (validatedValues != null && validatedValues.length >= 1) {
							validatedParameterValue = validatedValues[0];
						}
					}
				}

				Class<?> propType = pd.getPropertyType();

				Temporal dateTemporal = pd.getReadMethod().getAnnotation(
						Temporal.class);

				boolean unitConversion = false;
				String displayUnit = null;
				String propUnit = null;

				// The property unit is a descriptor attribute keyed by the Unit class name; for
				// example propUnit "m" with editUnit "cm" shows "cm" and turns conversion on,
				// while a missing propUnit never converts.
				Object propUnitObj = pd.getValue(Unit.class.getName());
				if (propUnitObj instanceof String) {
					propUnit = (String) propUnitObj;
					displayUnit = propUnit;
				}
				if (editUnit != null) {
					displayUnit = editUnit;
					unitConversion = (propUnit != null && !propUnit
							.equals(editUnit));
				}

				String requiredSymbol = "";

				if (isRequired) {
					requiredSymbol = " *";
				}

				String titleHtmlTooltipAttributeStr = BeanPropertyTagUtils
						.descriptorHtmlTitelTooltipAttribute(beanProperty);
				String descrHtml = BeanPropertyTagUtils
						.descriptorHtml(beanProperty);

				// First cell: the localized label with tooltip, marked " *" when the property is
				// required.
				ow.print("<tr>" + "<td" + titleHtmlTooltipAttributeStr + ">"
						+ descrHtml + requiredSymbol + "</td>");

				// Collection properties render as a hidden-id list plus either related-bean links
				// or an inline summary.
				if (Collection.class.isAssignableFrom(propType)) {
					// we don't check if collection getter is parameterized
					// since there could be collections without
					// parameterized type

					int elementCount = 0;

					Collection<?> collVal = null;
					ow.print("<td>");
					// don't render if null (collection has to be initialized)
					if (propValue != null) {

						collVal = (Collection<?>) propValue;
						elementCount = collVal.size();

						Type rt = rm.getGenericReturnType();

						boolean parameterized = rt instanceof ParameterizedType;

						// Hidden inputs carrying the elements are written only while inserting,
						// for a non-empty collection whose getter declares exactly one type
						// argument.
						if (elementCount > 0
								&& parameterized
								&& "add".equals(beanProvider.getActionCommand())) {
							ParameterizedType prt = (ParameterizedType) rt;

							Type[] pts = prt.getActualTypeArguments();

							if (pts.length == 1) {

								// TODO support parameterized types like <? extends
								// Base>
								Class<?> collClass = ((Class<?>) pts[0]);

								if (collClass.isEnum()) {
									// collection of of enums

									Collection<?> valueAsColl = (Collection<?>) propValue;
									// Enum elements are posted back by their toString text under
									// the property name, one input per element.
									for (Object so : valueAsColl) {
										ow.println("<input type=\"hidden\" name=\""
												+ p
												+ "\" value=\""
												+ so.toString()
												+ "\"" + "/>");
									}

								} else {
									// Entity elements are posted back by id only, as parameter
									// "property.idName"; element types without an id property get
									// no hidden inputs.
									ExtBeanInfo pbi = PersistenceIntrospector
											.getPersistenceBeanInfo(collClass,
													true);
									PropertyDescriptor idDescr = pbi
											.getIdPropertyDescriptor();
									if (idDescr != null) {

										String idPropName = idDescr.getName();

										Collection<?> valueAsColl = (Collection<?>) propValue;

										// add ids
										Method deepIdReadMethod = idDescr
												.getReadMethod();
										for (Object so : valueAsColl) {
											Object deepIdvalue = deepIdReadMethod
													.invoke(so);
											ow.println("<input type=\"hidden\" name=\""
													+ p
													+ "."
													+ idPropName
													+ "\" value=\""
													+ deepIdvalue
													+ "\"" + "/>");
										}
									}
								}
							}
						}
					}

					String href = getAction();
					String hrefForNew = getActionForNew();

					// With an action set, the show-related tag renders the collection; otherwise
					// it is written inline or as a count.
					if (href != null && !href.equals("")) {
						BeanShowRelatedTag bsht = new BeanShowRelatedTag();
						bsht.setPageContext(pageContext);
						bsht.setParent(this);
						bsht.setHref(href);
						bsht.setMaxListLength(maxListLength);
						bsht.doStartTag();
						bsht.doEndTag();
					} else {

						// no href
						if (elementCount > 0
								&& elementCount <= maxListLength
								&& collVal != null) {

							Iterator<?> it = collVal.iterator();
							StringBuffer sb = new StringBuffer();
							while (it.hasNext()) {
								sb.append(it.next().toString());
								if (it.hasNext()) {
									sb.append(',');
								}
							}
							ow.print(HTMLTextEncoder.encode(sb.toString()));
						} else {
							ow.print("#" + elementCount);
						}

					}

					// The select-related tag is added after the listing, so the cell holds both
					// the related items and the selection link.
					if (href != null && !href.equals("")) {

						ow.print(" ");
						BeanSelectRelatedTag bst = new BeanSelectRelatedTag();
						bst.setPageContext(pageContext);
						bst.setParent(this);
						bst.setHref(href);
						bst.setHrefForNew(hrefForNew);
						bst.doStartTag();
						bst.doEndTag();
					}
					ow.print("</td>");
				} else if (propType.equals(boolean.class)) {
					// A primitive boolean can't be null, so there is no empty option and neither
					// option is selected only when the value is null.
					ow.println(
							"<td>" + "<select" + (readonly ? " disabled" : "") + " name=\"" + p + "\">");
					String selectedStr = "";

					if (propValue != null && propValue.equals(true))
						selectedStr = " selected ";
					else
						selectedStr = "";
					ow.println("<option value=\"true\"" + selectedStr + ">"
							+ getLocalizedMessage("yes") + "</option>");

					if (propValue != null && propValue.equals(false))
						selectedStr = " selected ";
					else
						selectedStr = "";
					ow.println("<option value=\"false\"" + selectedStr + ">"
							+ getLocalizedMessage("no") + "</option>");

					ow.println("</select>" + "</td>");
				} else if (propType.equals(Boolean.class)) {
					// Wrapper Boolean
					ow.println(
							"<td>" + "<select" + (readonly ? " disabled" : "") + " name=\"" + p + "\">");
					String selectedStr = "";

					// The empty option is preselected for a null wrapper, so submitting unchanged
					// keeps the value unset.
					if (propValue == null) {
						selectedStr = " selected ";
					}

					String defaultOptionStr = "-- "
							+ getLocalizedMessage("select")
							+ " --";
					// The key alone is looked up in the default bundle; with a bundle it is looked
					// up there.
					if (defaultOptionResourceKey != null)
						if (defaultOptionResourceBundle != null) {
							defaultOptionStr = getLocalizedMessage(
									defaultOptionResourceKey,
									defaultOptionResourceBundle);
						} else {
							defaultOptionStr = getLocalizedMessage(defaultOptionResourceKey);
						}

					ow.println("<option value=\"\"" + selectedStr + ">"
							+ defaultOptionStr +
							"</option>");

					if (propValue != null && propValue.equals(true))
						selectedStr = " selected ";
					else
						selectedStr = "";
					ow.println("<option value=\"true\"" + selectedStr + ">"
							+ getLocalizedMessage("yes") +
							"</option>");

					if (propValue != null && propValue.equals(false))
						selectedStr = " selected ";
					else
						selectedStr = "";
					ow.println("<option value=\"false\"" + selectedStr + ">"
							+ getLocalizedMessage("no") +
							"</option>");

					ow.println("</select>" +
							"</td>");
				}

				else if (propType.isEnum()) {

					ow.println(
							"<td>" + "<select" + (readonly ? " disabled" : "") + " name=\"" + p + "\">");
					String selectedStr = "";

					// Required enums get no empty option, so the first constant is shown when the
					// value is null.
					if (!isRequired) {

						if (propValue == null) {
							selectedStr = " selected ";
						}

						String defaultOptionStr = "-- "
								+ getLocalizedMessage("select")
								+ " --";
						if (defaultOptionResourceKey != null
								&& defaultOptionResourceBundle != null) {

							defaultOptionStr = getLocalizedMessage(
									defaultOptionResourceKey,
									defaultOptionResourceBundle);
						}
						ow.println("<option value=\"\"" + selectedStr + ">"
								+ defaultOptionStr +
								"</option>");
					}
					String enumMemberName;
					String message;
					// Each option posts the constant's name(); its label is toString unless the
					// enum's EnumResourceKeys annotation maps that name to a key.
					for (Object o : propType.getEnumConstants()) {
						@SuppressWarnings("rawtypes")
						Enum enumPt = (Enum) o;
						enumMemberName = enumPt.name();

						message = enumPt.toString();
						EnumResourceKeys reskeysAnno = propType
								.getAnnotation(EnumResourceKeys.class);
						if (reskeysAnno != null) {
							for (MemberResourceKey memberResKeyAnno : reskeysAnno
									.memberResourceKeys()) {
								if (memberResKeyAnno.name().equals(
										enumMemberName)) {
									String resourceKey = memberResKeyAnno
											.key();
									if (resourceKey != null) {
										// The enum label key is looked up in the bean's resource
										// bundle, not in defaultOptionResourceBundle.
										message = getLocalizedMessage(
												resourceKey,
												beanInfo.getResourceBundleName());
									}
									break;
								}
							}
						}

						selectedStr = "";
						if (propValue != null && propValue.equals(o))
							selectedStr = " selected ";
						ow.println("<option value=\"" + enumMemberName + "\""
								+ selectedStr + ">"
								+ message
								+ "</option>");

					}

					ow.println("</select>"
							+ "</td>");
				} else if (Date.class.isAssignableFrom(propType)) {

					// The date is split into separate text fields named property._day, _month,
					// _year and, for timestamps, _hour_of_day, _minute, _second and _millisecond,
					// read in the default time zone.
					Calendar cal = Calendar.getInstance();
					// A null date shows blank fields.
					boolean blank = propValue == null;
					if (propValue != null) {
						cal.setTime((Date) propValue);
					}
					String valDay = blank ? "" : String.valueOf(cal.get(Calendar.DAY_OF_MONTH));

					// Calendar months are zero-based, so March is stored as 2 and shown as 3.
					String valMonth = blank ? "" : String.valueOf(cal.get(Calendar.MONTH) + 1);
					String valYear = blank ? "" : String.valueOf(cal.get(Calendar.YEAR));
					String valHour = blank ? "" : String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
					String valMinute = blank ? "" : String.valueOf(cal.get(Calendar.MINUTE));
					String valSecond = blank ? "" : String.valueOf(cal.get(Calendar.SECOND));
					String valMilliSecond = blank ? "" : String.valueOf(cal.get(Calendar.MILLISECOND));
					String dateSep = "/";
					String dateFormatStr = "DD/MM/YYYY";
					String timeFormatStr = "HH:MM:SS:mmm";
					// A German locale changes the separator to "." and the format hint; the time
					// hint stays the same for every locale.
					if (locale != null && locale.getLanguage().equals(
							new Locale("de", "", "").getLanguage())) {
						dateSep = ".";
						dateFormatStr = "TT.MM.JJJJ";
					}

					ow.print(
							"<td>"
									+ "<input name=\"" + p + "._day"
									+ "\" type=\"text\" size=\"2\" maxlength=\"2\""
									+ " value=\"" + valDay + "\"" + readOnlyStr + "/>"
									+ dateSep
									+ "<input name=\"" + p + "._month"
									+ "\" type=\"text\" size=\"2\" maxlength=\"2\""
									+ " value=\"" + valMonth + "\"" + readOnlyStr + "/>"
									+ dateSep
									+ "<input name=\"" + p + "._year"
									+ "\" type=\"text\" size=\"4\" maxlength=\"4\""
									+ " value=\"" + valYear + "\"" + readOnlyStr + "/>"
									+ "(" + dateFormatStr + ")");

					// Time fields are added for every date without a Temporal annotation and for
					// TIME or TIMESTAMP; only TemporalType.DATE hides them.
					if (dateTemporal == null || !dateTemporal.value().equals(TemporalType.DATE)) {
						ow.print(
								"<br>"
										+ "<input name=\"" + p + "._hour_of_day"
										+ "\" type=\"text\" size=\"2\" maxlength=\"2\""
										+ " value=\"" + valHour + "\"" + readOnlyStr + "/>:"
										+ "<input name=\"" + p + "._minute"
										+ "\" type=\"text\" size=\"2\" maxlength=\"2\""
										+ " value=\"" + valMinute + "\"" + readOnlyStr + "/>:"
										+ "<input name=\"" + p + "._second"
										+ "\" type=\"text\" size=\"2\" maxlength=\"2\""
										+ " value=\"" + valSecond + "\"" + readOnlyStr + "/>."
										+ "<input name=\"" + p + "._millisecond"
										+ "\" type=\"text\" size=\"3\" maxlength=\"3\""
										+ " value=\"" + valMilliSecond + "\"" + readOnlyStr + "/>"
										+ "(" + timeFormatStr + ")");
					}
					ow.print("</td>");
				} else if (propType.equals(String.class)) {
					ow.println("<td>");

					// A TextAreaView annotation switches to a textarea, with -1 for rows or cols
					// meaning the class defaults, for example 3 rows by 20 cols.
					TextAreaView textAreaViewAnno = rm.getAnnotation(TextAreaView.class);
					if (textAreaViewAnno != null) {
						String colsStr = "";
						int cols = textAreaViewAnno.cols();
						if (cols == -1) {
							cols = TEXTAREA_DEF_COLS;
						}
						colsStr = " cols=\"" + cols + "\" ";
						String rowsStr = "";
						int rows = textAreaViewAnno.rows();
						if (rows == -1) {
							rows = TEXTAREA_DEF_ROWS;
						}
						rowsStr = " rows=\"" + rows + "\" ";
						ow.print("<textarea name=\"" + p + "\"" + rowsStr + colsStr + readOnlyStr + ">");
						if (validatedParameterValue != null) {
							ow.print(HTMLTextEncoder.encode(validatedParameterValue, false));
						} else if (propValue != null) {
							ow.print(HTMLTextEncoder.encode(propValue.toString(), false));
						} else if (value != null) {
							ow.print(HTMLTextEncoder.encode(value, true));
						}
						ow.print("</textarea>");
					} else {
						// Same precedence as the textarea: failed submitted value, then property
						// value, then the tag's value attribute.
						if (validatedParameterValue != null) {
							valStr = " value=\"" + HTMLTextEncoder.encode(validatedParameterValue) + "\"";
						} else if (propValue != null) {
							valStr = " value=\"" + HTMLTextEncoder.encode(propValue.toString()) + "\"";
						} else if (value != null) {
							valStr = " value=\"" + HTMLTextEncoder.encode(value) + "\"";
						}

						String maxLengthAttr = "";
						if (maxStringLength != null) {
							maxLengthAttr = " maxLength=\"" + maxStringLength + "\" ";

						}

						ow.println("<input name=\"" + p + "\"" + maxLengthAttr + valStr + readOnlyStr + ">");
					}
					ow.println("</td>");

				} else if (propType.isPrimitive()
						|| NativeTypeWrapper.isNativeWrapperClass(propType)) {

					if (validatedParameterValue != null) {
						valStr = " value=\"" + HTMLTextEncoder.encode(validatedParameterValue) + "\"";
					} else if (propValue != null) {
						valStr = " value=\"" + HTMLTextEncoder.encode(propValue.toString()) + "\"";
					} else if (value != null) {
						valStr = " value=\"" + HTMLTextEncoder.encode(value) + "\"";
					}
					ow.println("<td>");

					// Conversion applies to numbers, primitive or wrapped.
					if (Number.class.isAssignableFrom(NativeTypeWrapper.getWrapperClass(propType))
							&& unitConversion) {
						String displayEditVal = "";

						String editVal = null;

						if ("cm".equalsIgnoreCase(editUnit)) {

							// While inserting, the previously posted "property._cm" value is
							// redisplayed as typed, since there is no stored value to convert yet.
							if (inserting) {
								String paramKey = pd.getName() + "._cm";
								editVal = pageContext.getRequest().getParameter(
										paramKey);
							} else {
								// result of value conversion requires DOUBLE
								// precision!
								if (propValue != null) {
									// The stored value is multiplied by 100 through BigDecimal,
									// for example 1.75 becomes "175.0", avoiding the binary error
									// of multiplying the double directly.
									double valAsDouble = ((Number) propValue)
											.doubleValue();
									editVal = ((Double) BigDecimal.valueOf(valAsDouble)
											.movePointRight(2).doubleValue()).toString();
								}
							}
							if (editVal != null) {
								displayEditVal = editVal;
							}

							// The converted field is named "property._cm", so the submitted value
							// arrives under a different name than the unconverted input.
							ow.print(
									"<input name=\"" + p
											+ "._cm\" value=\"" + HTMLTextEncoder.encode(displayEditVal)
											+ "\"" + readOnlyStr
											+ "/>");

						}
					} else {
						ow.println("<input name=\"" + p + "\"" + valStr
								+ readOnlyStr + ">");
					}
					// The unit label follows the input whether or not conversion happened.
					if (displayUnit != null) {
						ow.print(" " + displayUnit);
					}
					ow.println(
							"</td>");
				} else {
					// Any other type is treated as a related bean: its text is shown read-only and
					// it can be changed through the select-related link.
					ow.print(
							"<td>");

					// While inserting, the related bean is posted back by its id as
					// "property.idName" so the new bean keeps the reference.
					if (propValue != null && "add".equals(beanProvider.getActionCommand())) {
						ExtBeanInfo pbi = PersistenceIntrospector
								.getPersistenceBeanInfo(propType, true);
						PropertyDescriptor idDescr = pbi
								.getIdPropertyDescriptor();
						if (idDescr != null) {
							String idPropName = idDescr.getName();
							// add id
							Method deepIdReadMethod = idDescr
									.getReadMethod();
							Object deepIdvalue = deepIdReadMethod
									.invoke(propValue);
							ow.println("<input type=\"hidden\" name=\"" + p + "."
									+ idPropName + "\" value=\""
									+ deepIdvalue + "\"" + "/>");

						}

					}

					if (propValue != null) {
						String propValueStr = propValue.toString();

						String htmlEncPropValueStr = HTMLTextEncoder
								.encode(propValueStr);

						ow.print(htmlEncPropValueStr);
					}

					String href = getAction();
					String hrefForNew = getActionForNew();

					if (href != null && !href.equals("")) {

						ow.print(" ");
						BeanSelectRelatedTag bst = new BeanSelectRelatedTag();
						bst.setPageContext(pageContext);
						bst.setParent(this);
						bst.setHref(href);
						bst.setHrefForNew(hrefForNew);
						bst.doStartTag();
						bst.doEndTag();
					}
					ow.print(
							"</td>");
				}

				// An error cell is added only when a validation result exists, using its message
				// or the generic "validation.field.invalid" text.
				if (pvr != null) {
					LocalizableMessage msg = pvr.getValidationMessage();
					if (msg != null) {
						ow.print("<td class=\"error\">"
								+ HTMLTextEncoder.encode(getLocalizedMessage(msg)) +
								"</td>");
					} else {
						ow.print("<td class=\"error\">"
								+ HTMLTextEncoder.encode(getLocalizedMessage("validation.field.invalid")) +
								"</td>");
					}

				}

				ow.print(
						"</tr>");
			}
		} catch (Exception e) {
			// The cause's message is logged to the servlet context and the cause stays attached to
			// the thrown JspException.
			String msg = "Could not print bean property !";
			servletContext.log(msg + ":" + e.getMessage());
			throw new JspException(msg, e);
		}
	}

	/**
	 * True when a hidden tag meets the HIDDEN pass or a visible tag meets the TABLE pass; every
	 * other combination renders nothing.
	 */
	private boolean matchesIteration() {
		BeanPropertyIterator.Iteration it = beanProvider.getIteration();
		return hidden && BeanPropertyIterator.Iteration.HIDDEN.equals(it)
				|| !hidden && BeanPropertyIterator.Iteration.TABLE.equals(it);
	}

	public int doStartTag() throws JspException {
		Tag p = getParent();
		// The parent must be a BeanPropertyIterator, otherwise this cast throws
		// ClassCastException.
		beanProvider = (BeanPropertyIterator) p;
		ExtBeanInfo beanInfo = beanProvider.getBeanInfo();

		String currProp = beanProvider.getCurrentProperty();

		// The tag body appears once for each iterator step, so every step but the one for this
		// property is skipped.
		if (currProp == null || !currProp.equals(beanProperty.getName())) {
			return SKIP_BODY; // only called if iterator has matching property
		}

		if (!matchesIteration()) {
			return SKIP_BODY;
		}

		// The id property is forced read-only after the superclass start, so it can't be edited
		// even outside the "store" case.
		int retVal = super.doStartTag();

		PropertyDescriptor idPd = beanInfo.getIdPropertyDescriptor();
		if (idPd != null && idPd.getName().equals(currProp)) {
			beanProperty.setReadOnly(true);
		}
		hasBody = false;

		return retVal;
	}

	/**
	 * Reaching here means the body was evaluated, which suppresses the default row in doEndTag.
	 */
	public int doAfterBody() throws JspException {
		hasBody = true;
		return super.doAfterBody();
	}

	/** End of tag method **/
	public int doEndTag() throws JspException {

		// Nothing is printed or marked done when another property is current.
		String currProp = beanProvider.getCurrentProperty();
		if (currProp != null && !currProp.equals(beanProperty.getName())) {
			return EVAL_PAGE;
		}

		// A tag with body content leaves rendering to the body; otherwise the default row is
		// printed, but only in the matching pass.
		if (!hasBody && matchesIteration()) {
			// default rendering if the tag has no body
			printTag();
		}

		// Tells the provider the current property was handled, even when this pass printed
		// nothing.
		beanProvider.setCurrentPropertyDone(true);
		return EVAL_PAGE;
	}

}
