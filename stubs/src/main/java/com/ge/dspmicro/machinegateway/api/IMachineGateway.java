// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;

import java.util.List;

public interface IMachineGateway {
    void addDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener);

    void removeDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener);

    List<IMachineAdapter> getMachineAdapters();
}
