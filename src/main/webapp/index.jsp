<%@ page contentType="text/html; charset=Shift_JIS" pageEncoding="UTF-8" import="java.io.File,ralvato.JamBean,ralvato.JamListBean,ralvato.ServerListUtil,ralvato.ThreadBean" %><%
    // クライアントの配布ページ。機種(User-Agent)に合うjamをjamリストから選び、基本のjamから作る
    String ua = request.getHeader("User-Agent");
    JamListBean jamList = new JamListBean();
    String jamFile = jamList.getJamFile(ua == null ? "" : ua);
    String base = application.getRealPath("/" + JamBean.JAM_BASENAME + ".jam");
    JamBean jam = new JamBean(base.substring(0, base.length() - 4));
    jam.load();
    jam.setupAppName();
    String[][] rows = jamList.getJamList();
    for (int i = 0; i < rows.length; i++) {
        if (jamList.getJamname(rows[i]).equals(jamFile)) {
            jam.makeJam(jamFile, "240x240", rows[i][0], false);
        }
    }
%><html><head><title>W2Ch</title></head><body>
W2Ch Ver.<%= jam.getAppVersion() %><br>
<object declare id="w2ch" data="<%= jamFile %>" type="application/x-jam"></object>
<a ijam="#w2ch" href="./">ダウンロード</a><br>
<hr>サーバ一覧<br>
<%= ServerListUtil.getServerListLink(request.getServerName()) %>
<hr>サポートスレ<br>
<%= ThreadBean.getW2ChThreadLink() %>
</body></html>
