package com.cydatra.stripeimport.web;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Helpers of the ImportServlet.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * @param account the account number
     * @return true if the account number is a positive whole number
     */
    public static boolean isAccountValid(double account) {
        return account > 0 && account == Math.floor(account) && !Double.isInfinite(account);
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Adds each cookie to the response
     * @param response the response
     * @param cookies the cookies to add
     */
    public static void setCookies(HttpServletResponse response, Cookie[] cookies) {
        for (Cookie cookie : cookies) {
            response.addCookie(cookie);
        }
    }

    /**
     * @param request the request
     * @param name the name of the cookie
     * @return the value of the cookie, or null if the request has no such cookie
     */
    public static String getCookieValue(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }
}
