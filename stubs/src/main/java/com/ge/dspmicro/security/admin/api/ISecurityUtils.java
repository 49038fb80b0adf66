// Stand-in for the gateway platform's API (only what is called).
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {
    void bindConfigurationToBundle(String pid, String location);
}
