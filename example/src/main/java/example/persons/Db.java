// Part of the example application of the beanweb library.
package example.persons;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Creates the entity manager factory at start, seeds two teams and closes it at the end. */
public class Db implements ServletContextListener {
    private static EntityManagerFactory emf;

    public static EntityManager createEntityManager() {
        return emf.createEntityManager();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        emf = Persistence.createEntityManagerFactory("example");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        for (String name : new String[] { "Red", "Blue" }) {
            Team t = new Team(name);
            em.persist(t);
            sce.getServletContext().log("Seeded team " + name + " with id " + t.getId());
        }
        em.getTransaction().commit();
        em.close();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (emf != null) emf.close();
    }
}
