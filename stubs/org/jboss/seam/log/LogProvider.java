// Stand-in for JBoss Seam 2: org.jboss.seam.log.LogProvider, a plain logger (see Logging).
package org.jboss.seam.log;

public interface LogProvider {

    void debug(Object object);

    void debug(Object object, Throwable t);

    void info(Object object);

    void info(Object object, Throwable t);

    void warn(Object object);

    void warn(Object object, Throwable t);

    void error(Object object);

    void error(Object object, Throwable t);

    void fatal(Object object, Throwable t);
}
