// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.valuesource.ValueResolutionException (not served by Maven Central).
package org.springframework.config.java.valuesource;

import org.springframework.beans.factory.BeanDefinitionStoreException;

public class ValueResolutionException extends BeanDefinitionStoreException {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ValueResolutionException(String name, String message) {
        super(message);
        this.name = name;
    }

    public String getValueName() {
        return name;
    }
}
