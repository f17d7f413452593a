/*
 * Writes a link from a bean property to a page that edits the objects related through that
 * property, and at the tag's end prints the property's content or a localized label inside that
 * link. doStartTag checks that the tag belongs to the provider's current property and binds the
 * property to the provider. Unless the property is read-only, doStartTag then calls printTag to
 * open the anchor; doEndTag writes the text and closes the anchor. The two halves share readonly,
 * actionDisabled, elementCount, collVal and hasBody, so doEndTag must run after doStartTag on the
 * same instance. The subclasses here differ only in the command sent as _cmd and in the resource
 * key of the label.
 */
package ipsk.jsp.taglib.beans.edit;

import ips.beans.ExtBeanInfo;
import ips.beans.PersistenceIntrospector;

import ipsk.beans.BeanModel;
import ipsk.jsp.taglib.beans.BeanProvider;
import ipsk.net.EditableURI;
import ipsk.persistence.PersistenceObjectIdentifier;
import ipsk.text.html.HTMLTextEncoder;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base for the related-object link tags; the subclasses here fix command and anchorResourceKey in
 * their constructors.
 */
public abstract class BeanRelatedTag extends ipsk.jsp.taglib.beans.BeanPropertyTag {

  protected String href;
  protected boolean readonly = false;
  protected boolean hasBody = false;
  protected String command = null;
  protected String anchorResourceKey;
  /**
   * Elements of a collection-valued property, kept by printTag so that doEndTag can list them.
   */
  protected Collection<?> collVal = null;

  /**
   * Number of elements seen by printTag. It is null when the property is not a collection or no
   * anchor was built, and doEndTag then prints no count.
   */
  protected Integer elementCount = null;

  /**
   * True when a remove or delete command has nothing to act on; then neither the opening nor the
   * closing anchor tag is written.
   */
  protected boolean actionDisabled = false;

  /**
   * Upper bound for listing elements by name in doEndTag; at the default of 0 only the "#n" count
   * is ever printed.
   */
  private int maxListLength = 0;

  public int getMaxListLength() {
    return maxListLength;
  }

  public void setMaxListLength(int maxListLength) {
    this.maxListLength = maxListLength;
  }

  public BeanRelatedTag() {

  }

  /**
   * Walks up from the parent to the nearest BeanPropertyTag and adopts its bean property, so a
   * nested tag works on the property of its enclosing tag; with no such ancestor, beanProperty is
   * left as it is.
   */
  @SuppressWarnings("unchecked")
  public void setParent(Tag parent) {
    super.setParent(parent);
    Tag bpParent;
    for (bpParent = parent; bpParent != null &&
        !(bpParent instanceof ipsk.jsp.taglib.beans.BeanPropertyTag); bpParent = bpParent.getParent())
      ;

    if (bpParent != null && bpParent instanceof ipsk.jsp.taglib.beans.BeanPropertyTag) {
      beanProperty = ((ipsk.jsp.taglib.beans.BeanPropertyTag) bpParent).getBeanProperty();
    }
  }

  @SuppressWarnings("unchecked")
  public void printTag() throws JspException {
    printTag(beanProvider);

  }

  /**
   * Builds the related-page URI from href and writes only its opening anchor; the closing tag
   * comes from doEndTag. Query parameters are appended in this order: _action (the servlet path to
   * return to), _related_mappedby, _related_prop, the owner bean's identifier map, _cmd and, for a
   * single related object, _sel_id. Any failure, reflective ones included, is rethrown as a
   * JspException.
   */
  @SuppressWarnings("unchecked")
  public void printTag(BeanProvider beanProvider)
      throws JspException {
    final JspWriter ow = pageContext.getOut();

    try {

      EditableURI relatedUri = new EditableURI(href);

      String p = beanProperty.getName();

      ExtBeanInfo beanInfo = beanProvider.getBeanInfo();

      PropertyDescriptor pd = beanProperty.getPropertyDescriptor();

      Method rm = pd.getReadMethod();
      Class persClass;

      Object value = beanProperty.getValue();

      PropertyDescriptor idPd = beanInfo.getIdPropertyDescriptor();
      // The owning bean's id property is never linked, so it counts as read-only.
      boolean isId = pd == null ? false : pd.equals(idPd);

      readonly = beanProperty.isReadOnly() || isId;


      // Read-only properties get no anchor, and elementCount stays as doStartTag left it.
      if (!readonly) {

        ServletRequest sr = pageContext.getRequest();
        if (sr instanceof HttpServletRequest) {
          HttpServletRequest httpSr = (HttpServletRequest) sr;

          String backURI = httpSr.getServletPath();

          relatedUri.appendQuery("_action", backURI);
        }
        String mappedBy = null;
        // try to extract mappedBy property
        { // JPA
          ManyToMany manyToManyAnno = rm.getAnnotation(ManyToMany.class);
          if (manyToManyAnno != null) {
            mappedBy = manyToManyAnno.mappedBy();
          }
          else {
            OneToMany oneToManyAnno = rm.getAnnotation(OneToMany.class);
            if (oneToManyAnno != null) {
              mappedBy = oneToManyAnno.mappedBy();
            }
          }
          // The annotations default mappedBy to an empty string, which is not sent.
          if (mappedBy != null && !mappedBy.equals("")) {
            relatedUri.appendQuery("_related_mappedby", mappedBy);
          }
        }

        relatedUri.appendQuery("_related_prop", p);


        persClass = beanInfo.getBeanDescriptor().getBeanClass();

        BeanModel beanModel = beanProvider.getBeanModel();
        Object b = beanModel.getBean();
        Object idObject = beanInfo.getIdValue(b);
        // A bean whose id value is null gets no owner identifier.
        if (idObject != null) {
          PersistenceObjectIdentifier poi = new PersistenceObjectIdentifier(persClass, idObject);
          relatedUri.appendQueryMap(poi.toQueryMap());
        }

        Class propType = pd.getPropertyType();

        if (Collection.class.isAssignableFrom(propType)) {

          relatedUri.appendQuery("_cmd", command);
          // A null collection counts as empty.
          elementCount = 0;

          if (value != null) {
            collVal = (Collection) value;
            // A list of three elements gives elementCount 3, which doEndTag shows either as the
            // list or as "#3".
            elementCount = collVal.size();
            Type rt = rm.getGenericReturnType();
            boolean parameterized = rt instanceof ParameterizedType;
            if (elementCount > 0) {
              if (parameterized) {
                ParameterizedType prt = (ParameterizedType) rt;
                Type[] pts = prt.getActualTypeArguments();
                if (pts.length == 1) {
                  Class collClass = (Class) pts[0];

                  ExtBeanInfo pbi = PersistenceIntrospector.getPersistenceBeanInfo(collClass, true);

                  PropertyDescriptor idDescr =  pbi.getIdPropertyDescriptor();

                  if (idDescr != null) {
                    Method deepIdReadMethod = idDescr.getReadMethod();

                    // Calls each element's id getter through reflection; a null element or a
                    // failing getter ends in the JspException below.
                    for (Object so: collVal) {
                      deepIdReadMethod.invoke(so);
                    }

                  }
                }
              }
            }
          }
        }
        else {
          // For a single reference elementCount stays null, so the anchor is never disabled and
          // doEndTag prints no count.
          relatedUri.appendQuery("_cmd", command);
          if (value != null) {

            ExtBeanInfo relatedBi = PersistenceIntrospector.getPersistenceBeanInfo(propType, true);

            PropertyDescriptor relatedIdPd = relatedBi.getIdPropertyDescriptor();

            if (relatedIdPd != null) {
              Method relatedIdReadMethod = relatedIdPd.getReadMethod();

              // Preselects the currently referenced object by passing its id as _sel_id.
              Object relatedIdvalue = relatedIdReadMethod.invoke(value);

              relatedUri.appendQuery("_sel_id", relatedIdvalue);
            }
          }
        }
        // For example, a remove tag on an empty collection sets actionDisabled to true, so no
        // anchor opens and doEndTag writes no "</a>". On a single reference elementCount is null
        // and the anchor stays enabled.
        actionDisabled = (("select_to_remove".equals(command) || "select_to_delete".equals
                           (command)) &&
                          (elementCount != null && elementCount.intValue() == 0));
        if (!actionDisabled)
          ow.print("<a href=\"" + encodeURL(relatedUri.getUri()) +
              "\">");

      }
    }
    catch (Exception e) {
      throw new JspException("Could not print bean property !", e);
    }

  }

  @SuppressWarnings("unchecked")
  public int doStartTag() throws JspException {

    // Per-use state is reset first because the container may reuse tag instances.
    actionDisabled = false;
    elementCount = null;

    ExtBeanInfo beanInfo = beanProvider.getBeanInfo();
    String currProp = beanProvider.getCurrentProperty();

    // A tag inside a provider that renders another property produces nothing; a null current
    // property lets every tag render.
    if (currProp != null && !currProp.equals(beanProperty.getName())) {
      return SKIP_BODY;

    }
    try {
      beanProperty.setContext(beanProvider);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new JspException("Error setting bean context !", e);
    }
    // When the current property is the bean's id, it is forced read-only before deciding on the
    // anchor.
    if (beanInfo.getIdPropertyDescriptor().getName().equals(currProp))
      beanProperty.setReadOnly(true);

    // printTag decides on the anchor; without it doEndTag must not close one.
    readonly = beanProperty.isReadOnly();
    if (!beanProperty.isReadOnly()) {
      printTag();
    }

    hasBody = false;
    // The body is included between the opening anchor and the text doEndTag writes.
    return EVAL_BODY_INCLUDE;
  }

  @SuppressWarnings("unchecked")
  public int doAfterBody() {
    // Records that body content was produced, so doEndTag writes no default label.
    hasBody = true;
    return EVAL_PAGE;
  }

  @SuppressWarnings("unchecked")
  public int doEndTag() throws JspException {
    final JspWriter ow = pageContext.getOut();
    String currProp = beanProvider.getCurrentProperty();
    // As in doStartTag, a tag for another property than the current one writes nothing.
    if (currProp != null && !currProp.equals(beanProperty.getName())) {
      return EVAL_PAGE;
    }

    try {
      if (!hasBody) {
        if (anchorResourceKey == null) {
          if (elementCount != null) {
            // With maxListLength 5, three elements print as their HTML-encoded toString values
            // joined by commas. Seven elements print as "#7", and an empty collection prints as
            // "#0".
            if (elementCount > 0 && elementCount <= maxListLength &&
                collVal != null) {
              Iterator it = collVal.iterator();

              StringBuffer sb = new StringBuffer();
              while (it.hasNext()) {
                sb.append(HTMLTextEncoder.encode(it.next().toString()));
                if (it.hasNext())
                  sb.append(',');
              }
              ow.print(sb.toString());
            }
            else {
              ow.print("#" + elementCount);
            }
          }
        }
        else {
          // Labelled tags show their localized message in square brackets.
          ow.print("[" + getLocalizedMessage(anchorResourceKey) + "]");
        }
      }

      // Closes the anchor only in the cases where printTag opened it.
      if (!readonly && !actionDisabled) {

        ow.println("</a>");

      }

      return EVAL_PAGE;
    }
    catch (Exception e) {
      throw new JspException("Could not print bean property !", e);
    }

  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

}
