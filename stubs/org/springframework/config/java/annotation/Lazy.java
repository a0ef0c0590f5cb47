// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.annotation.Lazy (not served by Maven Central).
package org.springframework.config.java.annotation;

public enum Lazy {
    TRUE, FALSE, UNSPECIFIED
}
