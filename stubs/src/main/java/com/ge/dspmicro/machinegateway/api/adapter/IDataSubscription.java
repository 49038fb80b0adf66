// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

public interface IDataSubscription {
    String getName();

    List<IDataSubscriptionListener> getDataSubscriptionListeners();

    void addDataSubscriptionListener(IDataSubscriptionListener listener);

    void removeDataSubscriptionListener(IDataSubscriptionListener listener);
}
