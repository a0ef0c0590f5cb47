/*
 * Returns a log4j logger named by a Messages prefix plus the file name. It adds a rolling appender
 * that appends to that file, but only if the logger has no rolling appender for the same file
 * already.
 */
package com.alvavia.util;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import unnamed.Messages;

public final class LogAppenders {
    public static Logger getRollingFileLogger(String filename) throws Exception {
        Logger logger = Logger.getLogger(Messages.get("commandLog.") + filename);
        // Logger.getLogger hands back one instance per name, so locking it stops two concurrent
        // callers for the same file from both finding no appender and both adding one.
        synchronized (logger) {
            Enumeration<?> appenders = logger.getAllAppenders();
            RollingFileAppender existingAppender = null;
            while (true) {
                if (appenders.hasMoreElements()) {
                    Object object = appenders.nextElement();
                    if ((object instanceof RollingFileAppender) && ((RollingFileAppender) object).getFile().equals(filename)) {
                        existingAppender = (RollingFileAppender) object;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (existingAppender == null) {
                RollingFileAppender newAppender = new RollingFileAppender(new PatternLayout(Messages.get("%d %m%n")), filename, true);
                newAppender.activateOptions();
                logger.addAppender(newAppender);
            }
        }
        return logger;
    }
}
