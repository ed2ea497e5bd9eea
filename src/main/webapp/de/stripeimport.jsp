<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The German upload page; ImportServlet (/de/import) answers its form and redirects back here. --%>
<%
    // The servlet reads this cookie to give its messages in the page's language.
    response.addCookie(new Cookie("lang", "de"));
%>
<!DOCTYPE html>
<html lang="de">
<head>
    <meta charset="UTF-8">
    <title>Stripe-Import</title>
    <style>
        .alert { padding: 1em; margin-bottom: 1em; }
        .alert-success { background: #d1e7dd; }
        .alert-warning { background: #fff3cd; }
        .alert-danger { background: #f8d7da; }
    </style>
</head>
<body>
<h1>Einen Stripe-Export importieren</h1>
<%@ include file="/WEB-INF/alert.jspf" %>
<form method="post" action="import" enctype="multipart/form-data">
    <p><label>Organisation (Name oder URL) <input name="organisationName" value="${cookie.organisationName.value}" required></label></p>
    <p><label>API-Schlüssel <input name="organisationKey" type="password" required></label></p>
    <p><label>Ertragskonto <input name="revenue" type="number" min="1" value="${cookie.revenue.value}" required></label></p>
    <p><label>Aufwandskonto (Gebühren) <input name="expense" type="number" min="1" value="${cookie.expense.value}" required></label></p>
    <p><label>Stripekonto <input name="stripe" type="number" min="1" value="${cookie.stripe.value}" required></label></p>
    <p><label>Feld der Rechnungsnr (Metadaten) <input name="invoiceField" value="${cookie.invoiceField.value}"></label></p>
    <p><label>Feld der Kundennr (Metadaten) <input name="customerField" value="${cookie.customerField.value}"></label></p>
    <p><label>Stripe-CSV-Export <input name="stripeFile" type="file" accept=".csv" required></label></p>
    <p><button type="submit">Importieren</button></p>
</form>
<p><a href="../en/stripeimport.jsp">English</a></p>
</body>
</html>
