/*
 * Controller exception for a lookup that found nothing, optionally carrying the identifier that
 * was looked up. The constructors combine a message, a cause and that identifier, and any
 * constructor without an identifier leaves it null until setObjectId is called.
 */
package ipsk.webapps;

public class NoSuchObjectException extends ControllerException {
    /**
     * Typed as Object, so callers cast it to their own key type; it may be null.
     */
    protected Object objectId;

    public NoSuchObjectException() {
    }

    public NoSuchObjectException(Object objectId) {
        this.objectId = objectId;
    }

    public NoSuchObjectException(String message, Object objectId) {
        super(message);
        this.objectId = objectId;
    }

    public NoSuchObjectException(String message) {
        super(message);
    }

    public NoSuchObjectException(Throwable cause, Object objectId) {
        super(cause);
        this.objectId = objectId;
    }

    public NoSuchObjectException(Throwable cause) {
        super(cause);
    }

    public NoSuchObjectException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchObjectException(String message, Throwable cause, Object objectId) {
        super(message, cause);
        this.objectId = objectId;
    }

    public Object getObjectId() {
        return objectId;
    }

    public void setObjectId(Object objectId) {
        this.objectId = objectId;
    }
}
