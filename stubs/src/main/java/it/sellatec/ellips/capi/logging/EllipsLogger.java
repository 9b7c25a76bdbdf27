/*
 * Stand-in for the Ellips CAPI logging framework, which cannot be had: an slf4j Logger handed on to
 * java.util.logging, writing lines of the log4j-style pattern (%d %t %p %c %C %m %n) to the configured file.
 */
package it.sellatec.ellips.capi.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

public class EllipsLogger extends LegacyAbstractLogger {

    private final transient Logger jul;
    private final transient Handler handler;

    EllipsLogger(String name, String pattern, LoggerLevel level, LoggerConfig config) throws IOException {
        this.name = name;
        this.jul = Logger.getLogger("ellips." + name);
        this.jul.setUseParentHandlers(config == null || config.getFileAppender() == null);
        this.jul.setLevel(level.julLevel);
        if (config != null && config.getFileAppender() != null) {
            File file = config.getFileAppender();
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            int limit = config.getSpaceRolling() > 0 ? config.getSpaceRolling() * 1024 * 1024 : 0;
            handler = new FileHandler(file.getAbsolutePath(), limit, 1, true);
            handler.setLevel(java.util.logging.Level.ALL);
            handler.setFormatter(new PatternFormatter(pattern == null ? "%d [%t] [%p] %c - %m%n" : pattern));
            jul.addHandler(handler);
        } else {
            handler = null;
        }
    }

    void close() {
        if (handler != null) {
            jul.removeHandler(handler);
            handler.close();
        }
    }

    private static java.util.logging.Level toJul(Level level) {
        switch (level) {
            case ERROR: return java.util.logging.Level.SEVERE;
            case WARN: return java.util.logging.Level.WARNING;
            case INFO: return java.util.logging.Level.INFO;
            case DEBUG: return java.util.logging.Level.FINE;
            default: return java.util.logging.Level.FINEST;
        }
    }

    @Override
    public boolean isTraceEnabled() {
        return jul.isLoggable(java.util.logging.Level.FINEST);
    }

    @Override
    public boolean isDebugEnabled() {
        return jul.isLoggable(java.util.logging.Level.FINE);
    }

    @Override
    public boolean isInfoEnabled() {
        return jul.isLoggable(java.util.logging.Level.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return jul.isLoggable(java.util.logging.Level.WARNING);
    }

    @Override
    public boolean isErrorEnabled() {
        return jul.isLoggable(java.util.logging.Level.SEVERE);
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments,
            Throwable throwable) {
        LogRecord record = new LogRecord(toJul(level), MessageFormatter.basicArrayFormat(messagePattern, arguments));
        record.setLoggerName(name);
        record.setThrown(throwable);
        record.setParameters(new Object[] {level.toString()});
        jul.log(record);
    }

    private static class PatternFormatter extends Formatter {
        private final String pattern;

        PatternFormatter(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public String format(LogRecord record) {
            String line = pattern.replaceAll("\\.?%M\\(%F:%L\\)", "").replaceAll("%C(\\{\\d+\\})?", "%c")
                    .replace("%d", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(record.getMillis())))
                    .replace("%t", Thread.currentThread().getName())
                    .replace("%p", String.valueOf(record.getParameters()[0]))
                    .replace("%c", record.getLoggerName())
                    .replace("%n", System.lineSeparator());
            int m = line.indexOf("%m");
            String message = record.getMessage() == null ? "null" : record.getMessage();
            line = m < 0 ? line : line.substring(0, m) + message + line.substring(m + 2);
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(sw));
                line += sw;
            }
            return line;
        }
    }
}
