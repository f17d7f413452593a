package ipsk.persistence;

import ipsk.webapps.PermissionDeniedException;

import java.beans.PropertyDescriptor;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether a request may read or change persistent objects. The application hands in its
 * implementation.
 */
public interface SecurityManager {

	public void checkReadPermission(HttpServletRequest req, Object o) throws PermissionDeniedException;

	public void checkMergePermission(HttpServletRequest req, Object o) throws PermissionDeniedException;

	public void checkMergePermission(HttpServletRequest req, Object o, PropertyDescriptor pd) throws PermissionDeniedException;
}
