<%@ page language="java" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%><!DOCTYPE html>
<%-- 页面由模板合并出的脚本(模型 content)在 DOM 中构建 --%>
<html>
<head>
<meta charset="UTF-8">
<title>OWL</title>
<script type="text/javascript" src="<%= request.getContextPath() %>/js/owl.js"></script>
</head>
<body>
<script type="text/javascript">
<%= request.getAttribute("content") %>
</script>
</body>
</html>
