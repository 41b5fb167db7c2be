package com.ixvirio.hotspot.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra HTTP headers that the native core sends with its next alive check (network test or
 * aggregate report). Callers set them under Hotspot.syncObject() around the native call; the
 * native core reads sAliveCheckHeaders.
 */
public class HotspotHttp {

    private static final Map<String, String> sAliveCheckHeaders = new LinkedHashMap<String, String>();

    public static synchronized void clearAliveCheckHeaders() {
        sAliveCheckHeaders.clear();
    }

    public static synchronized void addAliveCheckHeader(String name, String value) {
        sAliveCheckHeaders.put(name, value);
    }
}
