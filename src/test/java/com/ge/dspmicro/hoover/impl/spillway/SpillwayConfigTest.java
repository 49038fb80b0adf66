/*
 * Checks that SpillwayConfig reads its properties from a Hashtable and that it rejects a table
 * lacking a required property. The rejection is a SpillwayException whose message names the
 * missing property. The config helper builds a minimal valid table holding the pid, name,
 * subscriptions and destination. Each test then adds keys to that table or removes them.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.hoover.api.spillway.SpillwayException;

import java.util.Hashtable;

import org.junit.Test;

public class SpillwayConfigTest {
    /**
     * Returns a fresh table on each call, so a key removed in one loop pass is present again in
     * the next. The subscriptions value is stored as given, either a String or a String array.
     */
    private static Hashtable<String, Object> config(Object dataSubscriptions) {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("service.pid", "pid1");
        config.put(SpillwayConfig.SPILLWAY_NAME, "spill1");
        config.put(SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS, dataSubscriptions);
        config.put(SpillwayConfig.SPILLWAY_DESTINATION, "river1");
        return config;
    }

    @Test
    public void readsEachProperty() {
        // The string form is split on '|' and the spaces around each entry are dropped: "temps
        // |pressures " gives temps and pressures, as the array assertion below checks.
        Hashtable<String, Object> properties = config("temps |pressures ");
        properties.put(SpillwayConfig.SPILLWAY_DESCRIPTION, "about");
        properties.put(SpillwayConfig.SPILLWAY_PROCESS_TYPE, "average");
        properties.put(SpillwayConfig.STOREFORWARD_NAME, "sf1");
        SpillwayConfig config = new SpillwayConfig(properties);
        // Joining the six getters with spaces checks them all in one assertion; the service id
        // comes from the service.pid key.
        assertEquals("pid1 spill1 about river1 average sf1", String.join(" ", config.getSpillwayServiceId(), config.getName(),
                config.getDescription(), config.getDestination(), config.getProcessType(), config.getStoreForwardName()));
        assertArrayEquals(new String[] { "temps", "pressures" }, config.getDataSubscriptions());
        // An array value is taken as it is, without splitting, so the entry "a | b" survives
        // whole.
        String[] subscriptions = { "temps", "a | b" };
        assertArrayEquals(subscriptions, new SpillwayConfig(config(subscriptions)).getDataSubscriptions());
    }

    /**
     * Passes only if construction throws a SpillwayException with exactly this message. The
     * AssertionError from fail() is not a SpillwayException, so this catch does not swallow it.
     */
    private static void assertFails(Hashtable<String, Object> properties, String message) {
        try {
            new SpillwayConfig(properties);
            fail(message);
        } catch (SpillwayException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aMissingRequiredPropertyFails() {
        // keys and messages are parallel arrays. Removing the i-th key must give the i-th phrase;
        // for example, no SPILLWAY_DESTINATION gives "The spillway configuration has no
        // destination."
        String[] keys = { "service.pid", SpillwayConfig.SPILLWAY_NAME, SpillwayConfig.SPILLWAY_DESTINATION,
                SpillwayConfig.SPILLWAY_DATA_SUBSCRIPTIONS };
        String[] messages = { "service.pid", "name", "destination", "data subscriptions" };
        for (int i = 0; i < keys.length; i++) {
            Hashtable<String, Object> properties = config("temps");
            properties.remove(keys[i]);
            assertFails(properties, "The spillway configuration has no " + messages[i] + ".");
        }
        // An empty string and an empty array both count as no subscriptions, the same as an absent
        // key.
        assertFails(config(""), "The spillway configuration has no data subscriptions.");
        assertFails(config(new String[0]), "The spillway configuration has no data subscriptions.");
    }
}
