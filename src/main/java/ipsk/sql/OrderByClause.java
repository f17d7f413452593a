package ipsk.sql;

/**
 * Order by clause of a query.
 */
public interface OrderByClause {
}
