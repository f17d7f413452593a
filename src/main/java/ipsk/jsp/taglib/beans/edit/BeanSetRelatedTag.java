/*
 * Related-page link using select_to_set, labelled by the "select" key.
 */
package ipsk.jsp.taglib.beans.edit;

public class BeanSetRelatedTag extends BeanRelatedTag {

  public BeanSetRelatedTag() {
    super();
    this.command = "select_to_set";
    this.anchorResourceKey = "select";
  }

}
