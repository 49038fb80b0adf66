// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.storeforward.api;

public class StoreForwardException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StoreForwardException(String message) {
        super(message);
    }
}
