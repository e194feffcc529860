<%@ page language="java" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%><%-- 纯脚本页面: 脚本在模型 jsContent 中 --%><%
Object script = request.getAttribute("jsContent"); %><%@ include file="page.jspf"%>
