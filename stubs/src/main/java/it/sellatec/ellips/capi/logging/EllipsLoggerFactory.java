/*
 * Stand-in for the Ellips CAPI logging framework, which cannot be had: creates and keeps the named loggers.
 * A logger created with a LoggerConfig writes to its file through java.util.logging's FileHandler.
 */
package it.sellatec.ellips.capi.logging;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EllipsLoggerFactory {

    private static final Map<String, EllipsLogger> loggers = new HashMap<String, EllipsLogger>();

    public static synchronized EllipsLogger createLogger(String name, String pattern, LoggerLevel level,
            LoggerConfig config) throws CapiException {
        EllipsLogger old = loggers.remove(name);
        if (old != null) {
            old.close();
        }
        try {
            EllipsLogger logger = new EllipsLogger(name, pattern, level, config);
            loggers.put(name, logger);
            return logger;
        } catch (IOException e) {
            throw new CapiException("Impossibile creare il logger " + name + ": " + e.getMessage());
        }
    }

    /** The named logger; made with the Trace defaults when it does not exist yet. */
    public static synchronized EllipsLogger getLogger(String name) {
        EllipsLogger logger = loggers.get(name);
        if (logger == null) {
            try {
                logger = createLogger(name, Trace.getDefaultPattern(),
                        Trace.getDefaultLevel() == null ? LoggerLevel.INFO : Trace.getDefaultLevel(), Trace.getDefaultConfig());
            } catch (CapiException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return logger;
    }

    public static synchronized void removeLogger(EllipsLogger logger) throws CapiException {
        if (logger != null && loggers.remove(logger.getName()) != null) {
            logger.close();
        }
    }
}
