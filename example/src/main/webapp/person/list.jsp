<%-- Part of the example application of the beanweb library: list of the persons. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="b" uri="urn:jpa-bean-tags" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The ActionDispatcher forwards here from /person/list; its controller is in the request. --%>
<c:set var="ctl" value="${requestScope.personList}"/>
<!DOCTYPE html>
<html>
<head><title>Persons</title><style>tr.current { background: #ffffc0; }</style></head>
<body>
<h1>Persons</h1>
<b:controller controller="${ctl}"><b:dynamicBoolExpr/></b:controller>
<table border="1">
<tr><th>Id</th><th>Name</th><th>E-mail</th><th>Birthday</th><th>Height (m)</th><th>Active</th><th>Role</th><th>Team</th></tr>
<c:forEach var="p" items="${ctl.persons}">
<tr class="${p.id == ctl.id ? 'current' : ''}">
<td><a href="<c:url value='/person/edit'><c:param name='id' value='${p.id}'/></c:url>">${p.id}</a></td>
<td><c:out value="${p.name}"/></td><td><c:out value="${p.email}"/></td>
<td><fmt:formatDate value="${p.birthday}"/></td><td>${p.height}</td><td>${p.active}</td>
<td>${p.role}</td><td><c:out value="${p.team}"/></td>
</tr>
</c:forEach>
</table>
<p><a href="<c:url value='/person/edit'/>">New person</a></p>
</body>
</html>
