<%@ page language="java" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%><%-- 同 nojsp: 数据维护、SQL 配置等页面, 脚本在模型 content 中 --%><%
Object script = request.getAttribute("content"); %><%@ include file="page.jspf"%>
