<%-- Part of the example application of the beanweb library: start page. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" session="false" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>beanweb example</title></head>
<body>
<h1>beanweb example</h1>
<ul>
<li><a href="<c:url value='/person/edit'/>">New person</a> (edit form)</li>
<li><a href="<c:url value='/person/list'/>">Persons</a> (list with condition form)</li>
<li><a href="<c:url value='/files/hello.txt'/>">A file</a> (file server, byte ranges)</li>
<li><a href="<c:url value='/home'/>">/home</a> (redirects here), <a href="<c:url value='/test'/>">/test</a> (test servlet)</li>
</ul>
</body>
</html>
