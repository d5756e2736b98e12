<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<pre><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("global_exception_key"))) %></pre>
</body>
</html>
