// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

public interface IStoreForward {
    String getName();

    void setForwardCallback(IForwardCallback callback);

    // Stores the data; it is handed later to the callback's forward(IPersistable).
    void add(IPersistable data);

    IValidateRoute getValidateRoute();
}
