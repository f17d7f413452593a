// Part of the example application of the beanweb library.
package example.persons;

import ips.beans.PersistenceMapConverter;
import ipsk.beans.BeanModel;
import ipsk.beans.MapConverterException;
import ipsk.beans.validation.ValidationResult;
import ipsk.jsp.fmt.LocaleSupport;
import ipsk.webapps.ControllerException;
import ipsk.webapps.ProcessResult;
import ipsk.webapps.SecureRequestTokenProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.Config;

/**
 * Session scoped edit controller. GET shows a new person or the one given by the id parameter;
 * POST (with the id parameter of the form) checks the secure token, applies the form and either shows the errors (no forward for
 * ERROR, so the dispatcher shows /person/edit.jsp) or stores the person and returns SUCCESS.
 */
public class PersonEditController extends BaseController {
    private Person person = new Person();
    private BeanModel<?> beanModel = new BeanModel<>(person);

    public Person getPerson() { return person; }

    public BeanModel<?> getBeanModel() { return beanModel; }

    public void processRequest(HttpServletRequest req) throws ControllerException {
        String lang = req.getParameter("language");
        if (lang != null && !lang.isEmpty()) {
            Config.set(req.getSession(), Config.FMT_LOCALE, LocaleSupport.parse(lang));
        }
        if ("POST".equals(req.getMethod())) {
            store(req);
        } else {
            show(req.getParameter("id"));
        }
    }

    private void show(String id) throws ControllerException {
        person = load(id);
        beanModel = new BeanModel<>(person);
    }

    /** A new person for an empty id, else the stored one. */
    private Person load(String id) throws ControllerException {
        if (id == null || id.isEmpty()) return new Person();
        Person p = null;
        try {
            p = em.find(Person.class, Long.valueOf(id));
        } catch (NumberFormatException e) {
            // no such person
        }
        if (p == null) throw new ControllerException("No person with id " + id);
        return p;
    }

    private void store(HttpServletRequest req) throws ControllerException {
        new SecureRequestTokenProvider().checkSecureRequestToken(req);
        // the form posts the (read-only) id: empty for a new person
        Person p = load(req.getParameter("id"));
        em.getTransaction().begin();
        try {
            beanModel = new PersistenceMapConverter<Person>().createBeanModel(p, req.getParameterMap(), em, true, req,
                    new AllowAll());
        } catch (MapConverterException e) {
            throw new ControllerException(e);
        }
        person = p;
        ValidationResult vr = beanModel.getValidationResult();
        if (vr != null && ValidationResult.Type.ERRORS.equals(vr.getType())) {
            em.getTransaction().rollback();
            processResult = new ProcessResult(ProcessResult.Type.ERROR);
        } else {
            if (p.getId() == null) em.persist(p);
            em.getTransaction().commit();
            processResult = new ProcessResult(ProcessResult.Type.SUCCESS);
        }
    }
}
