/*
 * Stand-in for the Ellips CAPI logging framework, which cannot be had: the levels a logger is created with.
 */
package it.sellatec.ellips.capi.logging;

import java.util.logging.Level;

public enum LoggerLevel {
    DEBUG(Level.FINE), INFO(Level.INFO);

    final Level julLevel;

    LoggerLevel(Level julLevel) {
        this.julLevel = julLevel;
    }
}
