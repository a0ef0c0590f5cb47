package com.alvavia.mc.ui;

import com.alvavia.TestSupport;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.heartbeat.HeartbeatServlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;
import com.sun.faces.lifecycle.LifecycleImpl;
import com.sun.faces.renderkit.RenderKitFactoryImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.faces.FactoryFinder;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.ajax4jsf.webapp.PollEventsManager;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.contexts.BasicContext;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.security.Identity;
import org.jboss.seam.security.SimplePrincipal;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.FileCopyUtils;

/**
 * Example: the host's part for the Seam UI beans, whose host (Seam 2 with the JSF/RichFaces 3 pages) is not part of
 * the code. {@link #start()} boots the service context as the web application does, on target/ui-data, and hands
 * POST /heartbeat of its HTTP port to HeartbeatServlet. There is one Seam session, one page and the conversation of
 * the open dialog; each call of a component that {@link #bean} hands out is one request of the page (Lifecycle, a
 * FacesContext over a servlet request and response, the page's event listener as ViewEventDispatcher's factory leaves
 * it), with what Seam's interceptors do: a transaction of em (the Spring transaction manager's, over the Seam
 * managed persistence context) around @Transactional methods, and the conversation with its persistence context kept
 * from a @Begin to an @End method. src/test/jshell/ui.jsh starts it (README); the UI
 * tests use it too.
 */
public final class UiHost {

    private static final MockServletContext servletContext = new MockServletContext();
    private static MockHttpSession session;
    private static BasicContext page;
    private static BasicContext conversation;
    private static UIViewRoot viewRoot;
    private static boolean longRunningConversation;
    private static MockHttpServletResponse response;

    static {
        // The static block runs before any request, so the render kit factory and
        // PollEventsManager are in place before the first FacesContextImpl is built.
        FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, RenderKitFactoryImpl.class.getName());
        servletContext.setAttribute(PollEventsManager.EVENTS_MANAGER_KEY, new PollEventsManager());
        // Session, page and conversation are never null when beginRequest is first called.
        newSession();
    }

    private UiHost() {
    }

    /** boots the controller on target/ui-data with its heartbeat port (ubnt.http.port, else 8088) */
    public static void start() throws IOException {
        File data = new File("target/ui-data").getAbsoluteFile();
        new File(data, "conf").mkdirs();
        new File(data, "temp").mkdirs();
        // Integer.getInteger gives 8088 when the property is missing or not a number.
        int port = Integer.getInteger("ubnt.http.port", 8088);
        // The heartbeat port is bound before the boot; if it is taken, create throws IOException
        // and nothing is booted.
        heartbeats(port);
        // A file database under target/ui-data/db/mc, so data outlives a restart; shutdown=true
        // closes it with its last connection.
        TestSupport.boot(data, "jdbc:hsqldb:file:" + data + "/db/mc;shutdown=true", 0, port, "127.0.0.1");
    }

    /** the controller's HTTP port on 127.0.0.1: POST /heartbeat to HeartbeatServlet (see {@link #heartbeat}) */
    public static HttpServer heartbeats(int port) throws IOException {
        // Backlog 0 lets the JDK pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/heartbeat", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The servlet's status is sent with length -1, meaning no response body.
                exchange.sendResponseHeaders(heartbeat(FileCopyUtils.copyToByteArray(exchange.getRequestBody()),
                        exchange.getRemoteAddress().getAddress().getHostAddress()), -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** posts the body from the address to HeartbeatServlet behind the Seam filter (web.xml); returns its status */
    public static int heartbeat(byte[] body, String remoteAddr) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/heartbeat");
        request.setContent(body);
        request.setRemoteAddr(remoteAddr);
        MockHttpServletResponse heartbeatResponse = new MockHttpServletResponse();
        // A Seam request without page or conversation; the finally ends it even when the servlet
        // throws, so the next request starts clean.
        Lifecycle.beginRequest(request);
        try {
            new HeartbeatServlet().service(request, heartbeatResponse);
        } finally {
            Lifecycle.endRequest();
        }
        return heartbeatResponse.getStatus();
    }

    /** a new browser session: new session, page and conversation */
    public static void newSession() {
        session = new MockHttpSession(servletContext);
        page = new BasicContext();
        conversation = new BasicContext();
        viewRoot = new UIViewRoot();
        // A new conversation is not long-running until a @Begin method returns.
        longRunningConversation = false;
    }

    /** begins a request of the page: the Seam contexts with the session, page and conversation, a FacesContext */
    public static void beginRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setSession(session);
        response = new MockHttpServletResponse();
        // Seam contexts first, then the FacesContext. Building FacesContextImpl makes it the
        // current instance, which request() tests to detect a running request.
        Lifecycle.beginRequest(request, page, conversation);
        new FacesContextImpl(new ExternalContextImpl(servletContext, request, response), new LifecycleImpl())
                .setViewRoot(viewRoot);
        // Looked up in every request, so the page's event listener exists before any action runs.
        Component.getInstance("deviceEventSessionListener");
    }

    /** ends the request; a conversation that is not long-running ends with it */
    public static void endRequest() {
        try {
            // Only a conversation begun by a @Begin method and not yet ended outlives the request.
            if (!longRunningConversation) {
                conversation.destroy();
            }
        } finally {
            // Runs even when destroy throws, so no current FacesContext is left for the next
            // beginRequest.
            FacesContext.getCurrentInstance().release();
            Lifecycle.endRequest();
        }
    }

    /** the response of the last request (a download's file) */
    public static MockHttpServletResponse response() {
        return response;
    }

    /** runs the work as one request of the page, unless a request is running */
    public static <T> T request(Callable<T> work) throws Exception {
        // Work called inside a running request (such as under the test rule) joins it and neither
        // begins nor ends it.
        boolean begin = FacesContext.getCurrentInstance() == null;
        if (begin) {
            beginRequest();
        }
        try {
            return work.call();
        } finally {
            if (begin) {
                endRequest();
            }
        }
    }

    /** the login form: the credentials, then the authenticator; on success Seam's identity takes the principal */
    public static boolean logIn(final String username, final String password) throws Exception {
        return request(new Callable<Boolean>() {
            public Boolean call() {
                Identity identity = (Identity) Component.getInstance(Identity.class);
                identity.getCredentials().setUsername(username);
                identity.getCredentials().setPassword(password);
                boolean ok = ((AuthenticatorAction) Component.getInstance("authenticator")).authenticate();
                if (ok) {
                    // The principal is taken only when the authenticator accepts.
                    identity.acceptExternallyAuthenticatedPrincipal(new SimplePrincipal(username));
                }
                return ok;
            }
        });
    }

    /** the component as the pages reach it: each call of its methods runs in a request, intercepted as Seam does */
    @SuppressWarnings("unchecked")
    public static <T> T bean(final String name) {
        Enhancer enhancer = new Enhancer();
        // The proxy only subclasses the bean class and holds no state. Each call fetches the
        // component anew, so setter values survive only while its Seam context does.
        enhancer.setSuperclass(Component.forName(name).getBeanClass());
        enhancer.setCallback(new MethodInterceptor() {
            public Object intercept(Object proxy, final Method method, final Object[] args,
                    final MethodProxy methodProxy) throws Exception {
                return request(new Callable<Object>() {
                    public Object call() throws Exception {
                        // invoke, not invokeSuper: the call reaches the Seam component, not the
                        // proxy.
                        return invoke(Component.getInstance(name), method, args, methodProxy);
                    }
                });
            }
        });
        return (T) enhancer.create();
    }

    private static Object invoke(Object target, Method method, Object[] args, MethodProxy methodProxy)
            throws Exception {
        PlatformTransactionManager transactions = ServiceLocator.getContext().getBean(PlatformTransactionManager.class);
        // Only a @Transactional method gets a transaction; other calls run without one.
        TransactionStatus transaction = method.isAnnotationPresent(Transactional.class)
                ? transactions.getTransaction(new DefaultTransactionDefinition()) : null;
        // Stays false when the method throws, which sends the finally to the rollback.
        boolean returned = false;
        try {
            Object result = methodProxy.invoke(target, args);
            returned = true;
            // a @Begin or @End method whose outcome is null neither begins nor ends the conversation
            if (result != null || method.getReturnType() == void.class) {
                // @Begin sets the flag, @End clears it, other methods keep it. A @Begin that
                // returns null keeps it, while a void @Begin sets it.
                longRunningConversation = method.isAnnotationPresent(Begin.class)
                        || longRunningConversation && !method.isAnnotationPresent(End.class);
            }
            return result;
        } catch (Throwable e) {
            // methodProxy.invoke declares Throwable; errors and exceptions are rethrown as they
            // are.
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw (Exception) e;
        } finally {
            // as Seam's transaction interceptor: a commit, unless the method failed or marked it rollback-only
            if (transaction != null && returned && !transaction.isRollbackOnly()) {
                transactions.commit(transaction);
            } else if (transaction != null) {
                transactions.rollback(transaction);
            }
        }
    }
}
