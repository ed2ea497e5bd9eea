package com.cydatra.stripeimport.web;

import com.cydatra.stripeimport.Error;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import stubs.AccountingApiStub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ImportServletTest {
    private static final String EXPORT = "id,Description,Created (UTC),Amount,Converted Amount,"
            + "Converted Amount Refunded,Fee,Converted Currency,Status\n"
            + "ch_1,Order 1,2026-03-02 10:15:00,50.00,50.00,0.00,1.75,chf,Paid\n";

    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final HttpSession session = mock(HttpSession.class);
    private AccountingApiStub stub;

    @BeforeEach
    void start() throws Exception {
        Error.getInstance().clear();
        stub = new AccountingApiStub("secret");
        String org = "http://localhost:" + stub.start(0);

        Part part = mock(Part.class);
        when(part.getName()).thenReturn("stripeFile");
        when(part.getInputStream()).thenReturn(new ByteArrayInputStream(EXPORT.getBytes(StandardCharsets.UTF_8)));
        when(request.getParts()).thenReturn(List.of(part));
        when(request.getSession()).thenReturn(session);
        when(request.getParameter("revenue")).thenReturn("3400");
        when(request.getParameter("expense")).thenReturn("6840");
        when(request.getParameter("stripe")).thenReturn("1025");
        when(request.getParameter("organisationName")).thenReturn(org);
        when(request.getParameter("organisationKey")).thenReturn("secret");
    }

    @AfterEach
    void stop() {
        stub.stop();
    }

    @Test
    void uploadIsImported() throws Exception {
        new ImportServlet().doPost(request, response);

        verify(session).setAttribute("alert-type", "success");
        verify(session).setAttribute("alert-head", "Successfully imported into CydaTra!");
        verify(response).sendRedirect("stripeimport.jsp");
        assertEquals(2, stub.journal.size());
    }

    @Test
    void emptyOrganisationGoesBack() throws Exception {
        when(request.getParameter("organisationName")).thenReturn("");

        new ImportServlet().doPost(request, response);

        verify(response).sendRedirect("stripeimport.jsp");
        verify(session, never()).setAttribute(anyString(), anyString());
        assertTrue(stub.journal.isEmpty());
    }

    @Test
    void failureIsReportedInTheCookiesLanguage() throws Exception {
        when(request.getParameter("organisationKey")).thenReturn("wrong");
        when(request.getCookies()).thenReturn(new Cookie[]{new Cookie("revenue", "3400"), new Cookie("lang", "de")});

        new ImportServlet().doPost(request, response);

        ArgumentCaptor<String> message = ArgumentCaptor.forClass(String.class);
        verify(session).setAttribute("alert-type", "danger");
        verify(session).setAttribute("alert-head", "Beim Importieren ist ein Fehler aufgetreten!");
        verify(session).setAttribute(eq("alert-message"), message.capture());
        assertTrue(message.getValue().startsWith("<strong>Status: </strong> 401<br>"), message.getValue());
        assertTrue(message.getValue().contains("<strong>Fehler: </strong> Konten von der Organisation"), message.getValue());
        assertTrue(stub.journal.isEmpty());
    }
}
