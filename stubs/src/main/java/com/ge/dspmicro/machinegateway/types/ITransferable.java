// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.machinegateway.types;

public interface ITransferable {
    byte[] toBytes();
}
