// Stand-in for JBoss Seam 2: org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory. As Seam's, it hands Spring the
// Seam managed persistence context: createEntityManager() on a thread with Seam contexts is the context variable
// "em" (its close() is left to Seam, which closes it when its conversation ends), so Spring's transactions and
// @PersistenceContext EntityManagers work in the conversation's persistence context; without Seam contexts it is a
// new EntityManager. The EntityManagers of "em" come from a plain EntityManagerFactory over the persistence unit (made
// on first use, so that system properties set at start are honoured): createManagedEntityManager, used by
// org.jboss.seam.Component.
package org.jboss.seam.ioc.spring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;

public class SeamManagedEntityManagerFactory implements EntityManagerFactory {

    private static volatile SeamManagedEntityManagerFactory current;

    private final String persistenceUnitName;
    private EntityManagerFactory delegate;

    public SeamManagedEntityManagerFactory(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
        current = this;
    }

    /** a new EntityManager of the last factory made (the Spring bean emf) */
    public static EntityManager createManagedEntityManager() {
        if (current == null) {
            throw new IllegalStateException("No SeamManagedEntityManagerFactory has been made");
        }
        return current.delegate().createEntityManager();
    }

    private synchronized EntityManagerFactory delegate() {
        if (delegate == null) {
            delegate = Persistence.createEntityManagerFactory(persistenceUnitName);
        }
        return delegate;
    }

    public EntityManager createEntityManager() {
        if (Contexts.getConversationContext() == null) {
            return delegate().createEntityManager();
        }
        final EntityManager em = (EntityManager) Component.getInstance("em");
        return (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
                new Class[] { EntityManager.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        try {
                            return method.invoke(em, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }
                });
    }

    @SuppressWarnings("rawtypes")
    public EntityManager createEntityManager(Map map) {
        return delegate().createEntityManager(map);
    }

    public boolean isOpen() {
        return delegate().isOpen();
    }

    public void close() {
        delegate().close();
    }
}
