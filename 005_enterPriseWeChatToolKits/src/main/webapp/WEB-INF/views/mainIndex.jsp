<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>mainIndex</title></head>
<body><h1>mainIndex</h1><%@ include file="model.jspf" %></body></html>
