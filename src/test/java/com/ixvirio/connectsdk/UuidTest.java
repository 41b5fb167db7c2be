package com.ixvirio.connectsdk;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Connect.getUuid before any identifiers: the core can't be created, so there is no uuid yet. */
public class UuidTest extends SdkTestBase {

    @Test
    public void noUuidWithoutCore() {
        assertNull(Connect.getUuid(app));
    }
}
