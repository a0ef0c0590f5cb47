// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.valuesource.PropertiesValueResolver (not served by Maven Central).
package org.springframework.config.java.valuesource;

import java.util.Properties;

/**
 * Resolves named values from a Properties object.
 */
public class PropertiesValueResolver {

    private final Properties properties;

    public PropertiesValueResolver(Properties properties) {
        this.properties = properties;
    }

    public String getString(String name) throws ValueResolutionException {
        String value = properties.getProperty(name);
        if (value == null) {
            throw new ValueResolutionException(name, "No definition in properties file: " + name);
        }
        return value;
    }
}
