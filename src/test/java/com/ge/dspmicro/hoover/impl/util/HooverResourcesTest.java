/*
 * Checks that HooverResources formats a known key with its argument, and that an unknown key comes
 * back as the key itself, with or without arguments.
 */
package com.ge.dspmicro.hoover.impl.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HooverResourcesTest {
    @Test
    public void formatsTheBundlesMessagesAndFallsBackToTheKey() {
        HooverResources resources = HooverResources.getInstance();
        assertEquals("River not found: river1", resources.getString("SpillwayImpl.failed.to.find.river.send", "river1"));
        assertEquals("no.such.key", resources.getString("no.such.key"));
        assertEquals("no.such.key", resources.getString("no.such.key", "river1"));
    }
}
