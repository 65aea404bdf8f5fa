// Stand-in for the host platform: global log level switches.
package com.pelmevel.yfc.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class YFCLogManager {
    /** Whether verbose logging is on for the platform's loggers (read once, at start). */
    public static boolean verboseEnabled = Logger.getLogger("com.pelmevel").isLoggable(YFCLogCategory.VERBOSE);

    /** Numeric levels as the platform's code passes them: 5000 verbose, 10000 debug, 20000 info, 30000 warn, 40000 error. */
    public static Level toLevel(int level) {
        if (level <= 5000) {
            return YFCLogCategory.VERBOSE;
        }
        if (level <= 10000) {
            return YFCLogCategory.DEBUG;
        }
        if (level <= 20000) {
            return Level.INFO;
        }
        if (level <= 30000) {
            return Level.WARNING;
        }
        return Level.SEVERE;
    }

    public static boolean isLevelEnabled(int level) {
        return Logger.getLogger("com.pelmevel").isLoggable(toLevel(level));
    }
}
