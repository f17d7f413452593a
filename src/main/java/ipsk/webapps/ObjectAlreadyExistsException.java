/*
 * Controller exception for an object that already exists, carrying its identifier, which stays
 * null unless one is passed; the message-only constructor delegates with a null identifier.
 */
package ipsk.webapps;

public class ObjectAlreadyExistsException extends ControllerException {

    protected Object objectId;

    public ObjectAlreadyExistsException() {
    }

    public ObjectAlreadyExistsException(String message) {
        this(message, null);
    }

    public ObjectAlreadyExistsException(Object objectId) {
        this.objectId = objectId;
    }

    public ObjectAlreadyExistsException(String message, Object objectId) {
        super(message);
        this.objectId = objectId;
    }

    public Object getObjectId() {
        return objectId;
    }
}
