<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The English upload page; ImportServlet (/en/import) answers its form and redirects back here. --%>
<%
    // The servlet reads this cookie to give its messages in the page's language.
    response.addCookie(new Cookie("lang", "en"));
%>
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <title>Stripe import</title>
    <style>
        .alert { padding: 1em; margin-bottom: 1em; }
        .alert-success { background: #d1e7dd; }
        .alert-warning { background: #fff3cd; }
        .alert-danger { background: #f8d7da; }
    </style>
</head>
<body>
<h1>Import a Stripe export</h1>
<%@ include file="/WEB-INF/alert.jspf" %>
<form method="post" action="import" enctype="multipart/form-data">
    <p><label>Organisation (name or URL) <input name="organisationName" value="${cookie.organisationName.value}" required></label></p>
    <p><label>API key <input name="organisationKey" type="password" required></label></p>
    <p><label>Revenue account <input name="revenue" type="number" min="1" value="${cookie.revenue.value}" required></label></p>
    <p><label>Expense account (fees) <input name="expense" type="number" min="1" value="${cookie.expense.value}" required></label></p>
    <p><label>Stripe balance account <input name="stripe" type="number" min="1" value="${cookie.stripe.value}" required></label></p>
    <p><label>Invoice nr (metadata) field <input name="invoiceField" value="${cookie.invoiceField.value}"></label></p>
    <p><label>Customer nr (metadata) field <input name="customerField" value="${cookie.customerField.value}"></label></p>
    <p><label>Stripe CSV export <input name="stripeFile" type="file" accept=".csv" required></label></p>
    <p><button type="submit">Import</button></p>
</form>
<p><a href="../de/stripeimport.jsp">Deutsch</a></p>
</body>
</html>
