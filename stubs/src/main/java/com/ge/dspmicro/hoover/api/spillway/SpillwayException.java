// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.hoover.api.spillway;

public class SpillwayException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SpillwayException(String message) {
        super(message);
    }

    public SpillwayException(String message, Throwable cause) {
        super(message, cause);
    }
}
