// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

public interface ISubscriptionMachineAdapter extends IMachineAdapter {
    List<IDataSubscription> getSubscriptions();
}
