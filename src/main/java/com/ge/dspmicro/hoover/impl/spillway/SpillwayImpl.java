/*
 * Takes machine data from named subscriptions and may pass it through an optional processor. It
 * packs the items into a comma-separated byte list in square brackets and sends it to a
 * destination river, either directly or through a named store-and-forward service. Rivers and
 * store-forward services are kept in maps keyed by name, and the active ones are picked by
 * matching the configured names, both on activation and whenever a service is added or removed. A
 * direct send holds the shared transfer lock and blocks until transferStatusChange reports a final
 * state for the same transfer id, or until the wait times out. A single ping message takes the
 * same route but gets a pong at each hop and is handed to the next hop's validate-route instead of
 * being serialized.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.hoover.api.processor.IProcessor;
import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.hoover.impl.util.HooverResources;
import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.MachineGatewayException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required and the component is a factory, so no instance exists without a
 * configuration, and each configuration creates its own instance.
 */
@Component(name = "com.ge.dspmicro.hoover.spillway", provide = { IRiverStatusCallback.class, ISpillway.class }, designateFactory = SpillwayImpl.Configuration.class, configurationPolicy = ConfigurationPolicy.require)
public class SpillwayImpl implements ISpillway, IForwardCallback, IRiverStatusCallback {
    private static Logger _logger = LoggerFactory.getLogger(SpillwayImpl.class);
    private static HooverResources _resources = HooverResources.getInstance();
    private IProcessor processor;
    private ISecurityUtils securityUtils;
    private IMachineGateway machineGateway;
    private SpillwayConfig spillwayConfig;
    private SpillwayDataSubscriptionListener spillwayListener;
    private IRiverSend riverSend;
    // Random per instance and never changed; getId returns it.
    private UUID id = UUID.randomUUID();
    // Holds every river bound so far, keyed by river name, so activate can find the destination
    // even if its river was bound before the configuration existed.
    private Map<String, IRiverSend> mapRiverSend = new HashMap<String, IRiverSend>();
    private IStoreForward storeforward;
    // Holds every bound store-forward service keyed by its name; the active one is looked up from
    // here by the configured store-forward name.
    private Map<String, IStoreForward> mapStoreforward = new HashMap<String, IStoreForward>();

    @Meta.OCD(name = "%component.name", factory = true, localization = "OSGI-INF/l10n/bundle")
    static interface Configuration {
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.name", name = "%name.name", description = "%name.description", required = true, deflt = "")
        public String name();

        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.description", name = "%description.name", description = "%description.description", required = false, deflt = "")
        public String description();

        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.dataSubscriptions", name = "%dataSubscriptions.name", description = "%dataSubscriptions.description", required = true, deflt = "")
        public String dataSubscriptions();

        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.destination", name = "%destination.name", description = "%destination.description", required = true, deflt = "")
        public String destination();

        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.processType", name = "%processType.name", description = "%processType.description", required = false, deflt = "")
        public String processType();

        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.storeforward", name = "%storeforward.name", description = "%storeforward.description", required = false, deflt = "")
        public String storeforward();
    }

    // Monitor shared by forward and transferStatusChange: transferId is the transfer being
    // awaited, and the callback sets done once that transfer reaches a final state.
    private class TransferStatusLock {
        UUID transferId;
        boolean done = false;
    }

    private TransferStatusLock transferStatusLock = new TransferStatusLock();
    // In seconds; forward multiplies it by 1000 for Object.wait, so the wait lasts 10 seconds.
    private long CALLBACK_TIMEOUT = 10;
    // Written by transferStatusChange while it holds transferStatusLock, and returned by forward
    // after done is seen.
    private ForwardStatus forwardstatus;

    @Activate
    public void activate(ComponentContext ctx) {
        // securityUtils is a mandatory reference, so it is bound before activate runs; the
        // configuration's pid is tied to this bundle's location.
        String servicePid = (String) ctx.getProperties().get("service.pid");
        securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
        spillwayConfig = new SpillwayConfig(ctx.getProperties());
        spillwayListener = new SpillwayDataSubscriptionListener(this);
        // Registers one listener with the gateway for all configured subscription names;
        // deactivate removes it with the same name list.
        machineGateway.addDataSubscriptionListener(Arrays.asList(spillwayConfig.getDataSubscriptions()),
                spillwayListener);
        // Rivers bound before activation are only in the map, so the destination is picked here;
        // if it is still absent, riverSend stays null until addRiverSend sees a matching name, and
        // forward throws meanwhile.
        riverSend = mapRiverSend.get(spillwayConfig.getDestination());
        if (_logger.isDebugEnabled()) {
            _logger.debug("Spillway service started.");
        }
        // The active store-forward gets this instance as its forward callback, which leads to the
        // forward methods below.
        storeforward = mapStoreforward.get(spillwayConfig.getStoreForwardName());
        if (storeforward != null)
            storeforward.setForwardCallback(this);
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Guards against a gateway that was already unbound or a configuration that was never
        // built.
        if (machineGateway != null && spillwayConfig != null) {
            machineGateway.removeDataSubscriptionListener(Arrays.asList(spillwayConfig.getDataSubscriptions()),
                    spillwayListener);
        }
        spillwayListener = null;
        spillwayConfig = null;
        machineGateway = null;
        storeforward = null;
        if (_logger.isDebugEnabled()) {
            _logger.debug("Spillway service deactivated.");
        }
    }

    // Optional dynamic reference: the processor may come and go at runtime, and while it is null
    // processAndTransferData sends the values unprocessed.
    @Reference(type = '?')
    public void setProcessor(IProcessor processor) {
        this.processor = processor;
    }

    public void unsetProcessor(IProcessor processorRemoved) {
        // Clears the field whichever processor instance is being removed.
        processor = null;
    }

    @Reference
    public void setMachineGateway(IMachineGateway machineGatewaySet) {
        this.machineGateway = machineGatewaySet;
    }

    public void unsetMachineGateway(IMachineGateway machineGatewayUnset) {
        this.machineGateway = null;
    }

    // Every river is recorded; once configured, a river whose name equals the destination becomes
    // the active sender at once.
    @Reference(type = '*')
    public void addRiverSend(IRiverSend riverSendAdded) {
        mapRiverSend.put(riverSendAdded.getRiverName(), riverSendAdded);

        if (spillwayConfig != null) {
            if (riverSendAdded.getRiverName().equals(spillwayConfig.getDestination())) {
                this.riverSend = riverSendAdded;
            }
        }
    }

    public void removeRiverSend(IRiverSend riverSendRemoved) {
        // A river without a name cannot match the destination, so it is ignored.
        if (riverSendRemoved.getRiverName() == null) {
            return;
        }

        mapRiverSend.remove(riverSendRemoved.getRiverName());

        if (spillwayConfig != null) {
            if (riverSendRemoved.getRiverName().equals(spillwayConfig.getDestination())) {
                this.riverSend = null;
            }
        }
    }

    public void transferData(List<ITransferable> values) {
        transferData(values, null);
    }

    public void transferData(List<ITransferable> values, Map<String, String> properties) {
        // A null or empty list sends nothing.
        if (values == null || values.size() == 0) {
            return;
        } else if (values.size() == 1 && values.get(0) instanceof IPingMessage) {
            IPingMessage pingMessage = (IPingMessage) values.get(0);
            if (storeforward == null) {
                if (riverSend == null) {
                    String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");
                    pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(),
                            PongMessage.PongStatus.FAILED, msg);
                    return;
                }
                // The river name is recorded in the ping parameters before the route check, so it
                // is present even when the FAILED pong follows.
                pingMessage.getParams().put("river", riverSend.getRiverName());
                if (riverSend.getValidateRoute() == null) {
                    String msg = _resources.getString("SpillwayImpl.pong.route_not_found");
                    pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(),
                            PongMessage.PongStatus.FAILED, msg);
                    return;
                }
                String msg = _resources.getString("SpillwayImpl.pong.success_message",
                        E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());
                // This hop reports COMPLETED before the ping is handed to the next hop.
                pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(),
                        PongMessage.PongStatus.COMPLETED, msg);
                riverSend.getValidateRoute().ping(pingMessage);
            } else { // send to storeforward
                if (storeforward.getValidateRoute() == null) {
                    String msg = _resources.getString("SpillwayImpl.pong.storeforward_route_not_found");
                    pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(),
                            PongMessage.PongStatus.FAILED, msg);
                    return;
                }
                String msg = _resources.getString("SpillwayImpl.pong.success_message",
                        E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());
                pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(),
                        PongMessage.PongStatus.COMPLETED, msg);
                storeforward.getValidateRoute().ping(pingMessage);
            }
            return;
        }
        // Each non-null item's bytes are written between brackets. After '[' the size is 1, so a
        // comma only goes before the second and later items; items with bytes A, null, B give
        // "[A,B]".
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write('[');
        for (int i = 0; i < values.size(); i++) {
            ITransferable entity = values.get(i);

            if (entity != null) {
                try {
                    if (out.size() > 1) {
                        out.write(',');
                    }

                    // OutputStream.write(byte[]) declares IOException, so the try is needed even
                    // for an in-memory stream; a failure is logged and rethrown as
                    // SpillwayException.
                    out.write(entity.toBytes());
                } catch (IOException e) {
                    String msg = _resources.getString("SpillwayImpl.failed.to.assemble.values");
                    _logger.error(msg, e);
                    throw new SpillwayException(msg, e);
                }
            }
        }
        out.write(']');

        // A size of 2 means only "[]" was written (for example when every item was null), and then
        // nothing is sent.
        if (out.size() == 2) {
            return;
        }

        // "name" is put first, so a caller property with the key "name" overwrites the spillway
        // name.
        Map<String, String> sendProperties = new HashMap<String, String>();
        sendProperties.put("name", getName());
        if (properties != null) {
            sendProperties.putAll(properties);
        }
        PersistenceObject dataObj = new PersistenceObject();
        // Timestamp in milliseconds at the moment of packing.
        dataObj.setTimestamp(Calendar.getInstance().getTimeInMillis());
        dataObj.setData(new ByteArrayInputStream(out.toByteArray()));
        dataObj.setProperties(sendProperties);
        // With a store-forward, the object is handed to it, and it calls back forward later;
        // without one, forward runs here and blocks this thread for up to the callback timeout.
        // Its returned status is not used here.
        if (storeforward != null)
            storeforward.add(dataObj);
        else
            this.forward(dataObj);
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        // Null before activation and after deactivation.
        return spillwayConfig != null ? spillwayConfig.getName() : null;
    }

    // Needs an active configuration and a bound gateway, since both are dereferenced. It collects
    // subscriptions from every subscription-capable adapter whose name is in the configured list,
    // so the same name on two adapters yields two entries.
    public List<IDataSubscription> getDataSubscriptions() {
        List<IDataSubscription> subscriptionList = new ArrayList<IDataSubscription>();
        List<String> subscriptionNameList = Arrays.asList(spillwayConfig.getDataSubscriptions());
        for (IMachineAdapter adapter : machineGateway.getMachineAdapters()) {
            if (adapter instanceof ISubscriptionMachineAdapter) {
                for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
                    if (subscription.getName() != null && subscriptionNameList.contains(subscription.getName())) {
                        subscriptionList.add(subscription);
                    }
                }
            }
        }

        return subscriptionList;
    }

    @Override
    public void processAndTransferData(List<ITransferable> values) {

        // Only null returns here; an empty list goes on and is dropped later by transferData.
        if (values == null) {
            return;
        } else if (values.size() == 1 && values.get(0) instanceof IPingMessage) {
            IPingMessage pingMessage = (IPingMessage) values.get(0);
            // A ping names the spillway it targets. If the name is missing, the pong is FAILED. If
            // it names another spillway, the ping is dropped silently. If it names this spillway,
            // the pong is COMPLETED and the ping goes on through the same processing path as data.
            String spillwayParam = (String) pingMessage.getParams().get(E2EPingMessage.PARAM_SPILLWAY);
            if (spillwayParam == null || spillwayParam.isEmpty()) {
                String msg = _resources.getString("SpillwayImpl.pong.missing_spillway_name",
                        E2EPingMessage.PARAM_SPILLWAY);
                pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.FAILED,
                        msg);
                return;
            } else if (!spillwayParam.equals(getName())) {
                return;
            }
            String msg = _resources.getString("SpillwayImpl.pong.success_message",
                    E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name());
            pingMessage.pong(E2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED,
                    msg);
        }
        // Failures are logged, not rethrown; the log message joins the toString of every non-null
        // value.
        try {
            if (processor != null) {
                // The processor receives the configured process type, the values and this
                // spillway.
                processor.processValues(spillwayConfig.getProcessType(), values, this);
            } else {
                transferData(values, null);
            }
        } catch (Exception e) {
            StringBuffer valueString = new StringBuffer();
            if (values != null) {
                for (ITransferable value : values) {
                    if (value == null) {
                        continue;
                    }

                    valueString.append(value.toString());
                }
            }

            String msg = _resources.getString("SpillwayImpl.failed.to.process.transfer", valueString.toString());
            _logger.error(msg, e);
        }
    }

    public SpillwayConfig getSpillwayConfig() {
        return this.spillwayConfig;
    }

    // Adapters that arrive after activation get the listener attached to each matching
    // subscription. The contains check stops it being added twice. Before activation
    // spillwayConfig is null, and nothing happens.
    @Reference(type = '*')
    public synchronized void addMachineAdapter(IMachineAdapter adapter) throws MachineGatewayException {
        if (adapter instanceof ISubscriptionMachineAdapter && spillwayConfig != null) {
            List<String> subList = Arrays.asList(spillwayConfig.getDataSubscriptions());
            for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
                if (subscription.getName() != null && subList.contains(subscription.getName())) {
                    if (!subscription.getDataSubscriptionListeners().contains(spillwayListener)) {
                        subscription.addDataSubscriptionListener(spillwayListener);
                    }
                }
            }
        }
    }

    // Detaches the listener from every subscription of the departing adapter whose name is
    // configured.
    public synchronized void removeMachineAdapter(IMachineAdapter adapter) {
        if (adapter instanceof ISubscriptionMachineAdapter && spillwayConfig != null) {
            List<String> subList = Arrays.asList(spillwayConfig.getDataSubscriptions());
            for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
                if (subscription.getName() != null && subList.contains(subscription.getName())) {
                    subscription.removeDataSubscriptionListener(spillwayListener);
                }
            }
        }
    }

    // Each arrival re-resolves the active store-forward from the map by the configured name, so
    // the callback is set again even when an unrelated service is added.
    @Reference(type = '*')
    public synchronized void addStoreForward(IStoreForward storefwd) throws StoreForwardException {
        mapStoreforward.put(storefwd.getName(), storefwd);
        if (spillwayConfig != null) {
            storeforward = mapStoreforward.get(spillwayConfig.getStoreForwardName());
            if (storeforward != null)
                storeforward.setForwardCallback(this);
        }
    }

    // The active store-forward is cleared only when the departing service has the configured name;
    // the map entry is removed either way.
    public synchronized void removeStoreForward(IStoreForward storefwd) {
        if (spillwayConfig != null)
            if (storefwd.getName().equals(spillwayConfig.getStoreForwardName()))
                storeforward = null;
        mapStoreforward.remove(storefwd.getName());
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        securityUtils = null;
    }

    // Throws when no river matches the destination. The transfer is started while the lock is
    // held, so transferStatusChange cannot record the result until wait releases the monitor, and
    // the notification cannot be missed.
    public ForwardStatus forward(IPersistable data) throws StoreForwardException {
        if (riverSend == null) {
            String msg = _resources.getString("SpillwayImpl.failed.to.find.river.send", spillwayConfig.getDestination());
            throw new StoreForwardException(msg);
        }

        synchronized (transferStatusLock) {
            transferStatusLock.done = false;
            transferStatusLock.transferId = riverSend.transfer(data.getData(), data.getProperties());
            while (true) {
                try {
                    // Waking without done (timeout or spurious wakeup) returns FAILED. An
                    // interrupt is logged and the loop waits again with a full new timeout.
                    transferStatusLock.wait(CALLBACK_TIMEOUT * 1000);
                    if (transferStatusLock.done) {
                        transferStatusLock.done = false;
                        break;
                    } else {
                        String msg = _resources.getString("SpillwayImpl.semaphore.timeout",
                                transferStatusLock.transferId);
                        _logger.warn(msg);
                        return ForwardStatus.FAILED;
                    }
                } catch (InterruptedException e) {
                    String msg = _resources.getString("SpillwayImpl.transfer.interrupted",
                            transferStatusLock.transferId);
                    _logger.warn(msg);
                }
            }
            // The value set by the callback that flagged done.
            return forwardstatus;
        }
    }

    @Override
    public void forward(IPingMessage pingMessage) throws StoreForwardException {
        if (riverSend == null) {
            String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");
            pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.FAILED, msg);
            return;
        }
        pingMessage.getParams().put("river", riverSend.getRiverName());
        if (riverSend.getValidateRoute() == null) {
            String msg = _resources.getString("SpillwayImpl.pong.route_not_found");
            pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.FAILED, msg);
            return;
        }
        String msg = _resources.getString("SpillwayImpl.pong.success_message",
                "STOREFORWARD_FORWARD");
        pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.COMPLETED, msg);
        if (!pingMessage.getParams().containsKey("river")) {
            pingMessage.getParams().put("river", riverSend.getRiverName());
        }
        riverSend.getValidateRoute().ping(pingMessage);
    }

    @Override
    public void transferStatusChange(TransferStatus transferStatus) {
        synchronized (transferStatusLock) {

            _logger.debug("Spillway transferStatusChange called with status: " + transferStatus + " state:" + transferStatus.getState());
            if (transferStatus.getTransferUuid().equals(transferStatusLock.transferId)) {
                if (TransferStatus.State.FAILED == transferStatus.getState()) {
                    String msg = _resources.getString("SpillwayImpl.transfer.failed", transferStatus.toString());
                    _logger.warn(msg);
                    forwardstatus = ForwardStatus.FAILED;
                } else if (TransferStatus.State.SUCCESSFUL == transferStatus.getState()) {
                    forwardstatus = ForwardStatus.SUCCESSFUL;
                } else {
                    return;
                }
                transferStatusLock.done = true;
                // notifyAll wakes forward, which reads done and returns forwardstatus.
                transferStatusLock.notifyAll();
            }
        }
    }

    @Override
    public ContentCategory getContentCategory() {
        return ContentCategory.REAL;
    }
}
