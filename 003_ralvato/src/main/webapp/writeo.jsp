<%@ include file="write.jsp" %>
