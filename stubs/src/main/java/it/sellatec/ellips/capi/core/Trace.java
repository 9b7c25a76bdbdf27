/*
 * Stand-in for the Ellips CAPI framework (it.sellatec.ellips.capi.core.Trace), which cannot be had:
 * the defaults (file, pattern, level) that the framework's named loggers are created with.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;

import org.slf4j.Logger;

public class Trace {

    private static LoggerConfig defaultConfig;
    private static String defaultPattern;
    private static LoggerLevel defaultLevel;

    public static Logger getLogger(String name) {
        return EllipsLoggerFactory.getLogger(name);
    }

    public static LoggerConfig getDefaultConfig() {
        return defaultConfig;
    }

    public static void setDefaultConfig(LoggerConfig config) {
        defaultConfig = config;
    }

    public static String getDefaultPattern() {
        return defaultPattern;
    }

    public static void setDefaultPattern(String pattern) {
        defaultPattern = pattern;
    }

    public static LoggerLevel getDefaultLevel() {
        return defaultLevel;
    }

    public static void setDefaultLevel(LoggerLevel level) {
        defaultLevel = level;
    }
}
