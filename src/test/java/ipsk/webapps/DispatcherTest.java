/*
 * Drives ControllerDispatcherServlet through the action map of the "webapp-test" context. run()
 * initialises the servlet once, issues a GET under context path /x, and records the request any
 * forward receives. C logs each lifecycle call. The tests find it as attribute "c" in the session
 * for /s, in the servlet context for /p, and on the request for /f and /r, and check the order
 * open, process/handle, rollback on failure, close.
 */
package ipsk.webapps;

import static org.junit.Assert.*;

import ipsk.webapps.actionmap.*;
import java.io.*;
import java.lang.reflect.Proxy;
import java.util.*;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.xml.bind.JAXB;
import org.junit.Test;
import org.springframework.mock.web.*;

public class DispatcherTest {
    MockServletContext ctx = new MockServletContext("webapp-test");
    MockHttpSession session = new MockHttpSession(ctx);
    ControllerDispatcherServlet servlet = new ControllerDispatcherServlet();
    MockHttpServletRequest req;
    /**
     * Set by the recording dispatcher, so tests can inspect the parameters of the forwarded
     * request.
     */
    HttpServletRequest forwarded;

    public static class Person {
        public String id;
        public String getId() { return id; }
    }

    /**
     * process logs and then delegates to handle; the /p log shows handle called without process.
     */
    public static class C implements ipsk.jsp.Controller, ipsk.persistence.Controller {
        public List<String> log = new ArrayList<>();
        ProcessResult pr;
        Person person;
        public ProcessResult process(HttpServletRequest q, HttpServletResponse s, Servlet v) throws ControllerException {
            log.add("process");
            handle(q);
            return pr;
        }
        public void handle(HttpServletRequest q) throws ControllerException {
            log.add("handle");
            String r = q.getParameter("r");
            // Any other r goes through Type.valueOf, so an unknown name such as NO_SUCH_TYPE
            // throws an unchecked IllegalArgumentException.
            if ("FAIL".equals(r)) throw new ControllerException("fail");
            pr = r == null ? null : new ProcessResult(ProcessResult.Type.valueOf(r));
            // An id parameter creates the Person whose id the /r redirect reads as a forward
            // parameter.
            if (q.getParameter("id") != null) { person = new Person(); person.id = q.getParameter("id"); }
        }
        public Person getPerson() { return person; }
        public ProcessResult getProcessResult() { return pr; }
        public ProcessResult process(HttpServletRequest q, HttpServletResponse s) { return null; }
        public void setCheckSecureRequestToken(boolean b) {}
        public void setServletContext(ServletContext c) {}
        public void processRequest(HttpServletRequest q) {}
        public void open() { log.add("open"); }
        public void close() { log.add("close"); }
        public void rollback() { log.add("rollback"); }
    }

    MockHttpServletResponse run(String path, String... params) throws Exception {
        // Initialised only on the first call; JUnit makes a new test instance, and so a new
        // servlet, for each test.
        if (servlet.getServletConfig() == null) servlet.init(new MockServletConfig(ctx));
        req = new MockHttpServletRequest(ctx, "GET", "/x" + path) {
            public RequestDispatcher getRequestDispatcher(String p) {
                return new MockRequestDispatcher(p) {
                    public void forward(ServletRequest q, ServletResponse s) {
                        forwarded = (HttpServletRequest) q;
                        super.forward(q, s);
                    }
                };
            }
        };
        req.setContextPath("/x");
        req.setServletPath(path);
        req.setSession(session);
        // params are name/value pairs read two at a time.
        for (int i = 0; i < params.length; i += 2) req.setParameter(params[i], params[i + 1]);
        MockHttpServletResponse res = new MockHttpServletResponse();
        servlet.service(req, res);
        return res;
    }

    /**
     * Reads the controller from the request, so it only works after a request-scoped mapping such
     * as /f or /r.
     */
    List<String> log() { return ((C) req.getAttribute("c")).log; }

    @Test
    public void sampleMapPrintsReadableXml() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        // System.out is restored in finally, even if main throws.
        try { ActionMap.main(new String[0]); } finally { System.setOut(out); }
        ActionMap m = JAXB.unmarshal(new StringReader(buf.toString()), ActionMap.class);
        assertEquals(1, m.getActionLink().length);
        ActionLink al = m.getActionLink()[0];
        assertEquals("foo.bla", al.getController().getClassname());
        Forward fw = al.getForwards().get(0);
        assertEquals(1, al.getForwards().size());
        assertEquals("/test/test success", fw.getUrl() + " " + fw.getStatus());
        StringBuilder sb = new StringBuilder();
        for (Param p : fw.getParams()) sb.append(p.getName() + "=" + p.getValue() + "/" + p.getControllerValue() + ";");
        // Each parameter has either a fixed value or a controller getter path, and the other one
        // is null.
        assertEquals("session=null/speaker.speakerId;project=null/selectedProject;_cmd=add/null;", sb.toString());
    }

    @Test
    public void startupRegistersEveryActionUrl() throws Exception {
        List<String> seen = new ArrayList<>();
        ServletRegistration.Dynamic reg = (ServletRegistration.Dynamic) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletRegistration.Dynamic.class}, (p, m, a) -> {
                    // Records the URL patterns the servlet is mapped to.
                    if (m.getName().equals("addMapping")) seen.addAll(Arrays.asList((String[]) a[0]));
                    return null;
                });
        // The "no-map" context contributes nothing, so only webapp-test's servlet and its four
        // URLs are expected.
        for (String base : new String[] {"webapp-test", "no-map"}) {
            new ControllerDispatcherServlet().onStartup(null, new MockServletContext(base) {
                public ServletRegistration.Dynamic addServlet(String n, Class<? extends Servlet> c) {
                    seen.add(n + " " + c.getSimpleName());
                    return reg;
                }
            });
        }
        assertEquals(Arrays.asList("ActionDispatcher ControllerDispatcherServlet", "/s", "/p", "/f", "/r"), seen);

        // A truncated action map makes startup fail with a ServletException.
        assertThrows(ServletException.class, () -> new ControllerDispatcherServlet().onStartup(null, new MockServletContext() {
            public InputStream getResourceAsStream(String path) {
                return new ByteArrayInputStream("<actionMap><actionLink".getBytes());
            }
        }));
    }

    @Test
    public void controllerLivesInItsScopeAndPersistenceIsOpenedAndClosed() throws Exception {
        // Session scope: both requests use the same controller, so its log holds two full cycles.
        assertEquals("/s.jsp", run("/s").getForwardedUrl());
        assertEquals("/s.jsp", run("/s").getForwardedUrl());
        List<String> once = Arrays.asList("open", "process", "handle", "close");
        List<String> twice = new ArrayList<>(once);
        twice.addAll(once);
        assertEquals(twice, ((C) session.getAttribute("c")).log);
        run("/p");
        assertEquals("/p.jsp", run("/p").getForwardedUrl());
        assertEquals(Arrays.asList("open", "handle", "close", "open", "handle", "close"), ((C) ctx.getAttribute("c")).log);
        assertThrows(ServletException.class, () -> run("/p", "r", "FAIL"));
        // Entries 6 to 9 belong to the failing third request, which rolls back before closing.
        assertEquals(Arrays.asList("open", "handle", "rollback", "close"), ((C) ctx.getAttribute("c")).log.subList(6, 10));
        assertThrows(ServletException.class, () -> run("/f", "r", "FAIL"));
        assertEquals(Arrays.asList("open", "process", "handle", "rollback", "close"), log());
        // a runtime error while processing
        assertThrows(ServletException.class, () -> run("/f", "r", "NO_SUCH_TYPE"));
        assertEquals(Arrays.asList("open", "process", "handle", "rollback", "close"), log());
    }

    @Test
    public void forwardIsChosenByResultType() throws Exception {
        // SUCCESS forwards to "/ok1?", and the forwarded request carries only cmd, not the
        // original r.
        assertEquals("/ok1?", run("/f", "r", "SUCCESS").getForwardedUrl());
        assertEquals(Arrays.asList("cmd"), Collections.list(forwarded.getParameterNames()));
        assertEquals("/any", run("/f", "r", "ERROR").getForwardedUrl());
        assertEquals("/f.jsp", run("/f").getForwardedUrl());
        // DONE neither forwards nor redirects, and the status stays 200.
        MockHttpServletResponse res = run("/f", "r", "DONE");
        assertNull(res.getForwardedUrl());
        assertNull(res.getHeader("Location"));
        assertEquals(200, res.getStatus());
    }

    @Test
    public void redirectCarriesForwardParams() throws Exception {
        // The id "7 8" comes back via the getter as id=7+8. The order of the query parameters is
        // not fixed, so they are compared as sets.
        MockHttpServletResponse res = run("/r", "r", "SUCCESS", "id", "7 8");
        assertEquals(303, res.getStatus());
        String[] loc = res.getHeader("Location").split("\\?");
        assertEquals("/x/next", loc[0]);
        assertEquals(new HashSet<>(Arrays.asList("id=7+8", "cmd=edit", "e=")), new HashSet<>(Arrays.asList(loc[1].split("&"))));
    }

    @Test
    public void unknownPathOrBrokenGetterPathFails() throws Exception {
        assertThrows(ServletException.class, () -> run("/none"));
        // Without an id the person is null, so reading the getter path fails; the log still ends
        // with close and shows no rollback.
        assertThrows(ServletException.class, () -> run("/r", "r", "SUCCESS"));
        assertEquals(Arrays.asList("open", "process", "handle", "close"), log());
    }
}
