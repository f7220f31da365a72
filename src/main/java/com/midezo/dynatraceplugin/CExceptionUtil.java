package com.midezo.dynatraceplugin;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for the log and for the status reported to the server.
 **/
public class CExceptionUtil {

    /** The printed stack trace, for the log. */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** One line: the exception's class and message. */
    public static String getExceptionAsString(Throwable throwable) {
        // Throwable.toString gives the bare class name when the message is null; otherwise it
        // gives the class name, a colon and the message.
        return throwable.toString();
    }

}
