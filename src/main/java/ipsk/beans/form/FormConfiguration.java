package ipsk.beans.form;

/**
 * Configuration of a bean edit form.
 */
public interface FormConfiguration {
}
