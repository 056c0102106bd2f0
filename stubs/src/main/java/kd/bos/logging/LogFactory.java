package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Plain stand-in for the host platform's log factory.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
