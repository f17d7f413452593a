// Part of the example application of the beanweb library.
package example.persons;

import ipsk.persistence.SecurityManager;

import java.beans.PropertyDescriptor;

import javax.servlet.http.HttpServletRequest;

/** Security manager of the example: permits everything. */
public class AllowAll implements SecurityManager {
    public void checkReadPermission(HttpServletRequest req, Object o) {}
    public void checkMergePermission(HttpServletRequest req, Object o) {}
    public void checkMergePermission(HttpServletRequest req, Object o, PropertyDescriptor pd) {}
}
