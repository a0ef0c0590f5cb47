// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.internal.factory.TypeSafeBeanFactoryUtils (not served by Maven Central).
package org.springframework.config.java.internal.factory;

import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public final class TypeSafeBeanFactoryUtils {

    private TypeSafeBeanFactoryUtils() {
    }

    /**
     * Returns the single bean of the given type (in the factory or its ancestors).
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(ListableBeanFactory beanFactory, Class<T> type) {
        Map<String, Object> beans = BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type);
        if (beans.size() == 1) {
            return (T) beans.values().iterator().next();
        }
        if (beans.isEmpty()) {
            throw new NoSuchBeanDefinitionException(type, "no bean of this type");
        }
        throw new NoSuchBeanDefinitionException(type, "expected a single bean but found " + beans.size() + ": "
                + beans.keySet());
    }
}
