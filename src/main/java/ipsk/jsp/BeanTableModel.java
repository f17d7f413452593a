package ipsk.jsp;

/**
 * Table model of beans.
 */
public interface BeanTableModel<T> {
}
