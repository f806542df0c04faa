/*
 * Log tags are the class's simple name, so a tag follows any rename of its class.
 */
package org.elderen.client;

public class LogUtil {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
