// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.river.api;

public interface IRiverStatusCallback {
    enum ContentCategory {
        REAL
    }

    void transferStatusChange(TransferStatus transferStatus);

    ContentCategory getContentCategory();
}
