package ipsk.webapps;

/**
 * Result of a controller's processing. The dispatcher matches the type name case-insensitively
 * against the status of the action link's forwards; DONE means the controller wrote the response
 * itself.
 */
public class ProcessResult {

    public static enum Type {
        SUCCESS, ERROR, DONE
    }

    private Type type;

    public ProcessResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
