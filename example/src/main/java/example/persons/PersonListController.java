// Part of the example application of the beanweb library.
package example.persons;

import ips.beans.ExtBeanInfo;
import ips.beans.PersistenceIntrospector;
import ipsk.beans.BeanModel;
import ipsk.beans.MapConverter;
import ipsk.beans.MapConverterException;
import ipsk.beans.form.FormConfiguration;
import ipsk.jsp.BeanTableController;
import ipsk.jsp.BeanTableModel;
import ipsk.math.bool.ExtBoolExpr;
import ipsk.net.BoolExprQueryParser;
import ipsk.persistence.PersistenceObjectIdentifier;
import ipsk.sql.OrderByClause;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletRequest;

/**
 * Request scoped list controller: loads the persons (with their teams) for /person/list.jsp that
 * match the condition posted by the condition form; what the page does not use is stubbed.
 */
public class PersonListController extends BaseController implements BeanTableController {
    /**
     * Result of the last processRequest, ordered by id, with each person's team fetched by the
     * same query.
     */
    private List<Person> persons;
    /**
     * Parsed id parameter; null when it is missing or not a long number.
     */
    private Long id;
    /**
     * The applied rows joined by AND, matching the where clause; null when no row was applied.
     */
    private ExtBoolExpr condition;

    public List<Person> getPersons() { return persons; }

    public void processRequest(HttpServletRequest req) {
        try {
            // A missing parameter also ends in the catch, because Long.valueOf(null) throws
            // NumberFormatException.
            id = Long.valueOf(req.getParameter("id"));
        } catch (NumberFormatException e) {
            id = null;
        }
        condition = null;
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<>();
        if ("list_apply_cond".equals(req.getParameter("_cmd"))) {
            // Rows are read from 0 up to the first missing _ec parameter, so with rows 0 and 2 but
            // no row 1, only row 0 is applied.
            for (int i = 0; req.getParameter("_ec" + i) != null; i++) {
                addComparison(req, i, where, values);
            }
        }
        // The where text holds only persistence property names, library operators and numbered
        // placeholders, e.g. ' where lower(p.name) like ?1 and p.email is null'.
        TypedQuery<Person> q = em.createQuery("select p from Person p left join fetch p.team" + where + " order by p.id",
                Person.class);
        for (int i = 0; i < values.size(); i++) {
            // Placeholders start at ?1, because addComparison numbered each one from values.size()
            // + 1 before adding its value.
            q.setParameter(i + 1, values.get(i));
        }
        persons = q.getResultList();
    }

    /**
     * Adds the posted row i (field _ecN, operator _eoN in its query form, value _evN, case-insensitive
     * _eciN) to the condition and to the where clause, with the value as a query parameter. A row
     * without a known field or operator, or whose value does not convert, is left out.
     */
    private void addComparison(HttpServletRequest req, int i, StringBuilder where, List<Object> values) {
        String field = req.getParameter("_ec" + i);
        String queryOp = req.getParameter("_eo" + i);
        PropertyDescriptor pd = null;
        // The field must name a persistence property of Person; otherwise pd stays null and the
        // row is dropped.
        for (PropertyDescriptor ppd : getBeanInfo().getPersistencePropertyDescriptors()) {
            if (ppd.getName().equals(field)) pd = ppd;
        }
        String op = null;
        // Maps the posted query form back to the expression operator whose query form equals it.
        for (String o : ExtBoolExpr.getExprOperatorsWithoutRelationshipOperators()) {
            if (BoolExprQueryParser.getQueryOperator(o).equals(queryOp)) op = o;
        }
        if (pd == null || op == null) return;
        // Any _eci value, even an empty one, turns case-insensitivity on.
        boolean caseInsensitive = req.getParameter("_eci" + i) != null;
        String path = "p." + field;
        String clause;
        Object value = null;
        // These two operators take no value and add no parameter, so the condition stores a null
        // value.
        if (ExtBoolExpr.BOUND.equals(op) || ExtBoolExpr.NOT_BOUND.equals(op)) {
            clause = path + (ExtBoolExpr.BOUND.equals(op) ? " is not null" : " is null");
        } else {
            try {
                // Converts the posted string by the edit form's rules; a type with no string form
                // here, such as the related team, yields NULL_VALUE_AS_DEF.
                value = new MapConverter().getValue(pd, Map.of(field, new String[] {req.getParameter("_ev" + i)}));
            } catch (MapConverterException e) {
                return;
            }
            // Drops a row with no _ev value, with an empty non-string value, or with a type that
            // cannot be converted.
            if (value == null || value == MapConverter.NULL_VALUE || value == MapConverter.NULL_VALUE_AS_DEF) return;
            Object param = value;
            // Column and parameter are both lowered, so 'Ann' matches 'ann'; non-string values
            // ignore the flag.
            if (value instanceof String && caseInsensitive) {
                path = "lower(" + path + ")";
                param = ((String) value).toLowerCase();
            }
            if (ExtBoolExpr.CONTAINS.equals(op) || ExtBoolExpr.STARTS_WITH.equals(op) || ExtBoolExpr.ENDS_WITH.equals(op)) {
                // Pattern operators take only strings; any other row is dropped.
                if (!(value instanceof String)) return;
                // For the value 'an', CONTAINS gives '%an%', STARTS_WITH gives 'an%' and ENDS_WITH
                // gives '%an'.
                String start = ExtBoolExpr.STARTS_WITH.equals(op) ? "" : "%";
                String end = ExtBoolExpr.ENDS_WITH.equals(op) ? "" : "%";
                param = start + param + end;
                clause = path + " like ?" + (values.size() + 1);
            } else {
                // JPQL writes inequality as <>, so '!=' is rewritten; other operators stand as
                // posted.
                clause = path + " " + ("!=".equals(op) ? "<>" : op) + " ?" + (values.size() + 1);
            }
            values.add(param);
        }
        where.append(where.length() == 0 ? " where " : " and ").append(clause);
        // The condition keeps the converted value, not the lowered or wildcard form sent to the
        // query.
        ExtBoolExpr comparison = new ExtBoolExpr(field, op, value, caseInsensitive);
        // Nests to the left: rows a, b and c give ((a AND b) AND c).
        condition = (condition == null) ? comparison : new ExtBoolExpr(condition, ExtBoolExpr.AND, comparison);
    }

    /**
     * Reuses the cached bean info of Person; the checked exception becomes an
     * IllegalStateException.
     */
    public ExtBeanInfo getBeanInfo() {
        try {
            return PersistenceIntrospector.getPersistenceBeanInfo(Person.class, true);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getId() { return id; }
    public ExtBoolExpr getBoolCondition() { return condition; }
    public String getNamedQuery() { return null; }
    public void processNamedQuery(HttpServletRequest req, String namedQuery, Object[] params) {}
    public OrderByClause getOrderByClause() { return null; }
    public List<String> getDisplayColumns() { return null; }
    public void setDisplayColumns(List<String> columns) {}
    public void setAdditionalColumns(String[] columns) {}
    public PersistenceObjectIdentifier getRelatedObjectIdentifier() { return null; }
    public boolean isIdGenerated() { return true; }
    public Object getItem() { return null; }
    public boolean hasRelationShips(Object item) { return false; }
    public boolean hasRelationShips(Object item, CascadeType cascadeType) { return false; }
    public boolean hasRelationShips(Object item, PropertyDescriptor pd) { return false; }
    public boolean modifyable(Object item) { return true; }
    /**
     * The list offers no removal or selection: these methods answer false for any item.
     */
    public boolean removable(Object item) { return false; }
    public boolean itemSelectable(Object item) { return false; }
    public int getFirstItem() { return 0; }
    public int getBatchSize() { return 0; }
    public void setBatchSize(int batchSize) {}
    public BeanTableModel<?> getBeanTableModel(HttpServletRequest req) { return null; }
    public BeanModel getBeanModel() { return null; }
    public FormConfiguration getFormConfiguration() { return null; }
}
