// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.storeforward.api;

import java.io.InputStream;
import java.util.Map;

public interface IPersistable {
    InputStream getData();

    Map<String, String> getProperties();
}
