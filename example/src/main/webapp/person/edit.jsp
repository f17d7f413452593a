<%-- Part of the example application of the beanweb library: edit form of a person. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="b" uri="urn:jpa-bean-tags" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The ActionDispatcher forwards here from /person/edit; its controller is in the session. --%>
<c:set var="ctl" value="${sessionScope.personEdit}"/>
<!DOCTYPE html>
<html>
<head><title>Person</title><style>td.error { color: #b00000; }</style></head>
<body>
<h1>Person</h1>
<form method="post" action="<c:url value='/person/edit'/>" accept-charset="UTF-8">
<input type="hidden" name="_secureRequestToken"
  value="<%= ipsk.webapps.SecureRequestTokenProvider.generateSecureRequestToken(request) %>">
<%-- "add" for a new person, "store" for a stored one (shows its height in cm, id read-only) --%>
<b:propertyIterator beanModel="${ctl.beanModel}" actionCommand="${empty ctl.person.id ? 'add' : 'store'}">
  <b:property name="height" editUnit="cm"/>
  <b:property name="team" action="${pageContext.request.contextPath}/team/select"/>
</b:propertyIterator>
<p>Language: <b:languageChooser name="language" languages="de,en,fr"/></p>
<p><input type="submit" value="Store"></p>
</form>
<p><a href="<c:url value='/person/list'/>">All persons</a></p>
</body>
</html>
