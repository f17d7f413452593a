/*
 * Related-page link using list_related with no label, so doEndTag prints the elements or their
 * count.
 */
package ipsk.jsp.taglib.beans.edit;

public class BeanShowRelatedTag extends BeanRelatedTag {

  public BeanShowRelatedTag() {
    super();
    this.command = "list_related";
    this.anchorResourceKey = null;
  }

}
