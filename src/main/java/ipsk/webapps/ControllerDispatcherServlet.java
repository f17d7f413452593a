/*
 * Dispatches each request whose servlet path appears in an XML action map to a controller bean,
 * then forwards or redirects to a view. When called as a container initializer, onStartup reads
 * the map and registers this class under the URLs of its action links. init reads the same map
 * again into the path-to-link table that service uses. service finds or creates the controller in
 * its configured scope and runs it, either through the default process call or through a process
 * method named in the map. It then picks a forward by matching the result type against each
 * forward's status, building its parameters with checkForwardRequest. A persistence controller is
 * opened before processing and closed before the view is dispatched.
 */
package ipsk.webapps;

import ips.servlet.http.URLEncoder;

import ipsk.jsp.Controller;
import ipsk.text.StringTokenizer;
import ipsk.webapps.actionmap.ActionLink;
import ipsk.webapps.actionmap.ActionMap;
import ipsk.webapps.actionmap.Controller.Scope;
import ipsk.webapps.actionmap.Forward;
import ipsk.webapps.actionmap.Param;

import java.beans.Beans;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

/**
 * A servlet that also acts as its own container initializer: the container calls onStartup on one
 * instance, which registers this class, and the servlet instance that handles requests is created
 * from that registration.
 */
public class ControllerDispatcherServlet extends HttpServlet implements ServletContainerInitializer {
    public static final boolean DEBUG = false;

    /**
     * Name used for the dynamic registration in onStartup and in its log messages.
     */
    public final static String SERVLET_NAME = "ActionDispatcher";
    /**
     * Webapp resource path of the action map, read through getResourceAsStream by both init and
     * onStartup.
     */
    public final static String DEFAULT_MAP_NAME =
                "/WEB-INF/classes/META-INF/ips_webutils_action_map.xml";

    public static final String DYNAMIC_SERVLET_MAPPING_PARAM_NAME = "dynamic_servlet_mapping";

    /**
     * Action links keyed by their URL, which is compared with getServletPath in service; filled
     * only in init and then only read while requests are handled.
     */
    private HashMap<String, ActionLink> map = new HashMap<String, ActionLink>();
    /**
     * Target path, redirect flag and request to dispatch, as produced by checkForwardRequest and
     * consumed by service.
     */
    public static class ForwardRequest {
        private String forwardPath;
        private boolean redirect;
        private HttpServletRequest request;

        public ForwardRequest(String forwardPath, boolean redirect, HttpServletRequest request) {
            this.forwardPath = forwardPath;
            this.redirect = redirect;
            this.request = request;
        }

        public String getForwardPath() {
            return forwardPath;
        }

        public boolean getRedirect() {
            return redirect;
        }

        public HttpServletRequest getRequest() {
            return request;
        }
    }

    /**
     * Builds the dispatch target for one forward, or returns null when the forward has no URL so
     * that service falls back to another forward or the default view. The forwarded request
     * carries only the forward's own parameters, because the wrapper replaces the whole parameter
     * map rather than merging it with the original.
     */
    private ForwardRequest checkForwardRequest(Controller ctrl, Forward fw,
                HttpServletRequest httpReq) throws ServletException {
        ForwardRequest forwardRequest = null;
        String forwardPath = null;
        HttpRequestParameterMapWrapper wrapper = null;

        String onSuccessUrl = fw.getUrl();
        List<Param> params = fw.getParams();
        Map<String,String[]> newParamMap = new HashMap<String,String[]>();
        if(params!=null) {
            int paramsCount = params.size();
            if(paramsCount>0) {
                // The path gets a trailing "?" whenever parameters are configured (for example
                // "/list" becomes "/list?"), while the values themselves travel in the wrapper's
                // map.
                if(onSuccessUrl!=null && !"".equals(onSuccessUrl))
                    onSuccessUrl = onSuccessUrl.concat("?");
                for(int i=0; i<paramsCount; i++) {
                    Param p = params.get(i);
                    String name = p.getName();
                    String value = p.getValue();
                    if (value == null) {
                        // resolve dotted property path by calling getters on the controller
                        String ctrlVal = p.getControllerValue();
                        // A controllerValue such as "user.name" calls ctrl.getUser() and then
                        // getName() on the result, and uses its toString() as the value.
                        String valPnames[] = ipsk.text.StringTokenizer.split(ctrlVal,'.');
                        Object pVal = "";
                        // If the split yields no names, pVal stays the empty string and the
                        // parameter gets the value "".
                        if(valPnames.length>0) {
                            pVal = ctrl;
                            for(String valPname : valPnames) {
                                StringBuffer getterNameSb = new StringBuffer("get");
                                String firstCharUpper = valPname.substring(0,1).toUpperCase();
                                getterNameSb.append(firstCharUpper);
                                getterNameSb.append(valPname.substring(1));
                                String getterName = getterNameSb.toString();
                                // A null anywhere before the last getter stops resolution with an
                                // error naming the getter that could not be called.
                                if(pVal==null) {
                                    throw new ServletException("Error resolving values."+
                                            " Try to call method "+getterName+" on a null value.");
                                }
                                Class<?> pValClass = pVal.getClass();
                                try {
                                    // Only public no-argument getters are found; an exception
                                    // thrown inside the getter is also caught below and reported
                                    // as a missing method.
                                    Method getterMethod = pValClass.getMethod(getterName);
                                    pVal = getterMethod.invoke(pVal);
                                } catch(Exception e) {
                                    throw new ServletException("Error resolving values."+
                                            " Could not find method "+getterName+" in class "+pValClass.getName(),e);
                                }
                            }
                        }
                        if(pVal!=null)
                            value = pVal.toString();
                    }
                    // A parameter whose literal or resolved value is null is left out of the map
                    // entirely.
                    if(value!=null)
                        newParamMap.put(name, new String[]{value});
                }
            }
        }
        if(onSuccessUrl!=null && !"".equals(onSuccessUrl)) {
            forwardPath=onSuccessUrl;
            wrapper = new HttpRequestParameterMapWrapper(httpReq, newParamMap);
        }
        if(forwardPath!=null)
            forwardRequest = new ForwardRequest(forwardPath,fw.getRedirect(),wrapper);
        return forwardRequest;
    }

    /**
     * Handles every request for the mapped URLs in these steps: find the action link, obtain the
     * controller, run it, choose a target, then forward, redirect or do nothing.
     */
    public void service(HttpServletRequest httpReq, HttpServletResponse res) throws ServletException, IOException {

        String servletPath = httpReq.getServletPath();
        if(servletPath != null) {
            ActionLink al = map.get(servletPath);
            // A mapped path with no entry in the table (for example because init found no action
            // map) fails the request.
            if(al==null)
                throw new ServletException("Action link for path "+servletPath+" not found!");
            ipsk.webapps.actionmap.Controller ct = al.getController();
            // If the link has no controller or no class name, the method returns without writing
            // any response.
            if(ct!=null) {
                String ctrlClassName = ct.getClassname();
                if(ctrlClassName!=null) {
                    Object ctrlO = null;
                    HttpSession httpSession = null;
                    String ctVar = ct.getVar();
                    // Without a var name, a new controller is created for every request and is
                    // never stored.
                    if(ctVar!=null) {
                        ipsk.webapps.actionmap.Controller.Scope ctScope = ct.getScope();
                        if(ctScope.equals(Scope.SESSION)) {
                            // SESSION scope creates the session if needed, so the new controller
                            // can be stored in it below.
                            httpSession = httpReq.getSession(true);
                            if(httpSession!=null)
                                ctrlO = httpSession.getAttribute(ctVar);
                        }
                        else if(ctScope.equals(Scope.REQUEST)) {
                            ctrlO = httpReq.getAttribute(ctVar);
                        }
                        else if(ctScope.equals(Scope.APPLICATION)) {
                            ctrlO = getServletContext().getAttribute(ctVar);
                        }
                    }
                    if(ctrlO==null) {
                        try {
                            // Instantiated with this servlet's class loader and then stored under
                            // var in the same scope, so later requests in that scope reuse the
                            // same object.
                            ctrlO = Beans.instantiate(this.getClass().getClassLoader(), ctrlClassName);
                        } catch(ClassNotFoundException e) {
                            throw new ServletException(e);
                        }
                        if(ctVar!=null) {
                            ipsk.webapps.actionmap.Controller.Scope ctScope = ct.getScope();
                            if(ctScope.equals(Scope.SESSION)) {
                                if(httpSession!=null)
                                    httpSession.setAttribute(ctVar, ctrlO);
                            }
                            else if(ctScope.equals(Scope.REQUEST)) {
                                httpReq.setAttribute(ctVar, ctrlO);
                            }
                            else if(ctScope.equals(Scope.APPLICATION)) {
                                getServletContext().setAttribute(ctVar, ctrlO);
                            }
                        }
                    }

                    // An object that does not implement ipsk.jsp.Controller is created and stored
                    // but not run, and nothing is dispatched.
                    if(ctrlO instanceof Controller) {
                        ProcessResult pr = null;
                        Controller ctrl = (Controller)ctrlO;
                        ipsk.persistence.Controller pctrl = null;
                        // A persistence controller is opened before processing, and rolled back and
                        // closed if processing fails. Otherwise it is closed after the forward is
                        // chosen (or choosing it failed) but before the forward or redirect runs.
                        if(ctrlO instanceof ipsk.persistence.Controller)
                            pctrl = (ipsk.persistence.Controller)ctrlO;
                        if(pctrl!=null)
                            pctrl.open();
                        // With no process method configured, process(request, response, this)
                        // returns the result directly. Otherwise the named public method taking
                        // only an HttpServletRequest is invoked, and the result is read afterwards
                        // from getProcessResult.
                        String processMethodName = ct.getProcessMethod();
                        if(processMethodName==null) {
                            try {
                                pr = ctrl.process(httpReq,res, this);
                            } catch(ControllerException | RuntimeException e) {
                                if(pctrl!=null) {
                                    pctrl.rollback();
                                    pctrl.close();
                                }
                                e.printStackTrace();
                                throw new ServletException(e);
                            }
                        }
                        else {
                            Class<? extends Controller> ctrlCls = ctrl.getClass();
                            try {
                                Method processMethod = ctrlCls.getMethod(processMethodName, new Class<?>[]{HttpServletRequest.class});
                                processMethod.invoke(ctrl, httpReq);
                                pr = ctrl.getProcessResult();
                            } catch(NoSuchMethodException | SecurityException
                                        | IllegalAccessException  | IllegalArgumentException
                                        | InvocationTargetException ite) {
                                if(pctrl!=null) {
                                    pctrl.rollback();
                                    pctrl.close();
                                }
                                ite.printStackTrace();
                                throw new ServletException(ite);
                            }
                        }

                        // Default view when there is no result or no forward applies, for example
                        // "/user/edit" gives "/user/edit.jsp".
                        String forwardPath = servletPath+".jsp";
                        ForwardRequest forwardRequest = null;
                        try {
                            try {
                                if(pr!=null) {
                                    // DONE means the controller has already produced the response,
                                    // so nothing is forwarded or redirected.
                                    if(ProcessResult.Type.DONE.equals(pr.getType())) {
                                        forwardPath = null;
                                    } else {
                                        List<Forward> fws = al.getForwards();
                                        if(fws!=null && fws.size()>0) {
                                            for(Forward fw: fws) {
                                                String fwst  = fw.getStatus();
                                                // The result type's name is compared
                                                // case-insensitively with the status, and the first
                                                // match is taken. If that forward has no URL,
                                                // forwardRequest stays null and the status-less
                                                // fallback below still runs.
                                                if( pr.getType().toString().equalsIgnoreCase(fwst)) {
                                                    forwardRequest = checkForwardRequest(ctrl, fw, httpReq);
                                                    break;
                                                }
                                            }
                                            // fall back to the first forward without status
                                            if(forwardRequest==null) {
                                                for(Forward fw: fws) {
                                                    String fwst  = fw.getStatus();
                                                    if( fwst==null ) {
                                                        forwardRequest = checkForwardRequest(ctrl, fw, httpReq);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } finally {
                                if(pctrl!=null)
                                    pctrl.close();
                            }

                            boolean redirect = false;
                            if(forwardRequest!=null) {
                                forwardPath = forwardRequest.getForwardPath();
                                redirect = forwardRequest.getRedirect();
                            }
                            if(forwardPath!=null) {
                                HttpServletRequest modifiedRequest = null;
                                if(forwardRequest!=null)
                                    modifiedRequest = forwardRequest.getRequest();
                                RequestDispatcher requestDispatcher = httpReq.getRequestDispatcher(forwardPath);
                                // A redirect rebuilds the query string from the forward's
                                // parameters if there are any, otherwise from the original
                                // request's parameters, and prefixes the context path. For
                                // example, context "/app" and path "/list" give "/app/list"
                                // followed by the encoded query.
                                if(redirect) {
                                    Map<String,String[]> pMap;
                                    if(modifiedRequest != null)
                                        pMap = modifiedRequest.getParameterMap();
                                    else
                                        pMap = httpReq.getParameterMap();
                                    String qStr = ips.servlet.http.URLEncoder.parameterMapToQueryString(pMap);
                                    String redirectLoc = httpReq.getContextPath()+forwardPath+qStr;
                                    String encRedirectURL = res.encodeRedirectURL(redirectLoc);
                                    // 303 See Other makes the client fetch the new location with
                                    // GET; only the status and the Location header are set, and no
                                    // body is written.
                                    res.setStatus(HttpURLConnection.HTTP_SEE_OTHER);
                                    res.setHeader("Location", encRedirectURL);
                                }
                                else if(modifiedRequest != null)
                                    requestDispatcher.forward(modifiedRequest,res);
                                else
                                    requestDispatcher.forward(httpReq, res);
                            }
                        } catch(Exception x) {
                            throw new ServletException(x);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the path table from the action map. If the resource is missing, the table stays empty
     * and every request fails in service.
     */
    @Override
    public void init() throws ServletException {
        ServletContext ctx = getServletContext();
        InputStream is = ctx.getResourceAsStream(DEFAULT_MAP_NAME);
        if(is!=null) {
            Reader mr = new InputStreamReader(is);
            try {
                    // JAXB.unmarshal signals malformed XML or a failed binding with
                    // DataBindingException, which is logged and turned into a failed servlet
                    // initialization.
                    ActionMap actionMap = JAXB.unmarshal(mr, ActionMap.class);
                        ActionLink[] als = actionMap.getActionLink();
                        if(als!=null) {
                            for(ActionLink al : als) {
                                    String alUrl = al.getUrl();
                                    // Links with the same URL overwrite each other, so the last
                                    // one in the map wins.
                                    map.put(alUrl,al);
                            }
                        }
            } catch(javax.xml.bind.DataBindingException dbe) {
                    log(dbe.getMessage(), dbe);
                    dbe.printStackTrace();
                    throw new ServletException(dbe.getMessage(),dbe);
        } finally {
            try {
                // Closing the reader also closes the underlying resource stream; a failure to
                // close is ignored.
                mr.close();
            } catch(IOException e) {
            }
        }
        }
    }

    /**
     * Registers this class as a servlet mapped to every action link URL, but only if the action
     * map resource exists. The set of classes passed in is not used.
     */
    public void onStartup(Set<Class<?>> c, ServletContext ctx) throws ServletException {
        InputStream is = ctx.getResourceAsStream(DEFAULT_MAP_NAME);
        if(is==null) {
            ctx.log("Note: "+SERVLET_NAME+" servlet: Action map "+DEFAULT_MAP_NAME+" not found." +
                    " Servlet will not be registered.");
        }
        else {
            ctx.log("Registering ActionDispatcher servlet dynamically...");
            Reader mr = new InputStreamReader(is);
            ActionMap actionMap;
            List<String> mappingUrls = new ArrayList<String>();
            try {
                    actionMap = JAXB.unmarshal(mr, ActionMap.class);
                        ActionLink[] als = actionMap.getActionLink();
                        if(als!=null) {
                            for(ActionLink al : als) {
                                String alUrl = al.getUrl();
                                mappingUrls.add(alUrl);
                            }
                        }
            } catch(javax.xml.bind.DataBindingException dbe) {
                    ctx.log(dbe.getMessage(), dbe);
                    dbe.printStackTrace();
                    throw new ServletException(dbe.getMessage(),dbe);
         } finally {
            try {
                mr.close();
            } catch(IOException e) {
            }
         }
            // addServlet returns null when a servlet with this name is already registered in the
            // context, and in that case no mappings are added.
            ServletRegistration.Dynamic dynReg =  ctx.addServlet(SERVLET_NAME, this.getClass());
            if(dynReg==null) {
                ctx.log("ActionDispatcher already registered!");
            }
            else {
                // The URLs are collected in map order, duplicates included; the container's
                // instance of this class later rereads the map in init to route them.
                dynReg.addMapping(mappingUrls.toArray(new String[mappingUrls.size()]));
                ctx.log("Registered Servlet "+SERVLET_NAME+
                        " (class: "+this.getClass()+") with " +
                        ""+mappingUrls.size()+" mappings.");
            }
        }
    }
}
