/*
 * Drives SpillwayImpl end to end. start binds the gateway, security utils and river, then
 * activates the spillway with a mocked ComponentContext. Each test then publishes values or pings
 * on the gateway's adapter and checks the lines the river, the store-and-forward and the pongs
 * print. capture redirects System.out into a buffer before each test, and release restores it
 * after. The river calls a lambda that reads the callbacks field, so a test can change which
 * objects receive transfer status by reassigning that field. Tests also add and remove rivers,
 * adapters, store-forwards and a processor while the spillway is active.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import host.StandInMachineGateway;
import host.StandInProcessor;
import host.StandInRiver;
import host.StandInSecurityUtils;
import host.StandInStoreForward;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;

// The spillway wired as SCR wires it (references bound, then activate) to the platform's stand-ins.
public class SpillwayImplTest {
    /**
     * The line expected when t1=20.5 and t2=21 reach river1: the two PDataValue JSON objects
     * packed into one array, as PDataValue.toBytes writes them. Tests append the " with {...}"
     * properties part.
     */
    private static final String PAYLOAD = "river river1 sends [{\"name\":\"t1\",\"value\":\"20.5\"},{\"name\":\"t2\",\"value\":\"21\"}]";
    /**
     * Everything printed during a test lands here; calling reset just before an action lets a test
     * compare exactly what that action printed.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so release can put the real System.out back after each test, including a failing one.
     */
    private final PrintStream systemOut = System.out;
    private final StandInMachineGateway gateway = new StandInMachineGateway("temps", "pressures", "vibration");
    private final SpillwayImpl spillway = new SpillwayImpl();
    /**
     * Starts with the spillway itself as the only status callback. The forward test reassigns the
     * field, and because the river's lambda reads it at call time, the new array applies to later
     * transfers.
     */
    private Object[] callbacks = { spillway };
    private final StandInRiver river = new StandInRiver("river1", () -> callbacks);

    @Before
    public void capture() {
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release() {
        System.setOut(systemOut);
    }

    /**
     * Adds the optional properties, given as alternating key and value arguments; an odd count
     * throws ArrayIndexOutOfBoundsException. The references are set before activate, so activate
     * already has the gateway, the security utils and river1.
     */
    private void start(String... properties) {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("service.pid", "pid1");
        config.put(SpillwayConfig.SPILLWAY_NAME, "spill1");
        config.put(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, "temps | pressures");
        config.put(SpillwayConfig.SPILLWAY_DESTINATION, "river1");
        for (int i = 0; i < properties.length; i += 2) {
            config.put(properties[i], properties[i + 1]);
        }
        // Deep stubs let the chained getBundleContext().getBundle().getLocation() call be stubbed
        // in one line, returning "spillway.jar".
        ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(ctx.getProperties()).thenReturn(config);
        when(ctx.getBundleContext().getBundle().getLocation()).thenReturn("spillway.jar");
        spillway.setMachineGateway(gateway);
        spillway.setSecurityUtils(new StandInSecurityUtils());
        spillway.addRiverSend(river);
        spillway.activate(ctx);
    }

    /**
     * Always publishes the same two values, so any delivery prints PAYLOAD; whether anything
     * prints depends on the spillway listening to that subscription.
     */
    private void publishValues(String subscription) {
        gateway.adapter.publish(subscription, Arrays.asList(new PDataValue("t1", "20.5"), new PDataValue("t2", "21")));
    }

    /**
     * Resets the buffer, publishes a ping naming the spillway on temps, and keeps only the lines
     * E2EPingMessage.pong prints ("pong <hop> <status>: <message>"). It returns those lines
     * without their prefix, joined by newlines, so an empty string means no hop answered.
     */
    private String ping(String spillwayName) {
        printed.reset();
        gateway.adapter.publish("temps", Collections.<PDataValue> singletonList(new E2EPingMessage(spillwayName)));
        List<String> pongs = new ArrayList<String>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("pong ")) {
                pongs.add(line.substring(5));
            }
        }
        return String.join("\n", pongs);
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 seconds), for output that may arrive later. It
     * returns the buffer either way, so a timeout shows up as the caller's contains check failing.
     */
    private String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !printed.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        return printed.toString();
    }

    /**
     * Counts listeners on the adapter's subscription at that index. The assertions treat indexes
     * 0, 1 and 2 as temps, pressures and vibration.
     */
    private int listeners(int subscription) {
        return gateway.adapter.getSubscriptions().get(subscription).getDataSubscriptionListeners().size();
    }

    @Test
    public void activateBindsTheConfigurationAndListensToItsSubscriptions() {
        start();
        assertTrue(printed.toString().contains("configuration pid1 bound to spillway.jar"));
        // One listener each on temps and pressures, and none on vibration, which is not in the
        // configuration.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(listeners(0), listeners(1), listeners(2)));
    }

    @Test
    public void subscribedDataIsSentToTheRiver() {
        start();
        printed.reset();
        publishValues("temps");
        publishValues("vibration");
        // Only the temps publish prints, because vibration is not subscribed. With no processor
        // and no process type, the only property sent is the spillway name.
        assertEquals(PAYLOAD + " with {name=spill1}\n", printed.toString());
    }

    @Test
    public void aProcessorHandsTheValuesBackWithItsProperties() {
        start(SpillwayConfig.SPILLWAY_PROCESS_TYPE, "average");
        // The processor is bound after activate and is still used. The values come back through it
        // with processType=average added to the properties.
        spillway.setProcessor(new StandInProcessor());
        publishValues("pressures");
        assertTrue(printed.toString().contains(PAYLOAD + " with {name=spill1, processType=average}"));
    }

    @Test
    public void theStoreForwardForwardsThroughTheSpillway() throws Exception {
        // sf1 is added before start, so it is present when the spillway activates with
        // STOREFORWARD_NAME sf1.
        spillway.addStoreForward(new StandInStoreForward("sf1"));
        start(SpillwayConfig.STOREFORWARD_NAME, "sf1");
        publishValues("temps");
        String out = waitFor("ForwardStatus");
        // The payload reaches river1 and is followed directly by sf1 reporting ForwardStatus
        // SUCCESSFUL.
        assertTrue(out.contains(PAYLOAD + " with {name=spill1}\nstoreforward sf1: ForwardStatus SUCCESSFUL"));
    }

    @Test
    public void aPingIsAnsweredAtEachHop() {
        start();
        // A valid ping is answered before processing, after processing and then by the river, in
        // that order.
        assertEquals("SPILLWAY_PRE_PROCESSOR COMPLETED: SPILLWAY_PRE_PROCESSOR completed.\n"
                + "SPILLWAY_POST_PROCESSOR COMPLETED: SPILLWAY_POST_PROCESSOR completed.\n"
                + "RIVER COMPLETED: river river1 reached", ping("spill1"));
        // An empty spillway parameter fails at the first hop and goes no further.
        assertEquals("SPILLWAY_PRE_PROCESSOR FAILED: The ping message has no spillway parameter.", ping(""));
        // A ping naming another spillway gets no answer at all, not even a failure.
        assertEquals("", ping("spill2"));
    }

    /**
     * Same name and callbacks as river1, but with no validate route, so the spillway's
     * missing-route branch is reached.
     */
    private StandInRiver riverWithoutRoute() {
        return new StandInRiver("river1", () -> callbacks) {
            @Override
            public IValidateRoute getValidateRoute() {
                return null;
            }
        };
    }

    @Test
    public void aPingThroughTheStoreForwardReachesTheRiver() throws Exception {
        spillway.addStoreForward(new StandInStoreForward("sf1"));
        start(SpillwayConfig.STOREFORWARD_NAME, "sf1");
        // With sf1 configured and present, the ping passes the post-processor hop, then the
        // store-forward and its forward hop, and reaches river1. endsWith skips the pre-processor
        // pong.
        assertTrue(ping("spill1").endsWith("SPILLWAY_POST_PROCESSOR COMPLETED: SPILLWAY_POST_PROCESSOR completed.\n"
                + "STOREFORWARD COMPLETED: storeforward sf1 reached\n"
                + "STOREFORWARD_FORWARD COMPLETED: STOREFORWARD_FORWARD completed.\n"
                + "RIVER COMPLETED: river river1 reached"));
        spillway.removeRiverSend(river);
        // Without river1 the ping still reaches sf1 but fails at its forward hop; a river1 with no
        // route fails at the same hop with the other message.
        assertTrue(ping("spill1").endsWith("STOREFORWARD_FORWARD FAILED: River not found."));
        spillway.addRiverSend(riverWithoutRoute());
        assertTrue(ping("spill1").endsWith("STOREFORWARD_FORWARD FAILED: The river has no validate route."));
    }

    @Test
    public void aPingFailsAfterTheProcessorWithoutARiverOrARoute() throws Exception {
        // sf1 is configured but never added, so after the processor hops the ping fails on the
        // river's state: first missing, then without a route.
        start(SpillwayConfig.STOREFORWARD_NAME, "sf1");
        spillway.removeRiverSend(river);
        assertTrue(ping("spill1").endsWith("SPILLWAY_POST_PROCESSOR FAILED: River not found."));
        spillway.addRiverSend(riverWithoutRoute());
        assertTrue(ping("spill1").endsWith("SPILLWAY_POST_PROCESSOR FAILED: The river has no validate route."));
        // An sf1 with no validate route moves the failure to the store-forward check, still
        // reported at the post-processor hop.
        spillway.addStoreForward(new StandInStoreForward("sf1") {
            @Override
            public IValidateRoute getValidateRoute() {
                return null;
            }
        });
        assertTrue(ping("spill1").endsWith("SPILLWAY_POST_PROCESSOR FAILED: The store and forward has no validate route."));
    }

    @Test
    public void aRiverRemovedOrAddedWhileActiveIsFollowed() {
        start();
        spillway.removeRiverSend(river);
        spillway.addRiverSend(new StandInRiver("river2", () -> callbacks));
        printed.reset();
        publishValues("temps");
        // river2 does not match the destination river1, so nothing is delivered; adding river1
        // back restores delivery.
        assertEquals("", printed.toString());
        spillway.addRiverSend(river);
        publishValues("temps");
        assertEquals(PAYLOAD + " with {name=spill1}\n", printed.toString());
    }

    @Test
    public void adaptersAndStoreForwardsThatComeAndGoAreFollowed() throws Exception {
        start(SpillwayConfig.STOREFORWARD_NAME, "sf1");
        StandInMachineGateway other = new StandInMachineGateway("temps", "vibration");
        spillway.addMachineAdapter(other.adapter);
        // An adapter added while the spillway is active gets a listener only on a configured
        // subscription: temps gets one, vibration none. Removing the adapter takes the listener
        // away.
        assertEquals(1, other.adapter.getSubscriptions().get(0).getDataSubscriptionListeners().size());
        assertEquals(0, other.adapter.getSubscriptions().get(1).getDataSubscriptionListeners().size());
        spillway.removeMachineAdapter(other.adapter);
        assertEquals(0, other.adapter.getSubscriptions().get(0).getDataSubscriptionListeners().size());

        StandInStoreForward storeForward = new StandInStoreForward("sf1");
        spillway.addStoreForward(storeForward);
        publishValues("temps");
        assertTrue(waitFor("ForwardStatus").contains("ForwardStatus SUCCESSFUL"));
        spillway.removeStoreForward(storeForward);
        printed.reset();
        publishValues("temps");
        // Once sf1 is removed, data goes straight to the river and prints at once, with no
        // store-forward line and no waiting.
        assertEquals(PAYLOAD + " with {name=spill1}\n", printed.toString());
    }

    @Test
    public void theDataSubscriptionsAreListedFromTheAdapters() {
        start();
        List<String> names = new ArrayList<String>();
        for (IDataSubscription subscription : spillway.getDataSubscriptions()) {
            names.add(subscription.getName());
        }
        // Only the configured subscriptions are listed, temps then pressures; vibration is left
        // out.
        assertEquals(Arrays.asList("temps", "pressures"), names);
    }

    @Test
    public void deactivateStopsListening() {
        start();
        // Called with a null context; afterwards neither configured subscription has a listener.
        spillway.deactivate(null);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(listeners(0), listeners(1)));
    }

    /**
     * Builds a status callback that waits lateBy ms and then reports state to the spillway. The
     * report is for transferId, or for the transfer's own id when transferId is null, so a random
     * id models another transfer's status. An interrupted sleep drops the report.
     */
    private IRiverStatusCallback relay(UUID transferId, TransferStatus.State state, long lateBy) {
        return new IRiverStatusCallback() {
            @Override
            public void transferStatusChange(TransferStatus status) {
                try {
                    Thread.sleep(lateBy);
                } catch (InterruptedException e) {
                    return;
                }
                spillway.transferStatusChange(new TransferStatus(transferId != null ? transferId : status.getTransferUuid(), state));
            }

            @Override
            public ContentCategory getContentCategory() {
                return null;
            }
        };
    }

    /**
     * Calls the spillway's forward callback directly, with an empty JSON array as data; no
     * properties or timestamp are set.
     */
    private ForwardStatus forward() {
        PersistenceObject data = new PersistenceObject();
        data.setData(new ByteArrayInputStream("[]".getBytes()));
        return spillway.forward(data);
    }

    @Test
    public void forwardReturnsTheStatusOfItsOwnTransfer() throws Exception {
        start();
        // With only the spillway in callbacks, its own transfer's status comes back and forward
        // gives SUCCESSFUL.
        assertEquals(ForwardStatus.SUCCESSFUL, forward());
        callbacks = new Object[] { relay(UUID.randomUUID(), TransferStatus.State.SUCCESSFUL, 0), relay(null, TransferStatus.State.FAILED, 0) };
        // The first relay reports SUCCESSFUL for an unrelated random id, and the second reports
        // FAILED for this transfer. FAILED shows that forward goes by its own transfer's status
        // and ignores the other one.
        assertEquals(ForwardStatus.FAILED, forward());

        java.lang.reflect.Field timeout = SpillwayImpl.class.getDeclaredField("CALLBACK_TIMEOUT");
        timeout.setAccessible(true);
        // Reflection sets the private CALLBACK_TIMEOUT field to 1 on this instance. The relay then
        // answers only after 1500 ms, and forward must give FAILED having waited at least 1000 ms.
        timeout.setLong(spillway, 1);
        callbacks = new Object[] { relay(null, TransferStatus.State.SUCCESSFUL, 1500) };
        long started = System.currentTimeMillis();
        assertEquals(ForwardStatus.FAILED, forward());
        assertTrue(System.currentTimeMillis() - started >= 1000);
        Thread.sleep(1000); // the timed-out transfer's status arrives late
        callbacks = null;
        // With callbacks null, no status reaches the spillway and forward gives FAILED. The
        // SUCCESSFUL that arrived late, during the sleep, does not count for this new transfer.
        assertEquals(ForwardStatus.FAILED, forward());
    }
}
