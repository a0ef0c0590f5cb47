// Stand-in for JBoss Seam 2: org.jboss.seam.servlet.SeamFilter, sets up the Seam contexts for each request
// (the session context is the HttpSession's attributes) and tears them down after it.
package org.jboss.seam.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.contexts.Lifecycle;

public class SeamFilter implements Filter {

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        Lifecycle.beginRequest((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            Lifecycle.endRequest();
        }
    }

    public void destroy() {
    }
}
