// Stand-in for JBoss Seam 2: org.jboss.seam.ioc.spring.SeamManagedEntityManagerFactory. Here it is the other way
// round from Seam: a plain EntityManagerFactory over the persistence unit (made on first use, so that system
// properties set at start are honoured), and the Seam managed persistence context "em" takes its EntityManagers
// from it (createManagedEntityManager, used by org.jboss.seam.Component). As Seam's managed persistence context
// does, createEntityManager() inside a Spring transaction over this factory hands out the transaction's
// EntityManager (its close() is left to the transaction).
package org.jboss.seam.ioc.spring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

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
        return current.createEntityManager();
    }

    private synchronized EntityManagerFactory delegate() {
        if (delegate == null) {
            delegate = Persistence.createEntityManagerFactory(persistenceUnitName);
        }
        return delegate;
    }

    public EntityManager createEntityManager() {
        Object holder = TransactionSynchronizationManager.getResource(this);
        if (holder instanceof EntityManagerHolder) {
            final EntityManager em = ((EntityManagerHolder) holder).getEntityManager();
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
        return delegate().createEntityManager();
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
