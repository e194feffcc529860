<%@ page language="java" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%><!DOCTYPE html>
<%-- 纯脚本页面: 模型 jsContent 是合并出的脚本 --%>
<html>
<head>
<meta charset="UTF-8">
<title>OWL</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/js/owl.js"></script>
</head>
<body>
<script type="text/javascript">
<%= request.getAttribute("jsContent") %>
</script>
</body>
</html>
