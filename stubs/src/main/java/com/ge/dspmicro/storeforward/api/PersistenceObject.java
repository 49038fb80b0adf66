// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

public class PersistenceObject implements IPersistable {
    private long timestamp;
    private InputStream data;
    private Map<String, String> properties;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    @Override
    public InputStream getData() {
        return data;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }
}
