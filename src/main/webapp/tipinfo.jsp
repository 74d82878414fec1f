<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
	// The tip text that FF.buildTipInfoURL carries in "info". It is escaped; only the line breaks and the
	// relative links that the tips themselves contain are shown as markup.
	String info = request.getParameter("info");
	info = info == null ? "" : info.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	info = info.replace("&lt;br&gt;", "<br>").replace("&lt;/a&gt;", "</a>")
			.replaceAll("&lt;a class=&quot;([\\w -]*)&quot; href=&quot;([\\w/.?=-]*)&quot;&gt;", "<a class=\"$1\" href=\"$2\">");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>提示</title>
</head>
<body>
	<div class="tipinfo" style="margin:60px auto;max-width:600px;text-align:center"><%=info%></div>
</body>
</html>
