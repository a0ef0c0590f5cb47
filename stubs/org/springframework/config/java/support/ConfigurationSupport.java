// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.support.ConfigurationSupport (not served by Maven Central).
package org.springframework.config.java.support;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Base class for configuration classes that need the bean factory they run in.
 */
public abstract class ConfigurationSupport implements BeanFactoryAware {

    private AutowireCapableBeanFactory beanFactory;

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
    }

    /**
     * Initialises the factory bean the way the container initialises a bean (aware callbacks, post-processors,
     * afterPropertiesSet) and returns the object it makes.
     */
    protected <T> T getObject(FactoryBean factoryBean, Class<T> type) {
        String name = factoryBean.getClass().getName();
        try {
            FactoryBean configured = (FactoryBean) beanFactory.initializeBean(factoryBean, name);
            return type.cast(configured.getObject());
        } catch (BeansException e) {
            throw e;
        } catch (Exception e) {
            throw new BeanCreationException(name, "FactoryBean threw exception on object creation", e);
        }
    }
}
