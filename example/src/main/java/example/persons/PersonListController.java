// Part of the example application of the beanweb library.
package example.persons;

import ips.beans.ExtBeanInfo;
import ips.beans.PersistenceIntrospector;
import ipsk.beans.BeanModel;
import ipsk.beans.form.FormConfiguration;
import ipsk.jsp.BeanTableController;
import ipsk.jsp.BeanTableModel;
import ipsk.math.bool.ExtBoolExpr;
import ipsk.persistence.PersistenceObjectIdentifier;
import ipsk.sql.OrderByClause;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.List;

import javax.persistence.CascadeType;
import javax.servlet.http.HttpServletRequest;

/**
 * Request scoped list controller: loads all persons (with their teams) for /person/list.jsp and
 * serves the condition form. Conditions are not applied; what the page does not use is stubbed.
 */
public class PersonListController extends BaseController implements BeanTableController {
    private List<Person> persons;
    private Long id;

    public List<Person> getPersons() { return persons; }

    public void processRequest(HttpServletRequest req) {
        try {
            id = Long.valueOf(req.getParameter("id"));
        } catch (NumberFormatException e) {
            id = null;
        }
        persons = em.createQuery("select p from Person p left join fetch p.team order by p.id", Person.class)
                .getResultList();
    }

    public ExtBeanInfo getBeanInfo() {
        try {
            return PersistenceIntrospector.getPersistenceBeanInfo(Person.class, true);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object getId() { return id; }
    public ExtBoolExpr getBoolCondition() { return null; }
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
    public boolean removable(Object item) { return false; }
    public boolean itemSelectable(Object item) { return false; }
    public int getFirstItem() { return 0; }
    public int getBatchSize() { return 0; }
    public void setBatchSize(int batchSize) {}
    public BeanTableModel<?> getBeanTableModel(HttpServletRequest req) { return null; }
    public BeanModel getBeanModel() { return null; }
    public FormConfiguration getFormConfiguration() { return null; }
}
