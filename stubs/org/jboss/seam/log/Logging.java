// Stand-in for JBoss Seam 2: org.jboss.seam.log.Logging, loggers over log4j.
package org.jboss.seam.log;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jboss.seam.core.Interpolator;

/**
 * Always builds log4j loggers, where Seam picks log4j or JDK logging by what is on the classpath.
 */
public class Logging {

    public static LogProvider getLogProvider(Class<?> clazz) {
        return new Log4JProvider(clazz.getName());
    }

    public static Log getLog(Class<?> clazz) {
        return new LogImpl(new Log4JProvider(clazz.getName()));
    }

    /**
     * No trace or isEnabled methods, unlike Seam's LogProvider.
     */
    private static class Log4JProvider implements LogProvider, Serializable {

        private final String category;

        Log4JProvider(String category) {
            this.category = category;
        }

        private Logger logger() {
            return Logger.getLogger(category);
        }

        public void debug(Object object) {
            logger().debug(object);
        }

        public void debug(Object object, Throwable t) {
            logger().debug(object, t);
        }

        public void info(Object object) {
            logger().info(object);
        }

        public void info(Object object, Throwable t) {
            logger().info(object, t);
        }

        public void warn(Object object) {
            logger().warn(object);
        }

        public void warn(Object object, Throwable t) {
            logger().warn(object, t);
        }

        public void error(Object object) {
            logger().error(object);
        }

        public void error(Object object, Throwable t) {
            logger().error(object, t);
        }

        public void fatal(Object object, Throwable t) {
            logger().fatal(object, t);
        }
    }

    /** a Log over a LogProvider that fills the #0 / {0} placeholders from the params */
    private static class LogImpl implements Log, Serializable {

        private final LogProvider provider;

        LogImpl(LogProvider provider) {
            this.provider = provider;
        }

        /**
         * Fills the placeholders whatever the level, where Seam's LogImpl first checks that the
         * level is enabled.
         */
        private static Object message(Object object, Object[] params) {
            return object instanceof String ? Interpolator.interpolate((String) object, params) : object;
        }

        public void debug(Object object, Object... params) {
            provider.debug(message(object, params));
        }

        public void info(Object object, Object... params) {
            provider.info(message(object, params));
        }

        public void warn(Object object, Object... params) {
            provider.warn(message(object, params));
        }

        public void warn(Object object, Throwable t, Object... params) {
            provider.warn(message(object, params), t);
        }

        public void error(Object object, Object... params) {
            provider.error(message(object, params));
        }

        public void error(Object object, Throwable t, Object... params) {
            provider.error(message(object, params), t);
        }
    }
}
