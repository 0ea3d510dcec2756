package com.quariro.datastore.wafermap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's wafermap data store: keeps the bytes in memory. put stores the
 * bytes under a new key, get gives the bytes of a key (null for an unknown key).
 */
public class WafermapDataStore {
    private final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();

    public String put(byte[] data) {
        String key = UUID.randomUUID().toString();
        store.put(key, data.clone());
        return key;
    }

    public byte[] get(String key) {
        byte[] data = store.get(key);
        return data == null ? null : data.clone();
    }
}
