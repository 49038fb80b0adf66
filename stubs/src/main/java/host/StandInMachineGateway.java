// Stand-in for the platform's machine gateway, with one subscription machine adapter whose
// subscriptions are named by the host; publish() hands values to the listeners of one of them.
package host;

import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMachineGateway implements IMachineGateway {
    public final Adapter adapter;

    public StandInMachineGateway(String... subscriptionNames) {
        adapter = new Adapter(subscriptionNames);
    }

    @Override
    public void addDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener) {
        for (IDataSubscription subscription : adapter.getSubscriptions()) {
            if (subscriptionNames.contains(subscription.getName())) {
                subscription.addDataSubscriptionListener(listener);
            }
        }
    }

    @Override
    public void removeDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener) {
        for (IDataSubscription subscription : adapter.getSubscriptions()) {
            if (subscriptionNames.contains(subscription.getName())) {
                subscription.removeDataSubscriptionListener(listener);
            }
        }
    }

    @Override
    public List<IMachineAdapter> getMachineAdapters() {
        return Collections.<IMachineAdapter> singletonList(adapter);
    }

    public static class Adapter implements ISubscriptionMachineAdapter {
        private final List<IDataSubscription> subscriptions = new ArrayList<IDataSubscription>();

        Adapter(String[] subscriptionNames) {
            for (String name : subscriptionNames) {
                subscriptions.add(new Subscription(name));
            }
        }

        @Override
        public List<IDataSubscription> getSubscriptions() {
            return subscriptions;
        }

        // Hands the values to each listener of the subscription named; false when there is no such subscription.
        public boolean publish(String subscriptionName, List<PDataValue> values) {
            for (IDataSubscription subscription : subscriptions) {
                if (subscription.getName().equals(subscriptionName)) {
                    for (IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
                        listener.onDataUpdate(this, values);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private static class Subscription implements IDataSubscription {
        private final String name;
        private final CopyOnWriteArrayList<IDataSubscriptionListener> listeners = new CopyOnWriteArrayList<IDataSubscriptionListener>();

        Subscription(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
            return listeners;
        }

        @Override
        public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
            listeners.addIfAbsent(listener);
        }

        @Override
        public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
            listeners.remove(listener);
        }
    }
}
