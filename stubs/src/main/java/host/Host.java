// Stand-in host: does the gateway platform's part. It runs the bundles named on its command line
// (*.jar) in a Felix framework, registers the stand-in services, creates one spillway factory
// configuration from each other file named (properties), then reads commands from standard input
// until it ends, and stops the framework. Commands, one a line:
//   <subscription> <name>=<value> ...   publish those values on that subscription
//   ping <subscription> [<spillway>]    publish a ping naming that spillway
//   river off|on, processor on|off      unregister or register that stand-in service
package host;

import com.ge.dspmicro.hoover.api.processor.IProcessor;
import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.api.E2EPingMessage;
import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.IStoreForward;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class Host {
    private static final String[] API_PACKAGES = { "hoover.api.processor", "hoover.api.spillway", "machinegateway.api",
            "machinegateway.api.adapter", "machinegateway.types", "river.api", "security.admin.api",
            "storeforward.api", "validateroute.api" };
    private static BundleContext context;

    public static void main(String[] args) throws Exception {
        StringBuilder extra = new StringBuilder("org.slf4j;version=1.7.36,org.osgi.service.cm;version=1.6.0");
        for (String api : API_PACKAGES) {
            extra.append(",com.ge.dspmicro.").append(api).append(";version=1.0.0");
        }
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, extra.toString());
        settings.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(settings);
        framework.start();
        context = framework.getBundleContext();

        StandInMachineGateway gateway = new StandInMachineGateway("temps", "pressures", "vibration");
        ServiceTracker<IRiverStatusCallback, IRiverStatusCallback> callbacks = new ServiceTracker<IRiverStatusCallback, IRiverStatusCallback>(
                context, IRiverStatusCallback.class, null);
        StandInRiver river = new StandInRiver("river1", callbacks::getServices);
        IProcessor processor = new StandInProcessor();
        context.registerService(IMachineGateway.class, gateway, null);
        context.registerService(IMachineAdapter.class, gateway.adapter, null);
        context.registerService(ISecurityUtils.class, new StandInSecurityUtils(), null);
        context.registerService(IStoreForward.class, new StandInStoreForward("sf1"), null);
        ServiceRegistration<IRiverSend> riverRegistration = context.registerService(IRiverSend.class, river, null);
        ServiceRegistration<IProcessor> processorRegistration = null;

        List<Bundle> bundles = new ArrayList<Bundle>();
        List<String> configurations = new ArrayList<String>();
        for (String arg : args) {
            if (arg.endsWith(".jar")) {
                bundles.add(context.installBundle(new File(arg).toURI().toString()));
            } else {
                configurations.add(arg);
            }
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }
        ConfigurationAdmin configurationAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        for (String file : configurations) {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
            Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
            for (String key : properties.stringPropertyNames()) {
                dictionary.put(key, properties.getProperty(key));
            }
            configurationAdmin.createFactoryConfiguration("com.ge.dspmicro.hoover.spillway", null).update(dictionary);
        }
        // SCR makes a component of each configuration on its own thread: wait for their services,
        // then get (and so activate and hold) them, as the river's callbacks.
        for (int i = 0; i < 100 && context.getServiceReferences(ISpillway.class, null).size() < configurations.size(); i++) {
            Thread.sleep(50);
        }
        callbacks.open();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            String second = words.length > 1 ? words[1] : "";
            if (words[0].isEmpty()) {
                continue;
            } else if (words[0].equals("river")) {
                riverRegistration = turn(second, riverRegistration, IRiverSend.class, river);
            } else if (words[0].equals("processor")) {
                processorRegistration = turn(second, processorRegistration, IProcessor.class, processor);
            } else if (words[0].equals("ping")) {
                PDataValue ping = new E2EPingMessage(words.length > 2 ? words[2] : "");
                publish(gateway, second, Collections.singletonList(ping));
            } else {
                List<PDataValue> values = new ArrayList<PDataValue>();
                for (int i = 1; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    values.add(new PDataValue(pair[0], pair.length > 1 ? pair[1] : ""));
                }
                publish(gateway, words[0], values);
            }
        }
        framework.stop();
        framework.waitForStop(10000);
    }

    private static void publish(StandInMachineGateway gateway, String subscription, List<PDataValue> values) {
        if (!gateway.adapter.publish(subscription, values)) {
            System.out.println("host: no subscription " + subscription);
        }
    }

    // Registers the service on "on" when it isn't registered, and unregisters it on "off" when it is.
    private static <T> ServiceRegistration<T> turn(String state, ServiceRegistration<T> registration, Class<T> type,
            T service) {
        if (registration == null && state.equals("on")) {
            return context.registerService(type, service, null);
        }
        if (registration != null && state.equals("off")) {
            registration.unregister();
            return null;
        }
        return registration;
    }
}
