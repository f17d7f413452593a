package ipsk.persistence;

/**
 * A controller that holds persistence resources for the time of one request: the dispatcher
 * opens it before processing, rolls it back when processing fails and closes it afterwards.
 */
public interface Controller {

	public void open();

	public void close();

	public void rollback();
}
