<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="remincl" uri="urn:it.csi.util.jsp.tag.remoteinclude" %>
<% session.setAttribute("lastVisit", new java.util.Date()); %>
<html>
<body>
<p>Bean "greeting": <%= it.csi.util.beanlocatorfactory.ServiceBeanLocator.getBeanByName("greeting") %></p>
<remincl:remoteInclude resourceProvider="local" url="/included.html"/>
</body>
</html>
