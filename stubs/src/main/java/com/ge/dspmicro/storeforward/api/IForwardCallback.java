// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IPingMessage;

public interface IForwardCallback {
    ForwardStatus forward(IPersistable data) throws StoreForwardException;

    void forward(IPingMessage pingMessage) throws StoreForwardException;
}
