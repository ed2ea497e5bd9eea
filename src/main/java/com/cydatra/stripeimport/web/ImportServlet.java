/*
 * Handles the import form's POST by validating the account numbers and organisation fields, saving
 * the form values as cookies, and passing each uploaded part named stripeFile to StripeImport. The
 * import result, plus any text collected in the shared Error instance, becomes the session
 * attributes alert-type, alert-head and alert-message. Alert text is localised through the lang
 * cookie and HTML-escaped before light markup is added. Every path that completes normally ends in
 * a redirect to the form page.
 */
package com.cydatra.stripeimport.web;

import com.cydatra.stripeimport.Error;
import com.cydatra.stripeimport.StripeImport;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single files may be up to 25 MiB and whole requests up to 40 MiB, and parts over 1 MiB are
 * buffered to disk instead of memory.
 */
@WebServlet(name = "ImportServlet", urlPatterns = {"/en/import", "/de/import"})
@MultipartConfig(
        maxFileSize = 25 * 1024 * 1024,
        maxRequestSize = 40 * 1024 * 1024,
        fileSizeThreshold = 1024 * 1024
)
public class ImportServlet extends HttpServlet {

    // getHead and prepareMessage read this instance's language, so they give correct text only
    // after doPost has called setLanguage.
    private static final Error error = Error.getInstance();
    // Relative redirect target, resolved against the request URL, so /en/import returns to
    // /en/stripeimport.jsp and /de/import to /de/stripeimport.jsp.
    private static final String direct = "stripeimport.jsp";

    // Selects only the alert headline; the matching alert-type string is set separately in doPost.
    private enum State {
        SUCCESS, WARNING, ERROR
    }

    @Override
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String revenue = request.getParameter("revenue");
        String expense = request.getParameter("expense");
        String balance = request.getParameter("stripe");
        String orgName = request.getParameter("organisationName");
        String orgKey = request.getParameter("organisationKey");
        String invoiceField = request.getParameter("invoiceField");
        String customerField = request.getParameter("customerField");

        // A request missing revenue, expense or stripe, or with a non-numeric one, goes back to
        // the form like any other invalid input.
        try {
            // The three account values must parse as doubles and pass isAccountValid, and orgName
            // and orgKey must be non-empty; invoiceField and customerField are not checked.
            if (!(WebUtils.isAccountValid(Double.parseDouble(revenue)) &&
                    WebUtils.isAccountValid(Double.parseDouble(expense)) &&
                    WebUtils.isAccountValid(Double.parseDouble(balance)) &&
                    !WebUtils.isNullOrEmpty(orgName) &&
                    !WebUtils.isNullOrEmpty(orgKey))) {
                response.sendRedirect(direct);
                return;
            }
        } catch (NumberFormatException | NullPointerException e) {
            response.sendRedirect(direct);
            return;
        }

        // orgKey is left out of the cookies, so only the other form values are stored in the
        // browser.
        Cookie[] cookies = {
                new Cookie("revenue", revenue),
                new Cookie("expense", expense),
                new Cookie("stripe", balance),
                new Cookie("organisationName", orgName),
                new Cookie("invoiceField", invoiceField),
                new Cookie("customerField", customerField)
        };

        WebUtils.setCookies(response, cookies);

        Collection<Part> parts;
        try {
            parts = request.getParts();
            // A null parts collection is handled like a read failure and sends the user back to
            // the form.
            if (parts == null) {
                throw new IOException();
            }
        } catch (IOException e) {
            response.sendRedirect(direct);
            return;
        }

        // Each Language's abbreviation is compared case-insensitively with the lang cookie, and a
        // missing or unmatched cookie keeps English.
        String lang = WebUtils.getCookieValue(request, "lang");
        AtomicReference<Error.Language> errorLanguage = new AtomicReference<>(Error.Language.English);
        EnumSet.allOf(Error.Language.class).forEach(l -> {
            if (l.abbreviation().equalsIgnoreCase(lang)) {
                errorLanguage.set(l);
            }
        });
        // error is one static instance shared by every request, as is StripeImport's organisation;
        // doPost is synchronized, so their state belongs to this request's import alone.
        error.setLanguage(errorLanguage.get());
        error.setMode(Error.Mode.Brief);

        HttpSession session = request.getSession();

        // Only parts named stripeFile are imported and all others are ignored; if several are
        // sent, each one overwrites the session alert, so the last result is shown.
        parts.forEach(part -> {

            if (part.getName().equals("stripeFile")) {
                try {
                    // A true result with collected error text counts as a warning, a true result
                    // with no text as success, and false as danger together with that text.
                    if (StripeImport.importFromStripe(orgName, orgKey, invoiceField, customerField, revenue, expense, balance, part.getInputStream())) {
                        // Import successful
                        if (error.get().length() > 0) {
                            // Warning
                            session.setAttribute("alert-type", "warning");
                            session.setAttribute("alert-head", getHead(State.WARNING));
                            session.setAttribute("alert-message", prepareMessage(error.get()));
                        } else {
                            // Success, no warning
                            session.setAttribute("alert-type", "success");
                            session.setAttribute("alert-head", getHead(State.SUCCESS));
                            session.setAttribute("alert-message", "");
                        }
                    } else {
                        // Error
                        session.setAttribute("alert-type", "danger");
                        session.setAttribute("alert-head", getHead(State.ERROR));
                        session.setAttribute("alert-message", prepareMessage(error.get()));
                    }
                    // Clearing after each file keeps these messages from showing up in the next
                    // import's alert.
                    error.clear();
                } catch (IOException e) {
                    // A failure to open the part's stream escapes forEach and doPost unchecked, so
                    // no redirect is sent for it.
                    throw new RuntimeException(e);
                }
            }
        });
        response.sendRedirect(direct);
    }

    // Escaping happens before prepareMessage inserts its own tags, so the br and strong tags are
    // the only live markup; for example "a<b" becomes "a&lt;b".
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String prepareMessage(String msg) {
        Error.Language language = error.getLanguage();
        msg = escapeHtml(msg);

        if (language.equals(Error.Language.German)) {
            // Newlines become br tags and the known labels become bold, so "Fehler: x" turns into
            // "<strong>Fehler: </strong> x". Any other language keeps only the escaping.
            msg = msg.replace("\n", "<br>")
                    .replace("Fehler:", "<strong>Fehler: </strong>")
                    .replace("Feld:", "<strong>Feld: </strong>")
                    .replace("Nachricht:", "<strong>Nachricht: </strong>")
                    .replace("Status:", "<strong>Status: </strong>");
        } else if (language.equals(Error.Language.English)) {
            msg = msg.replace("\n", "<br>")
                    .replace("Error:", "<strong>Error: </strong>")
                    .replace("Field:", "<strong>Field: </strong>")
                    .replace("Message:", "<strong>Message: </strong>")
                    .replace("Status:", "<strong>Status: </strong>");
        }
        return msg;
    }

    private static String getHead(State state) {
        Error.Language language = error.getLanguage();
        return switch (state) {
            // Any language other than English gets the German headline.
            case SUCCESS -> (language.equals(Error.Language.English) ?
                    "Successfully imported into CydaTra!" : "Erfolgreich in CydaTra importiert!");
            case WARNING -> (language.equals(Error.Language.English) ?
                    "Warnings occurred during import!" : "Beim importieren sind Warnungen aufgetreten!");
            case ERROR -> (language.equals(Error.Language.English) ?
                    "An error occurred during import!" : "Beim Importieren ist ein Fehler aufgetreten!");
        };
    }
}
