// Stand-in for the platform's security utils: prints each binding of a configuration to a bundle.
package host;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

public class StandInSecurityUtils implements ISecurityUtils {
    @Override
    public void bindConfigurationToBundle(String pid, String location) {
        System.out.println("security: configuration " + pid + " bound to " + location);
    }
}
