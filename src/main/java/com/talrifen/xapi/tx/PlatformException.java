/*
 * Checked exception for failures in this package; the message-and-cause constructor attaches the
 * cause only when JavaEnvUtils reports Java 1.4 or later.
 */
package com.talrifen.xapi.tx;

import com.talrifen.xapi.util.JavaEnvUtils;

public class PlatformException extends Exception {
    private static final long serialVersionUID = -9053992308490260338L;

    public PlatformException() {
    }

    public PlatformException(String message) {
        super(message);
    }

    public PlatformException(String message, Throwable cause) {
        this(message);
        if (JavaEnvUtils.isAtLeastJavaVersion("1.4")) {
            initCause(cause);
        }
    }
}
