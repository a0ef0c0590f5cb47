// Stand-in for JBoss Seam 2: org.jboss.seam.log.Log, the logger @Logger injects (see Logging).
package org.jboss.seam.log;

public interface Log {

    void debug(Object object, Object... params);

    void info(Object object, Object... params);

    void warn(Object object, Object... params);

    void warn(Object object, Throwable t, Object... params);

    void error(Object object, Object... params);

    void error(Object object, Throwable t, Object... params);
}
