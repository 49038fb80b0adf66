// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.validateroute.api;

public class PongMessage {
    public enum PongStatus {
        COMPLETED, FAILED
    }
}
