/*
 * ControllerException subclass that declares no members, so only its type distinguishes it.
 */
package ipsk.webapps;

public class PermissionDeniedException extends ControllerException {

}
