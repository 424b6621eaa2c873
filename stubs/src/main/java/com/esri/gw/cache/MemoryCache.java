package com.esri.gw.cache;

// Stand-in for the gateway program's cache interface, which the portal plug-in PortalDistributedHashImpl implements.
public interface MemoryCache {

    void set(String key, int exp, Object value);

    void set(String key, Object value);

    Object get(String key);

    void delete(String key);

    long incr(String key, int value, long defaultValue, int expiry);

    void clear();
}
