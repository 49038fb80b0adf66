// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.storeforward.api;

public enum ForwardStatus {
    SUCCESSFUL, FAILED
}
