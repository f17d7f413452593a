/*
 * Related-page link using select_to_remove, labelled by the "remove" key.
 */
package ipsk.jsp.taglib.beans.edit;

public class BeanRemoveRelatedTag extends BeanRelatedTag {

  public BeanRemoveRelatedTag() {
    super();
    this.command = "select_to_remove";
    this.anchorResourceKey = "remove";
  }
}
