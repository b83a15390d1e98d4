<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" import="ralvato.MediaBean,java.net.URLEncoder,org.apache.commons.lang.StringEscapeUtils" %><%
    // 変換済みの動画の分割ファイルへのリンク(mode=i)
    String utn = request.getParameter("utn");
    String url = request.getParameter("url");
    String[][] minfo = new MediaBean(url, utn, application.getRealPath("/")).getMediaInfo();
%><html><head><title>動画</title></head><body>
<%= StringEscapeUtils.escapeHtml(url) %><br>
<% for (int i = 1; i < minfo.length; i++) { %>
<a href="media?mode=i&amp;utn=<%= URLEncoder.encode(utn, "ms932") %>&amp;url=<%= URLEncoder.encode(url, "ms932") %>&amp;idx=<%= i - 1 %>">分割<%= i %> (<%= minfo[i][2] %>秒 <%= Integer.parseInt(minfo[i][1]) / 1024 %>KB)</a><br>
<% } %>
<%@ include file="back.jspf" %>
</body></html>
