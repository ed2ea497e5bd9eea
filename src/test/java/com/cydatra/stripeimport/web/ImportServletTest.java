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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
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
    void invalidFormGoesBack() throws Exception {
        when(request.getParameter("organisationName")).thenReturn("");
        new ImportServlet().doPost(request, response);

        when(request.getParameter("organisationName")).thenReturn("http://localhost:1");
        when(request.getParameter("revenue")).thenReturn("abc");
        new ImportServlet().doPost(request, response);

        when(request.getParameter("revenue")).thenReturn(null);
        new ImportServlet().doPost(request, response);

        verify(response, times(3)).sendRedirect("stripeimport.jsp");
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

    @Test
    void concurrentUploadsKeepTheirOwnLanguage() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Part slowPart = mock(Part.class);
        when(slowPart.getName()).thenReturn("stripeFile");
        when(slowPart.getInputStream()).thenAnswer(invocation -> {
            reading.countDown();
            release.await();
            return new ByteArrayInputStream(EXPORT.getBytes(StandardCharsets.UTF_8));
        });
        HttpServletRequest german = mock(HttpServletRequest.class);
        HttpSession germanSession = mock(HttpSession.class);
        when(german.getParts()).thenReturn(List.of(slowPart));
        when(german.getSession()).thenReturn(germanSession);
        when(german.getCookies()).thenReturn(new Cookie[]{new Cookie("lang", "de")});
        for (String name : List.of("revenue", "expense", "stripe", "organisationName")) {
            String value = request.getParameter(name);
            when(german.getParameter(name)).thenReturn(value);
        }
        when(german.getParameter("organisationKey")).thenReturn("wrong");

        ImportServlet servlet = new ImportServlet();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<?> germanUpload = pool.submit(() -> {
            servlet.doPost(german, response);
            return null;
        });
        reading.await();
        Future<?> englishUpload = pool.submit(() -> {
            servlet.doPost(request, response);
            return null;
        });
        try {
            englishUpload.get(1, TimeUnit.SECONDS);
        } catch (TimeoutException waitingForTheGermanUpload) {
        }
        release.countDown();
        germanUpload.get();
        englishUpload.get();
        pool.shutdown();

        verify(germanSession).setAttribute("alert-head", "Beim Importieren ist ein Fehler aufgetreten!");
        verify(session).setAttribute("alert-head", "Successfully imported into CydaTra!");
        assertEquals(2, stub.journal.size());
    }
}
