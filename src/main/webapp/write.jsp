<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><%
    // 書き込みフォーム。s=サーバ、b=板、k=スレ、m=引用。端末のutnはUser-Agentのser～から取る
    String ua = request.getHeader("User-Agent");
    String utn = (ua != null && ua.matches(".*;ser[0-9A-Za-z]+.*")) ? ua.replaceAll(".*;ser([0-9A-Za-z]+).*", "$1") : "";
    String m = request.getParameter("m");
%><html><head><title>書き込み</title></head><body>
<form action="write" method="post" utn>
<input type="hidden" name="server" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("s")) %>">
<input type="hidden" name="bbs" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("b")) %>">
<input type="hidden" name="key" value="<%= StringEscapeUtils.escapeHtml(request.getParameter("k")) %>">
<input type="hidden" name="utn" value="<%= StringEscapeUtils.escapeHtml(utn) %>">
名前:<input type="text" name="name"><br>
E-mail:<input type="text" name="mail"><br>
<textarea name="content" rows="5"><%= m == null ? "" : StringEscapeUtils.escapeHtml(m) %></textarea><br>
<input type="submit" value="書き込む">
</form>
<%@ include file="back.jspf" %>
</body></html>
