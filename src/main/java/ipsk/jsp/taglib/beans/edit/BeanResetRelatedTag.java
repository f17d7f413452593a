/*
 * Related-page link using select_to_reset, labelled by the "remove" key.
 */
package ipsk.jsp.taglib.beans.edit;

public class BeanResetRelatedTag extends BeanRelatedTag {

  public BeanResetRelatedTag() {
    super();
    this.command = "select_to_reset";
    this.anchorResourceKey = "remove";
  }

}
