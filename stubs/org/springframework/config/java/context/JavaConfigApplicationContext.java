// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.context.JavaConfigApplicationContext
// (not served by Maven Central), over Spring 2.5.6 and cglib-nodep.
package org.springframework.config.java.context;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.springframework.aop.config.AopConfigUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.CglibSubclassingInstantiationStrategy;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.config.java.annotation.Bean;
import org.springframework.config.java.annotation.Configuration;
import org.springframework.config.java.annotation.Lazy;
import org.springframework.config.java.internal.factory.TypeSafeBeanFactoryUtils;
import org.springframework.config.java.plugin.context.AnnotationDrivenConfig;
import org.springframework.config.java.plugin.context.MBeanExport;
import org.springframework.config.java.plugin.tx.AnnotationDrivenTx;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.BeanFactoryTransactionAttributeSourceAdvisor;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * An application context whose beans are defined by the {@link Bean} methods of {@link Configuration} classes.
 * <p>
 * Each configuration class is registered as a bean (named after the class) of a CGLIB subclass; each of its
 * {@link Bean} methods becomes a bean named after the method, made by calling that method. A call from one
 * {@link Bean} method to another returns the container's bean, so singletons stay single.
 */
public class JavaConfigApplicationContext extends GenericApplicationContext {

    private static final String TRANSACTION_MANAGER_BEAN_NAME = "transactionManager";

    private static final String TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME =
            "org.springframework.transaction.annotation.AnnotationTransactionAttributeSource#0";

    private static final String TRANSACTION_INTERCEPTOR_BEAN_NAME =
            "org.springframework.transaction.interceptor.TransactionInterceptor#0";

    private static final String TRANSACTION_ADVISOR_BEAN_NAME =
            "org.springframework.transaction.config.internalTransactionAdvisor";

    private static final String MBEAN_EXPORTER_BEAN_NAME = "mbeanExporter";

    /** Name of the bean whose factory method the container is calling on this thread. */
    private static final ThreadLocal<String> currentlyInvokedBeanMethod = new ThreadLocal<String>();

    public JavaConfigApplicationContext(Class<?>... configurationClasses) {
        DefaultListableBeanFactory beanFactory = getDefaultListableBeanFactory();
        beanFactory.setInstantiationStrategy(new BeanMethodInstantiationStrategy());
        for (Class<?> configurationClass : configurationClasses) {
            registerConfigurationClass(configurationClass);
        }
        refresh();
    }

    /**
     * Returns the single bean of the given type.
     */
    public <T> T getBean(Class<T> type) {
        return TypeSafeBeanFactoryUtils.getBean(getBeanFactory(), type);
    }

    private void registerConfigurationClass(Class<?> configurationClass) {
        if (configurationClass.isAnnotationPresent(AnnotationDrivenConfig.class)) {
            AnnotationConfigUtils.registerAnnotationConfigProcessors(this);
        }
        if (configurationClass.isAnnotationPresent(AnnotationDrivenTx.class)) {
            registerAnnotationDrivenTx();
        }
        if (configurationClass.isAnnotationPresent(MBeanExport.class)) {
            registerMBeanExport();
        }

        String configurationBeanName = configurationClass.getName();
        Configuration configuration = configurationClass.getAnnotation(Configuration.class);
        Lazy defaultLazy = configuration != null ? configuration.defaultLazy() : Lazy.UNSPECIFIED;

        Set<String> beanNames = new HashSet<String>();
        for (Class<?> c = configurationClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Bean bean = method.getAnnotation(Bean.class);
                if (bean == null || !beanNames.add(method.getName())) {
                    continue;
                }
                RootBeanDefinition definition = new RootBeanDefinition();
                definition.setFactoryBeanName(configurationBeanName);
                definition.setFactoryMethodName(method.getName());
                definition.setScope(bean.scope());
                Lazy lazy = bean.lazy() != Lazy.UNSPECIFIED ? bean.lazy() : defaultLazy;
                definition.setLazyInit(lazy == Lazy.TRUE);
                if (configuration != null) {
                    definition.setAutowireMode(configuration.defaultAutowire().value());
                }
                registerBeanDefinition(method.getName(), definition);
            }
        }

        registerBeanDefinition(configurationBeanName, new RootBeanDefinition(enhance(configurationClass, beanNames)));
    }

    /**
     * A CGLIB subclass of the configuration class whose bean methods return the container's beans.
     */
    private Class<?> enhance(Class<?> configurationClass, final Set<String> beanNames) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(configurationClass);
        enhancer.setUseFactory(false);
        enhancer.setUseCache(false);
        enhancer.setCallbackFilter(new CallbackFilter() {

            public int accept(Method method) {
                return beanNames.contains(method.getName()) && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers()) ? 1 : 0;
            }
        });
        enhancer.setCallbackTypes(new Class[] { NoOp.class, MethodInterceptor.class });
        Class<?> enhanced = enhancer.createClass();
        Enhancer.registerStaticCallbacks(enhanced, new Callback[] { NoOp.INSTANCE, new BeanMethodInterceptor() });
        return enhanced;
    }

    /**
     * The equivalent of &lt;tx:annotation-driven/&gt;: @Transactional beans are proxied with a TransactionInterceptor
     * over the "transactionManager" bean. The interceptor (and so the transaction manager) is only looked up when the
     * first transactional bean is proxied.
     */
    private void registerAnnotationDrivenTx() {
        AopConfigUtils.registerAutoProxyCreatorIfNecessary(this);

        RootBeanDefinition source = new RootBeanDefinition(AnnotationTransactionAttributeSource.class);
        source.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        registerBeanDefinition(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME, source);

        RootBeanDefinition interceptor = new RootBeanDefinition(TransactionInterceptor.class);
        interceptor.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        interceptor.getPropertyValues().addPropertyValue("transactionManager",
                new RuntimeBeanReference(TRANSACTION_MANAGER_BEAN_NAME));
        interceptor.getPropertyValues().addPropertyValue("transactionAttributeSource",
                new RuntimeBeanReference(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME));
        registerBeanDefinition(TRANSACTION_INTERCEPTOR_BEAN_NAME, interceptor);

        RootBeanDefinition advisor = new RootBeanDefinition(BeanFactoryTransactionAttributeSourceAdvisor.class);
        advisor.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        advisor.getPropertyValues().addPropertyValue("transactionAttributeSource",
                new RuntimeBeanReference(TRANSACTION_ATTRIBUTE_SOURCE_BEAN_NAME));
        advisor.getPropertyValues().addPropertyValue("adviceBeanName", TRANSACTION_INTERCEPTOR_BEAN_NAME);
        registerBeanDefinition(TRANSACTION_ADVISOR_BEAN_NAME, advisor);
    }

    /**
     * The equivalent of &lt;context:mbean-export/&gt;: an AnnotationMBeanExporter named "mbeanExporter", registered
     * before the bean methods so that a configuration's own "mbeanExporter" bean replaces it. Spring 2.5.6 takes
     * Java 17 for Java 1.4 and then does not fall back to the platform MBeanServer, so the platform server is
     * created here for the exporters to find.
     */
    private void registerMBeanExport() {
        ManagementFactory.getPlatformMBeanServer();
        registerBeanDefinition(MBEAN_EXPORTER_BEAN_NAME, new RootBeanDefinition(AnnotationMBeanExporter.class));
    }

    /**
     * Marks, for the bean method interceptor, which bean method the container itself is calling.
     */
    private static class BeanMethodInstantiationStrategy extends CglibSubclassingInstantiationStrategy {

        public Object instantiate(RootBeanDefinition beanDefinition, String beanName, BeanFactory owner,
                Object factoryBean, Method factoryMethod, Object[] args) {
            String previous = currentlyInvokedBeanMethod.get();
            currentlyInvokedBeanMethod.set(factoryMethod.getName());
            try {
                return super.instantiate(beanDefinition, beanName, owner, factoryBean, factoryMethod, args);
            } finally {
                if (previous == null) {
                    currentlyInvokedBeanMethod.remove();
                } else {
                    currentlyInvokedBeanMethod.set(previous);
                }
            }
        }
    }

    /**
     * Runs the bean method when the container calls it to make the bean; any other call returns the container's bean.
     */
    private class BeanMethodInterceptor implements MethodInterceptor {

        public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy)
                throws Throwable {
            if (method.getName().equals(currentlyInvokedBeanMethod.get())) {
                return methodProxy.invokeSuper(object, args);
            }
            ConfigurableListableBeanFactory beanFactory = getBeanFactory();
            return beanFactory.getBean(method.getName());
        }
    }
}
