<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>login</title></head>
<body><h1>login</h1><%@ include file="model.jspf" %></body></html>
