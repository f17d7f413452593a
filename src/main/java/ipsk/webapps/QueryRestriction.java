/*
 * Declares only a constructor taking a level name, a boolean query expression and a JPQL string.
 */
package ipsk.webapps;

public class QueryRestriction {
    public QueryRestriction(String levelName, String queryBoolExpr, String jpql) {
        
    }
}
