package ipsk.webapps;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * HttpRequestParameterMapWrapper allows to modify the parameter map of a HttpServletrequest.
 * For example, the entries of this parameter map can be used in forwards
 * to other controllers or JSPs.
 */

public class HttpRequestParameterMapWrapper extends HttpServletRequestWrapper {
    /**
     * Replaces the wrapped request's parameters for the methods below. The original parameters are
     * not merged in.
     */
    private Map<String,String[]> parameterMap;

    /**
     * Construct a HttpRequestParameterMapWrapper with a parameter map.
     * @param request the original request.
     * @param parameterMap the modified parameter map.
     */
    public HttpRequestParameterMapWrapper(HttpServletRequest request, Map<String,String[]> parameterMap) {
        super(request);
        // The map is stored as given, so later changes to it show through.
        this.parameterMap = parameterMap;
    }

    /**
     * Return the modified parameter map.
     */
    @Override
    public Map getParameterMap() {
        return parameterMap;
    }

    /**
     * The names of the modified parameter map.
     */
    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameterMap.keySet());
    }

    /**
     * Convenience method, delegates to {@link #getParameterMap}.
     * @param name the parameter name
     * @return the parameter value
     */
    @Override
    public String getParameter(String name) {
        // Only the first value is returned. A missing name or an empty array gives null.
        String[] paramVals = parameterMap.get(name);
        if(paramVals!=null && paramVals.length>0)
            return paramVals[0];
        return null;
    }

    /**
     * Convenience method, delegates to {@link #getParameterMap}.
     * @param name the parameter name
     * @return the parameter values
     */
    @Override
    public String[] getParameterValues(String name) {
        return parameterMap.get(name);
    }
}
