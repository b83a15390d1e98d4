<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><html><head><title>W2Ch</title></head><body>
<a href="<%= StringEscapeUtils.escapeHtml(request.getParameter("u")) %>"><%= StringEscapeUtils.escapeHtml(request.getParameter("u")) %></a><br>
<%@ include file="back.jspf" %>
</body></html>
