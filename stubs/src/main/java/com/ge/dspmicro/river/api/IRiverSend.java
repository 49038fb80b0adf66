// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

public interface IRiverSend {
    String getRiverName();

    IValidateRoute getValidateRoute();

    // Starts sending the data; the outcome comes later to IRiverStatusCallback.transferStatusChange.
    UUID transfer(InputStream data, Map<String, String> properties);
}
