/*
 * Routes log calls through one static Log and loads the log4j settings from a properties file
 * found next to the jar's folder. logInitial should run before any logging so that the
 * configuration applies. Each level has two methods: a String one, and a Throwable one that first
 * turns the exception into text through getStackTrace.
 */
package org.norrenia.common.log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.norrenia.common.util.JarTool;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * Static facade over one shared commons-logging Log named "NorreNia". setLogger swaps it for every
 * caller, and the Throwable overloads log the whole stack trace as message text.
 */
public class NorreNiaLogger {
    private static Log logger = LogFactory.getLog("NorreNia");


    public static void logInitial() {
        // Uses the parent of the jar's directory, so a jar directory of /app/lib makes this read
        // /app/config/log4j.properties.
        String path = new File(JarTool.getJarDir()).getParent()+File.separator+"config"+File.separator+"log4j.properties";
        PropertyConfigurator.configure(path);
    }

    public static Log getLogger() {

        return logger;
    }

    public static void setLogger(Log logger) {
        NorreNiaLogger.logger = logger;
    }

    public static String getStackTrace(Throwable t) {
        try {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw, true);
            // printStackTrace into a StringWriter gives the full trace, causes included, as one
            // string.
            t.printStackTrace(pw);
            pw.flush();
            sw.flush();
            return sw.toString();
        } catch (Exception ex) {
            // If writing the trace fails, this falls back to the exception message, which may be
            // null.
            return t.getMessage();
        }
    }

    public static void error(Throwable throwable) {
        logger.error(getStackTrace(throwable));
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void info(Throwable throwable) {
        logger.info(getStackTrace(throwable));
    }

    public static void info(String message) {
        logger.info(message);
    }
    public static void warn(Throwable throwable) {
        logger.warn(getStackTrace(throwable));
    }

    public static void warn(String message) {
        logger.warn(message);
    }
    public static void debug(Throwable throwable) {

        logger.debug(getStackTrace(throwable));
    }

    public static void debug(String message) {

        logger.debug(message);
    }
    //fatal
    public static void fatal(Throwable throwable) {

        logger.fatal(getStackTrace(throwable));
    }

    public static void fatal(String message) {

        logger.fatal(message);
    }
}
