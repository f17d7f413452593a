/*
 * Writes, for one bean property, a row of bracketed links to pages that change the related
 * objects: an optional add-new link, an add or select link, and a remove or reset link. doStartTag
 * checks that the tag matches the provider's current property, binds the property to the provider
 * and calls printTag unless the property is read-only. printTag builds all URIs from the same
 * parameters and writes complete anchors, so the tag skips its body and doEndTag writes nothing.
 * Which links appear depends on whether the property is a collection, on its JPA annotations and
 * on how many objects it holds.
 */
package ipsk.jsp.taglib.beans.edit;

import ips.beans.ExtBeanInfo;
import ips.beans.PersistenceIntrospector;

import ipsk.jsp.taglib.beans.BeanProvider;
import ipsk.net.EditableURI;
import ipsk.persistence.PersistenceObjectIdentifier;
import ipsk.text.html.HTMLTextEncoder;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.persistence.Enumerated;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

/**
 * Unlike BeanRelatedTag, this tag writes whole anchors with their own labels instead of wrapping a
 * body.
 */
public class BeanSelectRelatedTag extends ipsk.jsp.taglib.beans.BeanPropertyTag {

  protected String href;
  /**
   * Target for the add-new link; when it is null that link is omitted.
   */
  protected String hrefForNew=null;


  public String getHrefForNew() {
    return hrefForNew;
  }

  public void setHrefForNew(String hrefForNew) {
    this.hrefForNew = hrefForNew;
  }

  protected boolean readonly = false;

  /**
   * Adopts the bean property of the nearest enclosing BeanPropertyTag, leaving beanProperty
   * unchanged when there is none.
   */
  @SuppressWarnings("unchecked")
  public void setParent(Tag parent) {
    super.setParent(parent);
    Tag bpParent;
    for (bpParent = parent; bpParent != null &&
        !(bpParent instanceof ipsk.jsp.taglib.beans.BeanPropertyTag); bpParent = bpParent.getParent())
      ;

    if (bpParent != null && bpParent instanceof ipsk.jsp.taglib.beans.BeanPropertyTag) {
      beanProperty=((ipsk.jsp.taglib.beans.BeanPropertyTag)bpParent).getBeanProperty();
    }
  }

  @SuppressWarnings("unchecked")
  public void printTag() throws JspException {
    printTag(beanProvider);

  }

  /**
   * All URIs receive the same _action, _related_mappedby, _related_prop and owner identifier
   * parameters; only _cmd and _sel_id differ between them. Errors of any kind are rethrown as a
   * JspException.
   */
  @SuppressWarnings("unchecked")
  public void printTag(BeanProvider beanProvider)
      throws JspException {
    final JspWriter ow = pageContext.getOut();

    try {

      EditableURI addNewRelatedUri=null;
      String hrefNew=getHrefForNew();
      if(hrefNew!=null) {
        addNewRelatedUri = new EditableURI(hrefNew);
      }


      // href is parsed twice so the two links can carry different commands.
      EditableURI addOrSetRelatedUri = new EditableURI(href);
      EditableURI removeOrResetRelatedUri = new EditableURI(href);

      String addOrSetResourceKey=null;
      // The remove or reset link always uses the "remove" label.
      String removeOrResetResourceKey="remove";


      String p = beanProperty.getName();

      ExtBeanInfo beanInfo = beanProvider.getBeanInfo();

      PropertyDescriptor pd = beanProperty.getPropertyDescriptor();

      Method rm = pd.getReadMethod();

      Object value = beanProperty.getValue();

      PropertyDescriptor idPd = beanInfo.getIdPropertyDescriptor();
      boolean isId = pd == null ? false : pd.equals(idPd);

      readonly = beanProperty.isReadOnly() || isId;

      if (!readonly) {

        ServletRequest sr = pageContext.getRequest();
        if (sr instanceof HttpServletRequest) {
          HttpServletRequest httpSr = (HttpServletRequest) sr;

          String backURI = httpSr.getServletPath();

          if(addNewRelatedUri != null) {
            addNewRelatedUri.appendQuery("_action", backURI);
          }
          addOrSetRelatedUri.appendQuery("_action", backURI);
          removeOrResetRelatedUri.appendQuery("_action", backURI);
        }
        // The read method's annotations decide mappedBy, orphanRemoval and isEnum. ManyToMany is
        // checked first, then OneToMany, then OneToOne, and @Enumerated is considered only when
        // none of them is present.
        boolean isEnum=false;
        String mappedBy = null;
        boolean orphanRemoval = false;
        // try to extract mappedBy property
        { // JPA
          ManyToMany manyToManyAnno = rm.getAnnotation(ManyToMany.
              class);
          if (manyToManyAnno != null) {
            mappedBy = manyToManyAnno.mappedBy();
          }
          else {
            OneToMany oneToManyAnno = rm.getAnnotation(OneToMany.class);
            OneToOne oneToOneAnno = rm.getAnnotation(OneToOne.class);
            if(oneToManyAnno != null ) {
              mappedBy = oneToManyAnno.mappedBy();
              // With orphan removal the add or select link is not offered.
              orphanRemoval = oneToManyAnno.orphanRemoval();
            }
            else
            if(oneToOneAnno != null ) {
              mappedBy = oneToOneAnno.mappedBy();
              orphanRemoval = oneToOneAnno.orphanRemoval();

            }
            else {
              Enumerated enumerated = rm.getAnnotation(Enumerated.class);
              if((enumerated != null) ) {
               isEnum = true;
              }
            }
          }
          if (mappedBy != null && !mappedBy.equals("")) {
            if(addNewRelatedUri != null) {
              addNewRelatedUri.appendQuery("_related_mappedby", mappedBy);
            }
            addOrSetRelatedUri.appendQuery("_related_mappedby", mappedBy);
            removeOrResetRelatedUri.appendQuery("_related_mappedby", mappedBy);
          }
        }

        if(addNewRelatedUri != null) {
          addNewRelatedUri.appendQuery("_related_prop", p);
        }
        addOrSetRelatedUri.appendQuery("_related_prop", p);
        removeOrResetRelatedUri.appendQuery("_related_prop", p);


        Class<?> persClass = beanProvider.getBeanInfo().getBeanDescriptor().getBeanClass();
        // A bean without an id value yet gets no owner identifier on any link.
        Object idObject = beanProvider.getBeanInfo().getIdValue(beanProvider.getBeanModel().getBean());
        if (idObject != null) {
          PersistenceObjectIdentifier poi = new PersistenceObjectIdentifier(
              persClass, idObject);
          if(addNewRelatedUri != null) {
            addNewRelatedUri.appendQueryMap(poi.toQueryMap());
          }
          addOrSetRelatedUri.appendQueryMap(poi.toQueryMap());
          removeOrResetRelatedUri.appendQueryMap(poi.toQueryMap());
        }
        Class propType = pd.getPropertyType();
        // Counts the related objects. It stays 0 for an empty or null collection and for a null
        // reference, which hides the remove link.
        int elementCount=0;
        // Collections get new_to_add, select_to_add labelled "add", and select_to_remove.
        if(Collection.class.isAssignableFrom(propType)) {
          if(addNewRelatedUri != null) {
            addNewRelatedUri.appendQuery("_cmd","new_to_add");
          }
          addOrSetRelatedUri.appendQuery("_cmd","select_to_add");
          addOrSetResourceKey = "add";
          removeOrResetRelatedUri.appendQuery("_cmd","select_to_remove");
          if (value != null) {
            elementCount = ((Collection)value).size();
            Type rt = rm.getGenericReturnType();
            boolean parameterized = rt instanceof ParameterizedType;
            if (elementCount > 0) {
              if(parameterized) {
                ParameterizedType prt = (ParameterizedType)rt;
                Type[] pts = prt.getActualTypeArguments();


                if(pts.length == 1) {
                  Class collClass = (Class)pts[0];
                  // Enum collections are not introspected as persistent beans.
                  if(!isEnum) {


                    ExtBeanInfo pbi = PersistenceIntrospector.getPersistenceBeanInfo(collClass,true);
                    PropertyDescriptor idDescr =  pbi.getIdPropertyDescriptor();
                    if(idDescr != null) {
                      Collection<?> valueAsColl = (Collection<?>)value;
                      Method deepIdReadMethod = idDescr.getReadMethod();

                      for (Object so: valueAsColl) {
                        // Reads each element's id through reflection; a null element ends in the
                        // JspException below.
                        deepIdReadMethod.invoke(so);
                      }

                    }
                  }
                }
              }

            }
          }
        }
        else {
          {
            // Single references get select_to_set labelled "select" and select_to_reset; the
            // add-new link gets no _cmd here. The current id is preselected through _sel_id on the
            // select link only.
            addOrSetRelatedUri.appendQuery("_cmd", "select_to_set");
            addOrSetResourceKey = "select";
            removeOrResetRelatedUri.appendQuery("_cmd", "select_to_reset");
            if (value != null) {
              // A set reference counts as one element, which enables the reset link.
              elementCount = 1;
              ExtBeanInfo relatedBi = PersistenceIntrospector.getPersistenceBeanInfo(propType,true);
              PropertyDescriptor relatedIdPd = relatedBi.getIdPropertyDescriptor();
              if(relatedIdPd != null) {
                Method relatedIdReadMethod = relatedIdPd.getReadMethod();

                Object relatedIdvalue = relatedIdReadMethod.invoke(value);

                addOrSetRelatedUri.appendQuery("_sel_id", relatedIdvalue);
              }
            }
          }
        }
        // A collection of two with hrefForNew set and no orphan removal writes three links. The
        // same property when empty writes only the first two, and with orphanRemoval it writes
        // only the add-new link.
        if (!readonly) {
          if(addNewRelatedUri!=null) {
            ow.print("<a href=\"" + encodeURL(addNewRelatedUri.getUri()) +
                     "\">[" + HTMLTextEncoder.encode(getLocalizedMessage(
                "add.new")) + "]</a>");
          }
          if(!orphanRemoval) {
            ow.print("<a href=\"" + encodeURL(addOrSetRelatedUri.getUri()) +
                     "\">[" + HTMLTextEncoder.encode(getLocalizedMessage(
                addOrSetResourceKey)) + "]</a>");
          }
          if(elementCount>0) {
            ow.print("<a href=\"" + encodeURL(removeOrResetRelatedUri.getUri()) +
                     "\">[" + HTMLTextEncoder.encode(getLocalizedMessage(
                removeOrResetResourceKey)) + "]</a>");
          }
        }
      }
    }
    catch (Exception e) {
      throw new JspException("Could not print bean property !", e);
    }

  }

  @SuppressWarnings("unchecked")
  public int doStartTag() throws JspException {

    ExtBeanInfo beanInfo = beanProvider.getBeanInfo();
    String currProp = beanProvider.getCurrentProperty();


    if (currProp!=null && !currProp.equals(beanProperty.getName())) {
      return SKIP_BODY;

    }
    try {
      beanProperty.setContext(beanProvider);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new JspException("Error setting bean context !", e);
    }
    if (beanInfo.getIdPropertyDescriptor().getName().equals(currProp))
      beanProperty.setReadOnly(true);

    if (!beanProperty.isReadOnly()) {
      printTag();
    }

    // Returns SKIP_BODY in every case, so the tag's body is never evaluated.
    return SKIP_BODY;
  }


  @SuppressWarnings("unchecked")
  public int doEndTag() throws JspException {
    // Nothing needs closing, since printTag writes complete anchors.
    return EVAL_PAGE;
  }



  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

}
