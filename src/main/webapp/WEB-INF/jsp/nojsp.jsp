<%@ page language="java" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%><%-- 模板合并出的脚本在模型 content 中 --%><%
Object script = request.getAttribute("content"); %><%@ include file="page.jspf"%>
