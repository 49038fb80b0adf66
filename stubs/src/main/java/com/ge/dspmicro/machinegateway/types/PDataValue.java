// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.types;

import java.nio.charset.StandardCharsets;

// A named value; its bytes are a JSON object, so that a list of them packs into a JSON array.
public class PDataValue implements ITransferable {
    private final String name;
    private final String value;

    public PDataValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        return ("{\"name\":" + quote(name) + ",\"value\":" + quote(value) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String toString() {
        return new String(toBytes(), StandardCharsets.UTF_8);
    }
}
