// Stand-in for the host platform: a named logger on java.util.logging, with timers.
package com.pelmevel.yfc.log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class YFCLogCategory {
    static final Level VERBOSE = Level.FINEST;
    static final Level DEBUG = Level.FINE;
    static final Level SQLDEBUG = Level.FINER;
    static final Level TIMER = Level.FINER;

    private static final Map<String, YFCLogCategory> CATEGORIES = new ConcurrentHashMap<String, YFCLogCategory>();
    private static final ThreadLocal<Map<String, Long>> TIMERS = ThreadLocal.withInitial(HashMap::new);

    private final Logger logger;

    protected YFCLogCategory(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static YFCLogCategory instance(String name) {
        return CATEGORIES.computeIfAbsent(name, YFCLogCategory::new);
    }

    public static YFCLogCategory instance(Class<?> c) {
        return instance(c.getName());
    }

    public static YFCLogCategory getInstance(String name) {
        return instance(name);
    }

    public String getName() {
        return logger.getName();
    }

    public Logger getLogger() {
        return logger;
    }

    // ---- levels ----
    public boolean isEnabledFor(Level l) {
        return logger.isLoggable(l);
    }

    public boolean isVerboseEnabled() {
        return logger.isLoggable(VERBOSE);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(DEBUG);
    }

    public boolean isSqldebugEnabled() {
        return logger.isLoggable(SQLDEBUG);
    }

    public boolean isTimerEnabled() {
        return logger.isLoggable(TIMER);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    // ---- logging ----
    private void log(Level l, Object msg, Throwable t) {
        if (!logger.isLoggable(l)) {
            return;
        }
        String text = msg == null ? "null" : (msg instanceof Throwable && t == null ? msg.toString() : String.valueOf(msg));
        Throwable thrown = t != null ? t : (msg instanceof Throwable ? (Throwable) msg : null);
        if (thrown != null) {
            logger.logp(l, getName(), null, text, thrown);
        } else {
            logger.logp(l, getName(), null, text);
        }
    }

    private void logf(Level l, String format, Object... args) {
        if (!logger.isLoggable(l)) {
            return;
        }
        String text;
        try {
            if (args == null || args.length == 0) {
                text = format;
            } else if (format != null && format.indexOf('%') < 0) {
                StringBuilder sb = new StringBuilder(format);
                for (Object a : args) {
                    sb.append(' ').append(a);
                }
                text = sb.toString();
            } else {
                text = String.format(format, args);
            }
        } catch (java.util.IllegalFormatException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(format));
            for (Object a : args) {
                sb.append(' ').append(a);
            }
            text = sb.toString();
        }
        logger.logp(l, getName(), null, text);
    }

    public void verbose(Object msg) {
        log(VERBOSE, msg, null);
    }

    public void verbose(Object msg, Throwable t) {
        log(VERBOSE, msg, t);
    }

    public void verbose(String format, Object... args) {
        logf(VERBOSE, format, args);
    }

    public void debug(Object msg) {
        log(DEBUG, msg, null);
    }

    public void debug(Object msg, Throwable t) {
        log(DEBUG, msg, t);
    }

    public void debug(String format, Object... args) {
        logf(DEBUG, format, args);
    }

    public void sqldebug(Object msg) {
        log(SQLDEBUG, msg, null);
    }

    public void info(Object msg) {
        log(Level.INFO, msg, null);
    }

    public void info(Object msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    public void info(String format, Object... args) {
        logf(Level.INFO, format, args);
    }

    public void warn(Object msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(Object msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void warn(String format, Object... args) {
        logf(Level.WARNING, format, args);
    }

    public void error(Object msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(Object msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void error(String format, Object... args) {
        logf(Level.SEVERE, format, args);
    }

    public void fatal(Object msg) {
        log(Level.SEVERE, msg, null);
    }

    public void fatal(Object msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void timer(Object msg) {
        log(TIMER, msg, null);
    }

    public void assertLog(boolean condition, String msg) {
        if (!condition) {
            log(Level.SEVERE, "Assertion failed: " + msg, null);
        }
    }

    // ---- timers ----
    public void beginTimer(String name) {
        TIMERS.get().put(getName() + "|" + name, System.nanoTime());
    }

    /** Logs the time since beginTimer(name) at the timer level; returns it in milliseconds (-1 without a begin). */
    public long endTimer(String name) {
        Long start = TIMERS.get().remove(getName() + "|" + name);
        if (start == null) {
            return -1L;
        }
        long ms = (System.nanoTime() - start) / 1000000L;
        if (isTimerEnabled()) {
            logger.logp(TIMER, getName(), null, name + " took " + ms + " ms");
        }
        return ms;
    }
}
